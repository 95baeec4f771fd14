package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Actuator Diagnosis Start 
 **/
public class ActuatorDiagnosisStart extends EcuComServiceKWP2000 {


    // values extracted from the service response
    private int referenceNumber = 0;

    protected ActuatorDiagnosisStart(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }


    /**
     * Sends 31 B8 01, the low byte of subFunctionPID, then the low 16 bits of functionCode
     * big-endian. For example, 0x0102 is sent as 01 02, and higher bits are dropped.
     */
    public void executeSync(int subFunctionPID, int functionCode) {

        // clear current service execution values
        this.referenceNumber = 0;

        // build service execute message bytes
        byte[] myPdu = new byte[6];
        myPdu[0] = (byte) 0x31;
        myPdu[1] = (byte) 0xB8;
        myPdu[2] = 0x01;
        myPdu[3] = (byte) subFunctionPID;
        myPdu[4] = (byte) (functionCode >> 8);
        myPdu[5] = (byte) functionCode;

        // execute service
        executeServiceSync(myPdu);
        if (getServiceStatusCode() != 0) {
            return; // error is already set
        }

        // check respose message length
        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        // Bytes 2..3 big-endian unsigned. The value stays 0 when the reply is shorter than 4
        // bytes.
        if (respMsgBytes.length >= 4) {
            this.referenceNumber = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 8) + FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
        }

    }

    /**
     * Same four-byte header as the two-argument form, without the function code bytes.
     */
    public void executeSync(int subFunctionPID) {

        // clear current service execution values
        this.referenceNumber = 0;

        // build service execute message bytes
        byte[] myPdu = new byte[4];
        myPdu[0] = (byte) 0x31;
        myPdu[1] = (byte) 0xB8;
        myPdu[2] = 0x01;
        myPdu[3] = (byte) subFunctionPID;

        // execute service
        executeServiceSync(myPdu);
        if (getServiceStatusCode() != 0) {
            return; // error is already set
        }

        // check respose message length
        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        if (respMsgBytes.length >= 4) {
            this.referenceNumber = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 8) + FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
        }

    }

    public int getReferenceNumber() {
        return referenceNumber;
    }
}
