/*
 * Describes how a ReadEcuIdentification job turns a UDS data identifier into result parameters:
 * which DID and diagnostic service to use, which job status to set when the identifier is missing
 * or answers with an error, and a tree of response parameters. A spec is built fluently: did(...)
 * starts a Builder, missingStatus and errorStatus optionally override the defaults, and
 * Builder.responseParam wraps the given child builders into a root structure and returns the
 * finished DataIdentifier. In the tree, ResponseParamValue leaves carry the ServiceParam paths
 * into the service response together with a ValueParamProvider and an ErrorParamProvider that
 * create the output parameters. ResponseParamStruct nodes group children and build them when the
 * parent is built. didSpec gathers finished specs into an EnumMap keyed by DID.
 */
package de.daldazo.ecf.jobs.uds.did;

import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterComplex;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple;
import de.daldazo.ecf.runtime.values.ValueType;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IReadECUIdentificationUDS;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Beschreibt einen Data Identifier, der von einem ReadEcuIdentification - Job verwendet wird:
 * den zugehörigen DiagService, die Job-Status für Fehler- und Fehlt-Fall sowie den Baum der Response-Parameter.
 * <p>
 * Eine ResponseParam-Struktur besteht aus Bäumen von {@link ResponseParam}, wobei {@link ResponseParamValue}
 * nur als Leafs vorkommen und {@link ResponseParamStruct} die enthaltenen Parameter gruppiert.
 */
public class DataIdentifier {

    /**
     * Enable assertions for this class
     */
    public static final boolean ENABLE_ASSERTIONS = false;
    private static final Log log = LogFactory.getLog(DataIdentifier.class);
    /**
     * Key of this spec in the map built by didSpec; the Builder requires it to be non-null.
     */
    private final IReadECUIdentificationUDS.SupportedDID did;
    private final ServiceName serviceName;
    private final ResponseParam response;
    /**
     * Never null: the Builder starts it at RESULT_NOT_COMPLETE and ignores null overrides.
     */
    private final OPA_JobStatu opaJobStatusError;
    /**
     * Never null: the Builder starts it at NO_ERROR and ignores null overrides.
     */
    private final OPA_JobStatu opaJobStatusMissing;

    /**
     * Copies the builder's current state. A builder on which responseParam was never called still
     * has a null response, so this throws NullPointerException with the given message.
     */
    public DataIdentifier(Builder builder) {
        this.did = builder.did;
        this.serviceName = builder.serviceName;
        this.response = Objects.requireNonNull(builder.response, "Jeder DataIdentifier muss mindestens einen ResponseParameter haben");
        this.opaJobStatusError = builder.opaJobStatusError;
        this.opaJobStatusMissing = builder.opaJobStatusMissing;
    }

    /**
     * One-line form: DID, service name and the response tree's compact toString.
     */
    @Override
    public final String toString() {
        return did().toString() + ", Service: " + serviceName() + ", Response: " + response().toString();
    }

    /**
     * Multi-line form. The header sits at indent, the three status lines sit one and two tab steps
     * deeper, and the response tree starts one step deeper and indents its own children further.
     */
    public final String toString(String indent, int tab) {
        final String tb = FrameworkUtils.tabString(tab);
        final String indentMore = indent + tb;
        return indent + did().toString() + ", Service: " + serviceName() + System.lineSeparator()
            + indentMore + "OPA_JobStatuInfor" + System.lineSeparator()
            + indentMore + tb + "on success: " + opaJobStatuSuccess() + System.lineSeparator()
            + indentMore + tb + "on missing: " + opaJobStatuMissing() + System.lineSeparator()
            + indentMore + tb + "on error:   " + opaJobStatuError() + System.lineSeparator()
            + response().toString(indentMore, tab);
    }

    public final IReadECUIdentificationUDS.SupportedDID did() {
        return did;
    }

    /**
     * Name of the DID enum constant, not its key or text identifier.
     */
    public String name() {
        return did.name();
    }

