package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Actuator Diagnosis Stop 
 **/
public class ActuatorDiagnosisStop extends EcuComServiceKWP2000 {


    // values extracted from the service response
    private int referenceNumber = 0;

    protected ActuatorDiagnosisStop(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Same layout as ActuatorDiagnosisStart with 0x32 in place of 0x31. referenceNumber is reset
     * first and stays 0 after an error or a reply under 4 bytes.
     */
    public void executeSync(int subFunctionPID) {

        // clear current service execution values
        this.referenceNumber = 0;

        // build service execute message bytes
        byte[] myPdu = new byte[4];
        myPdu[0] = (byte) 0x32;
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
