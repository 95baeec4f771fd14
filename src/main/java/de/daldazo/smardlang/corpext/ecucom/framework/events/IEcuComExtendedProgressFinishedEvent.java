package de.daldazo.smardlang.corpext.ecucom.framework.events;

/**
 * Ende eines Flash- oder Datensatz-Jobs (KWP).
 */
public interface IEcuComExtendedProgressFinishedEvent {

    /**
     * @return true, wenn der Job erfolgreich beendet wurde
     */
    boolean isProgressSuccess();

    /**
     * @return der Abschlusstext des Jobs
     */
    String progressSuccessInfoText();
}