    /**
     * The enum constant name, for example DiagnServi_ReadDataByIdentECUIdent.
     */
    public final String serviceName() {
        return serviceName.name();
    }

    public final ResponseParam response() {
        return response;
    }


    /**
     * The state to set to the Job on an error-response.
     * Defaults to {@link OPA_JobStatu}.RESULT_NOT_COMPLETE; a null passed to the builder keeps the default.
     *
     * @return The state to set to the Job
     */
    public final OPA_JobStatu opaJobStatuError() {
        return opaJobStatusError;
    }

    /**
     * The state to set to the Job when the DataIdentifier is missing.
     * Defaults to {@link OPA_JobStatu}.NO_ERROR; a null passed to the builder keeps the default.
     *
     * @return The state to set to the Job
     */
    public final OPA_JobStatu opaJobStatuMissing() {
        return opaJobStatusMissing;
    }

    /**
     * The state to set to the Job when the DataIdentifier exists.
     * This is always {@link OPA_JobStatu}.NO_ERROR.
     *
     * @return The state to set to the Job
     */
    public final OPA_JobStatu opaJobStatuSuccess() {
        return OPA_JobStatu.NO_ERROR;
    }

    /**
     * Collects the settings for one DataIdentifier. did and serviceName are fixed and non-null
     * from construction; the statuses are read when responseParam builds the spec, so they must be
     * set before that call.
     */
    public static final class Builder {
        public final IReadECUIdentificationUDS.SupportedDID did;
        public final ServiceName serviceName;
        private ResponseParam response = null;
        private OPA_JobStatu opaJobStatusMissing = OPA_JobStatu.NO_ERROR;
        private OPA_JobStatu opaJobStatusError = OPA_JobStatu.RESULT_NOT_COMPLETE;

        public Builder(IReadECUIdentificationUDS.SupportedDID did, ServiceName serviceName) {
            this.did = Objects.requireNonNull(did);
            this.serviceName = Objects.requireNonNull(serviceName);
        }

        /**
         * Terminal step: builds the root ResponseParamStruct from the child builders, which builds
         * every leaf now, and returns a new DataIdentifier. Each call replaces the stored
         * response, so a second call on the same builder yields a second spec with the new tree.
         */
        @SafeVarargs
        public final DataIdentifier responseParam(String shortName, ResponseParam.Builder<?, ?>... childParams) {
            response = ResponseParamStruct.create(shortName).addChilds(FrameworkUtils.list(childParams)).build();
            return new DataIdentifier(this);
        }

        /**
         * A null argument keeps the current value, so missingStatus(null) leaves NO_ERROR or an
         * earlier override in place.
         */
        public final Builder missingStatus(OPA_JobStatu missingStatus) {
            if (missingStatus != null) {
                opaJobStatusMissing = missingStatus;
            }
            return this;
        }

        /**
         * A null argument keeps the current value, so errorStatus(null) leaves RESULT_NOT_COMPLETE
         * or an earlier override in place.
         */
        public final Builder errorStatus(OPA_JobStatu errorStatus) {
            if (errorStatus != null) {
                opaJobStatusError = errorStatus;
            }
            return this;
        }

    }

    /**
     * The constant name is what serviceName() returns.
     */
    public enum ServiceName {
        DiagnServi_ReadDataByIdentECUIdent,
        DiagnServi_ReadDataByIdentVariaCodin
    }


    /**
     * Entries are keyed by DID and iterate in enum declaration order, not argument order. If two
     * specs share a DID, the later one replaces the earlier; no arguments give an empty map.
     */
    public static EnumMap<IReadECUIdentificationUDS.SupportedDID, DataIdentifier> didSpec(DataIdentifier... dataIdentifiers) {
        EnumMap<IReadECUIdentificationUDS.SupportedDID, DataIdentifier> didSpec = new EnumMap<>(IReadECUIdentificationUDS.SupportedDID.class);
        for (DataIdentifier dataIdentifier : dataIdentifiers) {
            didSpec.put(dataIdentifier.did, dataIdentifier);

        }
        return didSpec;
    }


