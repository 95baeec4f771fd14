package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Actuator Diagnosis Next
 **/
public class ActuatorDiagnosisNext extends EcuComServiceKWP2000 {


    // values extracted from the service response
    private int referenceNumber = 0;

    protected ActuatorDiagnosisNext(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Sends 31 B9 01 and the low byte of subFunctionPID. referenceNumber is reset first, so it
     * stays 0 after an error or a reply under 4 bytes.
     */
    public void executeSync(int subFunctionPID) {

        // clear current service execution values
        this.referenceNumber = 0;

        // build service execute message bytes
        byte[] myPdu = new byte[4];
        myPdu[0] = (byte) 0x31;
        myPdu[1] = (byte) 0xB9;
        myPdu[2] = 0x01;
        myPdu[3] = (byte) subFunctionPID;

        // execute service
        executeServiceSync(myPdu);
        if (getServiceStatusCode() != 0) {
            return; // error is already set
        }

        // check respose message length
        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        // Bytes 2..3 big-endian unsigned, range 0..65535.
        if (respMsgBytes.length >= 4) {
            this.referenceNumber = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 8) + FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
        }

    }

    public int getReferenceNumber() {
        return referenceNumber;
    }
}
