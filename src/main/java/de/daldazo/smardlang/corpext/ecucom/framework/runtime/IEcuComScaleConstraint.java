package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Skalierungsgrenze eines Parameters.
 */
public interface IEcuComScaleConstraint {
}
