package de.daldazo.smardlang.corpext.ecucom.framework.events;

/**
 * Information eines MCD-Jobs.
 */
public interface IEcuComJobInfoEvent {
}
