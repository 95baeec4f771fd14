package de.daldazo.smardlang.corpext.ecucom.framework.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a scheduler job for one ECU: holds the job's priority and parameters. A subclass gives
 * getDescription and work.
 *
 * @param <ECF> type of the framework the scheduler was created with
 * @param <T> type of the job's result
 */
public abstract class EcuComAbstractSchedulerJob<ECF, T> implements IEcuComSingleEcuSchedulerJob<ECF, T> {

    private int jobPriority = 0;

    private List<Object> paramList = new ArrayList<Object>();

    /**
     * -1: the job waits in the queue without a time limit.
     */
    @Override
    public int getTimeout() {
        return -1;
    }

    @Override
    public int getJobPriority() {
        return this.jobPriority;
    }

    @Override
    public void setJobPriority(int priority) {
        this.jobPriority = priority;
    }

    @Override
    public List<Object> getParamList() {
        return this.paramList;
    }

    @Override
    public void setParamList(List<Object> paramList) {
        this.paramList = paramList;
    }

    /**
     * The variant is selected, so the contexts report the ECU's ODX variant names.
     */
    @Override
    public boolean isDoVariantSelectionSet() {
        return true;
    }
}
