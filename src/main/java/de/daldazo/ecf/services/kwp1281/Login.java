package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service 0x2B logs in with a login code and the workshop code of a fingerprint. An answer other
 * than an ACK block carries cell contents, which are kept without the block title.
 */
public class Login extends EcuComServiceKWP1281 {
    private boolean containsCellContents = false;
    private byte[] cellContent = null;

    protected Login(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(Fingerprint fingerprint, long loginCode) {
        setServiceStatusCode(0);
        this.containsCellContents = false;
        this.cellContent = null;

        // ServiceUUID = 0x2B
        byte[] myPdu = new byte[6];
        myPdu[0] = (byte) 0x2B;
        // The login code is sent as 16 bits, high byte first: 12345 = 0x3039 gives 30 39.
        myPdu[1] = (byte) (loginCode >> 8);
        myPdu[2] = (byte) loginCode;
        myPdu[3] = (byte) (fingerprint.getWorkshopCode() >> 16 & 1); // Bit 16 der WSC
        myPdu[4] = (byte) (fingerprint.getWorkshopCode() >> 8); // die unteren beiden Bytes der WSC
        myPdu[5] = (byte) fingerprint.getWorkshopCode(); // die unteren beiden Bytes der WSC

        executeServiceSync(myPdu);
        if (getServiceStatusCode() != 0) {
            return;
        }

        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        if (respMsgBytes.length > 1 && FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) != 0x09) {
            this.containsCellContents = true;
            this.cellContent = FrameworkUtils.datacopy(respMsgBytes, 1, respMsgBytes.length - 1);
        }
    }

    public boolean isContainsCellContents() {
        return this.containsCellContents;
    }

    public byte[] getCellContent() {
        return this.cellContent;
    }
}
