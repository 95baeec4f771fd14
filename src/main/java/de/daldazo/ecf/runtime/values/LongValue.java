package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.util.Objects;

/**
 * Wrapper-Klasse für {@link Long}
 */
public final class LongValue extends ValueImpl<Long> {


    /** Empty representation of {@link LongValue} */
    private static final LongValue EMPTY = new LongValue(null, RangeInfo.defaultUnset());

    private LongValue(Long value, RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }


    /** Empty representation of {@link LongValue} */
    public static LongValue empty() {
        return EMPTY;
    }


    /** Neuen {@link LongValue} erstellen. */
    public static LongValue of(long value) {
        // Factories without a RangeInfo use VALUE_VALID. Only the EMPTY instance holds a null
        // value with VALUE_NOT_AVAILABLE.
        return LongValue.of(value, RangeInfo.defaultInfo());
    }


    /** Neuen {@link LongValue} erstellen. */
    public static LongValue of(long value, RangeInfo rangeInfo) {
        return new LongValue(value, rangeInfo);
    }


    /** Neuen {@link LongValue} parsen. */
    public static LongValue valueOf(String valueString) {
        return valueOf(valueString, RangeInfo.defaultInfo());
    }


    /** Neuen {@link LongValue} parsen. */
    public static LongValue valueOf(String valueString, RangeInfo rangeInfo) {
        try
        {
            // Only decimal with an optional sign is accepted, up to 9223372036854775807. A suffix
            // as in "5L" is rejected with NumberFormatException.
            Long l = Long.valueOf(valueString.trim());
            return new LongValue(l, rangeInfo);
        }
        catch (NullPointerException | NumberFormatException e)
        {
            // A null string fails at trim() with NullPointerException. Both exceptions are
            // rethrown as IllegalArgumentException with the original as cause.
            throw new IllegalArgumentException("String \"" + valueString + "\" kann nicht als 'Long' gelesen werden - " + e.getLocalizedMessage(), e);
        }
    }


    /** Neuen {@link LongValue} erstellen. */
    @Override
    public final LongValue create(Long value){
        // A null Long is rejected before unboxing. The range info comes from rangeInfoForCreate()
        // rather than defaultInfo().
        return LongValue.of(Objects.requireNonNull(value).longValue(), this.rangeInfoForCreate());
    }


    /** Neuen {@link LongValue} erstellen. */
    @Override
    public final LongValue create(Long value, RangeInfo rangeInfo) {
        return LongValue.of(Objects.requireNonNull(value).longValue(), rangeInfo);
    }


    /** Neuen {@link LongValue} parsen. */
    @Override
    public final LongValue createFromString(String value, RangeInfo rangeInfo) {
        return LongValue.valueOf(value, rangeInfo);
    }


    // Overrides


    /** Holt aus dem Value-Objekt das {@link Long}-Objekt heraus. */
    @Override
    public final Long getValue() {
        return getValueObject();
    }


    /**
     * {@inheritDoc}
     *
     * @return {@link ValueType#LONG}
     */
    @Override
    public final ValueType getType() {
        return ValueType.LONG;
    }


    /**
     * {@inheritDoc}
     *
     * @return {@link Long}
     */
    @Override
    public final Class<Long> getValueClass() {
        return Long.class;
    }


    @Override
    public final <R> R processValue(ValueProcessor<R> processor) {
        return processor.process(this, get());
    }

}
