package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Antwort-Parameter vom Typ FIELD.
 */
public interface IEcuComDiagResponseParameterField extends IEcuComDiagResponseParameterComplex {
}
