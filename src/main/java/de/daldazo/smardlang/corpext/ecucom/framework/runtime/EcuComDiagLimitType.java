package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Art einer Intervallgrenze.
 */
public enum EcuComDiagLimitType {
	/** offene Grenze */
	eLIMIT_OPEN,
	/** geschlossene Grenze */
	eLIMIT_CLOSED,
	/** unendliche Grenze */
	eLIMIT_INFINITE,
	/** Grenze nicht definiert */
	eLIMIT_UNDEFINED
}
