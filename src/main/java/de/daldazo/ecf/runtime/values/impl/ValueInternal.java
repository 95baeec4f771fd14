package de.daldazo.ecf.runtime.values.impl;

import de.daldazo.ecf.runtime.values.Bitfield;
import de.daldazo.ecf.runtime.values.Bytefield;
import de.daldazo.ecf.runtime.values.RangeInfo;
import de.daldazo.ecf.runtime.values.Value;
import de.daldazo.ecf.runtime.values.ValueError;
import de.daldazo.ecf.runtime.values.ValueProcessor;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;

import java.math.BigInteger;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese interne (abstrakte) Klasse definiert zusätzlich zur Value Schnittstelle interne Methoden für das Speichern&#160;  und Protokollieren von Fehlerzuständen.
 * <p>
 * <p>
 *
 */
public abstract class ValueInternal<T extends Comparable<T>> implements Value<T> {
    private static final Log log = LogFactory.getLog(ValueInternal.class);

    /** Fehlerinformation */
    private volatile ValueError error = ValueError.noError();

    // TODO JavaDoc insb. fuer RangeInfo

    @Override
    public abstract ValueInternal<T> create(T value);

    @Override
    public abstract ValueInternal<T> create(T value, RangeInfo rangeInfo);

    @Override
    public abstract ValueInternal<T> createFromString(String value, RangeInfo rangeInfo);

    /**
     * Returns a RangeInfo for method @ref de.daldazo.ecf.runtime.value.impl.ValueInterna create (T value). Discretion
     * belongs to the Value object. For an originally setted Value a method create(value) can be called. If the Value object is not setted,
     * the method can call with the default RangeInfo.
     * <p>
     * This method is used only in @ref de.daldazo.ecf.runtime.value.impl.MutableValueImpl object.
     * <p>
     */
    public final RangeInfo rangeInfoForCreate() {
        // Carries the current RangeInfo forward only while a value is set; an unset instance
        // yields the default.
        return isSet() ? getRangeInfo() : RangeInfo.defaultInfo();
    }

    public final IEcuComDiagError getLastError() {
        return this.error;
    }

    public final boolean isErrorOccurred() {
        // Any error object that is not equal to ValueError.noError() counts as an error.
        return !ValueError.noError().equals(getLastError());
    }

    /** Löscht den letzten Fehler. */
    protected final void clearLastError() {
        this.error = ValueError.noError();
    }

    /**
     * Setzt den letzten Fehler; bei <code>null</code> wird kein Fehler gesetzt.
     * @param error der Fehler
     */
    protected final void setLastError(ValueError error) {
        // Normalizing null keeps getLastError from ever returning null.
        this.error = (error != null) ? error : ValueError.noError();
    }

    @Override
    public final String getAsString() {
        // Throws NoSuchElementException when unset, unlike getValueAsString, which stores an error
        // and returns null.
        return get().toString();
    }

    @Override
    public final int getValueType() {
        return getType().ecuComDiagDataType();
    }

    public final int getValueRangeInfo() {
        return getRangeInfo().getIEcuComRangeInfo();
    }

    @Override
    public final BigInteger getBigInteger() {
        return castAndGetValue(BigInteger.class);
    }

    public final byte[] getBitfield() {
        final Bitfield bf = castAndGetValue(Bitfield.class);
        // toArray hands out a copy, so callers cannot alter the stored bitfield.
        return (null != bf) ? bf.toArray() : null;
    }

    @Override
    public final Boolean getBoolean() {
        return castAndGetValue(Boolean.class);
    }

    @Override
    public final Byte getByte() {
        return castAndGetValue(Byte.class);
    }

    public final byte[] getBytefield() {
        final Bytefield bf = castAndGetValue(Bytefield.class);
        return (null != bf) ? bf.toArray() : null;
    }

    @Override
    public final Double getDouble() {
        return castAndGetValue(Double.class);
    }

    @Override
    public final Float getFloat() {
        return castAndGetValue(Float.class);
    }

    @Override
    public final Integer getInteger() {
        return castAndGetValue(Integer.class);
    }

    @Override
    public final Long getLong() {
        return castAndGetValue(Long.class);
    }

    @Override
    public final Short getShort() {
        return castAndGetValue(Short.class);
    }

    public final String getString() {
        return castAndGetValue(String.class);
    }

