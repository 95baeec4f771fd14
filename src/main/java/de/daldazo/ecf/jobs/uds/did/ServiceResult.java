/*
 * Holds the outcome of one data identifier service and fixes its job status when it is built,
 * taking the status from the service's DataIdentifier. Each of the three static factories picks
 * one status: serviceSuccess takes the success status, serviceError takes the error status for an
 * available service and the missing status otherwise, and missingService takes the missing status
 * and stores no MCD response. Every field must be non-null, so an absent response or error is an
 * empty Option. Outside the package only the DID, the response parameters and the status can be
 * read; the response and error show up only in toString.
 */
package de.daldazo.ecf.jobs.uds.did;

import de.daldazo.ecf.utils.Option;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IReadECUIdentificationUDS;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import java.util.List;
import java.util.Objects;

/**
 * Result of one {@link DataIdentifierService}: the response parameters built after the
 * {@link DataIdentifier}'s declaration, the MCD response if there was one, the diagnostic error
 * and the job status the outcome stands for (success, error or missing service).
 */
public final class ServiceResult {

    /**
     * did() goes through this service to its DataIdentifier on each call, so the DID is never
     * stored here.
     */
    private final DataIdentifierService service;
    private final Option<IEcuComDiagResponse> mcdResponse;
    /**
     * Stored as passed and returned by responseParams() without wrapping, so the caller's list is
     * the one ServiceResults later reads.
     */
    private final List<IEcuComDiagResponseParameter> responseParams;
    private final Option<IEcuComDiagError> diagError;
    private final OPA_JobStatu opaJobStatu;

    private ServiceResult(DataIdentifierService service, Option<IEcuComDiagResponse> mcdResponse,
            List<IEcuComDiagResponseParameter> responseParams, Option<IEcuComDiagError> diagError, OPA_JobStatu opaJobStatu) {
        this.service = Objects.requireNonNull(service);
        this.mcdResponse = Objects.requireNonNull(mcdResponse);
        this.responseParams = Objects.requireNonNull(responseParams);
        this.diagError = Objects.requireNonNull(diagError);
        this.opaJobStatu = Objects.requireNonNull(opaJobStatu);
    }

    /**
     * A success status comes only from the DataIdentifier, even if diagError holds an error.
     */
    static ServiceResult serviceSuccess(DataIdentifierService service, Option<IEcuComDiagResponse> mcdResponse,
            List<IEcuComDiagResponseParameter> responseParams, Option<IEcuComDiagError> diagError) {
        return new ServiceResult(service, mcdResponse, responseParams, diagError,
                service.dataIdentifier().opaJobStatuSuccess());
    }

    /**
     * An error of a service that is not available counts as missing.
     */
    static ServiceResult serviceError(DataIdentifierService service, Option<IEcuComDiagResponse> mcdResponse,
            List<IEcuComDiagResponseParameter> responseParams, Option<IEcuComDiagError> diagError, boolean serviceAvailable) {
        // With serviceAvailable false the status is the missing one, the same as missingService,
        // even though a response and parameters may still be stored.
        return new ServiceResult(service, mcdResponse, responseParams, diagError,
                serviceAvailable ? service.dataIdentifier().opaJobStatuError() : service.dataIdentifier().opaJobStatuMissing());
    }

    static ServiceResult missingService(DataIdentifierService service,
            List<IEcuComDiagResponseParameter> responseParams, Option<IEcuComDiagError> diagError) {
        // An empty Option keeps the non-null rule of the constructor while recording that no MCD
        // response exists.
        return new ServiceResult(service, Option.<IEcuComDiagResponse>none(), responseParams, diagError,
                service.dataIdentifier().opaJobStatuMissing());
    }

    public IReadECUIdentificationUDS.SupportedDID did() {
        return service.dataIdentifier().did();
    }

    public List<IEcuComDiagResponseParameter> responseParams() {
        return responseParams;
    }

    public OPA_JobStatu opaJobStatu() {
        return opaJobStatu;
    }

    @Override
    public String toString() {
        // Only the presence of a response is printed, so a large response does not flood the log.
        return "ServiceResult [" + opaJobStatu + ", mcdResponse=" + (mcdResponse.isSet() ? "yes" : "no")
                + ", diagError=" + diagError + "]";
    }
}
