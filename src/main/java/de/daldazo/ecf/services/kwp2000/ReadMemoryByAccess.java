/*
 * Reads a block of ECU memory with a 5-byte request 23 and keeps every response byte after the
 * first as the data, with bytesPerBlock as their count.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ReadMemoryByAccess extends EcuComServiceKWP2000 {

    private int bytesPerBlock;
    private byte[] data;

    protected ReadMemoryByAccess(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(int address, int noOfCells) {
        byte[] myPdu;

        // Reset first, so a failed request leaves bytesPerBlock 0 and data null.
        bytesPerBlock = 0;
        data = null;

        myPdu = new byte[5];
        myPdu[0] = 0x23;
        myPdu[1] = (byte) ((0x80) & 0x0FF);
        // Only the low 16 bits of the address are sent, high byte first. Example: 0x12345 becomes
        // bytes 0x23, 0x45.
        myPdu[2] = (byte) ((address >>> 8) & 0x0FF);
        myPdu[3] = (byte) (address & 0x0FF);
        // The cell count is cut to one byte, so 256 is sent as 0.
        myPdu[4] = (byte) noOfCells;

        executeServiceSync(myPdu);

        if (getServiceStatusCode() != 0) {
            return;
        }

        byte respMsgBytes[] = getCollectedResponseMessageBytes();

        if ((respMsgBytes != null) && (respMsgBytes.length > 0)) {
            // A response of only its first byte gives bytesPerBlock 0.
            bytesPerBlock = respMsgBytes.length - 1;
            data = FrameworkUtils.datacopy(respMsgBytes, 1, respMsgBytes.length - 1);
        }
    }


    public int getBytesPerBlock() {
        return bytesPerBlock;

    }

    public byte[] getData() {
        return data;
    }
}
