package de.daldazo.smardlang.corpext.ecucom.framework.events;

/**
 * Empfaenger der Events von Flash- und Datensatz-Jobs (KWP).
 */
public interface IEcuComJobEventListener {

    void onProgressInfo(IEcuComExtendedProgressInfoEvent event);

    void onProgressFinished(IEcuComExtendedProgressFinishedEvent event);

    /**
     * Der Benutzer soll die Zuendung aus- und wieder einschalten.
     */
    void onIgnitionToggleNeeded(IEcuComExtendedIgnitionToggleEvent event);
}
