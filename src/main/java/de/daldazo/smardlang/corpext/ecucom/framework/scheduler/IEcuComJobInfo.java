package de.daldazo.smardlang.corpext.ecucom.framework.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Information on a job started with runAsyncJob. Every call returns the job's current state.
 *
 * @param <ECF> type of the framework the scheduler was created with
 * @param <T> type of the job's result
 */
public interface IEcuComJobInfo<ECF, T> {

    /**
     * Returns the ID of the job, the same as in its events.
     */
    public long getJobID();

    /**
     * Returns the exception the job ended with, or null.
     */
    public EcuComException getJobException();

    /**
     * Returns the result of the job, or null while it has none.
     */
    public T getJobResult();

    /**
     * Returns the state of the job.
     */
    public LogicalLinkJobState getJobState();

    /**
     * Returns the priority of the job.
     */
    public int getJobPriority();
}
