/*
 * Holds a String with a RangeInfo. Text needs no parsing, so createFromString and getValueAsString
 * pass the string through unchanged. Because of() rejects null, the shared EMPTY instance is the
 * only unset StringValue these factories can give.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.util.Objects;

public final class StringValue extends ValueImpl<String> {
    private static final StringValue EMPTY = new StringValue(null, RangeInfo.defaultUnset());

    private StringValue(final String value, final RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }

    public static StringValue empty() {
        return EMPTY;
    }

    public static StringValue of(final String value) {
        return of(value, RangeInfo.defaultInfo());
    }

    public static StringValue of(final String value, final RangeInfo rangeInfo) {
        // requireNonNull makes every create path throw NullPointerException on null instead of
        // yielding an unset value.
        return new StringValue(Objects.requireNonNull(value), rangeInfo);
    }

    @Override
    public final StringValue create(final String value) {
        return of(value, rangeInfoForCreate());
    }

    @Override
    public final StringValue create(final String value, final RangeInfo rangeInfo) {
        return of(value, rangeInfo);
    }

    @Override
    public final StringValue createFromString(final String value, final RangeInfo rangeInfo) {
        // No trimming happens here, so " a " keeps its spaces.
        return of(value, rangeInfo);
    }

    @Override
    public final String getValue() {
        return getValueObject();
    }

    @Override
    public final ValueType getType() {
        return ValueType.STRING;
    }

    @Override
    public final Class<String> getValueClass() {
        return String.class;
    }

    @Override
    public final <R> R processValue(final ValueProcessor<R> processor) {
        return processor.process(this, get());
    }

    @Override
    public final String getValueAsString() {
        return get();
    }

    @Override
    public final String toString() {
        // Set values are quoted, so abc prints as "abc": followed by the type; unset ones show the
        // <nicht gesetzt> marker instead.
        return (isSet() ? "\"" + get() + "\"" : "<nicht gesetzt>") + ": " + getValueType();
    }
}
