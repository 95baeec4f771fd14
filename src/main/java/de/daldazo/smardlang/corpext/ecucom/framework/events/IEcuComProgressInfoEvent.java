package de.daldazo.smardlang.corpext.ecucom.framework.events;

/**
 * Fortschritt eines MCD-Jobs.
 */
public interface IEcuComProgressInfoEvent {
}
