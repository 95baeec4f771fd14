/*
 * Writes an adaptation value over KWP1281 with request 0x2A, carrying the channel, a 16-bit value
 * and the workshop code from the fingerprint, then checks that the control unit echoes them.
 * Leading acknowledge blocks are skipped for this one request through a com parameter, which is
 * switched off again right after the send and before any status check. After any leading 0x09
 * bytes, the reply must start with 0xE6. Its channel and value are kept in the fields and compared
 * with what was sent, and a mismatch gives status 76.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveAdaption extends EcuComServiceKWP1281 {
    private static final Log LOG = LogFactory.getLog(SaveAdaption.class);
    /**
     * Channel and value echoed by the last 0xE6 reply. They are set before the comparison, so they
     * hold the echo even when status 76 is reported.
     */
    private int adaptionChannel = 0;
    private int adaptionValue = 0;

    protected SaveAdaption(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(Fingerprint fingerprint, int myAdaptionChannel, int myAdaptionValue) {
        byte[] myPdu = new byte[7];
        LOG.info("Channel = " + myAdaptionChannel + "  value = " + myAdaptionValue + "  wsc = " + fingerprint.getWorkshopCode());

        // Fuehrende ACK-Bloecke fuer diesen Service ueberspringen
        getLogicalLinkKWP1281().getComParams().setStringComParamX("CPM_VW1281_SkipLeadingAckBlocks", "Enabled");

        // ServiceUUID = 0x2A
        myPdu[0] = (byte) 42;
        myPdu[1] = (byte) myAdaptionChannel;
        // The value is sent big-endian in two bytes, so 300 becomes 01 2C. The workshop code
        // follows as its bit 16 and then its low two bytes; for example, 0x1ABCD gives 01 AB CD.
        myPdu[2] = (byte) (myAdaptionValue >> 8);
        myPdu[3] = (byte) myAdaptionValue;
        myPdu[4] = (byte) (fingerprint.getWorkshopCode() >> 16 & 1); // Bit 16 der WSC
        myPdu[5] = (byte) (fingerprint.getWorkshopCode() >> 8); // die unteren beiden Bytes der WSC
        myPdu[6] = (byte) fingerprint.getWorkshopCode(); // die unteren beiden Bytes der WSC

        executeServiceSync(myPdu);
        // Parameter wieder zuruecksetzen
        getLogicalLinkKWP1281().getComParams().setStringComParamX("CPM_VW1281_SkipLeadingAckBlocks", "Disabled");

        if (getServiceStatusCode() != 0) {
            return;
        }

        // Die Antwort muss nach fuehrenden ACKs mit dem Service 0xE6 beginnen.
        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        if (respMsgBytes == null || respMsgBytes.length == 0) {
            this.setServiceStatusCode(2);
            return;
        }

        // Alle fuehrenden 0x09-Bytes ueberspringen
        int newStart = 0;
        // newStart ends just after the last 0x09 of the leading run, so 09 09 E6 gives 2. A reply
        // made only of 0x09 bytes leaves nothing and sets status 2.
        for (int t = 0; t < respMsgBytes.length; t++) {
            if (respMsgBytes[t] == 0x09) {
                newStart = t + 1;
            } else {
                break;
            }
        }
        if (newStart != 0) {
            // Neues Array unter Auslassung des Anteils vor newStart erzeugen (wenn Laenge > 0)
            int sizeOfNewResponse = respMsgBytes.length - newStart;
            if (sizeOfNewResponse <= 0) {
                this.setServiceStatusCode(2);
                return;
            }
            byte[] newBytes = new byte[sizeOfNewResponse];
            int index = 0;
            for (int t = newStart; t < respMsgBytes.length; t++) {
                newBytes[index] = respMsgBytes[t];
                index++;
            }
            respMsgBytes = newBytes;
        }

        // Any reply whose first remaining byte is not 0xE6 is treated as invalid with status 2.
        if (FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) == 0xE6) {
            // A shorter E6 response sets status 2.
            if (respMsgBytes.length >= 4) {
                // Servicebyte ueberspringen
                this.adaptionChannel = FrameworkUtils.unsignedByteToInt(respMsgBytes[1]);
                this.adaptionValue = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) * 256) + FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
            } else {
                this.setServiceStatusCode(2);
                return;
            }
            if (this.adaptionChannel != myAdaptionChannel) {
                // Antwortbyte = 0x4C ("DStellVerweigernWert")
                this.setServiceStatusCode(76);
                return;
            }
            // Bei Kanal 0 wird der Wert nicht geprueft
            if (this.adaptionChannel != 0) {
                if (this.adaptionValue != myAdaptionValue) {
                    // Antwortbyte = 0x4C ("DStellVerweigernWert")
                    this.setServiceStatusCode(76);
                    return;
                }
            }
        } else {
            this.setServiceStatusCode(2);
        }
    }

    public int getAdaptionChannel() {
        return this.adaptionChannel;
    }

    public int getAdaptionValue() {
        return this.adaptionValue;
    }
}
