/*
 * Declares a factory whose create method must return a non-null instance.
 */
package de.daldazo.framework.utils;

import javax.annotation.Nonnull;

public interface Provider<T> {

	@Nonnull
	T create();

}
