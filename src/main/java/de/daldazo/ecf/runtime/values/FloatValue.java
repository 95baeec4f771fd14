package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.util.Objects;

/**
 * Wrapper-Klasse für {@link Float}
 */
public final class FloatValue extends ValueImpl<Float> {


    /** Empty representation of {@link FloatValue} */
    private static final FloatValue EMPTY = new FloatValue(null, RangeInfo.defaultUnset());

    private FloatValue(Float value, RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }


    /** Empty representation of {@link FloatValue} */
    public static FloatValue empty() {
        return EMPTY;
    }


    /** Neuen {@link FloatValue} erstellen. */
    public static FloatValue of(float value) {
        // Factories without a RangeInfo use VALUE_VALID. Only the EMPTY instance holds a null
        // value with VALUE_NOT_AVAILABLE.
        return FloatValue.of(value, RangeInfo.defaultInfo());
    }


    /** Neuen {@link FloatValue} erstellen. */
    public static FloatValue of(float value, RangeInfo rangeInfo) {
        return new FloatValue(value, rangeInfo);
    }


    /** Neuen {@link FloatValue} parsen. */
    public static FloatValue valueOf(String valueString) {
        return valueOf(valueString, RangeInfo.defaultInfo());
    }


    /** Neuen {@link FloatValue} parsen. */
    public static FloatValue valueOf(String valueString, RangeInfo rangeInfo) {
        try
        {
            // Float.valueOf rounds to the nearest float, so "0.1" is not stored exactly. An
            // out-of-range value such as "1e39" becomes Infinity instead of failing.
            Float f = Float.valueOf(valueString.trim());
            return new FloatValue(f, rangeInfo);
        }
        catch (NullPointerException | NumberFormatException e)
        {
            // A null string fails at trim() with NullPointerException. Both that and a format
            // error are rethrown as IllegalArgumentException with the original as cause.
            throw new IllegalArgumentException("String \"" + valueString + "\" kann nicht als 'Float' gelesen werden - " + e.getLocalizedMessage(), e);
        }
    }


    /** Neuen {@link FloatValue} erstellen. */
    @Override
    public final FloatValue create(Float value){
        // A null Float is rejected before unboxing. The range info comes from rangeInfoForCreate()
        // rather than defaultInfo().
        return FloatValue.of(Objects.requireNonNull(value).floatValue(), this.rangeInfoForCreate());
    }


    /** Neuen {@link FloatValue} erstellen. */
    @Override
    public final FloatValue create(Float value, RangeInfo rangeInfo) {
        return FloatValue.of(Objects.requireNonNull(value).floatValue(), rangeInfo);
    }


    /** Neuen {@link FloatValue} parsen. */
    @Override
    public final FloatValue createFromString(String value, RangeInfo rangeInfo) {
        return FloatValue.valueOf(value, rangeInfo);
    }


    // Overrides


    /** Holt aus dem Value-Objekt das {@link Float}-Objekt heraus. */
    @Override
    public final Float getValue() {
        return getValueObject();
    }


    /**
     * {@inheritDoc}
     *
     * @return {@link ValueType#FLOAT}
     */
    @Override
    public final ValueType getType() {
        return ValueType.FLOAT;
    }


    /**
     * {@inheritDoc}
     *
     * @return {@link Float}
     */
    @Override
    public final Class<Float> getValueClass() {
        return Float.class;
    }


    @Override
    public final <R> R processValue(ValueProcessor<R> processor) {
        return processor.process(this, get());
    }

}
