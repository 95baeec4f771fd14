package de.daldazo.ecf.runtime.generic;

import de.daldazo.ecf.runtime.params.DiagResponseParameter;
import de.daldazo.ecf.runtime.params.ParameterType;
import de.daldazo.ecf.runtime.values.DiagValue;
import de.daldazo.ecf.runtime.values.IntegerValue;
import de.daldazo.ecf.runtime.values.RangeInfo;
import de.daldazo.ecf.runtime.values.ValueProcessor;
import de.daldazo.ecf.runtime.values.ValueType;
import de.daldazo.ecf.runtime.values.impl.ValueInternal;
import de.daldazo.ecf.utils.Iterables;
import de.daldazo.ecf.utils.Option;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterComplex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A structure parameter whose own value is the number of its direct children. The children are
 * fixed by the builder's build().
 */
public class EcuComDiagResponseParameterComplex extends DiagResponseParameter<Integer> implements IEcuComDiagResponseParameterComplex {
    private final static Log LOG = LogFactory.getLog(EcuComDiagResponseParameterComplex.class);

    /**
     * Reports the child count, read from the list at each call, so it always matches what the
     * backing list holds at that moment. It is always set and always valid.
     */
    private final static class ComplexParamValue extends ValueInternal<Integer> {

        private final List<IEcuComDiagResponseParameter> parameters;

        private ComplexParamValue(List<IEcuComDiagResponseParameter> parameters) {
            this.parameters = Objects.requireNonNull(parameters);
        }

        public static final ComplexParamValue of(List<IEcuComDiagResponseParameter> parameters) {
            return new ComplexParamValue(parameters);
        }

        @Override
        public final Integer get() {
            return parameters.size();
        }

        @Override
        public final boolean isSet() {
            return true;
        }

        @Override
        public final ValueType getType() {
            return ValueType.INTEGER;
        }

        @Override
        public final Class<Integer> getValueClass() {
            return Integer.class;
        }

        @Override
        public final RangeInfo getRangeInfo() {
            return RangeInfo.VALUE_VALID;
        }

        @Override
        public final <R> R processValue(ValueProcessor<R> processor) {
            return processor.process(this, get());
        }

        @Override
        public Object getValue() {
            return get();
        }

        @Override
        public ValueInternal<Integer> create(final Integer value) {
            // Derived values are plain IntegerValue objects that hold only the number and keep no
            // link to the child list.
            return IntegerValue.of(Objects.requireNonNull(value).intValue(), rangeInfoForCreate());
        }

        @Override
        public ValueInternal<Integer> create(final Integer value, final RangeInfo rangeInfo) {
            return IntegerValue.of(Objects.requireNonNull(value).intValue(), rangeInfo);
        }

        @Override
        public ValueInternal<Integer> createFromString(final String value, final RangeInfo rangeInfo) {
            return IntegerValue.valueOf(value, rangeInfo);
        }

    }

    public static class Builder extends DiagResponseParameter.Builder<Builder, EcuComDiagResponseParameterComplex, Integer> {

        /**
         * Keeps insertion order and accepts an equal parameter only once. This order becomes the
         * order of getParameters().
         */
        private final LinkedHashSet<IEcuComDiagResponseParameter> childParams = new LinkedHashSet<>();
        private final ArrayList<IEcuComDiagResponseParameter> parameters;

        private Builder(final String shortName, ArrayList<IEcuComDiagResponseParameter> parameters, final ParameterType type) {
            // The value is created before any child is added, so it gets a read-only view of the
            // same list that build() fills later. The count it reports is right only after
            // build().
            super(shortName, DiagValue.of(ComplexParamValue.of(Collections.unmodifiableList(parameters)), Option.none()), type);

            this.parameters = parameters;
        }

        @Override
        public final EcuComDiagResponseParameterComplex build() {
            // The list is refilled in place, not replaced, because the value and every instance
            // built from this builder hold views of this very list. A second build() therefore
            // also changes the children seen by earlier instances.
            parameters.clear();
            parameters.ensureCapacity(childParams.size());
            parameters.trimToSize();
            parameters.addAll(childParams);

            // Runs after the list is filled, so the chosen error covers all children.
            diagError(DiagValue.findRelevantError(Iterables.map(parameters, DiagValue.getParamError)));

            return new EcuComDiagResponseParameterComplex(this);
        }

        public final Builder addParameter(final IEcuComDiagResponseParameter responseParam) {
            addParameter_(responseParam);
            return self();
        }

        public final Builder addParameters(final Iterable<IEcuComDiagResponseParameter> responseParams) {
            for (IEcuComDiagResponseParameter responseParam : responseParams) {
                addParameter_(responseParam);
            }
            return self();
        }

        private final void addParameter_(final IEcuComDiagResponseParameter responseParam) {
            // A duplicate is logged and skipped, not thrown. The first occurrence keeps its
            // position.
            if (!childParams.add(responseParam)) {
                LOG.error("Parameter '" + responseParam + "' nicht eingefügt: War bereits vorhanden");
            }
        }

