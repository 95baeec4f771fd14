/*
 * Exposes a read-only view of a scheduler job. Each getter forwards to the wrapped internal job at
 * call time, so the values follow the job's current state instead of a copy taken at construction.
 */
package de.daldazo.ecf.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobInfo;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;

public class EcuComJobInfo<ECF, T> implements IEcuComJobInfo<ECF, T> {

    private final EcuComInternalJob<ECF, T> internalJob;

    /**
     * Rejects null with error code 1001, so the getters can use internalJob without checking it.
     */
    public EcuComJobInfo(EcuComInternalJob<ECF, T> internalJob)
            throws EcuComArgumentException {
        super();
        //check for null value
        if (internalJob == null) {
            throw new EcuComArgumentException(
                    "Ungueltiges Argument wurde dem EcuComJobInfo-Konstruktor uebergeben (null).",
                    1001);
        }
        this.internalJob = internalJob;
    }

    /**
     * {@inheritDoc}
     */
    public long getJobID() {
        // Reads getId() of the internal job, so it returns the same ID the scheduler logs for that
        // job.
        return internalJob.getId();
    }

    /**
     * {@inheritDoc}
     */
    public EcuComException getJobException() {
        return internalJob.getJobException();
    }

    /**
     * {@inheritDoc}
     */
    public T getJobResult() {
        return internalJob.getJobResult();
    }

    /**
     * {@inheritDoc}
     */
    public LogicalLinkJobState getJobState() {
        return internalJob.getJobState();
    }

    /**
     * {@inheritDoc}
     */
    public int getJobPriority() {
        // Returns the raw job priority as stored, not a weighted score.
        return internalJob.getJobPriority();
    }

}
