/*
 * Sends a KWP1281 request made of the byte 0x02 followed by the caller's data, copied in order.
 * The outcome shows only in the inherited service status code, since no reply bytes are read.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class WriteRAM extends EcuComServiceKWP1281 {

    protected WriteRAM(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(byte[] dataToWrite) {
        setServiceStatusCode(0);

        // Assemble message bytes
        byte[] myPdu = new byte[dataToWrite.length + 1];
        myPdu[0] = 0x02;
        for (int i = 0; i < dataToWrite.length; i++)
            myPdu[i + 1] = dataToWrite[i];

        // execute service
        executeServiceSync(myPdu);
        if (getServiceStatusCode() != 0) {
            return; // error is already set
        }
    }

}
