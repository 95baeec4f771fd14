/*
 * Read-only contract for a typed value. T must be Comparable so values can be ordered against each
 * other, and create and createFromString produce a Value of the same type from raw or textual
 * input.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;

import java.util.NoSuchElementException;

public interface Value<T extends Comparable<T>> extends Comparable<Value<T>>, IEcuComDiagValueReadOnly {
    T get() throws NoSuchElementException;

    String getAsString() throws NoSuchElementException;

    boolean isSet();

    ValueType getType();

    Class<T> getValueClass();

    RangeInfo getRangeInfo();

    Value<T> create(final T value);
    Value<T> create(final T value, final RangeInfo rangeInfo);

    Value<T> createFromString(final String value, final RangeInfo rangeInfo);

    <R> R processValue(final ValueProcessor<R> processor);
}
