package de.daldazo.framework.events;

import de.daldazo.ecf.utils.concurrent.ExecutorServices;
import de.daldazo.framework.interfaces.ConnectionParameters;
import de.daldazo.framework.interfaces.VciPowerState;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventConfig;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.ConnectionTypes;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Klasse zur zyklischen Prüfung auf Statusänderungen des
 * Standard Vehicle Interfaces (VCI) und Verbindungstyps.
 */
public class InterfaceEventEmitter {
	private static final Log LOG = LogFactory.getLog(InterfaceEventEmitter.class);

	/**
	 * Referenz auf die Work Queue, auf der die zyklische Prüfung durchgeführt wird.
	 */
	private ScheduledExecutorService executorService;
	/**
	 * Referenz auf den MCD-2-D-Server
	 */
	private final IEcuComMcdServer mcdServer;
	/**
	 * Subobjekt mit der zyklischen Prüfung
	 */
	private final InterfaceEventConfig interfaceCheck;

	/**
	 * Listener für InterfaceEvents
	 */
	private IEcuComInterfaceEventListener listener;

	/**
	 * Container zum Kapseln aller EventMessageGeneratoren und des Test-Interfaces zur Trennung der Generierung von Events
	 * und der Erzeugung von MessageBeans von der eigentlichen Prüfung auf VCI-Statusänderung.
	 */
	private InterfaceEventSupport eventSupport;

	/**
	 * Referenz zum {@code ScheduledFuture}, das auch einen Zugriff auf die {@code cancel}-Methode erlaubt.
	 */
	private volatile ScheduledFuture<?> cyclicInterfaceCheck;


	/**
	 * Constructor
	 * @param mcdServer insbesondere zum Abfragen des Vehicle-Interface-Status und der Verbindungsqualität
	 * @param currentInterface aktuelles Vehicle-Interface
	 * @param initialListener anfänglicher Verbraucher der Events
	 * @param executorService Executor Service zum Einplanen der zyklischen InterfaceCheck-Ausführung
	 */
	InterfaceEventEmitter(final IEcuComMcdServer mcdServer, final IEcuComStandardInterface currentInterface,
												final IEcuComInterfaceEventListener initialListener,
												final ScheduledExecutorService executorService) {
		super();
		this.interfaceCheck = new InterfaceEventConfig();
		// This executor is used only until start() or checkInterfacePowerState() runs; both
		// replace it with the shared event-generation scheduler.
		this.executorService = Objects.requireNonNull(executorService,"executorService darf nicht null sein");
		this.mcdServer = Objects.requireNonNull(mcdServer,"mcdServer darf nicht null sein");
		this.listener = initialListener;
		// Null when currentInterface is null. The emitter then stays stopped until setInterface()
		// supplies an interface.
		this.eventSupport = InterfaceEventSupport.of(currentInterface, this.mcdServer, this.listener);
		this.cyclicInterfaceCheck = null;
	}

	/**
	 * Erzeugt einen neuen {@code InterfaceEventEmitter}
	 * @param mcdServer insbesondere zum Abfragen des Vehicle-Interface-Status und der Verbindungsqualität
	 * @param currentInterface aktuelles Vehicle-Interface
	 * @param initialListener anfänglicher Verbraucher der Events
	 * @param executorService Executor Service zum Einplanen der zyklischen InterfaceCheck-Ausführung
	 * @return der neue, bereits gestartet {@code InterfaceEventEmitter}
	 */
	public static final InterfaceEventEmitter of(final IEcuComMcdServer mcdServer, final IEcuComStandardInterface currentInterface,
			                                         final IEcuComInterfaceEventListener initialListener,
			                                         final ScheduledExecutorService executorService) {

		final InterfaceEventEmitter eventEmitter =
				new InterfaceEventEmitter(mcdServer, currentInterface, initialListener, executorService);
		// Start can fail: the mode is not Timed, there is no interface, or the scheduler rejects
		// the task. The emitter is returned anyway, so check isRunning().
		eventEmitter.start();
		return eventEmitter;
	}

	/**
	 * Prüft, ob das zyklische Prüfen derzeit aktiv ist.
	 * @return {@code true} gdw. zyklisches Prüfen aktiv
	 */
	public final boolean isRunning() {
		// The future is volatile, so this read needs no lock. It is non-null exactly while a
		// cyclic check is scheduled.
		return cyclicInterfaceCheck != null;
	}

