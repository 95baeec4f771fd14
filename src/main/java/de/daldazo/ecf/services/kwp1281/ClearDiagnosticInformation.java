package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * (KWP1281) Loeschen Fehlerspeicher
 */
public class ClearDiagnosticInformation extends EcuComServiceKWP1281 {

    protected ClearDiagnosticInformation(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Sends the request 0x05 without parameters. The outcome is only the status from
     * executeServiceSync.
     */
    public void executeSync() {
        setServiceStatusCode(0);

        // ServiceUUID = 0x05
        byte[] myPdu = { (byte) 0x05 };
        executeServiceSync(myPdu);
    }
}
