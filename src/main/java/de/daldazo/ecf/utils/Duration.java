package de.daldazo.ecf.utils;

import de.daldazo.framework.utils.Function;
import de.daldazo.framework.utils.IDuration;
import de.daldazo.framework.utils.ITimePoint;
import de.daldazo.framework.utils.Provider;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Zeitdauer, bestehend aus einem Wert und einer Zeiteinheit.
 */
public abstract class Duration implements IDuration {

	private static final Log log = LogFactory.getLog(Duration.class);

	/**
	 * Raw count in the unit of getUnit(). DurationBuilder stores it as MilliSeconds whenever that
	 * conversion is lossless.
	 */
	protected final long value;

	/**
	 * Dauer in Tagen
	 */
	private static final class Days extends Duration {
		/**
		 * Built only when the value in milliseconds would overflow, beyond about 106,751,991,167
		 * days.
		 */
		private Days(final long value) {
			super(value);
		}

		@Override
		public final TimeUnit getUnit() {
			return TimeUnit.DAYS;
		}

		@Override
		public final String toString() {
			return this.value + " Tage"; //$NON-NLS-1$
		}
	}

	/**
	 * Dauer in Stunden
	 */
	private static final class Hours extends Duration {
		/**
		 * Built only when the millisecond form overflows; otherwise DurationBuilder yields
		 * MilliSeconds. The same holds for Minutes and Seconds.
		 */
		private Hours(final long value) {
			super(value);
		}

		@Override
		public final TimeUnit getUnit() {
			return TimeUnit.HOURS;
		}

		@Override
		public final String toString() {
			final long days = this.toDays();
			// e.g. 50 hours gives "2 Tage 2 Stunden".
			return days == 0 //
					? String.format("%d Stunden", this.value) //$NON-NLS-1$
					: String.format("%d Tage %d Stunden", days, this.value % 24); //$NON-NLS-1$
		}
	}

	/**
	 * Dauer in Minuten
	 */
	private static final class Minutes extends Duration {
		private Minutes(final long value) {
			super(value);
		}

		@Override
		public final TimeUnit getUnit() {
			return TimeUnit.MINUTES;
		}

		@Override
		public final String toString() {
			// e.g. 1500 minutes gives "1 Tage 01:00:00".
			final long days = this.toDays();
			final long hours = this.toHours() % 24;
			final long mins = this.value % 60;
			return days == 0 //
					? String.format("%02d:%02d:00", hours, mins) //$NON-NLS-1$
					: String.format("%d Tage %02d:%02d:00", days, hours, mins); //$NON-NLS-1$
		}
	}

	/**
	 * Dauer in Sekunden
	 */
	private static final class Seconds extends Duration {
		private Seconds(final long value) {
			super(value);
		}

		@Override
		public final TimeUnit getUnit() {
			return TimeUnit.SECONDS;
		}

		@Override
		public final String toString() {
			// e.g. 3725 seconds gives "01:02:05". The larger fields come from truncating TimeUnit
			// conversions.
			final long days = this.toDays();
			final long hours = this.toHours() % 24;
			final long mins = this.toMinutes() % 60;
			final long secs = this.value % 60;
			return days == 0 //
					? String.format("%02d:%02d:%02d", hours, mins, secs) //$NON-NLS-1$
					: String.format("%d Tage %02d:%02d:%02d", days, hours, mins, secs); //$NON-NLS-1$
		}
	}

	/**
	 * Dauer in Millisekunden
	 */
	private static final class MilliSeconds extends Duration {
		private MilliSeconds(final long value) {
			super(value);
		}

		@Override
		public final TimeUnit getUnit() {
			return TimeUnit.MILLISECONDS;
		}

		@Override
		public final String toString() {
			// e.g. 3723004 gives "01:02:03,004".
			final long days = this.toDays();
			final long hours = this.toHours() % 24;
			final long mins = this.toMinutes() % 60;
			final long secs = this.toSeconds() % 60;
			final long millis = this.value % 1000;
			return days == 0 //
					? String.format("%02d:%02d:%02d,%03d", hours, mins, secs, millis) //$NON-NLS-1$
					: String.format("%d Tage %02d:%02d:%02d,%03d", days, hours, mins, secs, millis); //$NON-NLS-1$
		}
	}

	/**
	 * Dauer in Mikrosekunden
	 */
	private static final class MicroSeconds extends Duration {
		private MicroSeconds(final long value) {
			super(value);
		}

		@Override
		public final TimeUnit getUnit() {
			return TimeUnit.MICROSECONDS;
		}

