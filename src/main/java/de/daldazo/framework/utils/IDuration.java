package de.daldazo.framework.utils;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Comparable, so durations can be ordered and sorted directly.
 */
public interface IDuration extends Comparable<IDuration> {

	long getValue();

	/**
	 * Gets the unit.
	 * 
	 * @return the unit, not {@code null}
	 */
	@Nonnull
	TimeUnit getUnit();

	@Nonnull
	ITimePoint fromNow();

	/**
	 * Takes and returns non-null durations only.
	 */
	@Nonnull
	IDuration plus(@Nonnull IDuration duration);

	long toMicros();

	long toMillis();

	long toSeconds();

	long toMinutes();

	long toHours();

}
