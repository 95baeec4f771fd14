package de.daldazo.ecf.scheduler;

import de.daldazo.ecf.Common;
import de.daldazo.framework.IEcuComFrameworkIntern;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.interfaces.VciPowerState;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates;
import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventConfig;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Der EcuComDispatcher entscheidet auf Basis der anderen Scheduler Klassen, wann welcher Job gestartet werden kann.
 * 
 */
@SuppressWarnings({ "nls", "synthetic-access" })
public final class EcuComDispatcher extends Thread {
	private static final Log LOG = LogFactory.getLog(EcuComDispatcher.class);

	/** Zeit, die der Dispatcher-Thread mindestens warten soll, bis er sein ChangeEvent Ueberprueft. */
	private static final int WAIT_TIMEOUT = 3000;

	/** Zeit, die gewartet wird, bis der Dispatcher- Thread gestoppt wird. */
	private static final int DISPATCHER_CLOSE_TIMEOUT = 5000;

	/** Singleton-Instanz des EcuComDispatcher. */
	private static EcuComDispatcher instance = null;

	/** ECF-Instanz. */
	private static IEcuComFrameworkIntern framework = null;

	private final EcuComJobScheduler jobScheduler;

	private final ResourceHandler resourceHandler;

	/**
	 * Speichervorrichtung für alle Logical-Link-Objekte (wg. evtl. mehrerer Jobs für ein Steuergerät).
	 */
	private final Map<String, EcuComSchedulerLogicalLink> ecuLLs = Collections
			.synchronizedMap(new HashMap<String, EcuComSchedulerLogicalLink>());

	/** Lock-Objekt fuer Synchronisation der statischen Classvariablen. */
	private static Object lock = new Object();

	private boolean alive = false;
	private boolean isDispatcherClosed = true;
	private final Object closeDispatcherMonitor = new Object();

	private final Object stateMonitor = new Object();

	private boolean enableSwitchToExtendedSession = false;

	/**
	 * Erzeugt eine neue Instanz mit dem uebergebenen LL-Handler.
	 */
	private EcuComDispatcher(IEcuComLLHandler llHandler) {
		this.jobScheduler = new EcuComJobScheduler();
		setName("Dispatcher-" + getName());
		this.resourceHandler = new ResourceHandler(llHandler, this.ecuLLs);
	}

