package de.daldazo.smardlang.corpext.ecucom.framework.jobs;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagPrimitive;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.List;

/**
 * A job run through the MCD server, created by a logical link with createEcuComMcdJob.
 */
public interface IEcuComMcdJob extends IEcuComDiagPrimitive {

    /**
     * Runs the job and returns the responses.
     */
    List<IEcuComDiagResponse> executeJobSync();

    /**
     * Returns the request of the job, whose parameters are set before the run.
     *
     * @throws EcuComException if the job has no request
     */
    IEcuComDiagRequest getRequest() throws EcuComException;

    /**
     * Returns the job status code; 0 means success.
     */
    int getJobStatusCode();

    /**
     * Returns the last error, or <code>null</code>.
     */
    IEcuComDiagError getLastError();

    /**
     * Returns whether an error is set.
     */
    boolean isErrorOccurred();
}
