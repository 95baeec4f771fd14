/*
 * Tri-state int constants: UNKNOWN is -1, YES is 1, NO is 0.
 */
package de.daldazo.ecf.internal;

/**
 *
 * SAE error table usage
 *
 */
public abstract class SAEErrorTableUsage {
	public static final int UNKNOWN = -1;
	public static final int YES = 1;
	public static final int NO = 0;
}
