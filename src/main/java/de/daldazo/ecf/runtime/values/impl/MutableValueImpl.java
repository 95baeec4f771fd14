/*
 * Keeps one replaceable reference to an immutable ValueInternal and gives it a mutable face. Every
 * read method forwards to the instance currently held. Every successful write builds a new
 * instance through create, createFromString or the Bytefield and Bitfield factories, then swaps
 * the reference, so earlier instances never change. A failed typed setter leaves the reference as
 * it is, writes the error into the current instance with setLastError, logs it and returns false.
 * New instances take the range info of the current one if it is set, otherwise the default range
 * info.
 */
package de.daldazo.ecf.runtime.values.impl;

import de.daldazo.ecf.runtime.values.Bitfield;
import de.daldazo.ecf.runtime.values.BitfieldValue;
import de.daldazo.ecf.runtime.values.Bytefield;
import de.daldazo.ecf.runtime.values.BytefieldValue;
import de.daldazo.ecf.runtime.values.MutableValue;
import de.daldazo.ecf.runtime.values.RangeInfo;
import de.daldazo.ecf.runtime.values.ValueError;
import de.daldazo.ecf.runtime.values.ValueProcessor;
import de.daldazo.ecf.runtime.values.ValueType;
import de.daldazo.ecf.utils.Precondition;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;

import java.math.BigInteger;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Standard-Implementierung für Interface {@link MutableValue} und damit für
 * {@link MutableBytefield}, {@link MutableBitfield} usw.
 * 
 * <p>Delegate an {@link ValueInternal}
 *
 */
public final class MutableValueImpl<T extends Comparable<T>> implements MutableValue<T> {
    private static final Log log = LogFactory.getLog(MutableValueImpl.class);

    /** Der Wert, an den die Methoden delegiert werden */
    @Nonnull
    private ValueInternal<T> value;

    /** Konstruktor, der von der statischen Factory-Methode {@link #of(ValueInternal)} benutzt wird */
    protected MutableValueImpl(@Nonnull ValueInternal<T> value) {
        this.value = Precondition.Argument.nonnull(value, "value");
    }

    /**
     * Erzeugt ein neues MutableValue mit der übergebenen {@link ValueInternal}.
     * 
     * @param immutable das neue Startwert, <code>non null</code>
     * @return das neue MutableValue
     * @see #getImmutable()
     */
    public final static <U extends Comparable<U>> MutableValue<U> of(@Nonnull ValueInternal<U> immutable) {
        return new MutableValueImpl<>(immutable);
    }

    /**
     * After a successful set this returns a different object, so a caller who kept an earlier
     * result still sees the old value.
     */
    @Override
    @Nonnull
    public final ValueInternal<T> getImmutable() {
        return this.value;
    }

    @Override
    @Nonnull
    public final T get() {
        return getImmutable().get();
    }

    /**
     * The range info comes from rangeInfoForCreate, so the first set on an unset value gets
     * RangeInfo.defaultInfo() rather than the range of the unset instance.
     */
    @Override
    public final void set(T value) {
        set(value, getImmutable().rangeInfoForCreate());
    }

    /**
     * A null value or range throws NullPointerException, and the field is only assigned after
     * create returns, so any failure here leaves the previous value in place.
     */
    @Override
    public final void set(T value, RangeInfo rangeInfo) {
        // REVIEW Pruefung rangeInfo vs. value
        this.value = getImmutable().create(Objects.requireNonNull(value), Objects.requireNonNull(rangeInfo));
    }

    /**
     * Throws NoSuchElementException when the value is unset, because the delegate calls get() on
     * it.
     */
    @Override
    public final String getAsString() throws NoSuchElementException {
        return getImmutable().getAsString();
    }

    @Override
    public final boolean isSet() {
        return getImmutable().isSet();
    }

    @Override
    public final ValueType getType() {
        return getImmutable().getType();
    }

    @Override
    public final Class<T> getValueClass() {
        return getImmutable().getValueClass();
    }

    @Override
    public final RangeInfo getRangeInfo() {
        return getImmutable().getRangeInfo();
    }

    public final String getValueAsString() {
        return getImmutable().getValueAsString();
    }

    @Override
    public final <R> R processValue(ValueProcessor<R> processor) {
        return getImmutable().processValue(processor);
    }

    /**
     * Compares the contained values, so it throws NoSuchElementException if either side is unset.
     */
    public final int compareTo(MutableValue<T> other) {
        return getImmutable().compareTo(other.getImmutable());
    }

    /**
     * The typed getters below neither convert nor throw: asking for a type other than the value
     * class, or reading an unset value, returns null and records the error on the current
     * delegate. For example, getInteger on a Long value gives null, whereas getValueAsInteger
     * converts it.
     */
    @Override
    public final BigInteger getBigInteger() {
        return getImmutable().getBigInteger();
    }

    @Override
    public final byte[] getBitfield() {
        return getImmutable().getBitfield();
    }

    @Override
    public final Boolean getBoolean() {
        return getImmutable().getBoolean();
    }

    @Override
    public final Byte getByte() {
        return getImmutable().getByte();
    }

    @Override
    public final byte[] getBytefield() {
        return getImmutable().getBytefield();
    }

    @Override
    public final Double getDouble() {
        return getImmutable().getDouble();
    }

    @Override
    public final Float getFloat() {
        return getImmutable().getFloat();
    }

    @Override
    public final Integer getInteger() {
        return getImmutable().getInteger();
    }

    @Override
    public final Long getLong() {
        return getImmutable().getLong();
    }

