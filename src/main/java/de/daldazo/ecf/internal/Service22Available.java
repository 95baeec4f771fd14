/*
 * Tri-state int constants: UNKNOWN (-1) is kept apart from YES (1) and NO (0).
 */
package de.daldazo.ecf.internal;

/**
 *
 * Service 22 available
 *
 */
public abstract class Service22Available {
	public static final int UNKNOWN = -1;
	public static final int YES = 1;
	public static final int NO = 0;
}
