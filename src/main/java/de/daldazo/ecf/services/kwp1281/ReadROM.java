/*
 * Reads a range of ROM cells over KWP1281 with request 0x03, the low byte of the cell count and a
 * big-endian start address. The address takes two bytes, or three when bits 16 to 23 are set, and
 * an address wider than 24 bits sets status 11 and sends nothing. The payload after the reply's
 * first byte is kept for getData; a reply headed 0x0A sets status 1, but its payload is still
 * kept.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadROM extends EcuComServiceKWP1281 {
    private static final Log LOG = LogFactory.getLog(ReadROM.class);
    private byte[] data;

    protected ReadROM(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(int startAddress, int numberOfCells) {
        setServiceStatusCode(0);
        int addrLength = 0;
        if ((startAddress & ~0xffffff) != 0) {
            // TODO: Pruefen; darf dieser Fehler hier angezeigt werden?
            setServiceStatusCode(11);
        } else if ((startAddress & 0xff0000) != 0) {
            addrLength = 3;
        } else {
            addrLength = 2;
        }

        if (getServiceStatusCode() == 0) {
            byte[] myPdu = null;
            if (addrLength == 2) {
                myPdu = new byte[4];
                myPdu[0] = (byte) 0x03;
                myPdu[1] = (byte) numberOfCells;
                myPdu[2] = (byte) (startAddress >> 8);
                myPdu[3] = (byte) startAddress;
            } else {
                myPdu = new byte[5];
                myPdu[0] = (byte) 0x03;
                myPdu[1] = (byte) numberOfCells;
                myPdu[2] = (byte) (startAddress >> 16);
                myPdu[3] = (byte) (startAddress >> 8);
                myPdu[4] = (byte) startAddress;
            }

            executeServiceSync(myPdu);
            if (getServiceStatusCode() != 0) {
                return;
            }

            byte[] respMsgBytes = getCollectedResponseMessageBytes();
            LOG.info("ReadROM: " + FrameworkUtils.byteArrayToHexStringWithSpaces(respMsgBytes));
            // A null reply leaves data unchanged, as does a reply shorter than two bytes below, so
            // getData may return the payload of an earlier call.
            if (respMsgBytes == null) {
                return;
            }
            // err = the block title respMsgBytes(0)
            if (respMsgBytes.length > 0 && respMsgBytes[0] == 0x0A) {
                setServiceStatusCode(1);
            }
            if (respMsgBytes.length >= 2) {
                data = FrameworkUtils.datacopy(respMsgBytes, 1, respMsgBytes.length - 1);
            }
        }
    }

    public byte[] getData() {
        return this.data;
    }
}
