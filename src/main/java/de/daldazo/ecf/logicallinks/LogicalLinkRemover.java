package de.daldazo.ecf.logicallinks;

import de.daldazo.ecf.utils.Duration;
import de.daldazo.ecf.utils.concurrent.ExecutorServices;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.logicallinks.ILogicalLinkRemover;
import de.daldazo.framework.utils.IDuration;
import de.daldazo.framework.utils.ITimePoint;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Klasse zum verzögerten bzw. wartenden Entfernen eines logischen Links; die MCD-Aufrufe laufen nebenläufig im "resourceHandlingScheduler".<p>
 * 
 * Das reguläre Entfernen erfolgt nur, wenn der Link-Status "eACTIVITY_IDLE" ist. <p>
 * 
 */
// Eine Instanz wird jeweils als Aufrag für eine mögliche spätere Deaktivierung eines LogicalLinks erzeugt!

// TODO: Cancel nochmals prüfen...
// Was passiert, wenn gerade ein removeLink läuft und ein cancel ausgeführt wird??

public class LogicalLinkRemover implements ILogicalLinkRemover {

	private static final Log LOG = LogFactory.getLog(LogicalLinkRemover.class);

	/** Maximaler Abstand zwischen zwei Prüfungen des McdActivityState. */
	private final static IDuration MAX_LINK_ACTIVITY_STATE_POLL_CYCLE = Duration.of(5).seconds();

	/** Minimaler Abstand zwischen zwei Prüfungen des McdActivityState. */
	private final static IDuration MIN_LINK_ACTIVITY_STATE_POLL_CYCLE = Duration.of(10).millis();

	/** Timeout für MCD-Calls */
	private final static IDuration MCD_CALL_TIMEOUT = Duration.of(300).millis();	

	private final IEcuComLLHandler llHandler;
	private final IAbstractEcuComDiagLogicalLink loLi;

	private boolean cancelled = false;
	private Future<?> result = null;

	private final Object cancelLock = new Object();

	private LogicalLinkRemover(IEcuComLLHandler llHandler, IAbstractEcuComDiagLogicalLink loLi) {
		this.llHandler = Objects.requireNonNull(llHandler, "Der LogicalLinkRemover kann nicht mit IEcuComLLHandler <null> erzeugt werden");
		this.loLi = Objects.requireNonNull(loLi, "Der LogicalLinkRemover kann nicht mit LogicalLink <null> erzeugt werden");
	}

	@Nonnull
	public static ILogicalLinkRemover create(
			@Nonnull IEcuComLLHandler llHandler,
			@Nonnull IAbstractEcuComDiagLogicalLink loLi) {
		return new LogicalLinkRemover(llHandler, loLi);
	}

	@Override
	public void scheduleRemove(IDuration delay) {
		// Both deadlines are fixed relative to this call, not to when the delayed task first runs.
		scheduleRemoveImpl(delay, LOG_TIMEOUT_DEFAULT.fromNow(), RESET_TIMEOUT_DEFAULT.fromNow());
	}

	@Override
	public void scheduleRemove(IDuration delay, ITimePoint logDeadline, ITimePoint resetDeadline) {
		scheduleRemoveImpl(delay, logDeadline, resetDeadline);
	}

	/**
	 * Only one removal chain may be pending: a call while the previous future is neither done nor
	 * cancelled is logged and dropped, not queued. A cancelled remover never schedules again.
	 */
	private void scheduleRemoveImpl(IDuration delay, ITimePoint logDeadline, ITimePoint resetDeadline) {
		synchronized (cancelLock) {
			if (!isCancelled()) {
				if (!isActive()) {
					LOG.info(String.format("delay=%s, logDeadline=%s, resetDeadline=%s",
							delay,
							logDeadline,
							resetDeadline));
					scheduleRemoveInternal(delay, logDeadline, resetDeadline);
				} else {
					LOG.error("Remove Task läuft bereits");
				}
			} else {
				LOG.info("LogicalLinkRemover ist 'cancelled' - scheduleRemove nicht durchgeführt");
			}
		}
	}

	/**
	 * Bypasses the isActive() check on purpose. RemoveLink reschedules itself from inside its own
	 * run, while its future is still not done, so scheduleRemoveImpl would reject it. Cancellation
	 * is re-checked under the lock so a concurrent cancel() cannot leave a fresh task behind.
	 * result is overwritten, so only the newest future is cancellable.
	 */
	private final void scheduleRemoveInternal(IDuration delay, ITimePoint logDeadline, ITimePoint resetDeadline) {
		synchronized (cancelLock) {
			if (!isCancelled()) {
				ScheduledExecutorService scheduler = ExecutorServices.get().eventGenerationScheduler();
				RemoveLink removeLink = new RemoveLink(delay, logDeadline, resetDeadline);
				result = Duration.scheduleTask(scheduler, removeLink, delay);
			}
		}
	}

