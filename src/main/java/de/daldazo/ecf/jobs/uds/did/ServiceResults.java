package de.daldazo.ecf.jobs.uds.did;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IReadECUIdentificationUDS;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The results of all finished {@link DataIdentifierService}s of one ReadECUIdentificationUDS run,
 * in the order the services were started.
 */
public final class ServiceResults {

    private final List<ServiceResult> results;

    private ServiceResults(List<ServiceResult> results) {
        this.results = Objects.requireNonNull(results);
    }

    public static ServiceResults of(List<ServiceResult> results) {
        return new ServiceResults(results);
    }

    /**
     * The response parameters per requested DID. DIDs without a result are absent.
     */
    public EnumMap<IReadECUIdentificationUDS.SupportedDID, List<IEcuComDiagResponseParameter>> collectMcdResponses(
            Set<IReadECUIdentificationUDS.SupportedDID> query) {
        EnumMap<IReadECUIdentificationUDS.SupportedDID, List<IEcuComDiagResponseParameter>> responses =
                new EnumMap<IReadECUIdentificationUDS.SupportedDID, List<IEcuComDiagResponseParameter>>(IReadECUIdentificationUDS.SupportedDID.class);
        for (ServiceResult result : results) {
            if (query.contains(result.did())) {
                responses.put(result.did(), result.responseParams());
            }
        }
        return responses;
    }

    /**
     * The response parameters of all results, one after the other.
     */
    public List<IEcuComDiagResponseParameter> collectResponseParams() {
        List<IEcuComDiagResponseParameter> params = new ArrayList<IEcuComDiagResponseParameter>();
        for (ServiceResult result : results) {
            params.addAll(result.responseParams());
        }
        return params;
    }

    /**
     * The first job status other than NO_ERROR, in result order; NO_ERROR if there is none.
     */
    public OPA_JobStatu selectOPAJobStatu() {
        for (ServiceResult result : results) {
            if (result.opaJobStatu() != OPA_JobStatu.NO_ERROR) {
                return result.opaJobStatu();
            }
        }
        return OPA_JobStatu.NO_ERROR;
    }
}
