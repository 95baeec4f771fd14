package de.daldazo.smardlang.corpext.ecucom.framework.events;

/**
 * Ende eines Flash- oder Datensatz-Jobs (KWP).
 */
public interface IEcuComExtendedProgressFinishedEvent {
}