        private List<IEcuComDiagResponseParameter> parameters() {
            return Collections.unmodifiableList(parameters);
        }

    }

    public final static Builder createStructure(final String shortName) {
        return new Builder(shortName, new ArrayList<>(0), ParameterType.STRUCTURE);
    }

    private EcuComDiagResponseParameterComplex(final Builder builder) {
        super(builder);
        // A read-only view, so callers of getParameters() cannot add or remove children.
        parameters = builder.parameters();
    }

    private List<IEcuComDiagResponseParameter> parameters;

    /**
     * Ueberprueft ob ein Parameter mit dem gegebenen {@code shortName} in diesem
     * komplexen Parameter enthalten ist.
     *
     * @param shortName
     *            der Name des zu suchenden Parameters; muss nicht {@code null} sein
     * @return {@code true}, falls ein Parameter mit dem angegebenen Namen existiert,
     *         ansonsten {@code false}
     */
    public final boolean contains(final String shortName) {
        // Unlike getParameterByName, the name is neither trimmed nor checked. " A" does not match
        // "A", and null matches no child.
        for (IEcuComDiagResponseParameter parameter : this.getParameters()) {
            if (parameter.getShortName().equals(shortName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Liefert eine Liste aller einzelnen Parameter die Bestandteil dieses komplexen
     * Parameters sind.
     *
     * @return eine Liste aller Parameter dieses komplexen Parameters; die Ordnung
     *         der Parameter steht fest
     */
    @Override
    public final List<IEcuComDiagResponseParameter> getParameters() {
        return parameters;
    }

    /**
     * Sucht den Parameter mit dem Namen, der dem Parameter {@code shortName}
     * entspricht.
     *
     * @param shortName
     *            der zu suchende Parameter
     * @return der Parameter, wenn mit dem angegebenen Namen ein Parameter gefunden
     *         wurde
     * @throws EcuComException
     *             falls die gesuchte Komponente nicht gefunden wurde
     */
    @Override
    public final IEcuComDiagResponseParameter getParameterByName(final String shortName) throws EcuComException {
        // Matching uses the trimmed name, while the error message shows the name as given. The
        // first child with that name wins.
        final String sn = checkShortName(shortName);

        for (IEcuComDiagResponseParameter parameter : getParameters()) {
            if (parameter.getShortName().equals(sn)) {
                return parameter;
            }
        }

        final String message = "Parameter fuer einen MCD-Service/Job nicht vorhanden: \"" + shortName + "\"";
        LOG.error(message);
        throw new EcuComArgumentException(message, 1001);
    }

    /**
     * Rejects null and blank names with code 1001 and returns the trimmed name, e.g. "  Temp "
     * becomes "Temp".
     */
    private final String checkShortName(final String shortName) {
        if (shortName == null) {
            final String message = "Argument <shortName> ist ungültig: <null>";
            LOG.error(message);
            throw new EcuComArgumentException(message, 1001);
        }

        final String sn = shortName.trim();
        if (sn.isEmpty()) {
            final String message = "Argument <shortName> ist ungültig: \"" + shortName + "\"";
            LOG.error(message);
            throw new EcuComArgumentException(message, 1001);
        }

        return sn;
    }

    /**
     * Liefert den Parameter, der sich an der spezifischen Stelle {@code index} in
     * dem komplexen Parameter befindet.
     *
     * @param index
     *            der Index des zu suchenden Parameters, beginnend bei 0;
     *            {@code > size()-1} bzw. {@code < 0} ist ungültig
     * @return der Parameter, der an der spezifizierten Stelle liegt
     * @throws EcuComException
     *             falls der Parameter nicht gefunden wurde
     */
    @Override
    public final IEcuComDiagResponseParameter getParameterByIndex(final int index) throws EcuComException {
        // Valid indices are 0..size()-1. When there are no children, every index fails.
        final boolean indexOutOfRange = index < 0 || index >= size();
        if (indexOutOfRange) {
            // With no children this reads "0..-1".
            final String message = "Argument <index> ist ungültig: " + index + " (gültig: 0.." + (size() - 1);
            LOG.error(message);
            throw new EcuComArgumentException(message, 1001);
        }

        return getParameters().get(index);
    }

    /**
     * Liefert einen Wahrheitswert, der angibt ob dieser komplexe Parameter leer ist.
     *
     * @return {@code true}, wenn der komplexe Parameter keine enthaltenen Parameter
     *         hat, ansonsten {@code false}
     */
    public final boolean isEmpty() {
        return parameters.isEmpty();
    }

    /**
     * Liefert die Anzahl der direkt im komplexen Parameter enthaltenen Parameter.
     *
     * @return die Anzahl der direkt enthaltenen Parameter
     */
    @Override
    public final int size() {
        return parameters.size();
    }

    public final boolean isConstant() {
        return true;
    }

}
