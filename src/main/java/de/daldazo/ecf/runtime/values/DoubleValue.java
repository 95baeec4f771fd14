package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.util.Objects;

/**
 * Wrapper-Klasse für {@link Double}
 */
public final class DoubleValue extends ValueImpl<Double> {


    /** Empty representation of {@link DoubleValue} */
    private static final DoubleValue EMPTY = new DoubleValue(null, RangeInfo.defaultUnset());

    private DoubleValue(Double value, RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }


    /** Empty representation of {@link DoubleValue} */
    public static DoubleValue empty() {
        return EMPTY;
    }


    /** Neuen {@link DoubleValue} erstellen. */
    public static DoubleValue of(double value) {
        // Factories without a RangeInfo use VALUE_VALID. Only the EMPTY instance holds a null
        // value with VALUE_NOT_AVAILABLE.
        return DoubleValue.of(value, RangeInfo.defaultInfo());
    }


    /** Neuen {@link DoubleValue} erstellen. */
    public static DoubleValue of(double value, RangeInfo rangeInfo) {
        return new DoubleValue(value, rangeInfo);
    }


    /** Neuen {@link DoubleValue} parsen. */
    public static DoubleValue valueOf(String valueString) {
        return valueOf(valueString, RangeInfo.defaultInfo());
    }


    /** Neuen {@link DoubleValue} parsen. */
    public static DoubleValue valueOf(String valueString, RangeInfo rangeInfo) {
        try
        {
            // Double.valueOf accepts more than plain decimals, for example "NaN", "Infinity",
            // "1e3" and a suffix as in "1.5d".
            Double d = Double.valueOf(valueString.trim());
            return new DoubleValue(d, rangeInfo);
        }
        catch (NullPointerException | NumberFormatException e)
        {
            // A null string fails at trim() with NullPointerException. Both that and a format
            // error are rethrown as IllegalArgumentException with the original as cause.
            throw new IllegalArgumentException("String \"" + valueString + "\" kann nicht als 'Double' gelesen werden - " + e.getLocalizedMessage(), e);
        }
    }


    /** Neuen {@link DoubleValue} erstellen. */
    @Override
    public final DoubleValue create(Double value){
        // A null Double is rejected before unboxing. The range info comes from
        // rangeInfoForCreate() rather than defaultInfo().
        return DoubleValue.of(Objects.requireNonNull(value).doubleValue(), this.rangeInfoForCreate());
    }


    /** Neuen {@link DoubleValue} erstellen. */
    @Override
    public final DoubleValue create(Double value, RangeInfo rangeInfo) {
        return DoubleValue.of(Objects.requireNonNull(value).doubleValue(), rangeInfo);
    }


    /** Neuen {@link DoubleValue} parsen. */
    @Override
    public final DoubleValue createFromString(String value, RangeInfo rangeInfo) {
        return DoubleValue.valueOf(value, rangeInfo);
    }


    // Overrides


    /** Holt aus dem Value-Objekt das {@link Double}-Objekt heraus. */
    @Override
    public final Double getValue() {
        return getValueObject();
    }


    /**
     * {@inheritDoc}
     *
     * @return {@link ValueType#DOUBLE}
     */
    @Override
    public final ValueType getType() {
        return ValueType.DOUBLE;
    }


    /**
     * {@inheritDoc}
     *
     * @return {@link Double}
     */
    @Override
    public final Class<Double> getValueClass() {
        return Double.class;
    }


    @Override
    public final <R> R processValue(ValueProcessor<R> processor) {
        return processor.process(this, get());
    }

}
