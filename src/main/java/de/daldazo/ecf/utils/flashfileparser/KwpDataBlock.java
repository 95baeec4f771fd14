/*
 * Holds one data block of a flash file: its name, format, address strings for writing, erasing and
 * checking, checksum, sizes and payload bytes. Every field except the position is fixed at
 * construction, and setPos lets the owner renumber the block later.
 */
package de.daldazo.ecf.utils.flashfileparser;

import de.daldazo.framework.utils.FrameworkUtils;

public class KwpDataBlock {

    private int pos;
    private final String name;
    private final String formatName;
    private final String format;
    private final String startAdr, startAdrErase, endAdrErase, startAdrCheck, endAdrCheck, checksum, sizeDecomp;
    private final byte data[];
    private final int size;

    /**
     * The parameter order differs from the field order: the check start address comes before the
     * erase start address, and the check end address before the erase end address. Callers must
     * pass arguments in exactly this order.
     */
    public KwpDataBlock(String startAdr, String startAdrCheck, String startAdrErase, String endAdrCheck,
            String endAdrErase, String name, String format, String formatName, byte data[], int size,
            String sizeDecomp, String checksum, int pos) {
        this.startAdr = startAdr;
        this.startAdrCheck = startAdrCheck;
        this.startAdrErase = startAdrErase;
        this.endAdrCheck = endAdrCheck;
        this.endAdrErase = endAdrErase;
        this.format = format;
        this.name = name;
        this.formatName = formatName;
        // Stores the result of FrameworkUtils.copyArray, while size is kept as passed and never
        // compared with the array length.
        this.data = FrameworkUtils.copyArray(data);
        this.size = size;
        this.sizeDecomp = sizeDecomp;
        this.checksum = checksum;
        this.pos = pos;
    }

    public String getChecksum() {
        return checksum;
    }

    public byte[] getData() {
        // Returns the stored array itself, so a caller's changes to it are seen by this block.
        return data;
    }

    public String getEndAdrCheck() {
        return endAdrCheck;
    }

    public String getEndAdrErase() {
        return endAdrErase;
    }

    public String getFormat() {
        return format;
    }

    public String getFormatName() {
        return formatName;
    }

    public String getName() {
        return name;
    }

    public int getPos() {
        return pos;
    }

    public int getSize() {
        return size;
    }

    public String getSizeDecomp() {
        return sizeDecomp;
    }

    public String getStartAdr() {
        return startAdr;
    }

    public String getStartAdrCheck() {
        return startAdrCheck;
    }

    public String getStartAdrErase() {
        return startAdrErase;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

}
