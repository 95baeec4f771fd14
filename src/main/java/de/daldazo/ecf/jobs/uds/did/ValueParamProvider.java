/*
 * Turns the parameter tree of a diagnostic service response into one typed DiagData value for a
 * ResponseParamValue. create looks up each source ServiceParam by walking its path of short names
 * through nested complex parameters. It converts each simple parameter it finds to the expected
 * value class. Any source that is missing, null or of the wrong type becomes an error value from
 * the ErrorParamProvider, and the subclass's map combines the resulting list into one value. The
 * static factories supply shared identity providers for a single source and string-concatenation
 * providers for several sources.
 */
package de.daldazo.ecf.jobs.uds.did;

import de.daldazo.ecf.jobs.uds.did.DataIdentifier.ResponseParamValue;
import de.daldazo.ecf.jobs.uds.did.DataIdentifier.ServiceParam;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.BuilderFactory;
import de.daldazo.ecf.runtime.values.Bitfield;
import de.daldazo.ecf.runtime.values.Bytefield;
import de.daldazo.ecf.runtime.values.DiagData;
import de.daldazo.ecf.runtime.values.DiagValue;
import de.daldazo.ecf.utils.Iterables;
import de.daldazo.ecf.utils.Lists;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.framework.utils.Function;
import de.daldazo.framework.utils.Predicate;
import de.daldazo.framework.utils.Provider;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterComplex;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterSimple;

import static de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.ResponseParamBytefield;
import static de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.ResponseParamInteger;
import static de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.ResponseParamLong;
import static de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.ResponseParamString;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply only map and toString, while create is final, so every provider looks up and
 * converts its sources the same way and differs only in how it combines them.
 */