	/**
	 * Einstellungen für zyklisches Prüfen
	 * (getter for interfaceCheck)
	 * @return zyklisches Prüfen
	 */
	public final InterfaceEventConfig getInterfaceCheck() {
		return interfaceCheck;
	}

	/**
	 * Prüft, ob das zyklische Prüfen gestartet werden darf.
	 * @return {@code true} gdw. zyklisches Prüfen gestartet werden darf
	 */
	private final synchronized boolean canStart() {
		// All three must hold: Timed mode, not already scheduled, and an interface present.
		if (!getInterfaceCheck().isInMode(IEcuComInterfaceEventConfig.InterfaceEventMode.Timed)) {
			LOG.debug("Zeitgesteuerter InterfaceCheck nicht konfiguriert - InterfaceEventEmitter wird nicht gestartet");
			return false;
		}
		else if (isRunning()) {
			LOG.debug("Zeitgesteuerter InterfaceCheck läuft bereits");
			return false;
		}
		else if (eventSupport == null) {
			LOG.info("Zeitgesteuerter InterfaceCheck kann nicht gestartet werden");
			return false;
		}
		else {
			LOG.info("Zeitgesteuerter InterfaceCheck kann gestartet werden");
			return true;
		}
	}

	/**
	 * Startet das zyklische Prüfen auf Statusänderungen.
	 * @return war Start erfolgreich
	 */
	public final synchronized boolean start() {
		if (canStart()) {
			try {
				LOG.info("Start des InterfaceEventEmitters");
				this.executorService = ExecutorServices.get().eventGenerationScheduler();
				// The first run starts at once (delay 0). A fixed delay counts from the end of one
				// run, so slow MCD queries never overlap. A cycle time of zero or less makes
				// scheduleWithFixedDelay throw IllegalArgumentException, which this method does
				// not catch.
				cyclicInterfaceCheck = executorService
					.scheduleWithFixedDelay(checkInterfaceRunnable(eventSupport)
						,0
						,getInterfaceCheck().getStateCheckCycleTime()
						,TimeUnit.MILLISECONDS);
				return true;
			}
			catch (RejectedExecutionException e) {
				LOG.warn("Start des InterfaceEmitter nicht möglich" ,e);
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Plant den {@code InterfaceEventEmitter} neu ein, insbesondere, falls sich die Abfragehäufigkeit geändert hat.
	 * @return war Einplanen erfolgreich
	 */
	private final synchronized boolean reschedule() {
		if (canStart()) {
			try {
				// Unlike start(), this keeps the current executor and delays the first run by
				// calculateWaitTime() instead of running at once.
				final long initialDelay = getInterfaceCheck().calculateWaitTime();
				final long delay = getInterfaceCheck().getStateCheckCycleTime();
				LOG.info("InterfaceEventEmitter wird mit neuer Zykluszeit " + delay + "ms eingeplant");
				cyclicInterfaceCheck = executorService
					.scheduleWithFixedDelay(checkInterfaceRunnable(eventSupport)
							,initialDelay
							,delay
							,TimeUnit.MILLISECONDS);
				return true;
			}
			catch (RejectedExecutionException e) {
				LOG.warn("Neueinplanung des InterfaceEmitter nicht möglich" ,e);
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Runs one check on the given copy rather than the field, so it still works after stop() has
	 * cleared or replaced the field. If the executor rejects the task, the rejection is only
	 * logged.
	 */
	private final synchronized void startFinalCheck(final InterfaceEventSupport evtSupport) {
		if (evtSupport != null) {
			try {
				LOG.debug("Abschließende Prüfung auf Änderung des Interfacestatus");
				this.executorService
					.submit(checkInterfaceRunnable(evtSupport));
			}
			catch (RejectedExecutionException e) {
				LOG.warn("Abschließende Prüfung des Interfacestatus nicht möglich" ,e);
			}
		}
		else {
			LOG.error("Abschließende Prüfung auf des Interfacestatus kann nicht durchgeführt werden");
		}

	}
	/**
	 * Stoppt das zyklische Prüfen auf Statusänderungen.
	 * @param doFinalCheck ob abschließend noch einmal geprüft werden soll
	 * @param removeInterface ob das aktuelle {@code Standard Vehicle Interface} gelöscht werden soll
	 */
	public final synchronized void stop(final boolean doFinalCheck, final boolean removeInterface) {
		if (isRunning()) {
			LOG.info("Stop des InterfaceEventEmitters");
			// cancel(false) lets a run already in progress finish. That run still holds the old
			// eventSupport, whose destination copy() stops below, so it fires no further events.
			cyclicInterfaceCheck.cancel(false);
			cyclicInterfaceCheck = null;
			if (eventSupport != null) {
				// copy() carries the cached state over, so a later restart does not report
				// unchanged values again.
				final InterfaceEventSupport evtSupport = eventSupport.copy();
				if (doFinalCheck) {
					startFinalCheck(evtSupport);
				}
				if (removeInterface) {
					// Without an interface, canStart() refuses until setInterface() is called.
					eventSupport = null;
				}
				else {
					eventSupport = evtSupport;
				}
			}
		}
		else {
			LOG.debug("InterfaceEventEmitter ist gestoppt");
		}
	}

	/**
	 * Runnable, welches zyklisch Statusänderungen des Interfaces erkennt und inkl. VCI-Typ und - Signalstärke meldet.
	 * @param eventSupport nimmt alle Implementationen zur Unterstützung des zyklischen Erkennens und Events Down und Up auf.
	 *
	 * @return the new {@link Runnable} instance
	 */
	private final Runnable checkInterfaceRunnable(final InterfaceEventSupport eventSupport) {
		// The runnable binds the instance passed in, not the field, so a replaced eventSupport
		// never reaches a task that is already scheduled.
		return new Runnable() {

			@Override
			public void run() {
				// Every exception must be caught here. An exception escaping a
				// scheduleWithFixedDelay task silently cancels all further runs.
				try {
					doCheckInterfaceState(eventSupport);
				}
				catch (Exception e) {
					LOG.error("doCheckInterfaceState mit Exception abgebrochen: " + e ,e);
				}
			}

		};
	}

	/**
	 * Prüft den Klemmenstatus des Interfaces einmalig (explizit); Verbindungsart und Signalqualität werden
	 * dabei nur bei Status DOWN (auf UNKNOWN) gesetzt.
	 */
	public final synchronized void checkInterfacePowerState() {
		if (eventSupport != null) {
			try {
				LOG.debug("Explizite Prüfung auf Änderung des Interfacestatus (Klemmenstatus)");
				this.executorService = ExecutorServices.get().eventGenerationScheduler();
				this.executorService
					.submit(new Runnable() {

						@Override
						public void run() {
							// A DOWN result sets the connection parameters to UNKNOWN and, only if
							// the cycle is running, stops it and drops the interface.
							try {
								// liest das aktuelle eventSupport erst bei Ausführung
								final InterfaceEventSupport currentSupport;
								synchronized (InterfaceEventEmitter.this) {
									currentSupport = eventSupport;
								}
								if (currentSupport != null) {
									doCheckInterfacePowerState(currentSupport
											,true // prüfen auf DOWN
											,null); // dadurch auch kein Setzen des CheckTime
								}
							}
							catch (Exception e) {
								LOG.error("doCheckInterfacePowerState mit Exception abgebrochen: " + e ,e);
							}
						}

					});
			}
			catch (RejectedExecutionException e) {
				LOG.warn("Prüfung des Interfacestatus nicht möglich" ,e);
			}
		}
		else {
			LOG.error("Prüfung auf InterfaceEvents kann nicht durchgeführt werden");
		}
	}

	/**
	 * Muss aufgerufen werden, falls sich die Abfragehäufigkeit nachträglich geändert hat und startet den {@code InterfaceEventEmitter}
	 * neu.
	 *
	 * @param oldPeriod alte Zykluszeit
	 * @param newPeriod neue Zykluszeit
	 */
	public final synchronized void interfaceCheckPeriodChanged(final long oldPeriod, final long newPeriod) {
		// Only a running check is rescheduled; otherwise the new period applies at the next
		// start(). Both periods are only logged, and the period actually used is read from
		// getInterfaceCheck().
		if (isRunning()) {
			LOG.info("Änderung der Abfragehäufigkeit (" + oldPeriod + "ms -> " + newPeriod + "ms) - Neustart des InterfaceEventEmitters mit neuer Zykluszeit");
			// removeInterface false keeps eventSupport, so canStart() in reschedule() succeeds.
			stop(false, false);
			reschedule();
		}
	}

	/**
	 * Muss aufgerufen werden, falls sich das {@code Standard Vehicle Interface} geändert hat und startet den {@code InterfaceEventEmitter}
	 * neu.
	 *
	 * @param standardInterface neues {@code Standard Vehicle Interface}
	 */
	public final synchronized void setInterface(final IEcuComStandardInterface standardInterface) {
		LOG.debug("Wechsel des Interfaces auf " + standardInterface);
		final InterfaceEventSupport evtSupport;
		// The new support is built before stop(false, true) nulls the field, then assigned
		// afterwards. A null standardInterface on first creation leaves the field null, and
		// start() then fails.
		if (eventSupport == null) {
			// Ersterzeugung
			evtSupport = InterfaceEventSupport.of(standardInterface, mcdServer, listener);
		}
		else {
			// Wechsel auf ein anderes Interface
			evtSupport = eventSupport.copyWith(standardInterface, listener);
			// copyWith has already stopped the old destination, so the old cycle emits nothing
			// more.
			if (isRunning()) {
				stop(false, true);
			}
		}
		eventSupport = evtSupport;
		start();
	}

	/**
	 * Muss aufgerufen werden, falls sich der IEcuComInterfaceEventListener geändert hat und startet den {@code InterfaceEventEmitter}
	 * neu.
	 *
	 * @param listener neuer IEcuComInterfaceEventListener
	 */
	public final synchronized void setListener(final IEcuComInterfaceEventListener listener) {
		LOG.debug("Wechsel des IEcuComInterfaceEventListener auf " + listener);
		// The listener is kept even without an interface, so a later setInterface() uses it.
		this.listener = listener;
		final InterfaceEventSupport evtSupport;
		if (eventSupport != null) {
			evtSupport = eventSupport.copyWith(this.listener);
			if (isRunning()) {
				LOG.info("Neustart des InterfaceEventEmitters aufgrund Wechsel des IEcuComInterfaceEventListeners");
				stop(false, true);
			}
		}
		else {
			// kein Interface vorhanden
			evtSupport = null;
		}
		eventSupport = evtSupport;
		start();
	}

	/**
	 * Check and fire an event for a new interface state
	 */
	private final void doCheckInterfaceState(InterfaceEventSupport eventSupport) {
		// Passing the config records the check time. checkForDOWN is false because DOWN is handled
		// below, so that handling does not run twice.
		final VciPowerState newPowerState = doCheckInterfacePowerState(eventSupport, false, getInterfaceCheck());
		if (!VciPowerState.DOWN.equals(newPowerState)) {
			doCheckConnectionQualityAndType(eventSupport
				,false // nicht prüfen auf UNKNOWN
				,true);  // im Log ausgeben, falls aktiviert
		}
		else {
			// On DOWN the cached connection parameters go to UNKNOWN and the cycle ends with the
			// interface dropped. Only setInterface() restarts it.
			doCheckConnectionQualityAndType(eventSupport
				,true // prüfen auf UNKNOWN
				,true); // im Log ausgeben, falls aktiviert
			// ab jetzt werden bis zu einem neuen Dongleanschluss keine weiteren Prüfungen durchgeführt;
			// a check of a replaced eventSupport (e.g. the final check) leaves the current cycle running
			synchronized (this) {
				if (eventSupport == this.eventSupport) {
					stop(false, true);
				}
			}
		}

	}

	/**
	 * Check an event for a new interface state and return it
	 * @param eventSupport Aggregat aller Hilfskomponenten
	 * @param checkForDOWN ob bei neuem Interfacestatus DOWN die Verbindungsparameter auf UNKNOWN gesetzt und
	 *                     die Prüfung gestoppt werden soll
	 * @param interfaceEventConfig Konfiguration, in der die Zeit der letzten Prüfung gesetzt wird
	 *                             ({@code null} bei expliziter Prüfung)
	 * @return neuer Interfacestatus
	 */
	@Nonnull
	private final VciPowerState doCheckInterfacePowerState(final InterfaceEventSupport eventSupport
			                                                  ,final boolean checkForDOWN
			                                                  ,final InterfaceEventConfig interfaceEventConfig) {
		// A failed MCD query arrives here as DOWN, which ends the cyclic check.
		final VciPowerState newPowerState = queryInterfaceState(eventSupport.source());
		final InterfaceEventSupport.InterfaceEventDestinationSupport destination = eventSupport.destination();
		final List<InterfaceEvent> events =
         destination.setState(newPowerState, interfaceEventConfig);
		sendEvents(events, destination.getListener());
		if (checkForDOWN && VciPowerState.DOWN.equals(newPowerState)) {
			doCheckConnectionQualityAndType(eventSupport
				,true // prüfen auf UNKNOWN
				,true); // im Log ausgeben, falls aktiviert
			// ab jetzt werden bis zu einem neuen Dongleanschluss keine weiteren Prüfungen durchgeführt
			stop(false, true);
		}
		return newPowerState;
	}

	/**
	 * Checks connection quality and type, fires events on change and returns the new parameters
	 * @param eventSupport Aggregat aller Hilfskomponenten
	 * @param mustBeUNKNOWN ob die Verbindungsparameter auf {@code UNKNOWN} gesetzt werden sollen (bei Status <b>DOWN</b>) oder
	 *                      tatsächlich abgefragt werden sollen
	 * @param logIfEnabled ob die Verbindungsparameter im Log ausgeben werden sollen, falls im Log grundsätzlich mitgeloggt
	 *                     werden soll
	 * @return die neuen oder auf {@code UNKNOWN} gesetzten Verbindungsqualitätsparameter {@code ConnectionTypes} und
	 *         {@code WLAN connection quality in dBms} des Interfaces
	 */
	private final ConnectionParameters doCheckConnectionQualityAndType(@Nonnull final InterfaceEventSupport eventSupport
			                                                                 ,final boolean mustBeUNKNOWN
			                                                                 ,final boolean logIfEnabled) {
		final InterfaceEventSupport.InterfaceEventDestinationSupport destination = eventSupport.destination();
		// Used only for the debug log; setState compares against the cached value itself.
		final ConnectionParameters oldConnPars = destination.cachedConnectionParameters();
		if (LOG.isDebugEnabled()) {
			LOG.debug("VCI Verbindung vor Check:  " + oldConnPars.toString());
		}
		final ConnectionParameters newConnPars;
		if (mustBeUNKNOWN) {
			newConnPars = ConnectionParameters.UNKNOWN;
		}
		else {
			newConnPars = queryConnectionParameters(eventSupport.source());
		}
		// Returns no events when the destination is stopped. The cached value then stays
		// unchanged, and that is what the info log below prints.
		final List<InterfaceEvent> events = destination.setState(newConnPars);
		if (LOG.isDebugEnabled()) {
			LOG.debug("VCI Verbindung nach Check: " + newConnPars.toString());
		}
		if (logIfEnabled) {
			if (getInterfaceCheck().shouldLogConnectionTypeAndQuality()) {
				LOG.info(destination.cachedConnectionParameters().toString());
			}
		}
		if (!events.isEmpty()) {
			sendEvents(events, destination.getListener());

		}
		return newConnPars;
	}

	@Nonnull
	private static final VciPowerState queryInterfaceState(@Nonnull final InterfaceEventSupport.InterfaceEventSourceSupport source ) {
		try {
			return source.getInterfaceState();
		}
		catch (EcuComMcdException ex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Exception bei Ermittlung des Klemmenstatus: " + ex.getMcdVendorErrorCodeDescription());
			}
			// A failed state query counts as DOWN instead of propagating the exception.
			return VciPowerState.DOWN;
		}
	}

	private static final ConnectionParameters queryConnectionParameters(final InterfaceEventSupport.InterfaceEventSourceSupport source) {
		return ConnectionParameters
			.of(queryConnectionType(source)
					,querySignalStrength(source));
	}

	private static final short querySignalStrength(final InterfaceEventSupport.InterfaceEventSourceSupport source) {
		try {
			return source.getWlanConnectionQuality();
		}
		catch (EcuComMcdException ex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Exception bei Ermittlung der Signalqualität: " + ex.getMcdVendorErrorCodeDescription());
			}
			// A failed quality query yields 999 instead of an exception, so the connection type is
			// still reported.
			return 999;
		}
	}

	private static final ConnectionTypes queryConnectionType(final InterfaceEventSupport.InterfaceEventSourceSupport source) {
		try {
			return source.getConnectionType();
		}
		catch (EcuComMcdException ex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Exception bei Ermittlung der Verbindungsart: " + ex.getMcdVendorErrorCodeDescription());
			}
			// A failed type query yields UNKNOWN, so the signal strength is still reported.
			return ConnectionTypes.UNKNOWN;
		}
	}


	/**
	 * Null or empty lists do nothing. Without a listener, events are only logged. The list is
	 * returned as passed.
	 */
	private static final List<InterfaceEvent> sendEvents(final List<InterfaceEvent> events,
			                                                 final IEcuComInterfaceEventListener listener) {
		if (events != null && !events.isEmpty()) {
		  if (listener != null) {
		  	for (final InterfaceEvent event : events) {
		  		event.fireEventUnchecked(listener);
		  	}
		  }
		  else {
		  	// Dummy-Ausgabe aller Events, falls kein Verbraucher angemeldet wurde
		  	for (final InterfaceEvent event : events) {
		  		event.logEvent();
		  	}
		  }
		}
		return events;
	}
}
