package de.daldazo.smardlang.corpext.ecucom.framework.jobs;

import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.List;
import java.util.Map;

/**
 * A ready-made diagnostic job of the framework (KWP1281, KWP2000, UDS), created by a logical link
 * with createEcuComJob.
 */
public interface IEcuComJob {

    /**
     * Returns the name of the job status.
     */
    String getJobStatus();

    /**
     * Returns the job status code; 0 means success.
     */
    int getJobStatusCode();

    /**
     * Runs the job and returns the responses.
     */
    List<IEcuComDiagResponse> executeJobSync();

    /**
     * Returns whether the job runs in states (start, intermediate, stop).
     */
    boolean isStateDependend();

    /**
     * Returns the zero-based index of the control parameter of executeSync, or -1.
     */
    int getControlParameterIndex();

    /**
     * Returns the special diagnostic state of each value of the control parameter.
     */
    Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates();
}
