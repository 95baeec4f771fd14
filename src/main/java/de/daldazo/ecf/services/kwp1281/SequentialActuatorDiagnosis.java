/*
 * Runs one step of the KWP1281 actuator test: it sends 04 00 and sorts the reply into one of the
 * AnswerContent codes, taking an actuator code from an 0xF5 reply. The payload of a reply headed
 * 0xFD is bit-rotated and sent back through a WriteRAM service created on the same logical link,
 * and the first reply of that service then replaces the one being classified. answerContent and
 * actuatorCode are reset at the start of each call, so the getters reflect only the latest
 * executeSync.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SequentialActuatorDiagnosis extends EcuComServiceKWP1281 {
    private static final Log LOG = LogFactory.getLog(SequentialActuatorDiagnosis.class);
    private int actuatorCode;
    /**
     * Starts as RECEIVED_NONSENSE, which is also the result for any error status other than 8193,
     * an empty reply or an unknown header byte.
     */
    private int answerContent = AnswerContent.RECEIVED_NONSENSE;

    /**
     * Plain int codes returned by getAnswerContent; the private constructor keeps the holder from
     * being instantiated from outside.
     */
    public final class AnswerContent {
        public static final int RECEIVED_NACK = 1;
        public static final int RECEIVED_ACK = 2;
        public static final int RECEIVED_F5 = 3;
        public static final int RECEIVED_00 = 4;
        public static final int RECEIVED_NONSENSE = 5;

        private AnswerContent() {
        }
    }

    protected SequentialActuatorDiagnosis(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        actuatorCode = 0;
    }

    public void executeSync() {
        setServiceStatusCode(0);
        this.answerContent = AnswerContent.RECEIVED_NONSENSE;
        this.actuatorCode = 0;

        // ServiceUUID = 0x04
        byte[] myPdu = {0x04, 0x00};

        executeServiceSync(myPdu);

        if (getServiceStatusCode() != 0) {
            // Status 8193 is the only error status mapped to RECEIVED_NACK.
            if (getServiceStatusCode() == 8193) {
                this.answerContent = AnswerContent.RECEIVED_NACK;
            }
            return;
        }

        byte[] respMsgBytes = this.getCollectedResponseMessageBytes();
        if (respMsgBytes != null && respMsgBytes.length >= 1) {
            if (FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) == 0xFD) {
                byte[] dataToWrite = new byte[respMsgBytes.length - 1];

                for (int dataPos = 1; dataPos < respMsgBytes.length; dataPos++) {
                    // Each payload byte is rotated left by one bit, so 0x81 becomes 0x03 and 0x40
                    // becomes 0x80.
                    int dataByteBit0 = FrameworkUtils.unsignedByteToInt(respMsgBytes[dataPos]) >> 7 & 1; // Bit 7 des Payload-Bytes wird zu Bit 0
                    int dataByteBit1bis7 = FrameworkUtils.unsignedByteToInt(respMsgBytes[dataPos]) << 1 & 0xFE; // Bits 0 bis 6 des Payload-Bytes werden zu Bits 1 bis 7
                    dataToWrite[dataPos - 1] = (byte) (dataByteBit0 | dataByteBit1bis7); // zusammengesetztes Byte in dataToWrite ablegen
                }

                try {
                    WriteRAM writeRAM = (WriteRAM) this.getParentLogicalLink().createEcuComService("WriteRAM");
                    writeRAM.executeSync(dataToWrite);

                    // If WriteRAM fails or returns no responses, the 0xFD reply stays in place,
                    // and the switch below classifies it as RECEIVED_NONSENSE.
                    if (writeRAM.getServiceStatusCode() == 0 && writeRAM.getResponses().size() > 0) {
                        IEcuComDiagResponse firstResponse = writeRAM.getResponses().get(0);
                        respMsgBytes = firstResponse.getCollectedResponseMessageBytes();
                    }
                } catch (EcuComException ex) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
                    LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
                    this.answerContent = AnswerContent.RECEIVED_NONSENSE;
                    return;
                }
            }

            switch (FrameworkUtils.unsignedByteToInt(respMsgBytes[0])) {
                // ACK ("09.00.99")
                case 0x09:
                    this.answerContent = AnswerContent.RECEIVED_ACK;
                    break;
                // F5 (ActuatorCode)
                case 0xF5:
                    this.answerContent = AnswerContent.RECEIVED_F5;
                    // Bytes 1 and 2 form the actuator code big-endian, so F5 01 23 gives 0x0123. A
                    // shorter F5 reply keeps code 0.
                    if (respMsgBytes.length > 2) {
                        // ActuatorCode kommt in Bytes 1 und 2 der Message
                        // [F5.CC.CC]
                        this.actuatorCode = (FrameworkUtils.unsignedByteToInt(respMsgBytes[1]) << 8) | FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
                        LOG.info("ActuatorCode = $" + Integer.toHexString(this.actuatorCode));
                    }
                    break;
                // (0x00)
                case 0x00:
                    this.answerContent = AnswerContent.RECEIVED_00;
                    break;
                default:
                    this.answerContent = AnswerContent.RECEIVED_NONSENSE;
                    break;
            }
        } else {
            this.answerContent = AnswerContent.RECEIVED_NONSENSE;
        }
    }

    public int getActuatorCode() {
        return this.actuatorCode;
    }

    public int getAnswerContent() {
        return this.answerContent;
    }
}
