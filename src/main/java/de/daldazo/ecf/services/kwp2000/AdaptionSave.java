/*
 * Sends a save request carrying a 16-bit value and a six-byte fingerprint. A fingerprint of any
 * other length is rejected with status 6, and then nothing is sent. On success, reply bytes 2-3
 * become the reference number.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adaption Save
 **/
public class AdaptionSave extends EcuComServiceKWP2000 {
    private static final Log LOG = LogFactory.getLog(AdaptionSave.class);

    // values extracted from the service response
    private int referenceNumber = 0;

    protected AdaptionSave(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(int value, byte[] fingerprintBytes) {
        // Fixed layout: four header bytes, two value bytes, then six fingerprint bytes.
        byte[] myPdu = new byte[12];

        // A null fingerprint throws NullPointerException here, before any status is set.
        if (fingerprintBytes.length != 6) {
            setServiceStatusCode(6);
            return;
        }

        LOG.info("AdaptionSave: value = " + value);

        myPdu[0] = (byte) 0x31;
        myPdu[1] = (byte) 0xBB;
        myPdu[2] = 0x01;
        myPdu[3] = 0x03;
        // High byte first: 0x1234 is sent as 12 34, and higher bits are dropped.
        myPdu[4] = (byte) (value >> 8);
        myPdu[5] = (byte) value;
        myPdu[6] = fingerprintBytes[0];
        myPdu[7] = fingerprintBytes[1];
        myPdu[8] = fingerprintBytes[2];
        myPdu[9] = fingerprintBytes[3];
        myPdu[10] = fingerprintBytes[4];
        myPdu[11] = fingerprintBytes[5];

        // execute service
        executeServiceSync(myPdu);
        if (getServiceStatusCode() != 0) {
            return; // error is already set
        }

        // check respose message length
        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        // A reply shorter than 4 bytes keeps the reference number from an earlier call.
        if (respMsgBytes.length >= 4) {
            this.referenceNumber = ((respMsgBytes[2] & 0xFF) << 8) + (respMsgBytes[3] & 0xFF);
        }

    }

    public int getReferenceNumber() {
        return referenceNumber;
    }
}