    /**
     * Makes an instance of {@link Builder}.
     *
     * @return A builder for {@link DataIdentifier}.
     */
    public static Builder did(IReadECUIdentificationUDS.SupportedDID did, ServiceName serviceName) {
        return new Builder(did, serviceName);
    }


    /**
     * The path in the ServiceResponse where to find the source value for a {@link ResponseParamValue},
     * together with its value type.
     */

    public static final class ServiceParam {
        /**
         * Path of short names leading to the source value; checked with requireNonEmpty on
         * construction.
         */
        private final List<String> path;
        private final ValueType valueType;

        public ServiceParam(List<String> path, ValueType valueType) {
            this.path = FrameworkUtils.requireNonEmpty(path);
            this.valueType = Objects.requireNonNull(valueType);

        }

        public final List<String> path() {
            return path;
        }

        /**
         * Joins the path elements with "/" via FrameworkUtils.mkString for display.
         */
        public final String pathString() {
            return FrameworkUtils.mkString(path, "/");
        }

        public final ValueType valueType() {
            return valueType;
        }

        /**
         * Delegates to the ValueType, which a leaf derives from its own value class.
         */
        public final Class<?> valueClass() {
            return valueType().valueClass();
        }

        @Override
        public String toString() {
            return pathString() + ": " + valueType();
        }

        public final String toString(String indent) {
            return indent + toString();
        }
    }


    /**
     * Base node of the response tree. Equality and hash use only the short name and the concrete
     * class, so two leaves with the same short name but different sources or types compare equal.
     */
    public static abstract class ResponseParam {
        private final String shortName;
        private final String longName;
        private final String textId;

        /**
         * B is the concrete builder type, so the shared setters return the subclass builder and
         * chaining keeps its extra methods; T is the node type that build produces.
         */
        public static abstract class Builder<B extends Builder<B, T>, T extends ResponseParam> {
            protected final String shortName;
            protected String longName = "";
            protected String textId = "";

            /**
             * The short name is trimmed and must not be empty afterwards, or
             * IllegalArgumentException is thrown; a null name fails on trim with
             * NullPointerException.
             */
            protected Builder(String shortName) {
                this.shortName = shortName.trim();
                if (this.shortName.isEmpty()) {
                    throw new IllegalArgumentException("ShortName darf nicht leer sein");
                }
            }

            /**
             * Package-private, so only code in this package builds nodes directly; struct builders
             * call it for each child.
             */
            abstract T build();

            /**
             * Trimmed; a null argument throws NullPointerException.
             */
            public final B longName(String longName) {
                this.longName = longName.trim();
                return self();
            }

            /**
             * Takes the DID's key unchanged, without trimming; a null key throws
             * NullPointerException.
             */
            public final B longName(IReadECUIdentificationUDS.SupportedDID suppDID) {
                this.longName = Objects.requireNonNull(suppDID.getKey());
                return self();
            }

            public final B textId(String textId) {
                this.textId = textId.trim();
                return self();
            }

            /**
             * Takes the DID's text identifier unchanged; a null value throws NullPointerException.
             */
            public final B textId(IReadECUIdentificationUDS.SupportedDID suppDID) {
                this.textId = Objects.requireNonNull(suppDID.getTextIdentifier());
                return self();
            }

            /**
             * The unchecked cast holds when each subclass passes itself as B, as both builders in
             * this class do.
             */
            @SuppressWarnings("unchecked")
            protected final B self() {
                return (B) this;
            }

        }

        /**
         * Private, so only the nested node classes can extend ResponseParam.
         */
        private ResponseParam(Builder<?, ?> builder) {
            this.shortName = builder.shortName;
            this.longName = builder.longName;
            this.textId = builder.textId;
        }

        public final String shortName() {
            return shortName;
        }

        public final String longName() {
            return longName;
        }

        public final String textId() {
            return textId;
        }

        /**
         * Lets callers branch between leaf and structure without instanceof.
         */
        public abstract boolean isValueParam();

