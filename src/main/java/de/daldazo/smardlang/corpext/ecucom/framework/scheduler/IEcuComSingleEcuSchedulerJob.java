package de.daldazo.smardlang.corpext.ecucom.framework.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;

/**
 * A scheduler job that runs on exactly one ECU.
 *
 * @param <ECF> type of the framework the scheduler was created with
 * @param <T> type of the job's result
 */
public interface IEcuComSingleEcuSchedulerJob<ECF, T> extends IEcuComSchedulerJob<ECF, T> {

    /**
     * Does the job's work on the given context; called by the scheduler once the link is open.
     *
     * @return the job's result
     */
    public T work(IEcuComJobContext<ECF> context) throws EcuComSchedulerJobException;
}
