/*
 * Wraps a Bytefield together with a RangeInfo as an immutable value. Every public factory ends in
 * of(Bytefield, RangeInfo), which rejects a null Bytefield, so only the shared EMPTY instance,
 * built directly with null and RangeInfo.defaultUnset(), holds no data. The create methods let the
 * base class build new instances of this type.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.util.Objects;

/**
 * Beinhaltet sowohl ein {@link Bytefield} als auch dessen {@link RangeInfo}.
 */
public final class BytefieldValue extends ValueImpl<Bytefield> {

    /** Empty representation of {@link BytefieldValue} */
    private static final BytefieldValue EMPTY = new BytefieldValue(null, RangeInfo.defaultUnset());

    private BytefieldValue(Bytefield value, RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }


    /** Empty representation of {@link BytefieldValue} */
    public static BytefieldValue empty() {
        return EMPTY;
    }


    public static BytefieldValue of(Bytefield value) {
        return BytefieldValue.of(value, RangeInfo.defaultInfo());
    }


    public static BytefieldValue of(Bytefield value, RangeInfo rangeInfo){
        return new BytefieldValue(Objects.requireNonNull(value), rangeInfo);
    }


    public static BytefieldValue of(byte[] value) {
        // The null check comes first because Bytefield.of(null) would otherwise return an empty
        // Bytefield instead of failing.
        Bytefield bytefield = Bytefield.of(Objects.requireNonNull(value));
        return BytefieldValue.of(bytefield);
    }


    public static BytefieldValue of(byte[] value, RangeInfo rangeInfo) {
        Bytefield bytefield = Bytefield.of(Objects.requireNonNull(value));
        return BytefieldValue.of(bytefield, rangeInfo);
    }


    public static BytefieldValue of(byte firstByte, byte... moreBytes) {
        Bytefield bytefield = Bytefield.of(firstByte, moreBytes);
        return BytefieldValue.of(bytefield);
    }


    public static BytefieldValue valueOf(String valueString) {
        return valueOf(valueString, RangeInfo.defaultInfo());
    }


    public static BytefieldValue valueOf(String valueString, RangeInfo rangeInfo) {
        // A null string throws NullPointerException at trim(). Malformed hex, such as "0G", makes
        // Bytefield.valueOf throw IllegalArgumentException.
        Bytefield bytefield = Bytefield.valueOf(valueString.trim());
        return BytefieldValue.of(bytefield, rangeInfo);
    }


    @Override
    public final BytefieldValue create(Bytefield value){
        // The RangeInfo comes from this instance's rangeInfoForCreate(), not from
        // RangeInfo.defaultInfo() as in the one-argument of.
        return BytefieldValue.of(value, this.rangeInfoForCreate());
    }


    @Override
    public final BytefieldValue create(Bytefield value, RangeInfo rangeInfo){
        return BytefieldValue.of(value, rangeInfo);
    }


    @Override
    public final BytefieldValue createFromString(String value, RangeInfo rangeInfo){
        return BytefieldValue.valueOf(value, rangeInfo);
    }


    // Overrides


    @Override
    public final ValueType getType() {
        return ValueType.BYTEFIELD;
    }


    @Override
    public final Class<Bytefield> getValueClass() {
        return Bytefield.class;
    }


    @Override
    public final byte[] getValue() {
        // The bytes are returned as a plain byte array through Bytefield.toArray().
        return getValueObject().toArray();
    }


    @Override
    public final String toString() {
        // For a set value holding 0x01 and 0xFF, this gives "\"01 FF\": " followed by the value
        // type. An unset value gives "<nicht gesetzt>: " followed by the type.
        return (isSet() ? '\"' + get().toReadableString() + "\"" : "<nicht gesetzt>") + ": " + getValueType();
    }


    @Override
    public final <R> R processValue(ValueProcessor<R> processor) {
        return processor.process(this, get());
    }

}
