/*
 * Represents a fixed instant as epoch milliseconds, created by now() or fromNow(duration). The
 * instant never changes, but every query reads the system clock at call time, so the same point
 * first reports remaining wait time and later reports elapsed time.
 */
package de.daldazo.ecf.utils;

import de.daldazo.framework.utils.IDuration;
import de.daldazo.framework.utils.ITimePoint;

import java.util.concurrent.TimeUnit;

public class TimePoint implements ITimePoint {

	final long timeMillis;
	
	private TimePoint(final long timeMillis) {
		this.timeMillis = timeMillis;
	}
	
	public static ITimePoint now() {
		return new TimePoint(System.currentTimeMillis());
	}
	
	public static ITimePoint fromNow(final IDuration duration) {
		return new TimePoint(System.currentTimeMillis() + duration.toMillis());
	}
	
	@Override
	public boolean isPastTime() {
		return System.currentTimeMillis() > timeMillis;
	}

	@Override
	public IDuration distanceFromNow() {
		return Duration.of(timeMillis - System.currentTimeMillis()).millis();
	}

	@Override
	public IDuration elapsedTime() {
		return Duration.of(System.currentTimeMillis() - timeMillis).millis();
	}

	/**
	 * Clamps to zero once the instant is reached: a point 300 ms ahead yields 300 ms, and one
	 * already 50 ms past yields Duration_0.
	 */
	@Override
	public IDuration waitTimeFromNow() {
		final long realDurationMillis = timeMillis - System.currentTimeMillis();
		return realDurationMillis > 0
			? Duration.of(realDurationMillis, TimeUnit.MILLISECONDS)
			: Duration.Duration_0;
	}
	
	@Override
	public long toMillis() {
		return timeMillis;
	}
	
	@Override
	public int compareTo(final ITimePoint o) {
		return Long.compare(this.timeMillis, o.toMillis());
	}

	/**
	 * erzeugt HH:MM:SS.MMM
	 */
	@Override
	public final String toString() {
		// The long is read as epoch milliseconds in the default time zone, and the date part is
		// dropped.
		return String.format("%1$tH:%1$tM:%1$tS.%1$tL", timeMillis);
	}

	@Override
	public int hashCode() {
		return Long.valueOf(timeMillis).hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		// Only objects of exactly this class can compare equal, whereas compareTo accepts any
		// ITimePoint by its milliseconds.
		if ( getClass() != obj.getClass() )
			return false;
		return this.timeMillis == ((TimePoint) obj).timeMillis;
	}
}
