package de.daldazo.smardlang.corpext.ecucom.framework.events;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Empfaenger der Ergebnisse und Fehler asynchroner Scheduler-Jobs.
 *
 * @param <T> Typ des Job-Ergebnisses
 */
public interface IEcuComSchedulerJobEventListener<T> {

    void onSchedulerJobEvent(IEcuComSchedulerJobEvent<T> event);

    /**
     * @param jobId die ID des fehlgeschlagenen Jobs
     */
    void onEcuComException(EcuComException e, long jobId);
}
