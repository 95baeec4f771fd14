package de.daldazo.ecf.jobs.uds.did;

import de.daldazo.ecf.jobs.uds.did.DataIdentifier.ResponseParamValue;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple;
import de.daldazo.ecf.runtime.generic.EcuComDiagResponseParameterSimple.BuilderFactory;
import de.daldazo.ecf.runtime.values.DiagData;

import java.util.Objects;

/**
 * Base of the providers that turn a {@link DiagData} into the response parameter of a
 * {@link ResponseParamValue}: the parameter gets the leaf's short name, long name and text id.
 *
 * @param <R> value type of the parameter
 */
public abstract class ParamProvider<R extends Comparable<R>> {

    private final BuilderFactory<R> factory;

    protected ParamProvider(BuilderFactory<R> factory) {
        this.factory = Objects.requireNonNull(factory);
    }

    /**
     * Builds the parameter; value and data error are taken from {@code value}.
     */
    protected final EcuComDiagResponseParameterSimple<R> create(ResponseParamValue<R> response, DiagData<R> value) {
        return factory.create(response.shortName(), value)
                .longName(response.longName())
                .textId(response.textId())
                .build();
    }
}
