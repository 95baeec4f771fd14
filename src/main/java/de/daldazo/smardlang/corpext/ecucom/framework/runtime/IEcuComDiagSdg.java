package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Special Data Group (SDG) aus der Diagnosedatenbank.
 */
public interface IEcuComDiagSdg extends IEcuComDiagSdgBase {
}
