package de.daldazo.smardlang.corpext.ecucom.framework.events;

/**
 * Ende eines MCD-Jobs.
 */
public interface IEcuComProgressFinishedEvent {
}