    /**
     * Liefert den Wert; ist er nicht gesetzt, wird der Fehler gespeichert und protokolliert.
     * @return der Wert bzw. <code>null</code>, wenn noch nicht gesetzt
     */
    protected final T getValueObject() {
        try {
            return get();
        }
        catch (NoSuchElementException e) {
            setLastError(ValueError.of("getValue(): Wert nicht gesetzt", e));
            log.error(getLastError().toString());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private final <U extends Comparable<U>, CU extends Value<U>> U castAndGetValue(Class<U> destClass) {
        // Uses the declared value class, so a type mismatch is detected even when no value is set.
        Class<? extends Comparable<?>> srcClass = getValueClass();
        // REVIEW Problematik mit get() wg. Byte/byte, Short/short usw. vs. bytefield bitfield
        try {
            // Only an exact or supertype match passes: getInteger on a Short-typed value fails
            // here. Numeric conversion is left to the getValueAs methods.
            if (destClass.isAssignableFrom(srcClass)) {
                U castedValue = (U) get();
                return castedValue;
            }
            // Thrown so that a type mismatch shares the error handling in the catch below.
            throw new ClassCastException();
        }
        catch (ClassCastException e) {
            String msg = String.format("get%s(): Falscher Datentyp '%s' (%s)", destClass.getSimpleName(), getType().name(), srcClass.getSimpleName());
            setLastError(ValueError.of(msg, e));
        }
        catch (NoSuchElementException e) {
            String msg = String.format("get%s(): Wert nicht gesetzt", destClass.getSimpleName());
            setLastError(ValueError.of(msg, e));
        }
        // Reached only on failure: the error is stored and logged, and the caller gets null.
        log.error(getLastError().toString());
        return null;
    }

    private final <U extends Comparable<U>, CU extends Value<U>> U getAndConvert(Class<U> valueClass, ValueProcessor<U> convert) {
        try {
            // processValue selects the converter overload for the held type.
            return processValue(convert);
        }
        catch (UnsupportedOperationException e) {
            // Keeps the exception's own message, which carries the converter's operation
            // description.
            setLastError(ValueError.of(e));
        }
        catch (NoSuchElementException e) {
            final String msg = String.format("getValueAs%s(): Wert nicht gesetzt", valueClass.getSimpleName());
            setLastError(ValueError.of(msg, e));
        }
        catch (Exception e) {
            final String msg = String.format("getValueAs%s()", valueClass.getSimpleName());
            setLastError(ValueError.of(msg, e));
        }
        log.error(getLastError().toString());
        return null;
    }

    public final BigInteger getValueAsBigInteger() {
        return getAndConvert(BigInteger.class, ValueTypeConversions.toBigInteger);
    }

    public final Double getValueAsDouble() {
        return getAndConvert(Double.class, ValueTypeConversions.toDouble);
    }

    public final Float getValueAsFloat() {
        return getAndConvert(Float.class, ValueTypeConversions.toFloat);
    }

    public final Integer getValueAsInteger() {
        return getAndConvert(Integer.class, ValueTypeConversions.toInteger);
    }

    public final Long getValueAsLong() {
        return getAndConvert(Long.class, ValueTypeConversions.toLong);
    }

    @Override
    public String getValueAsString() {
        try {
            return get().toString();
        }
        catch (NoSuchElementException e) {
            setLastError(ValueError.of("getValueAsString(): Wert nicht gesetzt", e));
        }
        catch (Exception e) {
            setLastError(ValueError.of("getValueAsString()", e));
        }
        log.error(getLastError().toString());
        return null;
    }

    /**
     * Liefert den Wert als String zuzüglich des Namens von {@link #getType()} mit <code>": "</code> dazwischen.
     * @see Value#getValueAsString()
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // An unset instance yields a placeholder instead of the value, as get() would throw.
        return (isSet() ? get().toString() : "<nicht gesetzt>") + ": " + getType().name();
    }

    @Override
    public final int compareTo(Value<T> other) {
        // Both sides must be set, or get() throws NoSuchElementException.
        return get().compareTo(other.get());
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses RangeInfo.hashCode while equals demands the identical RangeInfo instance; identical
        // instances hash alike, so the two stay consistent.
        result = prime * result + getRangeInfo().hashCode();
        // The guard keeps hashCode from throwing for unset values.
        result = prime * result + (isSet() ? get().hashCode() : 0);
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            // Identische Instanz
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact class, so value types with the same payload never compare equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ValueInternal<?> other = (ValueInternal<?>) obj;
        // RangeInfo muss identisch sein (identische Instanz)
        if (getRangeInfo() != other.getRangeInfo()) {
            return false;
        }
        // isSet muss identisch sein
        if (!isSet()) {
            // dann auch 'other' nicht gesetzt
            return !other.isSet();
        }
        else {
            if (!other.isSet()) {
                return false;
            }
        }
        // schlussendlich der Wert an sich
        return get().equals(other.get());
    }
}
