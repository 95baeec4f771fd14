/*
 * Reads a range of RAM cells over KWP1281 with request 0x01, the cell count and a two- or
 * three-byte big-endian start address, and keeps the reply's payload after its first byte. The
 * control string only decides whether the request is sent: the three read values send it,
 * ZyklusAbbrechen returns without sending, and any other value sets status 13. executeSync clears
 * the status first, and getData returns the last payload that was copied.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadRAM extends EcuComServiceKWP1281 {
    private static final Log LOG = LogFactory.getLog(ReadRAM.class);
    private byte[] data;

    protected ReadRAM(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(int startAddress, int numberOfCells, String control) {
        setServiceStatusCode(0);
        int addrLength = 0;
        // Addresses wider than 24 bits set status 11. A non-zero third byte selects the three-byte
        // form, so 0x012345 is sent as 01 23 45 and 0x1234 as 12 34.
        if ((startAddress & ~0xffffff) != 0) {
            // TODO: Pruefen; darf dieser Fehler hier angezeigt werden?
            setServiceStatusCode(11);
        } else if ((startAddress & 0xff0000) != 0) {
            addrLength = 3;
        } else {
            addrLength = 2;
        }
        if ("ZyklusEinleitenWertLesen".equals(control) || "WertEinmalLesen".equals(control)
                || "WertLesen".equals(control)) {
            // gueltiger Steuerwert, Lesen fortsetzen
        } else if ("ZyklusAbbrechen".equals(control)) {
            // Zyklus abbrechen: nichts senden
            return;
        } else {
            setServiceStatusCode(13);
        }

        if (getServiceStatusCode() == 0) {
            byte[] myPdu = null;

            if (addrLength == 2) {
                myPdu = new byte[4];
                myPdu[0] = (byte) 0x01;
                // Only the low eight bits of numberOfCells are sent.
                myPdu[1] = (byte) numberOfCells;
                myPdu[2] = (byte) (startAddress >> 8);
                myPdu[3] = (byte) startAddress;
            } else {
                myPdu = new byte[5];
                myPdu[0] = (byte) 0x01;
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
            LOG.info("ReadRAM: " + FrameworkUtils.byteArrayToHexStringWithSpaces(respMsgBytes));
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
