/*
 * Describes one flash sequence: its name, target, timing parameter strings, status bit strings,
 * the baud rates and data references it uses, and a byte array with a display string derived from
 * it. The constructor builds that string once, so getSa2 does no work when called.
 */
package de.daldazo.ecf.utils.flashfileparser;

import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.flash.KwpBaud;

import java.util.List;

public class KwpSequence {

    private final int pos;
    private final String name;
    private final String tgt;
    private final String[] reiPStatBits;
    private final String acpP2Min, acpP2Max, acpP3Min, acpP3Max, acpP4Min;
    private final byte[] sa2Hex;
    private final String sa2;

    private final List<KwpBaud> baudrates;
    private final List<KwpDataRef> dataRefs;

    public KwpSequence(String acpP2Max, String acpP2Min, String acpP3Max, String acpP3Min, String acpP4Min,
            List<KwpBaud> baudrates, List<KwpDataRef> dataRefs, String name, final int pos, String[] reiPStatBits,
            byte[] sa2Hex, String tgt) {
        this.acpP2Max = acpP2Max;
        this.acpP2Min = acpP2Min;
        this.acpP3Max = acpP3Max;
        this.acpP3Min = acpP3Min;
        this.acpP4Min = acpP4Min;
        // Both lists are stored as passed and returned as they are by their getters, so later
        // changes by the caller show through.
        this.baudrates = baudrates;
        this.dataRefs = dataRefs;
        this.name = name;
        this.pos = pos;
        this.reiPStatBits = FrameworkUtils.copyArray(reiPStatBits);
        this.tgt = tgt;
        this.sa2Hex = FrameworkUtils.copyArray(sa2Hex);
        // Each byte takes six characters ("0x", two hex digits, ", ") minus the final separator,
        // so three bytes give 3*6-2 = 16. Math.max keeps an empty array at zero capacity, which
        // also yields an empty sa2, and a null array throws NullPointerException here.
        final StringBuffer sa2sb = new StringBuffer(Math.max(sa2Hex.length * 6 - 2, 0));
        for (int i = 0; i < sa2Hex.length; i++) {
            sa2sb.append("0x");
            sa2sb.append(FrameworkUtils.byteToHexString(sa2Hex[i]));
            // The separator goes only between entries, so the last byte is not followed by a
            // comma.
            if (i < sa2Hex.length - 1) {
                sa2sb.append(", ");
            }
        }
        this.sa2 = sa2sb.toString();
    }

    public String getAcpP2Max() {
        return acpP2Max;
    }

    public String getAcpP2Min() {
        return acpP2Min;
    }

    public String getAcpP3Max() {
        return acpP3Max;
    }

    public String getAcpP3Min() {
        return acpP3Min;
    }

    public String getAcpP4Min() {
        return acpP4Min;
    }

    public List<KwpBaud> getBaudrates() {
        return baudrates;
    }

    public List<KwpDataRef> getDataRefs() {
        return dataRefs;
    }

    public String getName() {
        return name;
    }

    public int getPos() {
        return pos;
    }

    public String[] getReiPStatBits() {
        return reiPStatBits;
    }

    public String getSa2() {
        return sa2;
    }

    public String getTgt() {
        return tgt;
    }

    public byte[] getSa2Hex() {
        return sa2Hex;
    }

}
