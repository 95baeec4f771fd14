/*
 * Sends a next request in one of two forms chosen by mode: channel mode appends value as one byte,
 * and value mode appends it as two big-endian bytes. Reply bytes 2-3 become the reference number
 * returned by getReferenceNumber.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adaption Next
 **/
public class AdaptionNext extends EcuComServiceKWP2000 {

    private static final Log LOG = LogFactory.getLog(AdaptionNext.class);

    /**
     * Holds only the two int constants accepted by the mode argument of executeSync.
     */
    public abstract class Mode {
        public static final int IS_NEXT_CHANNEL = 1;
        public static final int IS_NEXT_VALUE = 2;
    }

    // values extracted from the service response
    private int referenceNumber = 0;

    protected AdaptionNext(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(int mode, int value) {
        byte[] myPdu;

        // Logs NEXT_VALUE for every mode other than IS_NEXT_CHANNEL, matching the else branch
        // below.
        LOG.info("AdaptionNext: mode = " + (mode == Mode.IS_NEXT_CHANNEL ? "NEXT_CHANNEL" : "NEXT_VALUE") + "  value = " + value);

        // Any mode other than IS_NEXT_CHANNEL, including unknown numbers, takes the two-byte form.
        if (mode == Mode.IS_NEXT_CHANNEL) {
            myPdu = new byte[5];
            myPdu[0] = (byte) 0x31;
            myPdu[1] = (byte) 0xB9;
            myPdu[2] = 0x01;
            myPdu[3] = 0x03;
            // Only the low byte is sent: value 300 goes out as 0x2C.
            myPdu[4] = (byte) value;
        } else /* NEXT_VALUE */ {
            myPdu = new byte[6];
            myPdu[0] = (byte) 0x31;
            myPdu[1] = (byte) 0xB9;
            myPdu[2] = 0x01;
            myPdu[3] = 0x03;
            // High byte first: 300 goes out as 01 2C, and bits above 16 are dropped.
            myPdu[4] = (byte) (value >> 8);
            myPdu[5] = (byte) value;
        }

        // execute service
        executeServiceSync(myPdu);
        if (getServiceStatusCode() != 0) {
            return; // error is already set
        }

        // check respose message length
        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        // referenceNumber is not cleared, so a reply shorter than 4 bytes keeps the value from the
        // previous call.
        if (respMsgBytes.length >= 4) {
            // Masking with 0xFF makes each byte unsigned: 0xFF 0x01 gives 65281, not a negative
            // number.
            this.referenceNumber = ((respMsgBytes[2] & 0xFF) << 8) + (respMsgBytes[3] & 0xFF);
        }

    }

    public int getReferenceNumber() {
        return referenceNumber;
    }

}
