package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Request-Parameter vom Typ DYNAMIC_FIELD.
 */
public interface IEcuComDiagRequestParameterDynamicField extends IEcuComDiagRequestParameterComplex {
}
