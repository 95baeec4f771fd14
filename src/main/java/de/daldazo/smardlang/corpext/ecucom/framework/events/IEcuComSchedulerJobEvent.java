package de.daldazo.smardlang.corpext.ecucom.framework.events;

import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;

/**
 * Ergebnis eines Scheduler-Jobs.
 *
 * @param <T> Typ des Job-Ergebnisses
 */
public interface IEcuComSchedulerJobEvent<T> {

    /**
     * @return das Ergebnis des Jobs
     */
    T getJobResult();

    /**
     * @return die Beschreibung des Jobs
     */
    String getDescription();

    /**
     * @return der Zustand des Jobs
     */
    LogicalLinkJobState getJobState();

    /**
     * @return die ID des Jobs
     */
    long getJobID();
}
