/*
 * Reads the short identified-slave-system list (06 06) through ReadDataById and caches it in the
 * parent link's S22 state: six bitmap bytes, the number of set bits, and a validity flag. A
 * non-zero flag makes executeSync skip the request, so the cached values are reused until the flag
 * goes back to 0.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadIdentifiedSlaveSystemsS22 extends EcuComServiceKWP2000 {

    private static final Log LOG = LogFactory.getLog(ReadIdentifiedSlaveSystemsS22.class);

    protected ReadIdentifiedSlaveSystemsS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync() {
        byte[] pduKurzeListe = new byte[2];
        int i = 0;
        int j = 0;
        byte[] dataBuff;
        int mask = 0;
        int testByteAsInt = 0;

        setServiceStatusCode(0);

        pduKurzeListe[0] = 0x06;
        pduKurzeListe[1] = 0x06;

        EcuComDiagLogicalLinkKWP2000 ll = (EcuComDiagLogicalLinkKWP2000) getParentLogicalLink();
        if (ll.getS22().getS22SubSysInfoValid() == 0) {

            ReadDataById readDataById;

            try {
                // If ReadDataById cannot be created, status 3 is set and the cache is left as it
                // was.
                readDataById = (ReadDataById) ll.createEcuComService("ReadDataById");

            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                setServiceStatusCode(3);
                return;
            }

            readDataById.executeSync(pduKurzeListe);
            setServiceStatusCode(readDataById.getServiceStatusCode());
            byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();
            if (readDataById.getServiceStatusCode() == 0) {
                // Six bitmap bytes follow the 3-byte response header.
                dataBuff = FrameworkUtils.datacopy(respMsgBytes, 3, 6);
            } else {
                // On failure the cache is zeroed. The flag becomes 1 only for a negative response
                // (0x7F) with code 0x31, and the service status still carries the failure.
                ll.getS22().setS22SubSysInfoValid(0);
                ll.getS22().setS22NoOfSubSys(0);
                for (i = 0; i < 6; i++) {
                    ll.getS22().setS22SubSysInfo((byte) 0, i);
                }
                if ((respMsgBytes != null) && (respMsgBytes.length > 2)
                        && (respMsgBytes[0] == 0x7F) && (respMsgBytes[2] == 0x31)) {
                    ll.getS22().setS22SubSysInfoValid(1);
                }
                return;
            }
            ll.getS22().setS22NoOfSubSys(0);
            // Positions missing from dataBuff are stored as 0, and every set bit adds one to the
            // count. Example: 0xFF, 0x01 and four zero bytes give 9.
            for (i = 0; i < 6; i++) {
                if (i < dataBuff.length) {
                    ll.getS22().setS22SubSysInfo(dataBuff[i], i);
                } else {
                    ll.getS22().setS22SubSysInfo((byte) 0, i);
                }

                for (j = 0; j < 8; j++) {
                    mask = 0x80 >> j;
                    testByteAsInt = 0;
                    if (i < dataBuff.length) {
                        testByteAsInt = FrameworkUtils.unsignedByteToInt(dataBuff[i]);
                    }
                    if ((testByteAsInt & mask) != 0) {
                        ll.getS22().setS22NoOfSubSys(ll.getS22().getS22NoOfSubSys() + 1);
                    }
                }
            }
            // The flag is set only after all six bytes and the count are stored.
            ll.getS22().setS22SubSysInfoValid(1);
        }
    }
}