		@Override
		public final String toString() {
			// Exists only for values that are not whole milliseconds, e.g. 1500 gives
			// "00:00:00,001500".
			final long days = this.toDays();
			final long hours = this.toHours() % 24;
			final long mins = this.toMinutes() % 60;
			final long secs = this.toSeconds() % 60;
			final long micros = this.value % 1_000_000;
			return days == 0 //
					? String.format("%02d:%02d:%02d,%06d", hours, mins, secs, micros) //$NON-NLS-1$
					: String.format("%d Tage %02d:%02d:%02d,%06d", days, hours, mins, secs, micros); //$NON-NLS-1$
		}
	}

	/** Konstante fuer eine Duration von 0ms */
	public static final IDuration Duration_0 = new MilliSeconds(0L);

	/**
	 * Konstruktor
	 *
	 * @param value - Dauer
	 */
	private Duration(final long value) {
		this.value = value;
	}

	/**
	 * Erzeugt einen DurationBuilder
	 *
	 * @param value - Dauer
	 * @return Ein DurationBuilder fuer den Wert
	 */
	public static DurationBuilder of(final long value) {
		return new DurationBuilder(value);
	}

	/**
	 * Erzeugt ein IDuration Object
	 *
	 * @param value - Dauer
	 * @param unit - Einheit der Dauer
	 * @return IDuration Object
	 */
	public static IDuration of(final long value, final TimeUnit unit) {
		// A null unit makes the switch throw NullPointerException.
		switch (unit) {
		case DAYS:
			return of(value).days();
		case HOURS:
			return of(value).hours();
		case MICROSECONDS:
			return of(value).micros();
		case MILLISECONDS:
			return of(value).millis();
		case MINUTES:
			return of(value).minutes();
		case NANOSECONDS: {
			log.warn("Nicht unterstützte TimuUnit '" + unit + "' - wird in µs Auflösung behandelt");
			// Integer division truncates toward zero: 1500 ns becomes 1 µs, and 999 ns becomes 0.
			return of(value / 1000).micros();
		}
		case SECONDS:
			return of(value).seconds();
		default: {
			log.error("Unbehandelte TimuUnit '" + unit + "'");
			// Every TimeUnit constant has a case above. This branch yields zero rather than
			// throwing.
			return Duration_0;
		}
		}
	}

	/**
	 * Plant einen Task mit der angegebenen Verzoegerung ein.
	 *
	 * @param scheduler - ScheduledExecutorService
	 * @param task - Der Task
	 * @param delay - Verzoegerungszeit
	 * @param <V> Der Typ des Tasks
	 * @return Ein ScheduledFuture
	 */
	public static <V> ScheduledFuture<V> scheduleTask(final ScheduledExecutorService scheduler, //
			final Callable<V> task, final IDuration delay) {
		return scheduler.schedule(task, delay.getValue(), delay.getUnit());
	}

	/**
	 * Plant einen Task mit der angegebenen Verzoegerung ein.
	 *
	 * @param scheduler - ScheduledExecutorService
	 * @param task - Der Task
	 * @param delay - Verzoegerungszeit
	 * @return Ein ScheduledFuture
	 */
	public static Future<?> scheduleTask(final ScheduledExecutorService scheduler, //
			final Runnable task, final IDuration delay) {
		return scheduler.schedule(task, delay.getValue(), delay.getUnit());
	}

	/**
	 * Blockiert bis alle durch den ExecutorService erzeugten Threads beendet sind. Daher stets eine Wartezeit angeben,
	 * nach der auf jeden Fall abgebrochen wird.
	 *
	 * @param execSvrc - Der ExecutorService, dessen Thread auf das beenden warten soll.
	 * @param timeout - Max. Zeit, die bis zum Ende gewartet soll.
	 * @return TRUE, wenn das 'normale Beenden' erreicht wird. FALSE, wenn die Timeoutzeit erreicht ist ohne dass die
	 * Threads des ExecutorService beendet sind.
	 * @throws InterruptedException wenn der wartende Thread unterbrochen wird.
	 */
	public static boolean awaitTermination(final ExecutorService execSvrc, final IDuration timeout)
			throws InterruptedException {
		return execSvrc.awaitTermination(timeout.getValue(), timeout.getUnit());
	}

	/**
	 * Liefert den Result eines Asynchronen Task.
	 *
	 * @param future - Das Future Objekt das auf das Ergebnis wartet
	 * @param timeout - Max. Zeit, die bis zum Ende gewartet soll.
	 * @param <V> Der Return Type
	 * @return Result of the Asynchronous TASK
	 * @throws InterruptedException wenn der wartende Thread unterbrochen wird.
	 * @throws ExecutionException if your Asynchronous Task throws Exception
	 * @throws TimeoutException if the timeout occours.
	 */
	public static <V> V getValue(final Future<V> future, final IDuration timeout) throws InterruptedException,
			ExecutionException, TimeoutException {
		return future.get(timeout.getValue(), timeout.getUnit());
	}

	@Override
	public final long getValue() {
		return this.value;
	}

