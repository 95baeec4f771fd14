package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Special Data (SD) innerhalb einer SDG.
 */
public interface IEcuComDiagSd extends IEcuComDiagSdgBase {
}
