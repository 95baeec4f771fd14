/*
 * Reads which slave systems are identified and caches the answer in the parent link's S22 state.
 * That state holds a 12-byte subsystem bitmap, the count of set bits, and a validity flag: 2 for
 * the long list, 1 for the short list, 0 for none. While the flag is non-zero, executeSync only
 * resets the status code. Otherwise it asks ReadDataById for the long list 06 07 and, after a
 * negative response with code 0x31, retries with the short list 06 06. The final status code then
 * either clears the flag or stores the bitmap bytes and counts their set bits.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadIdentifiedSlaveSystems2S22 extends EcuComServiceKWP2000 {

    private static final Log LOG = LogFactory.getLog(ReadIdentifiedSlaveSystems2S22.class);

    protected ReadIdentifiedSlaveSystems2S22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync() {
        byte[] pduKurzeListe = new byte[2];
        byte[] pduLangeListe = new byte[2];
        int i = 0;
        int j = 0;
        // Starts as 12 zero bytes and is replaced by the copied response bytes on a successful
        // read.
        byte dataBuff[] = new byte[12];
        int mask = 0;
        int testByteAsInt = 0;
        // Holds the code byte of the last negative response seen; the status-30 case below checks
        // it.
        int respCode = 0;

        setServiceStatusCode(0);

        pduKurzeListe[0] = 0x06;
        pduKurzeListe[1] = 0x06;

        pduLangeListe[0] = 0x06;
        pduLangeListe[1] = 0x07;

        EcuComDiagLogicalLinkKWP2000 ll = (EcuComDiagLogicalLinkKWP2000) getParentLogicalLink();
        ReadDataById readDataById;

        // A non-zero flag means the cached bitmap is reused and no request is sent.
        if (ll.getS22().getS22SubSysInfoValid() == 0) {

            try {
                readDataById = (ReadDataById) ll.createEcuComService("ReadDataById");

            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                // If ReadDataById cannot be created, status 3 is set and the cache is left
                // untouched.
                setServiceStatusCode(3);
                return;
            }

            readDataById.executeSync(pduLangeListe);

            setServiceStatusCode(readDataById.getServiceStatusCode());
            byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();
            if (readDataById.getServiceStatusCode() == 0) {
                ll.getS22().setS22SubSysInfoValid(2);
                // The long list is 12 bytes starting after the 3-byte response header.
                dataBuff = FrameworkUtils.datacopy(respMsgBytes, 3, 12);
            } else {
                // The cache is cleared before any retry, so a failed read never leaves earlier
                // bitmap data behind.
                ll.getS22().setS22SubSysInfoValid(0);
                ll.getS22().setS22NoOfSubSys(0);
                for (int k = 0; k < 12; k++) {
                    ll.getS22().setS22SubSysInfo((byte) 0, k);
                }

                // A response starting with 0x7F is a KWP2000 negative response, with its code in
                // byte 2.
                if ((respMsgBytes != null) && (respMsgBytes.length > 2)
                        && (respMsgBytes[0] == 0x7F)) {

                    respCode = respMsgBytes[2];

                    // long list rejected: retry with the short list
                    if (respMsgBytes[2] == 0x31) {

                        readDataById.executeSync(pduKurzeListe);
                        setServiceStatusCode(readDataById.getServiceStatusCode());
                        respMsgBytes = readDataById.getCollectedResponseMessageBytes();
                        if (readDataById.getServiceStatusCode() == 0) {
                            ll.getS22().setS22SubSysInfoValid(1);
                            // The short list is only 6 bytes; flag 1 marks it as short.
                            dataBuff = FrameworkUtils.datacopy(respMsgBytes, 3, 6);
                        } else if ((respMsgBytes != null) && (respMsgBytes.length > 2) && (respMsgBytes[0] == 0x7F)) {
                            respCode = respMsgBytes[2];
                        }
                    }
                }
            }

            // A failure leaves the flag at 0. The exception is status 30 with code 0x31: the flag
            // becomes 1 and the status is cleared, yet the cache stays zeroed with a count of 0.
            if (getServiceStatusCode() != 0) {
                switch (getServiceStatusCode()) {
                    case 11:
                        ll.getS22().setS22SubSysInfoValid(0);
                        break;
                    case 12:
                        ll.getS22().setS22SubSysInfoValid(0);
                        break;
                    case 51:
                        ll.getS22().setS22SubSysInfoValid(0);
                        break;
                    case 52:
                        ll.getS22().setS22SubSysInfoValid(0);
                        break;
                    case 30:
                        if (respCode == 0x31) {
                            ll.getS22().setS22SubSysInfoValid(1);
                            setServiceStatusCode(0);
                        } else {
                            ll.getS22().setS22SubSysInfoValid(0);
                        }
                        break;
                    default:
                        ll.getS22().setS22SubSysInfoValid(0);
                }
            } else {

                // Positions beyond dataBuff are zeroed, so after a short-list read positions 6 to
                // 11 are 0. The flag set earlier (2 or 1) is kept.
                ll.getS22().setS22NoOfSubSys(0);
                for (i = 0; i < 12; i++) {
                    if (i < dataBuff.length) {
                        ll.getS22().setS22SubSysInfo(dataBuff[i], i);
                    } else {
                        ll.getS22().setS22SubSysInfo((byte) 0, i);
                    }
                    // Counts set bits over all eight masks from 0x80 down. Example: bytes 0x81 and
                    // 0x03 add 2 + 2 = 4.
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
            }

        }
    }
}
