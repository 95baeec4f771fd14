/*
 * Holds a workshop code as a long, built from either a hex string or a six-byte fingerprint, and
 * splits it into three bit fields: a 17-bit dealer id, a 10-bit importer id and a 21-bit device
 * id.
 */
package de.daldazo.ecf.internal;

import de.daldazo.framework.utils.FrameworkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class WorkshopCode {
    private static Log log = LogFactory.getLog(WorkshopCode.class);

    private long shopCode;

    public WorkshopCode(String workshopCode) {
        this.shopCode = hex2Long(workshopCode);
    }

    /**
     * Any length other than six leaves the code at 0; for example, bytes 00 00 00 00 01 02 give
     * 0x102, which is dealer id 258.
     */
    public WorkshopCode(byte[] fingerprint) {
        this.shopCode = 0;
        // a 6 byte fingerprint is packed big-endian into the code
        if (6 == fingerprint.length) {
            for (int t = 0; t < 6; ++t) {
                this.shopCode <<= 8;
                this.shopCode |= FrameworkUtils.unsignedByteToInt(fingerprint[t]);
            }
        }
    }

    /**
     * Null, empty or non-hex input yields 0, and a parse failure is logged as a warning rather
     * than thrown.
     */
    private long hex2Long(String s) {
        long l = 0;

        try {
            if ((null != s) && (0 < s.length())) {
                l = Long.parseLong(s, 16);
            }
        } catch (NumberFormatException ex) {
            WorkshopCode.log.warn("failed long conversion: " + ex);
        }

        return l;
    }

    public long getCode() {
        return this.shopCode;
    }

    // bits 27..47
    public int getDeviceId() {
        // For example, a code of 0x8000000 (only bit 27 set) gives device id 1.
        return (int) ((this.shopCode & 0xFFFFF8000000L) >> 27);
    }

    // bits 17..26
    public int getImporterId() {
        return (int) ((this.shopCode & 0x7FE0000) >> 17);
    }

    // bits 0..16
    public int getDealerId() {
        return (int) (this.shopCode & 0x1FFFF);
    }
}
