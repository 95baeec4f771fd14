package de.daldazo.smardlang.corpext.ecucom.framework.scheduler;

import java.util.List;

/**
 * A job the scheduler runs on one or more ECUs. Implement it through
 * {@link IEcuComSingleEcuSchedulerJob} or {@link IEcuComMultipleEcuSchedulerJob}.
 *
 * @param <ECF> type of the framework the scheduler was created with
 * @param <T> type of the job's result
 */
public interface IEcuComSchedulerJob<ECF, T> {

    /**
     * Returns the description of the job, used in the log and in job events.
     */
    public String getDescription();

    /**
     * Returns the time in seconds the job may wait in the queue; -1 or 0 means no limit.
     */
    public int getTimeout();

    /**
     * Returns the priority of the job (0-255).
     */
    public int getJobPriority();

    /**
     * Sets the priority of the job (0-255).
     */
    public void setJobPriority(int priority);

    /**
     * Returns the parameters handed to every context of the job.
     */
    public List<Object> getParamList();

    /**
     * Sets the parameters handed to every context of the job.
     */
    public void setParamList(List<Object> paramList);

    /**
     * Returns whether a variant selection is done on the job's logical links before it runs.
     */
    public boolean isDoVariantSelectionSet();
}