	private final boolean isCancelled() {
		synchronized (cancelLock) {
			return cancelled;
		}
	}

	@Override
	public final void cancel() {
		// Alles syncronized oder durch geeignete Abfragen oder Exception oder nur synchronized aufrufen.
		synchronized (cancelLock) {
			// The flag is set before the future is cancelled, so a task that is already running
			// sees isCancelled() at its next check and stops rescheduling. cancel(true) also asks
			// the future to interrupt a running task.
			cancelled = true;
			if (isActive()) {
				result.cancel(true);
			}
		}
	}

	private final boolean isActive() {
		synchronized (cancelLock) {
			return result != null && !result.isDone();
		}
	}

	private final McdActivityState getMcdActivityState() {
		return McdActivityState.ofLogicalLink(loLi);
	}

	/**
	 * Versucht "regulär" den LogicalLink zu entfernen:<p> 
	 * nur dann, falls dieser in "IDLE" bzw. "nicht benutzt" ist.
	 * <p>
	 * Die Abfrage nach dem aktivem McdActivityState und das Entfernen des 
	 * LogicalLinks wird <b>NICHT</b> in einer Transaktion ausgeführt!
	 * 
	 * @param logDeadline Zeitpunkt, ab welchem ein nicht-IDLE-Zustand des
	 * LogicalLinks als ERROR geloggt wird
	 * @return <code>true</code> für ein erfolgreiches Entfernen, <code>false</code> sonst
	 * @throws InterruptedException 
	 */
	private final boolean removeLinkRegular(ITimePoint logDeadline) throws InterruptedException {
		// A timeout or an execution failure counts as false, like a busy link, so the caller
		// retries or falls back to the hard removal. Interruption is passed on to RemoveLink.
		if (!isCancelled()) {
			ExecutorService scheduler = ExecutorServices.get().resourceHandlingScheduler();
			Future<Boolean> taskExecutionResult = scheduler.submit(createRemoveLinkRegularTask(logDeadline));
			try {
				return Duration.getValue(taskExecutionResult, MCD_CALL_TIMEOUT);
			} catch (ExecutionException e) {
				// behandeln wie normales Link.remove : Es wird wohl meistens sowieso eine MCDException werden...
				LOG.error("Exception beim Schließen des " + logicalLinkWithLockState(), e.getCause());
			} catch (TimeoutException e) {
				LOG.error("Timeout beim Schließen des " + logicalLinkWithLockState(), e);
			}
			return false;
		}
		return false;
	}

	private final RemoveLinkRegularTask createRemoveLinkRegularTask(ITimePoint logDeadline) {
		return new RemoveLinkRegularTask(logDeadline);
	}

	private final class RemoveLinkRegularTask implements Callable<Boolean> {
		private final ITimePoint logDeadline;

		public RemoveLinkRegularTask(ITimePoint logDeadline) {
			this.logDeadline = logDeadline;
		}

		@Override
		public final Boolean call() {
			return removeLink();
		}

		private final boolean removeLink() {
			try {
				final McdActivityState activityState = getMcdActivityState();
				// Only IDLE leads to removal. UNKNOWN, which includes a state that cannot be read,
				// is treated as busy and retried until resetDeadline.
				if (activityState == McdActivityState.eACTIVITY_IDLE) {
					LOG.info("LogicalLink " + loLi.getLogString()
							+ " MCDActivityState." + activityState);
					// Order is unlock, close, then deregister from the handler.
					loLi.setLock(false);
					loLi.close();
					llHandler.removeLogicalLink(loLi);
					LOG.info("LogicalLink " + loLi.getLogString()
							+ " removed successfully");
					return true;
				} else {
					// Potentieller Hänger nur in Verbindung mit Timeout
					if (logDeadline.isPastTime()) {
						LOG.error("#+#+#+#+#+#+#+#+# Potentieller Hänger #+#+#+#+#+#+#+#+# "
								+ loLi.getLogString()
								+ " ist nicht "
								+ McdActivityState.eACTIVITY_IDLE
								+ " sondern "
								+ activityState);
					}
				}
			} catch (EcuComException e) {
				LOG.error("Exception beim Schließen des " + logicalLinkWithLockState(), e);
			} catch (Exception e) {
				LOG.error("Exception beim Schließen des " + logicalLinkWithLockState(), e);
			}
			return false;
		}
	}

