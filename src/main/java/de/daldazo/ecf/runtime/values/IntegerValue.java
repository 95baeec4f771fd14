package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.util.Objects;

/**
 * Wrapper-Klasse für {@link Integer}
 */
public final class IntegerValue extends ValueImpl<Integer> {


    /** Empty representation of {@link IntegerValue} */
    private static final IntegerValue EMPTY = new IntegerValue(null, RangeInfo.defaultUnset());

    private IntegerValue(Integer value, RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }


    /** Empty representation of {@link IntegerValue} */
    public static IntegerValue empty() {
        return EMPTY;
    }


    /** Neuen {@link IntegerValue} erstellen. */
    public static IntegerValue of(int value) {
        // Factories without a RangeInfo use VALUE_VALID. Only the EMPTY instance holds a null
        // value with VALUE_NOT_AVAILABLE.
        return IntegerValue.of(value, RangeInfo.defaultInfo());
    }


    /** Neuen {@link IntegerValue} erstellen. */
    public static IntegerValue of(int value, RangeInfo rangeInfo) {
        return new IntegerValue(value, rangeInfo);
    }


    /** Neuen {@link IntegerValue} parsen. */
    public static IntegerValue valueOf(String valueString) {
        return valueOf(valueString, RangeInfo.defaultInfo());
    }


    /** Neuen {@link IntegerValue} parsen. */
    public static IntegerValue valueOf(String valueString, RangeInfo rangeInfo) {
        try
        {
            // Only decimal with an optional sign is accepted: "+7" and "-7" parse. "0x10" and
            // "2147483648", one above Integer.MAX_VALUE, throw NumberFormatException.
            Integer integer = Integer.valueOf(valueString.trim());
            return new IntegerValue(integer, rangeInfo);
        }
        catch (NullPointerException | NumberFormatException e)
        {
            // A null string fails at trim() with NullPointerException. Both exceptions are
            // rethrown as IllegalArgumentException with the original as cause.
            throw new IllegalArgumentException("String \"" + valueString + "\" kann nicht als 'Integer' gelesen werden - " + e.getLocalizedMessage(), e);
        }
    }


    /** Neuen {@link IntegerValue} erstellen. */
    @Override
    public final IntegerValue create(Integer value){
        // A null Integer is rejected before unboxing. The range info comes from
        // rangeInfoForCreate() rather than defaultInfo().
        return IntegerValue.of(Objects.requireNonNull(value).intValue(), this.rangeInfoForCreate());
    }


    /** Neuen {@link IntegerValue} erstellen. */
    @Override
    public final IntegerValue create(Integer value, RangeInfo rangeInfo) {
        return IntegerValue.of(Objects.requireNonNull(value).intValue(), rangeInfo);
    }


    /** Neuen {@link IntegerValue} parsen. */
    @Override
    public final IntegerValue createFromString(String value, RangeInfo rangeInfo) {
        return IntegerValue.valueOf(value, rangeInfo);
    }


    // Overrides


    /** Holt aus dem Value-Objekt das {@link Integer}-Objekt heraus. */
    @Override
    public final Integer getValue() {
        return getValueObject();
    }


    /**
     * {@inheritDoc}
     *
     * @return {@link ValueType#INTEGER}
     */
    @Override
    public final ValueType getType() {
        return ValueType.INTEGER;
    }


    /**
     * {@inheritDoc}
     *
     * @return {@link Integer}
     */
    @Override
    public final Class<Integer> getValueClass() {
        return Integer.class;
    }


    @Override
    public final <R> R processValue(ValueProcessor<R> processor) {
        return processor.process(this, get());
    }

}
