/*
 * Wraps a Bitfield with a RangeInfo as a typed Value. Byte arrays, strings and new payloads are
 * routed through Bitfield's own factories and parser. A shared EMPTY instance with a null payload
 * stands for the unset value.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.util.Objects;

public final class BitfieldValue extends ValueImpl<Bitfield> {

    private static final BitfieldValue EMPTY = new BitfieldValue(null, RangeInfo.defaultUnset());

    private BitfieldValue(final Bitfield value, final RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }

    public static BitfieldValue empty() {
        return EMPTY;
    }

    public static BitfieldValue of(final Bitfield value) {
        return of(value, RangeInfo.defaultInfo());
    }

    public static BitfieldValue of(final Bitfield value, final RangeInfo rangeInfo) {
        return new BitfieldValue(Objects.requireNonNull(value), rangeInfo);
    }

    /**
     * An empty array gives a set BitfieldValue holding the shared empty Bitfield, unlike empty(),
     * whose payload is null. A null array throws NullPointerException.
     */
    public static BitfieldValue of(final byte[] value) {
        final Bitfield bitfield = Bitfield.of(Objects.requireNonNull(value));
        return of(bitfield);
    }

    public static BitfieldValue of(final byte[] value, final RangeInfo rangeInfo) {
        final Bitfield bitfield = Bitfield.of(Objects.requireNonNull(value));
        return of(bitfield, rangeInfo);
    }

    public static BitfieldValue valueOf(final String valueString) {
        return valueOf(valueString, RangeInfo.defaultInfo());
    }

    /**
     * valueString must be non-null, as trim is called on it directly. "1010_0101" yields one byte
     * 0xA5, and a blank string yields a set value holding the empty Bitfield.
     */
    public static BitfieldValue valueOf(final String valueString, final RangeInfo rangeInfo) {
        final Bitfield bitfield = Bitfield.valueOf(valueString.trim());
        return of(bitfield, rangeInfo);
    }

    @Override
    public final BitfieldValue create(final Bitfield newValue) {
        return BitfieldValue.of(newValue, rangeInfoForCreate());
    }

    @Override
    public final BitfieldValue create(final Bitfield newValue, final RangeInfo rangeInfo) {
        return BitfieldValue.of(newValue, rangeInfo);
    }

    @Override
    public final BitfieldValue createFromString(final String valueToParse, final RangeInfo rangeInfo) {
        return BitfieldValue.valueOf(valueToParse, rangeInfo);
    }

    @Override
    public final ValueType getType() {
        return ValueType.BITFIELD;
    }

    @Override
    public final Class<Bitfield> getValueClass() {
        return Bitfield.class;
    }

    /**
     * Exposes the payload as a byte array through Bitfield.toArray rather than the Bitfield
     * itself.
     */
    @Override
    public final byte[] getValue() {
        return getValueObject().toArray();
    }

    @Override
    public final String toString() {
        // Unset values print "<nicht gesetzt>". Set values use the grouped form such as
        // "1010'0101", followed by ": " and getValueType().
        return (isSet() ? get().toReadableString() : "<nicht gesetzt>") + ": " + getValueType();
    }

    @Override
    public final <R> R processValue(final ValueProcessor<R> p) {
        return p.process(this, get());
    }

}
