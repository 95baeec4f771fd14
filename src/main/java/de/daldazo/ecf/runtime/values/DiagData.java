package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.utils.Function;
import de.daldazo.framework.utils.Predicate;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;

import java.util.Objects;

/**
 * Container für einen diagnostischen Wert ({@link Comparable}), eine optionale Fehlerbeschreibung
 * ({@link IEcuComDiagError}) und die Kennzeichnung als Fehlerwert ({@link DiagData#isErrorValue()}).
 *
 * Fehlerwerte können einen wertvollen Beitrag darstellen um Folge-Fehler zu vermeiden und gleichzeitig aber
 * R&uuml;ckschl&uuml;sse auf die eigentliche Ursache erm&ouml;glichen. Wenn ein Wert nicht oder nicht
 * vollst&auml;ndig ausgelesen werden konnte, kann somit ein Hinweis auf die erkannte Ursache
 * zur&uuml;ckgegeben werden.
 */
public final class DiagData<T extends Comparable<T>> {

    /**
     * value and diagError are never null, as the constructor enforces both. errorValue is
     * independent of diagError, so a value can carry an error description without being an error
     * value.
     */
    private final T                        value;
    private final Option<IEcuComDiagError> diagError;
    private final boolean                  errorValue;


    private DiagData(T value, Option<IEcuComDiagError> diagError, boolean isErrorValue) {
        this.value = Objects.requireNonNull(value);
        this.diagError = Objects.requireNonNull(diagError);
        this.errorValue = isErrorValue;
    }


    /**
     * Erzeugt einen neuen Wert mit optionaler Fehlerbeschreibung.
     * <p>
     * Der zur&uuml;ckgegebene {@link DiagData} ist {@link #hasError() fehlerbehaftet}, wenn eine
     * Fehlerbeschreibung enthalten ist, <code>{@link #isErrorValue()} == false</code> und enth&auml;lt den
     * &uuml;bergebenen Wert.
     *
     * @param value Wert
     * @param diagError optionale Fehlerbeschreibung
     *
     * @return new {@link DiagData}
     */
    public final static <T extends Comparable<T>> DiagData<T> of(
            final T                        value,
            final Option<IEcuComDiagError> diagError) {
        // When diagError holds a description, hasError() is true while isErrorValue() stays false.
        // The two flags are never derived from each other.
        return new DiagData<T>(value, diagError, false);
    }


    /**
     * Erzeugt einen Fehlerwert. Zus&auml;tzlich wird eine Fehlerbeschreibung angegeben.
     * <p>
     * Der zur&uuml;ckgegebene {@link DiagData} ist {@link #hasError() fehlerbehaftet},
     * <code>{@link #isErrorValue()} == true</code> und enth&auml;lt den &uuml;bergebenen Fehlerwert.
     *
     * @param errorValue Fehlerwert
     * @param diagError Fehlerbeschreibung
     *
     * @return new error {@link DiagData}
     */
    public final static <T extends Comparable<T>> DiagData<T> errorOf(
            final T               errorValue,
            final IEcuComDiagError diagError) {
        // Both flags end up set: hasError() and isErrorValue() are true.
        return new DiagData<T>(errorValue, Option.some(diagError), true);
    }


    /**
     * Erzeugt einen neuen, gesetzten Wert. Enth&auml;lt im Vergleich zu
     * {@link DiagData#of(Comparable, Option)} keine Fehlerbeschreibung.
     * <p>
     * Der zur&uuml;ckgegebene {@link DiagData} ist
     * <code>{@link #hasError() hasError() == false}</code> und
     * <code>{@link #isErrorValue()} == false</code>.
     *
     * @param value {@link Comparable}
     *
     * @return new success {@link DiagData}
     */
    public final static <T extends Comparable<T>> DiagData<T> of(T value) {
        // Neither flag is set. The error is Option.none(), never null.
        return new DiagData<T>(value, Option.none(), false);
    }


    public final T value() {
        return this.value;
    }


    /**
     * Pr&uuml;ft, ob das {@link DiagData}-Objekt einen Fehlerwert enth&auml;lt.
     * @return <b>true</b>, wenn Fehlerwert enthalten, andernfalls <b>false</b>
     */
    public final boolean isErrorValue() {
        return this.errorValue;
    }


    /**
     * {@link Predicate}, das als Condition auf einer Liste ausgef&uuml;hrt werden kann.
     * Liefert <b>true</b>, wenn ein Fehlerwert enthalten ist.
     */
    public static Predicate<DiagData<?>> isErrorValue = new Predicate<DiagData<?>>() {

        @Override
        public boolean test(DiagData<?> dd) {
            return dd.isErrorValue();
        }
    };


    /**
     * Liefert eine {@link Function}, die eine Liste von {@link DiagData} Objekten auf ihre Werte abbildet.
     *
     * @return function - Liste von T
     */
    public final static <T extends Comparable<T>> Function<DiagData<T>, T> getValue() {
        // A new Function is created on each call. Being a generic method lets the result type stay
        // T, which a static field cannot express.
        return new Function<DiagData<T>, T>() {

            @Override
            public T apply(DiagData<T> dd) {
                return dd.value();
            }
        };
    }


    /** {@link Function}, die eine Liste von {@link DiagData} Objekten auf ihre Fehlerbeschreibungen abbildet. */
    public final static Function<DiagData<?>, Option<IEcuComDiagError>> getError = new Function<DiagData<?>, Option<IEcuComDiagError>>() {

        @Override
        public Option<IEcuComDiagError> apply(DiagData<?> dd) {
            return dd.error();
        }
    };


    /** Pr&uuml;ft, ob eine Fehlerbeschreibung enthalten ist. */
    public final boolean hasError() {
        return !this.diagError.isEmpty();
    }


    /** Optional Error Description */
    public final Option<IEcuComDiagError> error() {
        return this.diagError;
    }


    /** {@inheritDoc} */
    @Override
    public final int hashCode() {
        final int prime = 31;

        int result = 1;

        result = prime * result + this.value.hashCode();
        result = prime * result + this.diagError.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false, so the flag
        // hashes like a boxed Boolean.
        result = prime * result + (this.errorValue ? 1231 : 1237);

        return result;
    }


    /** {@inheritDoc} */
    @SuppressWarnings("rawtypes")
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The type argument is erased, so a DiagData<Integer> and a DiagData<Long> are only told
        // apart by value.equals.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final DiagData other = (DiagData) obj;

        // equals compares exactly the three fields that hashCode mixes in, which keeps the two
        // consistent.
        if (this.errorValue != other.errorValue) {
            return false;
        }

        if (!this.value.equals(other.value)) {
            return false;
        }

        return this.diagError.equals(other.diagError);
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        return isErrorValue() ? "DiagData [value=" + this.value + ", diagError=" + this.diagError + "] (Error Value)"
                : "DiagData [value=" + this.value + ", diagError=" + this.diagError + "]";
    }

}
