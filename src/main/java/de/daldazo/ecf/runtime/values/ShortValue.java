/*
 * Wraps a nullable Short together with a RangeInfo as a value object. Factories build set
 * instances from a primitive or from text, while empty() hands out one shared unset instance. The
 * create methods let generic code derive another ShortValue from a raw Short or a string.
 * processValue passes the held Short to the matching ValueProcessor overload.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.util.Objects;

public final class ShortValue extends ValueImpl<Short> {
    /**
     * Shared unset instance with a null value; every call to empty() returns this same object.
     */
    private static final ShortValue EMPTY = new ShortValue(null, RangeInfo.defaultUnset());

    private ShortValue(final Short value, final RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }

    public static ShortValue empty() {
        return EMPTY;
    }

    public static ShortValue of(final short value) {
        return of(value, RangeInfo.defaultInfo());
    }

    public static ShortValue of(final short value, final RangeInfo rangeInfo) {
        return new ShortValue(Short.valueOf(value), rangeInfo);
    }

    public static ShortValue valueOf(final String valueString) {
        return valueOf(valueString, RangeInfo.defaultInfo());
    }

    public static ShortValue valueOf(final String valueString, final RangeInfo rangeInfo) {
        try {
            // Whitespace is trimmed first, so " 42 " gives 42; "40000" is outside the short range
            // and, like null or non-numeric text, ends in the IllegalArgumentException below.
            final Short s = Short.valueOf(valueString.trim());
            return new ShortValue(s, rangeInfo);
        } catch(final NullPointerException | NumberFormatException npe) {
            throw new IllegalArgumentException("String \"" + valueString + "\" kann nicht als 'Short' gelesen werden - " + npe.getLocalizedMessage(), npe);
        }
    }

    @Override
    public final ShortValue create(final Short value) {
        // A null argument throws NullPointerException here rather than producing an unset value.
        return of(Objects.requireNonNull(value).shortValue(), rangeInfoForCreate());
    }

    @Override
    public final ShortValue create(final Short value, final RangeInfo rangeInfo) {
        return of(Objects.requireNonNull(value).shortValue(), rangeInfo);
    }

    @Override
    public final ShortValue createFromString(final String value, final RangeInfo rangeInfo) {
        return valueOf(value, rangeInfo);
    }

    @Override
    public final Short getValue() {
        return getValueObject();
    }

    @Override
    public final ValueType getType() {
        return ValueType.SHORT;
    }

    @Override
    public final Class<Short> getValueClass() {
        return Short.class;
    }

    @Override
    public final <R> R processValue(final ValueProcessor<R> processor) {
        return processor.process(this, get());
    }
}