    @Override
    public final Short getShort() {
        return getImmutable().getShort();
    }

    @Override
    public final String getString() {
        return getImmutable().getString();
    }

    public final Object getValue() {
        return getImmutable().getValue();
    }

    /**
     * The getValueAs getters convert through the ValueTypeConversions processors. For example, a
     * Double 2.5 read through getValueAsLong is rounded by Math.round to 3. Any exception from the
     * processor becomes null with a recorded error.
     */
    public final BigInteger getValueAsBigInteger() {
        return getImmutable().getValueAsBigInteger();
    }

    public final Double getValueAsDouble() {
        return getImmutable().getValueAsDouble();
    }

    public final Float getValueAsFloat() {
        return getImmutable().getValueAsFloat();
    }

    public final Integer getValueAsInteger() {
        return getImmutable().getValueAsInteger();
    }

    public final Long getValueAsLong() {
        return getImmutable().getValueAsLong();
    }

    @Override
    public final int getValueType() {
        return getImmutable().getValueType();
    }

    /**
     * Reads the error of the current delegate. A successful set swaps in a new instance, so an
     * error recorded before is no longer visible afterwards.
     */
    public final IEcuComDiagError getLastError() {
        return getImmutable().getLastError();
    }

    public final boolean isErrorOccurred() {
        return getImmutable().isErrorOccurred();
    }

    public final int getValueRangeInfo() {
        return getImmutable().getValueRangeInfo();
    }

    public final boolean setValue(BigInteger value) {
        return castAndSetValue(value, "setValue(BigInteger)");
    }

    public final boolean setValue(byte value) {
        return castAndSetValue(value, "setValue(byte)");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public final boolean setValue(byte[] value) {
        // The branch is chosen by the value class of the current type, not by the content of the
        // array. A Byte-typed value therefore rejects a byte[].
        final Class<? extends Comparable<?>> oldValueClass = getType().valueClass();
        // bytefield / bitfield müssen gesondert behandelt werden
        if (oldValueClass.equals(Bytefield.class)) {
            // The new instance keeps the range of the current one if that is set; the array goes
            // to the factory unchanged.
            ValueImpl fieldValue = BytefieldValue.of(value, getImmutable().rangeInfoForCreate());
            this.value = (ValueInternal<T>) fieldValue;
            return true;
        }
        else if (oldValueClass.equals(Bitfield.class)) {
            ValueImpl fieldValue = BitfieldValue.of(value, getImmutable().rangeInfoForCreate());
            this.value = (ValueInternal<T>) fieldValue;
            return true;
        }
        else {
            // The value stays unchanged; the error is stored on the current delegate and logged
            // before false is returned.
            final String msg = String.format("setValue(byte[]): Falscher Datentyp '%s' (%s)", getType().name(), oldValueClass.getSimpleName());
            getImmutable().setLastError(ValueError.of(msg, new ClassCastException("byte[]->" + oldValueClass.getSimpleName())));
            log.error(getLastError().toString());
            return false;
        }
    }

    public final boolean setValue(boolean value) {
        return castAndSetValue(value, "setValue(boolean)");
    }

    public final boolean setValue(double value) {
        return castAndSetValue(value, "setValue(double)");
    }

    public final boolean setValue(float value) {
        return castAndSetValue(value, "setValue(float)");
    }

    public final boolean setValue(int value) {
        return castAndSetValue(value, "setValue(int)");
    }

    public final boolean setValue(long value) {
        return castAndSetValue(value, "setValue(long)");
    }

    public final boolean setValue(short value) {
        return castAndSetValue(value, "setValue(short)");
    }

    @Override
    public final boolean setValue(String value) {
        return castAndSetValue(value, "setValue(String)");
    }

    /**
     * Primitive arguments arrive boxed and are not widened. For example, setValue(int 5) on a
     * Long-typed value fails because an Integer is not a Long instance.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private final <U extends Comparable<U>, CU extends ValueImpl<U>> boolean castAndSetValue(U newValue, String invokedBy) {
        final Class<? extends Comparable<?>> oldValueClass = getType().valueClass();
        boolean _return;
        try {
            // This explicit test is what rejects a wrong type, because the cast to T below is
            // erased and would not fail at runtime.
            if (!oldValueClass.isInstance(newValue)) {
                throw new ClassCastException(newValue.getClass().getSimpleName() + "->" + oldValueClass.getSimpleName());
            }
            final T casted = (T) newValue;
            set(casted);
            // Exceptions other than ClassCastException thrown by set or create are not caught here
            // and reach the caller.
            _return = true;
        }
        catch (ClassCastException e) {
            final String msg = String.format("%s: Falscher Datentyp '%s' (%s)", invokedBy, getType().name(), oldValueClass.getSimpleName());
            getImmutable().setLastError(ValueError.of(msg, e));
            _return = false;
        }

        // Logging runs only after the catch block, so the message read is the error just stored on
        // the delegate.
        if (!_return) {
            log.error(getLastError().toString());
        }
        return _return;
    }

    @Override
    public final boolean setValueAsString(String value) {
        try {
            // Parsing is left to the delegate, using the current range info. Any exception it
            // throws is recorded on the current instance, and false is returned without changing
            // the value.
            final ValueInternal<T> created = getImmutable().createFromString(value, getImmutable().rangeInfoForCreate());
            // FIXME wieso geht das?
            this.value = created;
            return true;
        }
        catch (Exception e) {
            getImmutable().setLastError(ValueError.of("SetValueAsString()", e));
            log.error(getLastError().toString());
            return false;
        }
    }
}
