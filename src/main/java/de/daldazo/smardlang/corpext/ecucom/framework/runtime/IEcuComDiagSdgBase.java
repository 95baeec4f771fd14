package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Element eines SDG-Baums (Special Data Group oder Special Data).
 */
public interface IEcuComDiagSdgBase {
}