	/**
	 * Liefert die Singleton-Instanz des EcuComDispatcher und erzeugt sie bei Bedarf.
	 * 
	 * @return Die Instanz des EcuComDispatcher.
	 */
	public static EcuComDispatcher getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new EcuComDispatcher(null);
			}

			return instance;
		}
	}

	/**
	 * Erzeugt eine neue Instanz des EcuComDispatcher.
	 * 
	 * @param myFramework Das Framework des EcuComDispatcher.
	 * @return Eine neue Instanz des EcuComDispatcher
	 */
	public static EcuComDispatcher createNewInstance(IEcuComFrameworkIntern myFramework) {
		synchronized (lock) {
			framework = myFramework;
			instance = new EcuComDispatcher(framework.getLLHandler());
			return instance;
		}
	}

	protected RuleLists getRuleLists() {
		return this.resourceHandler.getRuleLists();
	}

	/**
	 * Fuegt den uebergebenen Job in die interne Liste von Jobs ein.
	 * 
	 * @param jobFramework
	 * @param job
	 * @return 0, wenn Job erfolgreich eingetragen wurde; sonst einen Fehler-Code < 0.
	 */
	protected <ECF, T> int addJob(IEcuComFramework jobFramework, EcuComInternalJob<ECF, T> job) {
		int result = 0;
		EcuComSchedulerLogicalLink logicalLink = null;

		switch (jobFramework.getEcuComFrameworkState()) {
			case EcuComFrameworkStates.INITIALIZED:
			case EcuComFrameworkStates.PROJECT_OPENED:
				LOG.error("Job not accepted! ECF is in state INITIALIZED or PROJECT_OPENED.");
				return -1;

			case EcuComFrameworkStates.VEHICLE_OPENED:
			case EcuComFrameworkStates.LOGICALLY_CONNECTED:
				if (VciPowerState.DOWN.equals(getInterfaceState())) {
					LOG.error("Job not accepted! INTERFACE is down.");
					return -1;
				}

				// This is Thread.isAlive(), not the alive field. Jobs are accepted only after
				// start() and before run() returns; otherwise the result is -1.
				if (this.isAlive()) {
					List<String> ecuList = job.getEcuNames();

					for (String ecuName : ecuList) {
						logicalLink = null;
						// Common.sync makes the lookup and the insert one step, so two jobs for
						// the same ECU share a single scheduler link object.
						synchronized (Common.sync)
						{
							if (this.ecuLLs.containsKey(ecuName)) {
								LOG.info("LL already exists");
								logicalLink = this.ecuLLs.get(ecuName);
							}
							else {
								LOG.info("LL must be created");
								String logicalLinkName = job.getNeededLogicalLinkName(ecuName);

								try {
									// Erzeugen des LL-Objekts
									logicalLink = new EcuComSchedulerLogicalLink(((IEcuComFrameworkIntern) jobFramework).getLLHandler(), logicalLinkName,
											ecuName);

									// und abspeichern
									this.ecuLLs.put(ecuName, logicalLink);
								}
								catch (EcuComArgumentException ex) {
									LOG.error("Konnte keinen EcuComSchedulerLogicalLink erzeugen fuer Job '" + job.getName() + "': ", ex);
								}
							}
						}

						// If a link could not be created, result becomes -2 but the remaining ECUs
						// are still processed. jobScheduler.addJob runs once for each ECU that got
						// a link.
						if (logicalLink != null) {
							// Job beim LL registrieren
							logicalLink.addRelatedJob(job);
							// Wissen, welches LL benoetigt wird
							job.addLogicalLink(ecuName, logicalLink);
							// hinzufuegen des Jobs in der Liste aller Jobs
							this.jobScheduler.addJob(job);
						}
						else {
							LOG.error("Error -2");
							result = -2;
						}
					}
				}
				else {
					LOG.error("Error -1");
					result = -1;
				}

				// This wakes the dispatcher even when the job was only partly registered.
				LOG.info("Trigger Event");
				this.changeEventTrigger();
				LOG.info("Trigger Event Done");

				break;

			default:
				LOG.error("Job not accepted! ECF is in unhandled state " + jobFramework.getEcuComFrameworkState());
				return -1;
		}

		return result;
	}

	/**
	 * Beendet den Dispatcher-Thread.<br>
	 * Der Aufrufende-Thread (=Main-Thread) wartet so lange (max. DISPATCHER_CLOSE_TIMEOUT ms), bis der Dispatcher-Thread
	 * beendet ist.
	 */
	public void closeDispatcher() {
		LOG.info("Closing Dispatcher ...");
		// Clear the flag before interrupting. The interrupt ends a pending wait in
		// waitForChangeEvent, and the loop then sees alive == false and exits.
		this.alive = false;
		this.interrupt();
		LOG.info("Warte auf Beendigung des Dispatcher-Thread.");

		synchronized (this.closeDispatcherMonitor) {
			try {
				// Waits at most DISPATCHER_CLOSE_TIMEOUT (5000 ms). If run() already notified
				// before this wait, the full timeout elapses, but isDispatcherClosed is still
				// reported correctly below.
				this.closeDispatcherMonitor.wait(DISPATCHER_CLOSE_TIMEOUT);
			}
			catch (InterruptedException e) {
			}

			if (this.isDispatcherClosed == true) {
				LOG.info("Dispatcher-Thread beendet...Ausführung Main-Thread fortsetzen.");
			}
			else {
				LOG.debug("Dispatcher-Thread antwortet nicht...Emergency-Shutdown.");
			}
		}

		LOG.info("Remove all Jobs ...");

		// remove all jobs
		int t = 0;
		// Retries while removeAllJobs returns -2 or reports running jobs, at most 10 times with 10 s
		// pauses, so about 100 s in total. An interrupt stops retrying.
		while (t < 10) {
			int answer = removeAllJobs();
			if ((answer != -2) && (answer <= 0)) {
				break;
			}

			try {
				Thread.sleep(10000);
				t++;
			}
			catch (InterruptedException e) {
				break;
			}
		}

		// The static fields are reset so the next getInstance or createNewInstance builds a fresh
		// dispatcher.
		this.ecuLLs.clear();
		synchronized (lock) {
			instance = null;
			framework = null;
		}
	}

	/**
	 * Entfernt einen Eintrag (Job) aus der Liste, wenn er nicht gerade ausgefuehrt wird.
	 * 
	 * @param job Der ECF-Scheduler-Job, welcher aus der Liste geloescht werden soll.
	 * @return 0 bei Erfolg;<br>
	 *         -1, wenn der Job nicht gefunden wurde;<br>
	 *         -2, wenn der Job noch laeuft
	 */
	protected int removeJob(IEcuComSchedulerJob<?, ?> job) {
		if (job == null) {
			return -1;
		}

		try {
			// A running job is never removed. A failed status lookup is reported as "not found"
			// (-1).
			if (this.jobScheduler.getJobStatus(job) == LogicalLinkJobState.STATE_RUNNING) {
				return -2;
			}
		}
		catch (EcuComException ex) {
			return -1;
		}

		this.jobScheduler.removeJob(job);

		return 0;
	}

	protected void closeEcuConnection(String ecuName) throws EcuComSchedulerException {
		// Queued jobs for the ECU are dropped even after shutdown. The connection itself is closed
		// only while the dispatcher runs.
		this.jobScheduler.removeJobsByEcuName(ecuName);

		// Verbindung nur schliessen, solange der Dispatcher laeuft
		if (this.alive) {
			this.resourceHandler.closeEcuConnection(ecuName);
		}
	}

	/**
	 * Liefert die Anzahl der in der Liste vorhandenen Jobs zurueck.
	 * 
	 * @return Die Anzahl der in der Liste vorhandenen Jobs
	 */
	protected int jobCount() {
		return this.jobScheduler.jobCount();
	}

	/**
	 * Entfernt alle in der Jobliste vorhanden Jobs. <br>
	 * (Achtung: dies bedeutet ein Abbrechen der Jobs)
	 */
	protected int removeAllJobs() {
		int result = 0;

		// Alle wartenden Jobs entfernen
		LOG.info("Wartende Jobs entfernen...");
		// true removes waiting jobs. According to the log, the return value is the number of jobs
		// still running.
		result = this.jobScheduler.refreshJobList(true);
		LOG.info("Wartende Jobs wurden entfernt. Es existieren noch " + result + " laufende Jobs!!!");

		// Wenn keine Jobs mehr in der Liste sind, dann koennen auch die LLs aufgeraeumt werden
		if (result == 0) {
			LOG.info("Alle Jobs abbrechen ...");
			// Listen aufraeumen
			this.jobScheduler.reset();
			LOG.info("Alle Jobs abgebrochen");

			// LLs aufraeumen
			result = Common.closeAndRemoveAllLLs();

			LOG.info("Trigger Scheduler Event");
			this.changeEventTrigger();
			LOG.info("Scheduler Event Done");
		}
		else {
			LOG.info("Die Methode sollte nach einer sinnvollen Wartezeit erneut aufgerufen werden, um die restlichen Jobs zu bereinigen!");
		}

		return result;
	}

	protected int getMaxOpenedLogicalLinks() {
		return this.resourceHandler.getMaxOpenedLogicalLinks();
	}

	protected void setMaxOpenedLogicalLinks(int maxOpenedLogicalLinks) {
		this.resourceHandler.setMaxOpenedLogicalLinks(maxOpenedLogicalLinks);
	}

	// notifyAll wakes every thread waiting on stateMonitor, including wait loops for specific
	// jobs.
	protected void changeEventTrigger() {
		synchronized (this.stateMonitor) {
			this.stateMonitor.notifyAll();
		}
	}

	/**
	 * (Haupt-)Methode des Schedulers, welche als Schleife kontinuierlich den naechsten Job aus der
	 * Warteschlange holt und starten will, wenn die Ressourcen (LL's, Regeln) dies erlauben...
	 */
	@Override
	public void run() {
		LOG.info("EcuComDispatcher wurde gestartet ...");
		// alive and isDispatcherClosed are set only here, when the thread starts.
		this.alive = true;
		this.isDispatcherClosed = false;

		while (this.alive) // Solange der Scheduler leben soll
		{
			// check VCI events
			if (framework.getInterfaceEventConfig().getInterfaceEventMode() == IEcuComInterfaceEventConfig.InterfaceEventMode.Dispatcher) {
				framework.getEcuComMcdServer().getMcdEvent().checkInterfacePowerState();
			}

			if (!this.alive) {
				break;
			}

			// Tote LLs rausfischen
			this.resourceHandler.refreshNOFLogicalLinks();

			// Aktuell auszufuehrenden Job aus der Jobliste holen
			IEcuComInternalJob newJob = this.jobScheduler.nextJob(true);
			try {
				// Aktuell gibt es noch keinen Prozess, da die erstellte Liste leer ist (bzw. die Jobs dort momentan
				// durch Refresh unsichtbar sind)...
				if (newJob == null) {
					// Warte auf neuen Job bzw. auf Fertigstellung eines gerade ausgefuehrten Jobs
					this.waitForChangeEvent();
					continue;
				}
				else if (!this.resourceHandler.checkMaxNumberOfLogicalLinks(newJob)) {
					LOG.error("Max. LL-Anzahl des Schedules ist nicht fuer diesen Scheduler-Job ausreichend (max. Anzahl: " + this.resourceHandler.getMaxOpenedLogicalLinks()
							+ ")");

					EcuComSchedulerException ex = new EcuComSchedulerException("Max. LL-Anzahl des Schedules ist nicht fuer diesen Scheduler-Job ausreichend (max. Anzahl: "
							+ this.resourceHandler.getMaxOpenedLogicalLinks() + ")", 4003);

					// setzen des Jobstatus auf ERROR und Callback aufrufen
					newJob.setJobState(LogicalLinkJobState.STATE_ERROR);
					newJob.setJobException(ex);
					newJob.dispatchHandleException(ex);
					continue;
				}
				else if (newJob.isSpecialDiagProtocolJob()) {
					LOG.info("Special Job");

					if (this.logicalLinksOpened(newJob)) {
						if (EcuComInternalJob.isProtocolChangeNeeded(newJob)) {
							// Warte bis die Ressourcen frei sind
							this.waitUntilResourcesAvailable(newJob);

							// Oeffnen der benoetigten Logischen Links
							this.openLogicalLinks(newJob);
						}
						else {
							// Warte bis die Steuergeraete nicht mehr von anderen Jobs benutzt werden
							this.waitUntilEcusUnused(newJob);
						}
					}
					else {
						// Warte bis die Ressourcen frei sind
						this.waitUntilResourcesAvailable(newJob);

						// Oeffnen der benoetigten Logischen Links
						this.openLogicalLinks(newJob);
					}
				}
				else {
					LOG.info("Normal Job");

					if (this.logicalLinksOpened(newJob)) {
						LOG.info("Logical Link is already open");

						// Warte bis die Steuergeraete nicht mehr von anderen Jobs benutzt werden
						this.waitUntilEcusUnused(newJob);
					}
					else {
						LOG.info("Logical link must be opened");

						// Warte bis die Ressourcen frei sind
						this.waitUntilResourcesAvailable(newJob);

						// Oeffnen der benoetigten Logischen Links
						this.openLogicalLinks(newJob);
					}
				}

				// Wenn der Dispatcher noch nicht beendet wurde, dann Job starten
				if (this.alive) {
					this.startJob(newJob);
				}
			}
			catch (Exception ex) {
				LOG.error("Fehler im Dispatcher aufgetreten: " + ex, ex);

				if (newJob != null) {
					EcuComSchedulerException jobException = new EcuComSchedulerException("Fehler im Dispatcher aufgetreten: " + ex, 4003);

					// setzen des Jobstatus auf ERROR und Callback aufrufen
					newJob.setJobState(LogicalLinkJobState.STATE_ERROR);
					newJob.setJobException(jobException);
					newJob.dispatchHandleException(jobException);
				}
			}
		}// end while(this.alive)

		LOG.info("EcuCom-Dispatcher wurde angehalten ...");
		// This lets closeDispatcher stop waiting before its timeout.
		synchronized (this.closeDispatcherMonitor) {
			this.isDispatcherClosed = true;
			this.closeDispatcherMonitor.notify();
		}
		LOG.info("Main-Thread informiert...");
	}

	@Nonnull
	private static VciPowerState getInterfaceState() {
		// Without a framework, ALL_ON is returned so the DOWN check in addJob does not reject the
		// job.
		if (framework == null) {
			LOG.error("Dispatcher not active");
			return VciPowerState.ALL_ON;
		}

		return framework.getInterfaceState();
	}

	/**
	 * Liefert die Anzahl der aktuell offenen Logical-Links zurueck.
	 * 
	 * @param requiredLL Wenn "true", dann werden nur diejenigen Logical-Links gezaehlt, die auch von einem Job benoetigt werden.
	 *            Wenn "false", dann werden alle Logical-Links gezaehlt.
	 * 
	 * @return Die Anzahl der aktuell offenen Logical-Links
	 */
	protected int getActualNbOfLLs(boolean requiredLL) {
		int nbOfLLs = 0;

		// Returns 0 while the dispatcher is not running.
		if (this.alive) {
			for (IManagedLogicalLink ll : Common.getOpenLogicalLinks()) {
				if (!requiredLL) {
					nbOfLLs++;
					continue;
				}

				// With requiredLL, only links mapped to a scheduler link that a running job needs
				// are counted.
				EcuComSchedulerLogicalLink sLL = this.resourceHandler.getRelatedSchedulerLL(ll);

				if ((sLL != null) && (sLL.isLLNeededForRunningJob() == true)) {
					nbOfLLs++;
				}
			}
		}

		return nbOfLLs;
	}

	/**
	 * Allokiert alle benoetigten Ressourcen fuer diesen Job, d.h. versucht alle benoetigten LL's fuer diesen Job zu
	 * oeffnen.
	 * 
	 * @param job Der Job, fuer den die Ressourcen allokiert werden sollen
	 * @return true wenn LogicalLinks geoeffnet werden konnten; sonst false.
	 */
	private boolean openLogicalLinks(IEcuComInternalJob job) {
		if (this.alive) {
			// The job is marked RUNNING before its links are opened. Wait loops that require
			// STATE_WAITING no longer hold it.
			if (job.getJobState() == LogicalLinkJobState.STATE_WAITING) {
				job.setJobState(LogicalLinkJobState.STATE_RUNNING);
			}

			return this.resourceHandler.openLogicalLinks(job);
		}

		return false;
	}

	/**
	 * Startet den uebergebenen Job.
	 * 
	 * @param job Der zu startende Job
	 */
	private void startJob(IEcuComInternalJob job) throws EcuComSchedulerException {
		// Only a WAITING job is moved to RUNNING. Any other state is logged and left unchanged.
		if (this.alive && (job.getJobState() == LogicalLinkJobState.STATE_WAITING)) {
			job.setJobState(LogicalLinkJobState.STATE_RUNNING);
		}
		else {
			LOG.fatal("Job '" + job.getJobID() + "' ist nicht mehr im Zustand WAITING");
		}

		List<String> ecuNames = job.getEcuNames();
		for (String ecuName : ecuNames) {
			EcuComSchedulerLogicalLink curLogicalLink = job.getLogicalLink(ecuName);

			// LogicalLink openen
			if (this.alive && (curLogicalLink.isCommunicating() == false) && curLogicalLink.getSuccessOfLastAttempt()
					&& ((job.getJobState() != LogicalLinkJobState.STATE_TIMEOUT) && (job.getJobState() != LogicalLinkJobState.STATE_ABORTED))) {
				curLogicalLink.open(job, this.getRuleLists());
			}

			// LogicalLink geoeffnet?
			if (this.alive && (curLogicalLink.isCommunicating() == false) && (job.getJobState() != LogicalLinkJobState.STATE_TIMEOUT)
					&& (job.getJobState() != LogicalLinkJobState.STATE_ABORTED)) {
				LOG.error("LogicalLink '" + curLogicalLink.getLogicalLinkNameOrEcuName() + "' konnte durch Scheduler nicht geoeffnet werden.");
				int errorCode = 4004;
				if (curLogicalLink.getEcfErrorCode() != 0) {
					errorCode = curLogicalLink.getEcfErrorCode();
				}
				EcuComSchedulerException ex = new EcuComSchedulerException("LogicalLink '" + curLogicalLink.getLogicalLinkNameOrEcuName()
						+ "' konnte durch Scheduler nicht geoeffnet werden.", errorCode);

				// setzen des Jobstatus auf ERROR und Callback aufrufen
				job.setJobState(LogicalLinkJobState.STATE_ERROR);
				job.setJobException(ex);
				job.dispatchHandleException(ex);
			}
		}

		// The job starts only if no link set it to ERROR. Its start time is stored in milliseconds
		// since the epoch.
		if (job.getJobState() == LogicalLinkJobState.STATE_RUNNING) {
			job.setStartTimeExecution((new Date()).getTime());

			// job durch dispatcher starten
			job.startJob();
		}
	}

	/**
	 * Prueft, ob erforderliche LL's fuer den Job bereits geoeffnet sind.
	 * 
	 * @param job der zu pruefende Job
	 * @return true, wenn alle benoetigten Logical Links fuer diesen Job geoeffnet sind, andernfalls false
	 */
	private boolean logicalLinksOpened(IEcuComInternalJob job) {
		// This is false once the dispatcher is stopped, so callers take the path that opens links,
		// which itself checks alive.
		return this.alive ? EcuComInternalJob.logicalLinksOpened(job) : false;
	}

	/**
	 * Wartet auf ein ChangeEvent und aktualisiert anschliessend die DispatcherList mit dem aktuellen Zustand der
	 * SchedulerList
	 * 
	 */
	private void waitForChangeEvent() {
		synchronized (this.stateMonitor) {
			try {
				// Um zu verhindern, dass ein change Event verloren geht, warten wir immerhin
				// eine festgelegte Zeit
				this.stateMonitor.wait(WAIT_TIMEOUT);
				if (this.alive) {
					// The job list is refreshed after every wake-up or timeout, but only while
					// running. An interrupt skips the refresh and is not re-raised.
					this.jobScheduler.refreshJobList(false);
				}
			}
			catch (InterruptedException e) {
				LOG.info("Dispatcher-Thread wurde unterbrochen.");
			}
		}
	}

	/**
	 * Wartet so lange, bis für den uebergebenen EcuComInternalJob keines der benoetigten LL's von anderen Jobs benutzt
	 * wird.
	 * 
	 * @param newJob Der Job, in dessen Kontext gewartet wird.
	 */
	private void waitUntilEcusUnused(IEcuComInternalJob newJob) {
		List<String> ecuNames = newJob.getEcuNames();

		for (String ecuName : ecuNames) {
			EcuComSchedulerLogicalLink curLogicalLink = newJob.getLogicalLink(ecuName);

			// LL offen, aber Job noch anderweitig am Laufen? dann warten
			while (ResourceHandler.isAnotherJobRunningForECU(curLogicalLink) && (newJob.getJobState() == LogicalLinkJobState.STATE_WAITING)) {
				this.waitForChangeEvent();

				if (!this.alive) {
					return;
				}
			}

			// Variantenselektion
			if (newJob.isDoVariantSelectionSet()) {
				IManagedLogicalLink ecuComDiagLogicalLink = curLogicalLink.getDiagLogicalLink();
				// Variant selection runs at most once per diagnostic link, the first time a job
				// requests it.
				if (!ecuComDiagLogicalLink.isVariantSelectionDone()) {
					LOG.debug("Variantenselektion noch nicht getan fuer: " + ecuComDiagLogicalLink.getLogicalLinkName());
					ecuComDiagLogicalLink.doVariantSelection();
				}
			}
		}
	}

	/**
	 * Wartet so lange, bis alle Ressourcen frei sind, die fuer den Job erforderlich sind.
	 * 
	 * @param job the EcuComInternalJob on which we are waiting.
	 */
	private void waitUntilResourcesAvailable(IEcuComInternalJob job) {
		// The wait ends when resources are free, when the job leaves WAITING, or on shutdown. Each
		// pass waits up to 3 s.
		while (this.alive && !this.resourceHandler.resourcesAvailable(job) && (job.getJobState() == LogicalLinkJobState.STATE_WAITING)) {
			this.waitForChangeEvent();
		}
	}

	protected void setEnableSwitchToExtendedSession(boolean enable) {
		// The flag is only stored here; the dispatcher itself never reads it.
		this.enableSwitchToExtendedSession = enable;
	}
	
	protected boolean isEnableSwitchToExtendedSessionSet() {
		return this.enableSwitchToExtendedSession;
	}
}
