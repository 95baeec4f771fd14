/*
 * Builds a seven-byte KWP2000 request: 0x83, the timing parameter identifier, then the five timing
 * bytes in argument order. It sends the request through executeServiceSync and leaves the status
 * code and reply to the base class unread.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Access Timing Parameter 
 **/
public class AccessTimingParameter extends EcuComServiceKWP2000 {


    protected AccessTimingParameter(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(byte timingParameterIdentifier, byte p2min, byte p2max, byte p3min, byte p3max, byte p4min) {

        // build service execute message bytes
        byte[] myPdu = new byte[7];
        myPdu[0] = (byte) 0x83;
        myPdu[1] = timingParameterIdentifier;
        myPdu[2] = p2min;
        myPdu[3] = p2max;
        myPdu[4] = p3min;
        myPdu[5] = p3max;
        myPdu[6] = p4min;

        // execute service
        executeServiceSync(myPdu);

    }

}
