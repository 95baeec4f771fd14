package de.daldazo.ecf.runtime.values;

import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Veränderbarer Wert mit zugehöriger {@link RangeInfo}.
 */
public interface MutableValue<T extends Comparable<T>> extends IEcuComDiagValue {

    /**
     * Liefert eine unveränderbare Sicht auf diesen Wert.
     *
     * @return unveränderbarer {@link Value}
     */
    @Nonnull
    Value<T> getImmutable();

    /**
     * Abrufen des Werts des Values. get() sollte nur nach Prüfung von
     * isSet() aufgerufen werden um kein {@link NoSuchElementException} zu
     * erhalten.
     *
     * @return Wert des Variablenobjekts
     *
     * @throws NoSuchElementException
     *           Wenn die Variable und damit ihr Wert noch nicht gesetzt ist
     */
    @Nonnull
    public T get() throws NoSuchElementException;

    /**
     * Diese Methode überschreibt bestehende Werte des Variable Objekts!
     * Setzen des Werts des Values.
     */
    public void set(@Nonnull T value);

    /**
     * Neuer Wert + RangeInfo im {@link MutableValue} setzen.
     *
     * @param value neuer Wert
     * @param rangeInfo neue {@link RangeInfo}
     */
    public void set(@Nonnull T value, @Nonnull RangeInfo rangeInfo);

    /**
     * Den gesetzten Wert in einen String umwandeln.
     *
     * @return Value + Type als Stringrepräsentation
     *
     * @throws NoSuchElementException
     *           Wenn die Variable und damit ihr Wert noch nicht gesetzt ist
     */
    @Nonnull
    String getAsString() throws NoSuchElementException;

    /**
     * Prüfen, ob eine Variable gesetzt ist.
     *
     * @return isSet !
     *         false: wenn noch kein 'Value' gesetzt wurde
     *         true:  sobald ein Wert gesetzt wurde
     */
    boolean isSet();

    /**
     * @return return der Type des Values als {@link ValueType}
     */
    @Nonnull ValueType getType();

    /**
     * Wrapper fuer die Value Class Methode
     */
    @Nonnull Class<T> getValueClass();

    /**
     * Wrapper fuer die RangeInfo Methode
     */
    @Nonnull RangeInfo getRangeInfo();

    /**
     * Bildet das Konzept des Visitor Patterns mit Rückgabewert ab. Abhängig vom
     * Variablentyp wird der entsprechende Wert an den Processor übergeben.
     *
     * @param processor
     *          Das ausführende Verarbeitungsinterface
     * @return Ergebnis des Processors
     */
    <R> R processValue(@Nonnull ValueProcessor<R> processor);

}
