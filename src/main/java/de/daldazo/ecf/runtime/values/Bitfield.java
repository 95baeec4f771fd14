/*
 * Holds a sequence of bits in the inherited byte store; bit 0 is the most significant bit of the
 * first byte. Factories check lengths, and valueOf parses text of '0'/'1' digits grouped in
 * nibbles. The toString variants render the same grouping back. compareTo orders first by byte
 * count, then by the number of set bits.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ByteArrayBased;

public class Bitfield extends ByteArrayBased<Bitfield> implements Comparable<Bitfield> {

    /**
     * Shared zero-length instance, returned for null or empty arrays, for size 0 and for null or
     * blank strings.
     */
    private static final Bitfield EMPTY = new Bitfield(new byte[0], 0);

    private Bitfield(final byte[] value, final int size) {
        super(value, size);
    }

    private Bitfield(final byte firstByte, final byte[] moreBytes) {
        super(firstByte, moreBytes);
    }

    public static Bitfield of(final byte[] value) {
        if (value == null || value.length == 0) {
            return EMPTY;
        }
        return new Bitfield(value, value.length);
    }

    /**
     * size 0 returns EMPTY even when value is null. Otherwise value must be non-null and hold at
     * least size bytes, and size must not be negative; any violation throws
     * IllegalArgumentException.
     */
    public static Bitfield of(final byte[] value, final int size) {
        if (size == 0) {
            return EMPTY;
        }
        if (value == null) {
            throw new IllegalArgumentException(
                    "Bitfield mit size==" + size + " kann nicht ohne Daten erstellt werden: value==null");
        }
        if (size > value.length) {
            throw new IllegalArgumentException("Bitfield kann nicht größer sein als die zur Verfügung gestellten Daten"
                    + ": value.length==" + value.length + ", size==" + size);
        }
        if (size < 0) {
            throw new IllegalArgumentException("Bitfield kann nicht mit negativer Länge erstellt werden: size==" + size);
        }
        return new Bitfield(value, size);
    }

    public static Bitfield of(final byte firstByte, final byte... moreBytes) {
        return new Bitfield(firstByte, moreBytes);
    }

    public static Bitfield valueOf(final String valueString) {
        if (valueString == null) {
            return EMPTY;
        }
        return parse(valueString.trim());
    }

    /**
     * Expects 4-character nibbles of '0'/'1', each optionally followed by one separator (space,
     * apostrophe, comma, dot or underscore). Trace "1010_0101": the high nibble 1010 is 10, the
     * '_' at index 4 is skipped, and the low nibble 0101 is 5. The byte is (10<<4)+5 = 0xA5; index
     * 9 then equals the length, so one byte results.
     */
    private static Bitfield parse(final String value) {
        if (value.isEmpty()) {
            return EMPTY;
        }
        final int valueLength = value.length();

        final byte[] buffer = new byte[valueLength / 8];
        int size = 0;
        for (int index = 0; index != valueLength;) {
            final int high = parseNibble(index, value);
            index = skipSeparator(index + 4, value);
            final int byteValue = (high << 4) + parseNibble(index, value);
            buffer[size] = (byte) byteValue;
            index = skipSeparator(index + 4, value);
            size += 1;
        }
        return of(buffer, size);
    }

    /**
     * If fewer than 4 characters remain, or a character other than '0' or '1' appears, this throws
     * IllegalArgumentException naming the failing index. The nibble is built most significant bit
     * first.
     */
    private static int parseNibble(final int index, final String value) {
        if (value.length() < index + 4) {
            throw new IllegalArgumentException("String \"" + value
                    + "\" kann nicht als 'Bitfield' gelesen werden - Fehler bei Index " + index + ": Eingabe zu kurz");
        }
        int nibble = 0;
        for (int bitIdx = index; bitIdx != index + 4; ++bitIdx) {
            nibble <<= 1;
            switch (value.charAt(bitIdx)) {
                case '1':
                    nibble |= 1;
                    break;
                case '0':
                    break;
                default:
                    throw new IllegalArgumentException("String \"" + value
                            + "\" kann nicht als 'Bitfield' gelesen werden - Fehler bei Index " + bitIdx + " ('"
                            + value.charAt(bitIdx) + "'): \"" + value.subSequence(index, index + 4)
                            + "\" ist kein gültiges Byte");
            }
        }
        return nibble;
    }

    /**
     * Skips at most one separator character. At the end of the string the index comes back
     * unchanged, so the loop in parse stops exactly at the length.
     */
    private static int skipSeparator(final int index, final String value) {
        if (index < value.length()) {
            switch (value.charAt(index)) {
                case ' ':
                case '\'':
                case ',':
                case '.':
                case '_':
                    return index + 1;
            }
        }
        return index;
    }

    @Override
    public final int size() {
        // Reports bits, not bytes: a 2-byte bitfield has size 16.
        return super.size() * 8;
    }

    /**
     * Index 9 reads byte 1 with mask 128>>1 = 64. An index past the data is rethrown as
     * IndexOutOfBoundsException stating the valid range in bits.
     */
    public final boolean get(final int index) {
        try {
            final byte b = getByte(index / 8);
            final int bitIndex = index % 8;
            final int mask = 128 >> bitIndex;
            return (b & mask) == mask;
        } catch (IndexOutOfBoundsException e) {
            throw new IndexOutOfBoundsException(
                    "Ungltiger Index " + index + ". Gültig: 0.." + (size() - 1));
        }
    }

    @Override
    public final String toString() {
        return toString("", "", "", "");
    }

    /**
     * Bytes 0xA5 and 0x0F render as "1010'0101_0000'1111", which parse reads back because both
     * separators are skipped.
     */
    public final String toReadableString() {
        return toString("", "_", "'", "");
    }

    public final String toString(final String start, final String byteSeparator,
            final String nibbleSeparator, final String end) {
        final StringBuilder sb = new StringBuilder(value.length * 10);
        sb.append(start);
        boolean first = true;
        for (final byte b : value) {
            if (first) {
                first = false;
            } else {
                sb.append(byteSeparator);
            }
            appendBitString(sb, b, nibbleSeparator);
        }
        sb.append(end);
        return sb.toString();
    }

    private static void appendBitString(final StringBuilder sb, final byte b,
            final String nibbleSeparator) {
        for (int idx = 0, mask = 128; idx != 8; ++idx, mask >>= 1) {
            sb.append(((b & mask) == mask) ? '1' : '0');
            if (idx == 3) {
                sb.append(nibbleSeparator);
            }
        }
    }

    /**
     * A shorter byte array sorts first. Equal lengths compare only by how many bits are 1, so 0x01
     * and 0x80 compare as 0.
     */
    @Override
    public final int compareTo(final Bitfield o) {
        if (value.length < o.value.length) {
            return -1;
        }
        if (value.length > o.value.length) {
            return 1;
        }
        return Integer.compare(countSetBits(), o.countSetBits());
    }

    private int countSetBits() {
        int setBits = 0;
        for (final byte b : value) {
            setBits += countSetBits(b);
        }
        return setBits;
    }

    private static int countSetBits(final byte b) {
        int setBits = 0;
        int mask = 128;
        for (int idx = 0; idx != 8; ++idx, mask >>= 1) {
            if ((b & mask) == mask) {
                setBits += 1;
            }
        }
        return setBits;
    }

}
