/*
 * Sends one constant five-byte KWP2000 request through executeServiceSync, with no parameters and
 * no reply parsing, so the outcome is visible only through the inherited service status code.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ActivationEEPROM extends EcuComServiceKWP2000 {

    protected ActivationEEPROM(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync() {

        // build service execute message bytes, which is (hex) 31 B8 FF F1 55
        byte[] myPdu = new byte[5];
        // Starts with the same 31 B8 bytes as ActuatorDiagnosisStart and AdaptionStart, followed
        // by a fixed tail.
        myPdu[0] = (byte) 0x31;
        myPdu[1] = (byte) 0xB8;
        myPdu[2] = (byte) 0xFF;
        myPdu[3] = (byte) 0xF1;
        myPdu[4] = (byte) 0x55;

        // execute service
        executeServiceSync(myPdu);

    }
}
