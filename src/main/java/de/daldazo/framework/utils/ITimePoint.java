/*
 * Declares a comparable point in time that reports whether it has passed, and its durations
 * relative to now.
 */
package de.daldazo.framework.utils;

import javax.annotation.Nonnull;

public interface ITimePoint extends Comparable<ITimePoint> {

	/**
	 * Shared adapter from a time point to its elapsed time, which maps null input to null instead
	 * of failing.
	 */
	Function<ITimePoint, IDuration> elapsedTime = new Function<ITimePoint, IDuration>() {
		@Override
		public final IDuration apply(ITimePoint tp) {
			return (tp != null) ? tp.elapsedTime() : null;
		}
	};

	boolean isPastTime();

	@Nonnull
	IDuration distanceFromNow();

	@Nonnull
	IDuration elapsedTime();

	@Nonnull
	IDuration waitTimeFromNow();

	/**
	 * Returns this time point in milliseconds.
	 */
	long toMillis();

	@Override
	@Nonnull
	String toString();

}