        public abstract ResponseParamValue<?> asValueParam();

        public abstract ResponseParamStruct asStructParam();

        public abstract List<ResponseParam> childs();

        public abstract String toString(String indent, int tab);

        @Override
        public String toString() {
            return shortName();
        }

        /**
         * Hash of the short name alone, matching equals: 31 * 1 + shortName().hashCode().
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + shortName().hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            ResponseParam other = (ResponseParam) obj;
            return shortName().equals(other.shortName());
        }
    }

    /**
     * Leaf node: reads one or more ServiceParam sources from the service response and creates a
     * simple parameter of type V.
     */
    public final static class ResponseParamValue<V extends Comparable<V>> extends ResponseParam {
        private final ValueType valueType;
        private final Class<V> valueClass;
        private final List<ServiceParam> sources;
        private final ValueParamProvider<V> valueParamProvider;
        private final ErrorParamProvider<V> errorValue;

        public static final class Builder<V extends Comparable<V>> extends ResponseParam.Builder<Builder<V>, ResponseParamValue<V>> {
            private final ValueType valueType;
            private final Class<V> valueClass;
            private List<ServiceParam> sources;
            private ValueParamProvider<V> valueParamProvider;
            private ErrorParamProvider<V> errorValue;


            /**
             * The value type is derived from the value class once, and every source added later
             * shares it.
             */
            private Builder(String shortName, Class<V> valueClass) {
                super(shortName);
                this.valueClass = Objects.requireNonNull(valueClass);
                this.valueType = ValueType.fromJavaType(valueClass);

            }

            /**
             * Each path becomes a ServiceParam with this leaf's value type. A new call replaces
             * the earlier sources, and passing no paths is rejected with the given message.
             */
            @SafeVarargs
            public final Builder<V> source(List<String>... shortNamePathes) {
                final List<ServiceParam> sources = new ArrayList<>(shortNamePathes.length);
                for (List<String> shortNamePath : shortNamePathes) {
                    sources.add(new ServiceParam(shortNamePath, valueType));
                }
                this.sources = FrameworkUtils.requireNonEmpty(sources, "Keine ShortName-Pfade als Datenquelle übergeben");
                return this;
            }

            public final Builder<V> valueParamProvider(ValueParamProvider<V> valueParamProvider) {
                this.valueParamProvider = valueParamProvider;
                return this;
            }

            public final Builder<V> errorValue(ErrorParamProvider<V> errorValue) {
                this.errorValue = errorValue;
                return this;
            }

            /**
             * Falls back to ErrorParamProvider.getDefault for the value class when no error
             * provider was set.
             */
            private final ErrorParamProvider<V> getErrorValue() throws NullPointerException {

                if (errorValue != null)
                    return errorValue;
                else {
                    return ErrorParamProvider.getDefault(valueClass);
                }
            }

            /**
             * With no provider set, a leaf with exactly one source uses the identical-value
             * provider; with two or more sources a provider is required, and build throws
             * NullPointerException.
             */
            private final ValueParamProvider<V> getValueParamProvider() {
                if (valueParamProvider != null) {
                    return valueParamProvider;
                } else {
                    if (sources.size() == 1) {
                        return ValueParamProvider.getIdenticalParamProvider(valueClass);
                    } else {
                        throw new NullPointerException("Kein ValueMapper gesetzt");
                    }
                }
            }

            @Override
            public final ResponseParamValue<V> build() {
                return new ResponseParamValue<>(this);
            }

        }

        /**
         * The sources are checked before the provider is chosen, because that choice reads
         * sources.size().
         */
        private ResponseParamValue(Builder<V> builder) {
            super(builder);

            this.valueType = builder.valueType;
            this.valueClass = builder.valueClass;
            this.sources = FrameworkUtils.requireNonEmpty(builder.sources);
            this.valueParamProvider = builder.getValueParamProvider();
            this.errorValue = builder.getErrorValue();
        }

