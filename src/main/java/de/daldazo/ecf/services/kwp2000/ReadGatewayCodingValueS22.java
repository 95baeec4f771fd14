package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ReadGatewayCodingValueS22 extends EcuComServiceKWP2000 {

    // Rueckgabedaten

    private byte[] codingValue = null;

    protected ReadGatewayCodingValueS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
            throws EcuComException {
        super(parentLogicalLink);

    }

    /**
     * Fuehrt die Komponente <b>ReadGatewayCodingValueS22</b> synchron aus. <br>
     */
    public void executeSync() {

        // Ergebnisse initialisieren

        codingValue = null;

        // Anfrage aufbauen
        byte[] myPdu = new byte[3];

        // sid
        myPdu[0] = (byte) 0x22;
        // data
        myPdu[1] = (byte) 0x04;
        myPdu[2] = (byte) 0xA3;

        // Service synchron ausfuehren
        executeServiceSync(myPdu);

        // pruefe ob alles o.k.
        if (getServiceStatusCode() != 0) {
            return;
        }

        // Extrahiere Daten-Bytes
        byte[] respMsgBytes = getCollectedResponseMessageBytes();

        // Daten ohne SID und Identifier
        if ((respMsgBytes != null) && (respMsgBytes.length > 3)) {
            // A 7-byte response gives 4 coding bytes. A response of 3 bytes or fewer leaves
            // codingValue null, as a failed request does.
            codingValue = FrameworkUtils.datacopy(respMsgBytes, 3, respMsgBytes.length - 3);
        }
    }

    /**
     * @return the codingValue
     */
    public byte[] getCodingValue() {
        // Null after a failed request or a response without data bytes, so callers need a null
        // check.
        return codingValue;
    }

}
