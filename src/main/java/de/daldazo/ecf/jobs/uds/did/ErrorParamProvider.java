package de.daldazo.ecf.jobs.uds.did;

import de.daldazo.ecf.jobs.uds.did.DataIdentifier.ResponseParamValue;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.BuilderFactory;
import de.daldazo.ecf.runtime.values.Bytefield;
import de.daldazo.ecf.runtime.values.DiagData;
import de.daldazo.ecf.runtime.values.ValueError;
import de.daldazo.ecf.utils.Option;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;

import static de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.ResponseParamBytefield;
import static de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.ResponseParamInteger;
import static de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.ResponseParamLong;
import static de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.ResponseParamString;

import java.util.Objects;

/**
 * Supplies the error value of a {@link ResponseParamValue}: the value that stands in for a value
 * the service did not deliver, marked as error value and carrying the data error if there is one.
 *
 * @param <V> value type of the parameter
 */
public final class ErrorParamProvider<V extends Comparable<V>> extends ParamProvider<V> {

    private final V errorValue;

    private ErrorParamProvider(BuilderFactory<V> factory, V errorValue) {
        super(factory);
        this.errorValue = Objects.requireNonNull(errorValue);
    }

    /**
     * Without a data error the error value carries {@link ValueError#noError()}.
     */
    public DiagData<V> create(Option<IEcuComDiagError> diagError) {
        return DiagData.errorOf(errorValue, diagError.getOrElse(ValueError.noError()));
    }

    public EcuComDiagResponseParameterSimple<V> createParam(ResponseParamValue<V> response, Option<IEcuComDiagError> diagError) {
        return create(response, create(diagError));
    }

    /**
     * Without a data error, the negative response code becomes the error, e.g. "NRC: 31".
     */
    public EcuComDiagResponseParameterSimple<V> createParam(int nrc, ResponseParamValue<V> response, Option<IEcuComDiagError> diagError) {
        return createParam(response, diagError.orElse(Option.<IEcuComDiagError>some(
                ValueError.of(new RuntimeException(String.format("NRC: %02X", nrc))))));
    }

    /**
     * Error value of {@code size} zero bytes.
     */
    public static ErrorParamProvider<Bytefield> errorBytefield(int size) {
        return new ErrorParamProvider<Bytefield>(ResponseParamBytefield, Bytefield.of(new byte[size]));
    }

    /**
     * Default error values: "" for String, an empty Bytefield, 0 for Long and Integer. Any other
     * class throws at once.
     */
    @SuppressWarnings("unchecked")
    public static <V extends Comparable<V>> ErrorParamProvider<V> getDefault(Class<V> valueClass) throws NullPointerException {
        if (valueClass.equals(String.class)) {
            return (ErrorParamProvider<V>) ERROR_STRING;
        } else if (valueClass.equals(Bytefield.class)) {
            return (ErrorParamProvider<V>) ERROR_BYTEFIELD;
        } else if (valueClass.equals(Long.class)) {
            return (ErrorParamProvider<V>) ERROR_LONG;
        } else if (valueClass.equals(Integer.class)) {
            return (ErrorParamProvider<V>) ERROR_INTEGER;
        }
        throw new NullPointerException("Kein ErrorParamProvider für Value vom Typ '" + valueClass.getName() + "' gesetzt");
    }

    private static final ErrorParamProvider<String> ERROR_STRING = new ErrorParamProvider<String>(ResponseParamString, "");
    private static final ErrorParamProvider<Bytefield> ERROR_BYTEFIELD = new ErrorParamProvider<Bytefield>(ResponseParamBytefield, Bytefield.of(new byte[0]));
    private static final ErrorParamProvider<Long> ERROR_LONG = new ErrorParamProvider<Long>(ResponseParamLong, Long.valueOf(0L));
    private static final ErrorParamProvider<Integer> ERROR_INTEGER = new ErrorParamProvider<Integer>(ResponseParamInteger, Integer.valueOf(0));

    @Override
    public String toString() {
        return "Error value '" + errorValue + "'";
    }
}