        @Override
        public boolean isValueParam() {
            return true;
        }

        @Override
        public ResponseParamValue<V> asValueParam() {
            return this;
        }

        @Override
        public ResponseParamStruct asStructParam() {
            throw new UnsupportedOperationException("Kein Structure-View für ValueParameter umgesetzt");
        }

        public final ValueType valueType() {
            return valueType;
        }

        public final Class<V> valueClass() {
            return valueClass;
        }

        @Override
        public final List<ResponseParam> childs() {
            return Collections.emptyList();
        }

        /**
         * Gets the source locations.
         *
         * @return The list of {@link ServiceParam}, which is never empty.
         */
        public final List<ServiceParam> sources() {
            return sources;
        }

        /**
         * The provider gets this leaf, the service response parameters and the error provider, so
         * it can fall back to an error value itself.
         */
        public EcuComDiagResponseParameterSimple<V> valueParam(List<IEcuComDiagResponseParameter> serviceResponse) {
            return valueParamProvider.create(this, serviceResponse, errorValue);
        }

        /**
         * Creates the error parameter for the current {@link ResponseParam} via its {@link ErrorParamProvider}.
         *
         * @param diagError The optional diagnostic error.
         * @return The error parameter.
         */
        public final EcuComDiagResponseParameterSimple<V> errorValue(Option<IEcuComDiagError> diagError) {
            return errorValue.createParam(this, diagError);
        }

        /**
         * Same as above, but also hands the negative response code to the error provider.
         */
        public final EcuComDiagResponseParameterSimple<V> errorValue(int nrc, Option<IEcuComDiagError> diagError) {
            return errorValue.createParam(nrc, this, diagError);
        }

        /**
         * Prints the header line, then ErrorValue, ParamValue and Source one tab step deeper, with
         * each source path two steps deeper on its own line.
         */
        @Override
        public final String toString(String indent, int tab) {
            if (sources().isEmpty()) {
                return indent + toString();
            } else {
                final String tb = FrameworkUtils.tabString(tab);
                final StringBuilder sourcesString = new StringBuilder();
                final String indentedNL = System.lineSeparator() + indent + tb;
                for (ServiceParam source : sources()) {
                    sourcesString.append(System.lineSeparator()).append(source.toString(indent + tb + tb));
                }
                final String err = "ErrorValue: " + errorValue.toString();
                final String vm = "ParamValue: " + valueParamProvider.toString();
                return indent + toString() + indentedNL + err + indentedNL + vm + indentedNL + "Source:" + sourcesString.toString();
            }
        }

        /**
         * With shortName VIN, longName Vehicle and textId T1 this gives "VIN (Vehicle [T1]): "
         * plus the value type. An empty long name gives "VIN [T1]: ...", and with both empty it is
         * "VIN: ...".
         */
        @Override
        public final String toString() {
            final String ti = textId().isEmpty() ? "" : " [" + textId() + "]";
            final String ln = longName().isEmpty() ? ti.isEmpty() ? "" : ti : " (" + longName() + ti + ")";
            return shortName() + ln + ": " + valueType();
        }
    }

    /**
     * Inner node: groups child parameters in the order given and builds them when it is built.
     */
    public final static class ResponseParamStruct extends ResponseParam {
        private final List<ResponseParam> childs;

        public static final class Builder extends ResponseParam.Builder<Builder, ResponseParamStruct> {
            /**
             * Starts empty, and buildChilds rejects an empty list, so a structure built without
             * addChilds fails at build time.
             */
            private List<ResponseParam.Builder<?, ?>> childBuilders = Collections.emptyList();

            private Builder(String shortName) {
                super(shortName);
            }

            /**
             * Replaces any earlier children; an empty list is rejected right away.
             */
            public final Builder addChilds(List<ResponseParam.Builder<?, ?>> childsBuilders) {
                this.childBuilders = FrameworkUtils.requireNonEmpty(childsBuilders);
                return self();
            }