	/** Versucht nötigenfalls den LogicalLink "hart" zu deaktivieren. */
	private final void removeLinkAfterTimeout() {
		// Unlike the regular path, this has no activity check and no close(). Failures are only
		// logged and nothing is rescheduled, so this is the last attempt of the chain.
		if (!isCancelled()) {
			ExecutorService scheduler = ExecutorServices.get().resourceHandlingScheduler();
			Future<?> taskExecutionResult = scheduler.submit(removeLinkAfterTimeoutTask);
			try {
				Duration.getValue(taskExecutionResult, MCD_CALL_TIMEOUT);
			} catch (ExecutionException e) {
				// behandeln wie normales Link.remove
				LOG.error("Exception beim Entfernen des " + logicalLinkWithLockState(), e.getCause());
			} catch (TimeoutException e) {
				LOG.error("Timeout beim Entfernen des " + logicalLinkWithLockState(), e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				LOG.error("Thread unterbrochen in 'removeAfterTimeout' - " + logicalLinkWithLockState(), e);
			}
		} else {
			LOG.debug("LogicalLinkRemover ist 'cancelled'");
		}
	}

	/**
	 * A single stateless instance, reused for every hard removal.
	 */
	private final RemoveLinkAfterTimeoutTask removeLinkAfterTimeoutTask = new RemoveLinkAfterTimeoutTask();

	private final class RemoveLinkAfterTimeoutTask implements Runnable {
		@Override
		public void run() {
			removeLink();
		}

		private final void removeLink() {
			try {
				LOG.info("#+#+#+#+#+#+#+#+# reset LogicalLink after timeout #+#+#+#+#+#+#+#+# "
						+ loLi.getLogString());
				// Vervollständigung des resets: Den Link jetzt ohne irgendeine Prüfung entfernen
				loLi.setLock(false);
				llHandler.removeLogicalLink(loLi);
				LOG.info("LogicalLink " + loLi.getLogString()
						+ " removed successfully");
			} catch (EcuComException e) {
				LOG.fatal("Exception beim Entfernen des " + logicalLinkWithLockState(), e);
			}		catch (Exception e) {
				LOG.fatal("Exception beim Entfernen des " + logicalLinkWithLockState(), e);
			}
		}
	}

	/**
	 * Hilfsklasse für das asynchrone Entfernen eines logischen Links, 
	 * ggf. in mehreren Teilschritten:<P>
	 * <ol>
	 * <li>Wartezeit von <code>delay</code></li>
	 * <li>Prüfung und Entfernen</li>
	 * <li>ggf. neuer schedule mit angepasstem delay</li>
	 * </ol>
	 */
	private final class RemoveLink implements Runnable {
		private final IDuration delay;
		private final ITimePoint logDeadline;
		private final ITimePoint resetDeadline;

		public RemoveLink(IDuration delay, ITimePoint logDeadline, ITimePoint resetDeadline) {
			this.delay = delay;
			this.logDeadline = logDeadline;
			this.resetDeadline = resetDeadline;
		}

		@Override
		public void run() {
			try {
				if (isCancelled()) {
					return;
				}
				switch(loLi.getLockState()) {
				case REMOVED:
					// bereits entfernt
					return;
				case CREATED:
				case NONE:
				case ERROR_SHUTDOWN:
					// Entweder wurde der LogicalLink inzwischen entfernt oder hat einen Fehler,
					// jetzt NUR den ständigen Remove versuch starten
					removeLink();
					return;
				}
				// Operation pausieren, falls eine Deaktivierung noch nicht gefahrlos möglich erscheint!
				scheduleNextCleanup();
			} catch (Exception e) {
				// Any exception ends the chain, because nothing is rescheduled from here.
				LOG.fatal("RemoveLink durch Exception abgebrochen: " + String.valueOf(e), e);				
			}
		}

		/**
		 * A failed regular removal falls back to the hard removal once resetDeadline has passed;
		 * before that it polls again. After an interrupt it polls again unless cancelled.
		 */
		private void removeLink() {
			try {
				if (!removeLinkRegular(logDeadline)) {
					if (resetDeadline.isPastTime()) {
						removeLinkAfterTimeout();
					} else {
						scheduleNextCleanup();
					}
				} 
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				if (!isCancelled()) {
					scheduleNextCleanup();
				}
			}
		}

		/** Eine Runde des nächsten Cleanup mit einer deadline */
		private final void scheduleNextCleanup() {
			// ... verdoppeln der Delay-Zeit.
			IDuration regularCycleDelay = Duration.max(
					MIN_LINK_ACTIVITY_STATE_POLL_CYCLE,  // muss sein und mind. ein kleiner Puffer
					delay.plus(delay));

			// ... begrenzen auf die maximale Wartezeit
			IDuration limitedCycleDelay = Duration.min(
					MAX_LINK_ACTIVITY_STATE_POLL_CYCLE,
					regularCycleDelay);

			// ... begrenzen auf deadline
			IDuration delay = Duration.min(
					limitedCycleDelay,
					resetDeadline.waitTimeFromNow());

			scheduleRemoveInternal(delay, logDeadline, resetDeadline);
		}
	}

	/**
	 * Used only for log text.
	 */
	private final String logicalLinkWithLockState() {
		return "LogicalLink " + loLi.getLogString() + " - LockState: " + loLi.getLockState();
	}
}