public abstract class ValueParamProvider<R extends Comparable<R>>
        extends ParamProvider<R> {

    private static Log log = LogFactory.getLog(ValueParamProvider.class);

    protected ValueParamProvider(BuilderFactory<R> factory) {
        super(factory);
    }

    /**
     * Runs three steps in a fixed order: look up each source parameter, turn each lookup into a
     * DiagData (a real value or an error value), then let map combine them. The list given to map
     * has one entry per source in the order of response.sources(), so a subclass that depends on
     * position relies on that order.
     */
    public final EcuComDiagResponseParameterSimple<R> create(
            ResponseParamValue<R> response,
            List<IEcuComDiagResponseParameter> serviceResponse,
            ErrorParamProvider<R> errorParamProvider) {
        List<ServiceParam> sources = response.sources();
        List<Option<IEcuComDiagResponseParameterSimple>> srcParams = Lists
                .map(sources,
                        getParam(serviceResponse));
        List<DiagData<R>> srcValues = Lists.map(srcParams,
                                                getValueFromOption(response,
                                                                   errorParamProvider));
        DiagData<R> value = map(srcValues);
        // Hands the combined value to the inherited two-argument create, which builds the result
        // parameter.
        return create(response, value);
    }

    private final
    Predicate<IEcuComDiagResponseParameter> shortNameEquals(final String shortName) {
        return new Predicate<IEcuComDiagResponseParameter>() {
            public final boolean test(IEcuComDiagResponseParameter t) {
                // A null entry in the response list never matches, so a name search skips it
                // instead of failing.
                return (t != null ? t.getShortName().equals(shortName) : false);
            }
        };
    }

    private final Function<ServiceParam, Option<IEcuComDiagResponseParameterSimple>> getParam(
            final List<IEcuComDiagResponseParameter>  serviceResponse) {
        return new Function<ServiceParam, Option<IEcuComDiagResponseParameterSimple>>() {
            public final Option<IEcuComDiagResponseParameterSimple> apply(
                    ServiceParam s) {
                return getParam(serviceResponse,
                                s.path());
            }
        };
    }

    /**
     * Walks the path one level at a time: each element is searched among the current level's
     * parameters, and a found complex parameter's children become the next level. For the path
     * ["Block", "Temp"], "Block" must be a complex parameter at the top level and "Temp" a simple
     * parameter among its children.
     */
    private final Option<IEcuComDiagResponseParameterSimple> getParam(
            final List<IEcuComDiagResponseParameter> serviceResponse,
            final List<String> path) {
        // Starts as none, so an empty path yields none and the source is handled as missing.
        Option<IEcuComDiagResponseParameter> current = Option.none();
        List<IEcuComDiagResponseParameter> src =  serviceResponse;
        for (String pathElement : path) {
            current = Iterables.find(src,
                               shortNameEquals(pathElement));
            // Emptying src for the rest of the walk means no later element can match a parameter
            // at the wrong level, so a broken path stays unresolved.
            if (current.isEmpty()) {
                log.error("ResponseParameter '" + pathElement + "' (aus Pfad "
                        + FrameworkUtils.mkString(path, "'", "/", "'") + ") nicht gefunden");
                src = Collections.emptyList();
            } else {
                // A simple parameter found before the last element has no children, so the next
                // element is searched in an empty list.
                src = current
                        .flatMap(asParamComplex)
                        .map(getChildParams)
                        .getOrElse(Collections
                                .<IEcuComDiagResponseParameter> emptyList());
            }
        }
        // If the last element names a complex parameter, asParamSimple logs it and the source is
        // treated as missing.
        return current.flatMap(asParamSimple);
    }

    private static final Function<IEcuComDiagResponseParameterComplex, List<IEcuComDiagResponseParameter>> getChildParams = new Function<IEcuComDiagResponseParameterComplex, List<IEcuComDiagResponseParameter>>() {
        public final List<IEcuComDiagResponseParameter> apply(final IEcuComDiagResponseParameterComplex c) {
            return c.getParameters();
        }
    };

    private static final Function<IEcuComDiagResponseParameter, Option<IEcuComDiagResponseParameterComplex>> asParamComplex = new Function<IEcuComDiagResponseParameter, Option<IEcuComDiagResponseParameterComplex>>() {
        public final Option<IEcuComDiagResponseParameterComplex> apply(final IEcuComDiagResponseParameter p) {
            return asParamComplex(p);
        }
    };

    private static Option<IEcuComDiagResponseParameterComplex> asParamComplex(
            IEcuComDiagResponseParameter p) {
        if (p instanceof IEcuComDiagResponseParameterComplex) {
            return Option
                    .some((IEcuComDiagResponseParameterComplex) p);
        } else {
            return Option.none();
        }
    }

    private static final Function<IEcuComDiagResponseParameter, Option<IEcuComDiagResponseParameterSimple>> asParamSimple = new Function<IEcuComDiagResponseParameter, Option<IEcuComDiagResponseParameterSimple>>() {
        public final Option<IEcuComDiagResponseParameterSimple> apply(final IEcuComDiagResponseParameter p) {
            return asParamSimple(p);
        }
    };

    private static Option<IEcuComDiagResponseParameterSimple> asParamSimple(
            IEcuComDiagResponseParameter p) {
        // Only simple parameters carry a value that getValue can read, so any other kind yields
        // none.
        if (p instanceof IEcuComDiagResponseParameterSimple) {
            return Option
                    .some((IEcuComDiagResponseParameterSimple) p);
        } else {
            log.error("ResponseParameter '" + p.getShortName()
                    + "' ist kein Wert-Parameter");
            return Option.none();
        }
    }

    private final Function<IEcuComDiagResponseParameterSimple, DiagData<R>> getValue(
            final ResponseParamValue<R> r, final ErrorParamProvider<R> errorParamProvider) {
        return new Function<IEcuComDiagResponseParameterSimple, DiagData<R>>() {
            public DiagData<R> apply(IEcuComDiagResponseParameterSimple p) {
                return getValue(p, r, errorParamProvider);
            }
        };
    }

    /**
     * Converts the raw object to the ResponseParamValue's value class. An exact instance is used
     * as is, while a byte[] is wrapped when Bytefield or Bitfield is expected. Anything else
     * becomes an error value. For example, a String raw value with valueClass Long logs the
     * unexpected type and returns the error value.
     */
    private static <R extends Comparable<R>> DiagData<R> getValue(
            final IEcuComDiagResponseParameterSimple p, final ResponseParamValue<R> r, final ErrorParamProvider<R> errorParamProvider) {
        final Class<R> valueClass = r.valueClass();
        final Object value = p
                .getValueAsObject();
        if (value == null) {
            log.error(r.shortName()
                    + ": Wert nicht ermittelbar");
            // The parameter's own data error, if any, is passed on to the error value, so the
            // reason the value is missing is kept.
            return errorParamProvider.create(Option.option(p.getDataError()));
        } else if (valueClass.isInstance(value)) {
            @SuppressWarnings("unchecked")
            R r2 = (R) value;
            return DiagData.of(r2, Option.option(p.getDataError()));
        } else if (valueClass.equals(Bytefield.class)
                && value instanceof byte[]) {
            @SuppressWarnings("unchecked")
            R r2 = (R) Bytefield.of((byte[]) value);
            return DiagData.of(r2, Option.option(p.getDataError()));
        } else  if (valueClass.equals(Bitfield.class)
                && value instanceof byte[]) {
            @SuppressWarnings("unchecked")
            R r2 = (R) Bitfield.of((byte[]) value);
            return DiagData.of(r2, Option.option(p.getDataError()));
        } else {
            log.error(r.shortName()
                    + ": Parameter aus Service hat unerwarteten Typ '"
                    + value.getClass().getName() + "'");
            return errorParamProvider.create(Option.option(p.getDataError()));
        }
    }

    private final Function<Option<IEcuComDiagResponseParameterSimple>, DiagData<R>> getValueFromOption(
            final ResponseParamValue<R> r, final ErrorParamProvider<R> errorParamProvider) {
        return new Function<Option<IEcuComDiagResponseParameterSimple>, DiagData<R>>() {
            public DiagData<R> apply(Option<IEcuComDiagResponseParameterSimple> op) {
                // A found parameter is converted by getValue, and an absent one gets the error
                // value from asProvider. Either way, each source adds exactly one entry to the
                // list given to map.
                return op.map(getValue(r, errorParamProvider)).getOrElse(asProvider(errorParamProvider));
            }
        };
    }

    // Fallback for a missing source parameter: an error value without data error
    private static final <R extends Comparable<R>> Provider<DiagData<R>> asProvider(
            final ErrorParamProvider<R> errorParamProvider) {
        return new Provider<DiagData<R>>() {
            public DiagData<R> create() {
                return errorParamProvider.create(Option.none());
            }
        };
    }

    /**
     * Erzeugt eine {@link DiagData} aus den ausgelesenen Quell {@link DiagData}.
     */
    protected abstract DiagData<R> map(List<DiagData<R>> sources);

    @Override
    public abstract String toString();

    /**
     * Picks the shared identity provider for String, Bytefield, Long or Integer. The unchecked
     * cast holds because the class comparison ties V to the provider's type. Any other class,
     * Bitfield included, throws a NullPointerException naming that class.
     */
    @SuppressWarnings({ "unchecked" })
    public final static <V extends Comparable<V>> IdenticalParamProvider<V> getIdenticalParamProvider(
            Class<V> valueClass) {
        IdenticalParamProvider<V> provider;
        if (valueClass.equals(String.class)) {
            provider = (IdenticalParamProvider<V>)identicalString();
        } else if (valueClass.equals(Bytefield.class)) {
            provider = (IdenticalParamProvider<V>)identicalBytefield();
        } else if (valueClass.equals(Long.class)) {
            provider = (IdenticalParamProvider<V>)identicalLong();
        } else if (valueClass.equals(Integer.class)) {
            provider = (IdenticalParamProvider<V>)identicalInteger();
        } else {
            throw new NullPointerException(
                    "Kein ValueParamProvider für Value vom Typ '"
                            + valueClass.getName() + "' gesetzt");
        }
        return provider;
    }

    /**
     * Returns the same shared instance on every call rather than creating a new provider.
     */
    public static final IdenticalParamProvider<String> identicalString() {
        return IDENT_STRING;
    }

    public static final IdenticalParamProvider<Bytefield> identicalBytefield() {
        return IDENT_BYTEFIELD;
    }

    public static final IdenticalParamProvider<Long> identicalLong() {
        return IDENT_LONG;
    }

    public static final IdenticalParamProvider<Integer> identicalInteger() {
        return IDENT_INTEGER;
    }

    /**
     * One instance per value type is built with the raw constructor and the matching builder
     * factory constant, and the four accessors above share it.
     */
    @SuppressWarnings("rawtypes")
    private static final IdenticalParamProvider<String> IDENT_STRING = new IdenticalParamProvider(
            ResponseParamString);
    @SuppressWarnings("rawtypes")
    private static final IdenticalParamProvider<Bytefield> IDENT_BYTEFIELD = new IdenticalParamProvider(
            ResponseParamBytefield);
    @SuppressWarnings("rawtypes")
    private static final IdenticalParamProvider<Long> IDENT_LONG = new IdenticalParamProvider(
            ResponseParamLong);
    @SuppressWarnings("rawtypes")
    private static final IdenticalParamProvider<Integer> IDENT_INTEGER = new IdenticalParamProvider(
            ResponseParamInteger);

    /**
     * Speziell für einen einzigen Parameter, der 1:1 übernommen werden soll.
     */
    public static final class IdenticalParamProvider<R extends Comparable<R>>
            extends ValueParamProvider<R> {

        /**
         * Instances come from the IDENT_ fields, each paired with the builder factory for its
         * value type.
         */
        protected IdenticalParamProvider(
                BuilderFactory<R> factory) {
            super(factory);
        }

        /**
         * Passes on the first source unchanged and ignores the rest. For sources [a, b] the result
         * is a. An empty list gives null.
         */
        public DiagData<R> map(List<DiagData<R>> sources) {
            DiagData<R> r = null;
            for (DiagData<R> a : sources) {
                r = a;
                break;
            }
            return r;
        }

        @Override
        public String toString() {
            return "Identity";
        }

    }

    /**
     * Joins the string values of all sources with no separator. For example, the sources "12" and
     * "AB" give "12AB". In both branches the error is chosen by DiagValue.findRelevantError over
     * every source's error, so a joined string can still carry an error.
     */
    public final static ValueParamProvider<String> concat() {
        return new ValueParamProvider<String>(ResponseParamString) {

            public DiagData<String> map(List<DiagData<String>> sources) {
                // When every source is an error value, nothing is joined, and the first source's
                // value is kept with the most relevant error.
                if (Iterables.all(sources,
                            DiagData.isErrorValue)) {
                    return DiagData.of(sources.get(0).value(),
                            DiagValue.findRelevantError(Iterables.map(sources,
                                    DiagData.getError)));
                } else {
                    // Once at least one source is valid, the values of all sources are joined,
                    // including those of any error values among them.
                    List<String> values = Lists.map(sources,
                            DiagData.<String> getValue());
                    return DiagData.of(
                            FrameworkUtils.mkString(values,
                                    ""), DiagValue.findRelevantError(Iterables.map(sources,
                            DiagData.getError)));
                }
            }

            @Override
            public String toString() {
                return "Concat Strings";
            }

        };
    }

    /**
     * Same rules as concat(), but the values are joined with the given separator. For example, the
     * sources "12" and "AB" with "-" give "12-AB".
     */
    public final static ValueParamProvider<String> concat(final String separator) {
        return new ValueParamProvider<String>(ResponseParamString) {

            public DiagData<String> map(List<DiagData<String>> sources) {
                if (Iterables.all(sources,
                            DiagData.isErrorValue)) {
                    return DiagData.of(sources.get(0).value(),
                            DiagValue.findRelevantError(Iterables.map(sources,
                                    DiagData.getError)));
                } else {
                    List<String> values = Lists.map(sources,
                            DiagData.<String> getValue());
                    return DiagData.of(
                            FrameworkUtils.mkString(values,
                                    separator), DiagValue.findRelevantError(Iterables.map(sources,
                            DiagData.getError)));
                }
            }

            @Override
            public String toString() {
                // Includes the separator so that providers built with different separators can be
                // told apart in output.
                return "Concat Strings separated by \"" + separator + "\"";
            }

        };
    }

}