	@Override
	public final ITimePoint fromNow() {
		return TimePoint.fromNow(this);
	}

	/**
	 * Addiert zwei IDuration.
	 *
	 * @param other - Die Dauer, die zu dieser addiert werden soll
	 * @return IDuration mit dem Wert value1 + value2
	 */
	@Override
	public final IDuration plus(final IDuration other) {
		if (this.getUnit() == other.getUnit()) {
			// The sum goes through of() again and may come back in milliseconds, e.g. 600 µs + 400
			// µs becomes 1 ms.
			return Duration.of(this.value + other.getValue(), this.getUnit());
		} else if (this.value == 0L) {
			// Returns the other operand itself, in its own unit.
			return other;
		} else if (other.getValue() == 0L) {
			return this;
		} else {
			/*
			 * sicherstellen, dass fine die kleinste Unit hat, stimmt mit der im Enum getroffenen Reihenfolge
			 * ueberein.
			 */
			IDuration fine;
			IDuration coarse;
			// TimeUnit ordinals rise from NANOSECONDS to DAYS, so the lower ordinal is the finer
			// unit.
			if (this.getUnit().ordinal() < other.getUnit().ordinal()) {
				fine = this;
				coarse = other;
			} else {
				fine = other;
				coarse = this;
			}

			/* versuche Wert von coarse in feinkoernigste Aufloesung zu bringen */
			final long preciseCoarse = fine.getUnit().convert(coarse.getValue(), coarse.getUnit());
			// TimeUnit.convert saturates at Long.MAX_VALUE or Long.MIN_VALUE on overflow, which
			// marks a coarse value that does not fit the fine unit. The normal case: 5 s + 200 ms
			// gives 5200 ms. The fallback truncates the fine part to whole coarse units.
			if ((preciseCoarse != Long.MAX_VALUE) && (preciseCoarse != Long.MIN_VALUE)) {
				/* dann ist die Sache einfach, rechne alles in fine um */
				return Duration.of(fine.getValue() + preciseCoarse, fine.getUnit());
			} else {
				/* coarse Unit in fine Unit umwandeln hat nicht geklappt, fine in coarse. */
				return Duration.of(coarse.getValue() + coarse.getUnit().convert(fine.getValue(), fine.getUnit()), //
						coarse.getUnit());
			}
		}
	}

	/**
	 * Liefert die groessere Dauer.
	 *
	 * @param d1 - Dauer 1
	 * @param d2 - Dauer 2
	 * @return Die groessere IDuration
	 */
	public static IDuration max(final IDuration d1, final IDuration d2) {
		// Identity comparison; this relies on min returning one of its arguments itself.
		if (Duration.min(d1, d2) == d1) {
			return d2;
		} else {
			return d1;
		}
	}

	/**
	 * Liefert die kleinere Dauer.
	 *
	 * @param d1 - Dauer 1
	 * @param d2 - Dauer 2
	 * @return Die kleinere IDuration
	 */
	public static IDuration min(final IDuration d1, final IDuration d2) {
		final boolean negative;
		// The sign is unit-independent, so mixed signs are decided without conversion.
		if (d1.getValue() < 0L) {
			negative = true;
			if (d2.getValue() >= 0L) {
				// d1 < 0 <= d2
				return d1;
			}
			// d1 < 0, d2 < 0
		} else {
			// 0 <= d1
			negative = false;
			if (d2.getValue() < 0L) {
				// d2 < 0 <= d1
				return d2;
			}
		}
		// beide Werte haben das gleiche Vorzeichen
		return minEqualSign(d1, d2, negative);
	}

	/**
	 * Liefert die kleinere Dauer zweier Werte mit gleichem Vorzeichen.
	 *
	 * @param d1 - Dauer 1
	 * @param d2 - Dauer 2
	 * @param negative - true, wenn beide Werte negativ sind
	 * @return Die kleinere IDuration
	 */
	private static IDuration minEqualSign(final IDuration d1, final IDuration d2, final boolean negative) {
		/*
		 * sicherstellen, dass fine die kleinste Unit hat, stimmt mit der im Enum getroffenen Reihenfolge ueberein.
		 */
		final IDuration fine;
		final IDuration coarse;

		if (d1.getUnit().ordinal() < d2.getUnit().ordinal()) {
			fine = d1;
			coarse = d2;
		} else {
			fine = d2;
			coarse = d1;
		}
		// rechne Wert von fine in Aufloesung von coarse um
		final long fineValue = coarse.getUnit().convert(fine.getValue(), fine.getUnit());

		// Conversion truncates toward zero, rounding non-negative values down and negative ones
		// up, hence the two different comparisons. e.g. 1500 ms vs 1 s gives 1 s; -1500 ms vs -1 s
		// gives -1500 ms.
		if (negative) {
			// beide Werte negativ
			return (fineValue <= coarse.getValue()) ? fine : coarse;
		} else {
			// beide Werte nicht negativ
			return (coarse.getValue() <= fineValue) ? coarse : fine;
		}
	}

