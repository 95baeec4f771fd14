package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueInternal;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.utils.Function;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import java.util.Objects;

/**
 * Container f&uuml;r einen harmonisierten Diagnosewert (<code>&lt;T&gt;</code>) mit
 * optionaler Handhabung von Fehlerdaten auf Diagnosebene.
 */
public class DiagValue<T extends Comparable<T>> {

    /**
     * Both fields are non-null, as the constructor enforces. An absent error is Option.none(),
     * never null.
     */
    private final ValueInternal<T>          value;
    private final Option<IEcuComDiagError>  diagError;

    /**
     * Private Standard-Konstruktor
     */
    private DiagValue(ValueInternal<T> value, Option<IEcuComDiagError> diagError) {
        this.value = Objects.requireNonNull(value);
        this.diagError = Objects.requireNonNull(diagError);
    }

    /**
     * Create new DiagValue with Error Data.
     *
     * @param <T> Typ des Werts
     * @param value Wert
     * @param diagError optionale Fehlerbeschreibung
     * @return new {@link DiagValue}
     */
    public final static <T extends Comparable<T>> DiagValue<T> of(final ValueInternal<T> value, final Option<IEcuComDiagError> diagError) {
        return new DiagValue<T>(value, diagError);
    }

    /**
     * Create new DiagValue without Error Data.
     *
     * @param <T> Typ des Werts
     * @param value Wert
     * @return new {@link DiagValue}
     */
    public final static <T extends Comparable<T>> DiagValue<T> of(final ValueInternal<T> value) {
        // Same as of(value, Option.none()), so hasError() is then false.
        return new DiagValue<T>(value, Option.none());
    }

    /**
     * Liefert den enthaltenen Wert.
     *
     * @return {@link ValueInternal}
     */
    public final ValueInternal<T> value() {
        return this.value;
    }

    /**
     * Pr&uuml;ft, ob das {@link DiagValue}-Objekt eine Fehlerbeschreibung enth&auml;lt.
     *
     * @return <b>true</b>, wenn eine Fehlerbeschreibung enthalten ist, ansonsten <b>false</b>
     */
    public final boolean hasError() {
        return !this.diagError.isEmpty();
    }

    public final Option<IEcuComDiagError> error() {
        return this.diagError;
    }

    /**
     * {@link Function}, die einen Diagnose-Response-Parameter auf seinen optionalen Fehler
     * ({@link IEcuComDiagResponseParameter#getDataError()}) abbildet.
     */
    public final static Function<IEcuComDiagResponseParameter, Option<IEcuComDiagError>> getParamError =
            new Function<IEcuComDiagResponseParameter, Option<IEcuComDiagError>>() {
                @Override
                public final Option<IEcuComDiagError> apply(IEcuComDiagResponseParameter p) {
                    // A null parameter maps to none without calling getDataError, so a list with
                    // null entries can be mapped without a separate check.
                    if (p != null) {
                        return Option.option(p.getDataError());
                    }

                    return Option.none();
                }
            };

    /**
     * Ersten vorhandenen Fehler suchen (in der Reihenfolge der Eingabe).
     *
     * @param errorOptions optionale Fehler
     *
     * @return erster Fehler, andernfalls {@code Option.none()}
     */
    public static final Option<IEcuComDiagError> findRelevantError(Iterable<Option<IEcuComDiagError>> errorOptions) {
        // Input order matters: the first non-empty option wins even if later entries hold other
        // errors. An empty iterable returns none, and a null element throws NullPointerException
        // at isEmpty().
        for (Option<IEcuComDiagError> errorOption : errorOptions) {
            if (!errorOption.isEmpty()) {
                return errorOption;
            }
        }

        return Option.none();
    }

}
