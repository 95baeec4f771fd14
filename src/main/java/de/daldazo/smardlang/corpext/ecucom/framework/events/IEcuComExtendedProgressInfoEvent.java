package de.daldazo.smardlang.corpext.ecucom.framework.events;

/**
 * Fortschritt eines Flash- oder Datensatz-Jobs (KWP).
 */
public interface IEcuComExtendedProgressInfoEvent {
}
