/*
 * Wraps a Byte with a RangeInfo as a typed Value. Text is read and written as hexadecimal, and a
 * shared EMPTY instance with a null payload stands for the unset value. The create methods derive
 * new instances for generic code and reject null payloads.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.util.Objects;

public final class ByteValue extends ValueImpl<Byte> {

    private static final ByteValue EMPTY = new ByteValue(null, RangeInfo.defaultUnset());

    private ByteValue(final Byte value, final RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }

    public static ByteValue empty() {
        return EMPTY;
    }

    public static ByteValue of(final byte value) {
        return of(value, RangeInfo.defaultInfo());
    }

    public static ByteValue of(final byte value, final RangeInfo rangeInfo) {
        return new ByteValue(Byte.valueOf(value), rangeInfo);
    }

    public static ByteValue valueOf(final String valueString) {
        return valueOf(valueString, RangeInfo.defaultInfo());
    }

    /**
     * Parses base 16 into the signed byte range: "7f" gives 127 and "-80" gives -128. "80" or "FF"
     * exceed 127 and throw IllegalArgumentException, as does a null string.
     */
    public static ByteValue valueOf(final String valueString, final RangeInfo rangeInfo) {
        try {
            final Byte b = Byte.valueOf(valueString.trim(), 16);
            return new ByteValue(b, rangeInfo);
        } catch (NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException(
                    "String \"" + valueString + "\" kann nicht als 'Byte' (hexadezimal) gelesen werden - "
                            + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public final ByteValue create(final Byte newValue) {
        // requireNonNull makes a null newValue fail here instead of producing an unset value.
        return of(Objects.requireNonNull(newValue).byteValue(), rangeInfoForCreate());
    }

    @Override
    public final ByteValue create(final Byte newValue, final RangeInfo rangeInfo) {
        return of(Objects.requireNonNull(newValue).byteValue(), rangeInfo);
    }

    @Override
    public final ByteValue createFromString(final String valueToParse, final RangeInfo rangeInfo) {
        return ByteValue.valueOf(valueToParse, rangeInfo);
    }

    @Override
    public final Byte getValue() {
        return getValueObject();
    }

    @Override
    public final ValueType getType() {
        return ValueType.BYTE;
    }

    @Override
    public final Class<Byte> getValueClass() {
        return Byte.class;
    }

    @Override
    public final <R> R processValue(final ValueProcessor<R> p) {
        return p.process(this, get());
    }

    @Override
    public final String toString() {
        // %02X prints a negative Byte as two unsigned hex digits, so -1 shows as "FF" and 10 as
        // "0A". Unset values print "<nicht gesetzt>".
        return (isSet() ? String.format("%02X", get().byteValue()) : "<nicht gesetzt>") + ": " + getValueType();
    }

}
