package de.daldazo.smardlang.corpext.ecucom.framework.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;

import java.util.List;

/**
 * A scheduler job that runs on several ECUs at once, one context per ECU.
 *
 * @param <ECF> type of the framework the scheduler was created with
 * @param <T> type of the job's result
 */
public interface IEcuComMultipleEcuSchedulerJob<ECF, T> extends IEcuComSchedulerJob<ECF, T> {

    /**
     * Does the job's work on the given contexts; called by the scheduler once the links are open.
     *
     * @return the job's result
     */
    public T work(List<IEcuComJobContext<ECF>> contextList) throws EcuComSchedulerJobException;
}
