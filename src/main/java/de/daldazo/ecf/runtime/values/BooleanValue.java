/*
 * Wraps a Boolean with a RangeInfo as a typed Value. Factories box primitives, valueOf reads text
 * through Boolean.valueOf, and a shared EMPTY instance with a null payload stands for the unset
 * value. The create methods derive new instances for generic code.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.util.Objects;

public final class BooleanValue extends ValueImpl<Boolean> {

    private static final BooleanValue EMPTY = new BooleanValue(null, RangeInfo.defaultUnset());

    private BooleanValue(final Boolean value, final RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }

    public static BooleanValue empty() {
        return EMPTY;
    }

    /**
     * Boxes through Boolean.valueOf, so payloads are the shared Boolean.TRUE and Boolean.FALSE
     * constants.
     */
    public static BooleanValue of(final boolean value) {
        return of(value, RangeInfo.defaultInfo());
    }

    public static BooleanValue of(final boolean value, final RangeInfo rangeInfo) {
        return new BooleanValue(Boolean.valueOf(value), rangeInfo);
    }

    public static BooleanValue valueOf(final String valueString) {
        return valueOf(valueString, RangeInfo.defaultInfo());
    }

    /**
     * Boolean.valueOf never rejects text: " TRUE " gives true, while "yes" or "1" give false. Only
     * a null string fails: trim throws NullPointerException, which is rethrown as
     * IllegalArgumentException.
     */
    public static BooleanValue valueOf(final String valueString, final RangeInfo rangeInfo) {
        try {
            final Boolean bool = Boolean.valueOf(valueString.trim());
            return new BooleanValue(bool, rangeInfo);
        } catch (NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException(
                    "String \"" + valueString + "\" kann nicht als 'Boolean' gelesen werden - "
                            + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public final BooleanValue create(final Boolean newValue) {
        // Unboxes and reboxes through of, so a null newValue throws NullPointerException instead
        // of producing an unset value.
        return of(Objects.requireNonNull(newValue).booleanValue(), rangeInfoForCreate());
    }

    @Override
    public final BooleanValue create(final Boolean newValue, final RangeInfo rangeInfo) {
        return of(Objects.requireNonNull(newValue).booleanValue(), rangeInfo);
    }

    @Override
    public final BooleanValue createFromString(final String valueToParse, final RangeInfo rangeInfo) {
        return BooleanValue.valueOf(valueToParse, rangeInfo);
    }

    @Override
    public final Boolean getValue() {
        return getValueObject();
    }

    @Override
    public final ValueType getType() {
        return ValueType.BOOLEAN;
    }

    @Override
    public final Class<Boolean> getValueClass() {
        return Boolean.class;
    }

    @Override
    public final <R> R processValue(final ValueProcessor<R> p) {
        return p.process(this, get());
    }

}
