/*
 * Keeps one process-wide pair of single-thread scheduled executors, one for event generation and
 * one for resource handling, in the static INSTANCE guarded by lock. get() returns the current
 * pair, but first replaces it with a fresh one if it was closed or either executor was shut down
 * from outside. close() marks the current instance closed and stops both executors in two phases:
 * shutdown() with a shared 200 ms deadline, then shutdownNow() on any still running with another
 * 200 ms, logging those that remain. Worker threads come from a factory that makes them non-daemon
 * and logs uncaught exceptions.
 */
package de.daldazo.ecf.utils.concurrent;

import asam.d.MCDException;

import de.daldazo.ecf.utils.Duration;
import de.daldazo.ecf.utils.Pair;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.IDuration;
import de.daldazo.framework.utils.ITimePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ExecutorServices {

	private static final Log LOG = LogFactory.getLog(ExecutorServices.class);
	private static final IDuration SHUTDOWN_TIMEOUT = Duration.of(200).millis();
	private static final IDuration SHUTDOWN_NOW_TIMEOUT = Duration.of(200).millis();
	
	private static final ThreadFactory EVENT_GENERATOR_THREAD_FACTORY = 
		new EcfDefaultThreadFactory("event-gen")
	;
	private static final ThreadFactory RESOURCE_HANDLER_THREAD_FACTORY =
		new EcfDefaultThreadFactory("resrc-hdlr");
	
	private final ScheduledExecutorService eventGenerationScheduler ;
	private final ScheduledExecutorService resourceHandlingScheduler;
	
	
	/**
	 * Set only under lock in setInstanceClosed; once it is true, the next get() or
	 * startIfNotRunning() replaces the instance.
	 */
	private volatile boolean closed = false;
	
	/**
	 * Reads the closed flag of the current INSTANCE, then the shutdown state of this object's
	 * executors. If either executor is down but the flag is not set yet, close() stops the current
	 * instance entirely before this returns true, so no half-working instance is kept.
	 */
	private final boolean isClosed() {
		synchronized ( lock ) {
			if ( INSTANCE.closed )
				return true;

			if ( !eventGenerationScheduler.isShutdown() && !resourceHandlingScheduler.isShutdown() )
				return false;
		}
		
		// mindestens ein Scheduler wurde von außen beendet: alles schließen
		close();
		return true;
	}
	
	private static ExecutorServices INSTANCE = new ExecutorServices();
	/**
	 * Assigned after INSTANCE during class initialization, so the constructor must not use it.
	 */
	private static final Object lock = new Object();
	
	private ExecutorServices() {
		eventGenerationScheduler  = Executors.newSingleThreadScheduledExecutor(EVENT_GENERATOR_THREAD_FACTORY);
		resourceHandlingScheduler = Executors.newSingleThreadScheduledExecutor(RESOURCE_HANDLER_THREAD_FACTORY);
	}
	
	
	public static final ExecutorServices get() {
		
		ExecutorServices services;
		
		synchronized ( lock ) {
			startIfNotRunning();
			services = INSTANCE;
		}
		
		return services;
	}
	
	
	public static final void startIfNotRunning() {
		synchronized ( lock ) {
			// Runs under the same lock as get(); Java monitors are reentrant, so the nested
			// locking in isClosed() and close() does not block.
			if ( INSTANCE.isClosed() )
				INSTANCE = new ExecutorServices();
		}
	}
	
	
	public final ScheduledExecutorService eventGenerationScheduler() {
		
		ScheduledExecutorService eventGenerationScheduler;
		
		synchronized ( lock ) {
			eventGenerationScheduler = this.eventGenerationScheduler;
		}
		
		return eventGenerationScheduler;
	}
	
	public final ScheduledExecutorService resourceHandlingScheduler() {
		
		ScheduledExecutorService resourceHandlingScheduler;
		
		synchronized ( lock ) {
			resourceHandlingScheduler = this.resourceHandlingScheduler;
		}
		
		return resourceHandlingScheduler;
	}
	
	public static final void close() {
		
		// Only the first close() of an instance receives its executors; later calls get an empty
		// list, and every phase returns at once.
		final List<Pair<String, ExecutorService>> services = setInstanceClosed();
		
		try {
			final List<Pair<String, ExecutorService>> stillRunning = shutdown(services, SHUTDOWN_TIMEOUT);
			
			final List<Pair<String, ExecutorService>> notShutDown = shutdownNow(stillRunning, SHUTDOWN_NOW_TIMEOUT);
			logShutdownFailure(notShutDown);
		}
		catch (final InterruptedException e) {
			LOG.info("InterruptedException beim Shutdown der ExecutorServices");
			// On interrupt, forces all executors down without waiting and restores the interrupt
			// flag for the caller.
			shutdownNow(services);
			Thread.currentThread().interrupt();
		}
	}
	
	private final List<Pair<String, ExecutorService>> services() {
		final List<Pair<String, ExecutorService>> services =
			new ArrayList<>(2);
		
		services.add(namedService("'eventGenerationScheduler'", eventGenerationScheduler));
		services.add(namedService("'resourceHandlingScheduler'", resourceHandlingScheduler));
		
		return Collections.unmodifiableList(services);
	}
	
	private Pair<String, ExecutorService> namedService(final String serviceName, final ScheduledExecutorService serviceInstance) {
		return Pair.of(serviceName, serviceInstance);
	}

	/**
	 * The flag is read and set in one locked step, so two concurrent close() calls cannot both
	 * shut down the same executors.
	 */
	private static List<Pair<String, ExecutorService>> setInstanceClosed() {
		final ExecutorServices closing;
		final boolean alreadyClosed;
		
		synchronized ( lock ) {
			closing = INSTANCE;
			alreadyClosed = closing.closed;
		
			closing.closed = true;
		}
		
		if ( alreadyClosed ) {
			LOG.debug("ExecutorServices bereits beendet");
			return Collections.emptyList();
		}
		
		return closing.services();
	}

	/**
	 * Returns the executors that did not terminate within timeout, and these feed the shutdownNow
	 * phase.
	 */
	private static List<Pair<String, ExecutorService>> shutdown(
			final List<Pair<String, ExecutorService>> services,
			final IDuration timeout
			) throws InterruptedException {
		
		if ( services.isEmpty() )
			return services;
		
		shutdown(services);
		
		return awaitTermination(services, timeout);
	}
	
	private static void shutdown(
			final List<Pair<String, ExecutorService>> services
			) {
		for ( final Pair<String, ExecutorService> service : services ) {
			LOG.debug(service._1 + ".shutdown()");
			service._2().shutdown();
		}
	}
	
	private static List<Pair<String, ExecutorService>> shutdownNow(
			final List<Pair<String, ExecutorService>> services,
			final IDuration timeout
			) throws InterruptedException {
		
		if ( services.isEmpty() )
			return services;
		
		shutdownNow(services);
		
		return awaitTermination(services, timeout);
	}
	
	private static void shutdownNow(
			final List<Pair<String,ExecutorService>> services
			) {
		for ( final Pair<String, ExecutorService> service : services ) {
			LOG.debug(service._1 + ".shutdownNow()");
			service._2().shutdownNow();
		}
	}
	
	private static List<Pair<String, ExecutorService>> awaitTermination(
			final List<Pair<String, ExecutorService>> services,
			final IDuration timeout
			) throws InterruptedException {
		
		if ( services.isEmpty() )
			return services;
		
		// One deadline is shared by all executors, so the whole call waits at most timeout: if the
		// first takes 150 of 200 ms, the second gets at most 50 ms, and it gets zero once the
		// deadline has passed.
		final ITimePoint deadline = timeout.fromNow();
		
		LOG.debug("Warten auf Ende der ExecutorServices für " + timeout + " bis " + deadline);
		
		final List<Pair<String, ExecutorService>> terminationFailed = new ArrayList<>(2);
		
		for ( final Pair<String, ExecutorService> service : services ) {
			final IDuration loopTimeout = deadline.waitTimeFromNow();
			
			// Executors for which Duration.awaitTermination reports false are kept for the next
			// phase or for the failure log.
			if (
					! Duration.awaitTermination(service._2(), loopTimeout)
			)
				terminationFailed.add(service);
		}
		
		if ( terminationFailed.isEmpty() )
			LOG.info("ExecutorServices beendet");
		
		return Collections.unmodifiableList(terminationFailed);
	}
	
	private static void logShutdownFailure(
			final List<Pair<String, ExecutorService>> services
			) {
		for ( final Pair<String, ExecutorService> service : services )
			LOG.error(service._1() + " nicht in vorgegebener Zeit geschlossen");
	}
	
	
	/**
	 * Names threads prefix-1, prefix-2 and so on for each factory. It places them in the
	 * SecurityManager's thread group when one is installed, and otherwise in the creating thread's
	 * group.
	 */
	static class EcfDefaultThreadFactory implements ThreadFactory {
		
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;
		
		
		
		EcfDefaultThreadFactory(final String threadName) {
			SecurityManager s = System.getSecurityManager();
			group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
			namePrefix = threadName + "-";
		}
		
		
		
		private final ThreadGroup group;

		@Override
		public Thread newThread(final Runnable r) {
			final Thread t = new Thread(group, r, 
					namePrefix + threadNumber.getAndIncrement(), 0
			);
			
			// New threads inherit daemon status and priority from the creating thread; resetting
			// both gives executor threads normal priority and keeps them non-daemon, so they hold
			// the JVM open until shut down.
			if ( t.isDaemon() )
				t.setDaemon(false);
			
			if ( t.getPriority() != Thread.NORM_PRIORITY )
				t.setPriority(Thread.NORM_PRIORITY);
			
			// Captures the handler the thread would otherwise use, which is its ThreadGroup when
			// none is set, so the wrapper below logs first and then delegates.
			final Thread.UncaughtExceptionHandler eh = t.getUncaughtExceptionHandler();
			
			t.setUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
				
				@Override
				public void uncaughtException(final Thread t, final Throwable e) {
					final String ex;
					// MCDExceptions are rendered with CommonMcd.mkString, and anything else with
					// String.valueOf.
					if ( e instanceof MCDException )
						ex = CommonMcd.mkString((MCDException)e);
					else
						ex = String.valueOf(e);
					LOG.fatal(
						"Thread " + t.getName() + " [" + t.getId() + "]"
						+ " aufgrund unbehandelter Exception beendet: " + ex, e
					);
					
					if ( eh != null )
						eh.uncaughtException(t, e);
				}
			});
			
			return t;
		}
	}
}