	@Override
	public final long toMicros() {
		return this.getUnit().toMicros(this.getValue());
	}

	@Override
	public final long toMillis() {
		return this.getUnit().toMillis(this.getValue());
	}

	@Override
	public final long toSeconds() {
		return this.getUnit().toSeconds(this.getValue());
	}

	@Override
	public final long toMinutes() {
		return this.getUnit().toMinutes(this.getValue());
	}

	@Override
	public final long toHours() {
		return this.getUnit().toHours(this.getValue());
	}

	public final long toDays() {
		return this.getUnit().toDays(this.getValue());
	}

	@Override
	public final int compareTo(final IDuration o) {
		// Compares in milliseconds, so 1500 µs and 1999 µs compare as 0, while equals tells them
		// apart.
		return Long.compare(this.toMillis(), o.toMillis());
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.getUnit().hashCode();
		result = prime * result + (int) (this.value ^ (this.value >>> 32));
		return result;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Each subclass has a fixed unit. Through normalization, of(1).seconds() equals
		// of(1000).millis(); both are MilliSeconds(1000).
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final Duration other = (Duration) obj;
		if (this.getUnit() != other.getUnit()) {
			return false;
		}
		if (this.value != other.value) {
			return false;
		}
		return true;
	}

	/**
	 * Erzeugt IDuration Objekte fuer einen Wert in verschiedenen Einheiten. Verlustfrei in Millisekunden
	 * darstellbare Werte werden als Millisekunden abgelegt.
	 */
	public static class DurationBuilder {

		private final long value;

		private DurationBuilder(final long value) {
			this.value = value;
		}

		/**
		 * Round-trip test: 2000 µs gives 2 ms and back 2000, so some. 1500 µs gives 1 ms and back
		 * 1000, so none. A saturated overflow also fails the test.
		 */
		private final Option<Long> toMillis(final TimeUnit unit) {
			final long millis = TimeUnit.MILLISECONDS.convert(this.value, unit);
			if (unit.convert(millis, TimeUnit.MILLISECONDS) == this.value) {
				return Option.some(millis);
			} else {
				return Option.none();
			}
		}

		/**
		 * Stateless and shared by all builders.
		 */
		private static final Function<Long, IDuration> createMillis = new Function<Long, IDuration>() {
			@Override
			public IDuration apply(final Long millis) {
				return new MilliSeconds(millis);
			}
		};

		/**
		 * @return Mikrosekunden
		 */
		public final IDuration micros() {
			return this.toMillis(TimeUnit.MICROSECONDS) //
					.map(createMillis) //
					.getOrElse(this.createMicros);
		}

		/**
		 * An instance field so it can read this builder's value. It is used when the microseconds
		 * are not whole milliseconds.
		 */
		private final Provider<IDuration> createMicros = new Provider<IDuration>() {
			@Override
			public IDuration create() {
				return new MicroSeconds(DurationBuilder.this.value);
			}
		};

		/**
		 * @return Millisekunden
		 */
		public final IDuration millis() {
			// Milliseconds need no conversion check.
			return createMillis.apply(this.value);
		}

		/**
		 * @return Sekunden
		 */
		public final IDuration seconds() {
			return this.toMillis(TimeUnit.SECONDS) //
					.map(createMillis) //
					.getOrElse(this.createSeconds);
		}

		private final Provider<IDuration> createSeconds = new Provider<IDuration>() {
			@Override
			public IDuration create() {
				return new Seconds(DurationBuilder.this.value);
			}
		};

		/**
		 * @return Minuten
		 */
		public final IDuration minutes() {
			return this.toMillis(TimeUnit.MINUTES) //
					.map(createMillis) //
					.getOrElse(this.createMinutes);
		}

		private final Provider<IDuration> createMinutes = new Provider<IDuration>() {
			@Override
			public IDuration create() {
				return new Minutes(DurationBuilder.this.value);
			}
		};

		/**
		 * @return Stunden
		 */
		public final IDuration hours() {
			return this.toMillis(TimeUnit.HOURS) //
					.map(createMillis) //
					.getOrElse(this.createHours);
		}

		private final Provider<IDuration> createHours = new Provider<IDuration>() {
			@Override
			public IDuration create() {
				return new Hours(DurationBuilder.this.value);
			}
		};

		/**
		 * @return Tage
		 */
		public final IDuration days() {
			return this.toMillis(TimeUnit.DAYS) //
					.map(createMillis) //
					.getOrElse(this.createDays);
		}

		private final Provider<IDuration> createDays = new Provider<IDuration>() {
			@Override
			public IDuration create() {
				return new Days(DurationBuilder.this.value);
			}
		};
	}
}
