package de.daldazo.ecf.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComSchedulerJobEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;

/**
 * Carries one job's result, description, state and ID. All fields are set once in the constructor
 * and have no setters.
 */
public class EcuComSchedulerJobEvent<CallbackObjectType> implements
        IEcuComSchedulerJobEvent<CallbackObjectType> {

    /** Ergebnis des Jobs */
    private CallbackObjectType jobResult = null;

    /** Beschreibung des Jobs */
    private String jobDescription = "";

    /** Status des Jobs */
    private LogicalLinkJobState jobState;

    /** Job-ID des Jobs */
    private long jobID = -1;

    /**
     * Konstruktor des EcuComSchedulerJobEvent.
     *
     * @param result
     *              - das Ergebnis des Scheduler-Jobs als Objekt
     * @param description
     *              - die Beschreibung des Scheduler-Jobs
     * @param state
     *              - der Status des Scheduler-Jobs
     * @param jobID
     *              - die Job-ID des Jobs
     *
     */
    public EcuComSchedulerJobEvent(CallbackObjectType result,
            String description, LogicalLinkJobState state, long jobID) {
        // Arguments are stored as given, so a null description replaces the "" default and a null
        // state stays null.
        this.jobResult = result;
        this.jobDescription = description;
        this.jobState = state;
        this.jobID = jobID;
    }

    /**
     * {@inheritDoc}
     */
    public CallbackObjectType getJobResult() {
        return jobResult;
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return jobDescription;
    }

    /**
     * {@inheritDoc}
     */
    public LogicalLinkJobState getJobState() {
        return jobState;
    }

    /**
     * {@inheritDoc}
     */
    public long getJobID() {
        return jobID;
    }

}
