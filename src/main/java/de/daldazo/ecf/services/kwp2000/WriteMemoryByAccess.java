package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Write Memory By Address</copy>
 * <br>
 * KWP2000 Service 0x3D, the write counterpart of ReadMemoryByAccess (0x23).
 */
public class WriteMemoryByAccess extends EcuComServiceKWP2000 {

    protected WriteMemoryByAccess(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Writes one byte with 0x3D in the layout of ReadMemoryByAccess: mode byte 0x80, the low 16
     * bits of the address, the size 1, then the byte. Address 0x1234 with 0xAB gives
     * 3D 80 12 34 01 AB.
     */
    public void executeSync(int address, byte writeData) {
        byte[] myPdu = new byte[6];
        myPdu[0] = 0x3D;
        myPdu[1] = (byte) 0x80;
        myPdu[2] = (byte) ((address >>> 8) & 0x0FF);
        myPdu[3] = (byte) (address & 0x0FF);
        myPdu[4] = 0x01;
        myPdu[5] = writeData;

        executeServiceSync(myPdu);
    }
}