            /**
             * Builds each child builder in order, so an error in a nested leaf, such as a missing
             * value provider, surfaces when the enclosing structure is built. The returned list
             * cannot be modified.
             */
            private final List<ResponseParam> buildChilds() {
                FrameworkUtils.requireNonEmpty(childBuilders, "Ein Strukturparameter braucht mindestens einen enthaltenen Paramater");
                final List<ResponseParam> childs = new ArrayList<>(childBuilders.size());
                for (ResponseParam.Builder<?, ?> cb : childBuilders) {
                    childs.add(cb.build());
                }
                return Collections.unmodifiableList(childs);
            }

            @Override
            public final ResponseParamStruct build() {
                return new ResponseParamStruct(this);
            }

        }

        private ResponseParamStruct(Builder builder) {
            super(builder);
            this.childs = builder.buildChilds();
        }

        public static Builder create(String shortName) {
            return new Builder(shortName);
        }

        /**
         * Starts a complex structure parameter carrying this node's short name, long name and text
         * ID; the caller adds the children.
         */
        public final EcuComDiagResponseParameterComplex.Builder structBuilder() {
            return EcuComDiagResponseParameterComplex.createStructure(shortName()).longName(longName()).textId(textId());
        }

        @Override
        public final boolean isValueParam() {
            return false;
        }

        /**
         * Creates a new Integer leaf on each call, named after the structure plus "Arity" (for
         * example "Info" gives "InfoArity"), with one source path made from "."; having one
         * source, it gets the identical-value provider.
         */
        @Override
        public final ResponseParamValue<Integer> asValueParam() {
            return new ResponseParamValue.Builder<>(shortName() + "Arity", Integer.class).source(FrameworkUtils.list(".")).build();
        }

        @Override
        public final ResponseParamStruct asStructParam() {
            return this;
        }

        @Override
        public final List<ResponseParam> childs() {
            return childs;
        }

        /**
         * Each child prints one tab step deeper than its parent and recurses with the same tab
         * width, so nested structures step further right.
         */
        @Override
        public final String toString(String indent, int tab) {
            if (childs().isEmpty()) {
                return indent + toString();
            } else {
                final String tb = FrameworkUtils.tabString(tab);
                final StringBuilder childsString = new StringBuilder();
                for (ResponseParam child : childs()) {
                    childsString.append(System.lineSeparator()).append(child.toString(indent + tb, tab));
                }
                return indent + toString() + childsString.toString();
            }
        }

        /**
         * The child count appears only above one child: three children give "Info STRUCTURE (3
         * childs)", one child just "Info STRUCTURE".
         */
        @Override
        public final String toString() {
            final String ti = textId().isEmpty() ? "" : " [" + textId() + "]";
            final String ln = longName().isEmpty() ? ti.isEmpty() ? "" : ti : " (" + longName() + ti + ")";
            final String size = childs().size() > 1 ? " (" + childs().size() + " childs)" : "";
            return shortName() + ln + " STRUCTURE" + size;

        }
    }


    /**
     * Fluid API to specifiy one Leaf of a ReadDataIdentifier.
     *
     * @param shortName  The short name of the parameter
     * @param valueClass The class of the parameter value
     */
    public static final <V extends Comparable<V>> ResponseParamValue.Builder<V> responseParam(String shortName, Class<V> valueClass) {
        return new ResponseParamValue.Builder<V>(shortName, valueClass);
    }

    /**
     * Starts a structure builder with its children set immediately; passing no children is
     * rejected here, not at build time.
     */
    @SafeVarargs
    public static final ResponseParamStruct.Builder responseParam(String shortName, ResponseParam.Builder<?, ?>... childParams) {
        return new ResponseParamStruct.Builder(shortName).addChilds(FrameworkUtils.list(childParams));
    }


    /**
     * Turns the elements into a short-name path for source(...); an empty path is rejected.
     */
    @SafeVarargs
    public static final List<String> path(String... elements) {
        return FrameworkUtils.requireNonEmpty(FrameworkUtils.list(elements), "Pfad darf nicth leer sein");
    }

}
