package de.daldazo.ecf.runtime.values.impl;

import de.daldazo.ecf.runtime.values.RangeInfo;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Standard-Implementierung für Interface {@link Value}.
 *
 */
public abstract class ValueImpl<T extends Comparable<T>> extends ValueInternal<T> {

    /** Der Wert, darf null sein für einen nicht gesetzten Wert */
    private final T value;

    /** Die instanzspezifische RangeInfo */
    private final RangeInfo rangeInfo;

    /**
     * Konstruktor
     * 
     * @param value der Wert,  darf null sein
     * @param rangeInfo darf nicht null sein
     */
    protected ValueImpl(T value, RangeInfo rangeInfo) {
        // A null value means "not set"; a null rangeInfo throws NullPointerException.
        this.value = value;
        this.rangeInfo = Objects.requireNonNull(rangeInfo);
    }

    @Override
    public final T get() {
        // Cleared before the null check, so a failed read leaves no error here; callers such as
        // castAndGetValue store their own.
        clearLastError();
        if (this.value != null) {
            return this.value;
        }
        throw new NoSuchElementException("Wert nicht gesetzt");
    }

    @Override
    public final boolean isSet() {
        return null != this.value;
    }

    @Override
    public final RangeInfo getRangeInfo() {
        return this.rangeInfo;
    }
}
