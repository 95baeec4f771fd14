package de.daldazo.framework.utils;

import javax.annotation.Nullable;

/**
 * Represents a test on one object returning a {@code boolean}.
 * 
 */
public interface Predicate<T> {

	/**
	 * Tests whether the given condition is satisfied.
	 * 
	 */
	boolean test(@Nullable T element);

}
