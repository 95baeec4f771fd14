/*
 * Sends the fixed request 32 B8 01 03 and stores reply bytes 2-3 as a big-endian reference number.
 * The request matches AdaptionStart except for its first byte, 0x32 instead of 0x31.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adaption Stop 
 **/
public class AdaptionStop extends EcuComServiceKWP2000 {
    private static final Log LOG = LogFactory.getLog(AdaptionStop.class);


    // values extracted from the service response
    private int referenceNumber = 0;

    protected AdaptionStop(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }


    public void executeSync() {

        // build service execute message bytes
        byte[] myPdu = new byte[4];
        // Only this first byte differs from the AdaptionStart request; the other three bytes are
        // identical.
        myPdu[0] = (byte) 0x32;
        myPdu[1] = (byte) 0xB8;
        myPdu[2] = 0x01;
        myPdu[3] = 0x03;

        LOG.info("AdaptionStop");

        // execute service
        executeServiceSync(myPdu);
        if (getServiceStatusCode() != 0) {
            return; // error is already set
        }

        // check respose message length
        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        // Not cleared beforehand, so a reply shorter than 4 bytes keeps the previous value. Bytes
        // 0x01 0x00 give 256.
        if (respMsgBytes.length >= 4) {
            this.referenceNumber = ((respMsgBytes[2] & 0xFF) << 8) + (respMsgBytes[3] & 0xFF);
        }

    }

    public int getReferenceNumber() {
        return referenceNumber;
    }
}
