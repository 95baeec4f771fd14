/*
 * Wraps an MCD flash job so that it runs synchronously as a framework job on a UDS logical link.
 * The constructor and executeJobSync both try to pick the link's flash session automatically, and
 * they do so only when exactly one session exists. setFlashSession builds the MCD flash job for a
 * named session and records whether that worked. executeJobSync starts the job between
 * startCommControl and stopCommControl, polls its state and progress every 500 ms, reports
 * progress to the optional listener, and then parses the last result into responses. The
 * mcdFlashJob field is the shared state, and null means no usable job exists yet.
 */
package de.daldazo.ecf.jobs.uds;

import asam.d.MCDDbFlashJob;
import asam.d.MCDDbFlashSession;
import asam.d.MCDDbFlashSessions;
import asam.d.MCDDbLocation;
import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDLogicalLink;
import asam.d.MCDResult;
import asam.d.MCDResults;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.events.EcuComProgressFinishedEvent;
import de.daldazo.ecf.events.EcuComProgressInfoEvent;
import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComMcdJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComProgressFinishedEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComProgressInfoEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds.IFlashEcu;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Flash-Job (Wrapper für MCDFlashJob).
 */
public class FlashEcu extends EcuComMcdJob implements IFlashEcu {
    /**
     * Logger for this class
     */
    private static final Log LOG = LogFactory.getLog(FlashEcu.class);
    private static final String JOB_SHORT_NAME = "FlashEcu";
    private static final String JOB_LONG_NAME = "Flash Ecu";
    private static final String JOB_DESC = "Job zur Ausfuehrung des MCD-Flashjobs.";

    /**
     * Created by setFlashSession and set back to null whenever creation or initialization fails,
     * which executeJobSync takes as the signal to pick a session again.
     */
    private MCDFlashJob mcdFlashJob = null;
    /**
     * Name last passed to setFlashSession. It is kept even when creating the job failed, so error
     * logs can still show it.
     */
    private String flashSession = "";
    /**
     * Holds at most one listener; setEventListener will not replace an existing one until
     * removeEventListener clears it.
     */
    private IEcuComMcdJobEventListener eventListener = null;
    /**
     * Set to true only after setFlashSession succeeded and to false on any failure there;
     * executeJobSync consults it before rejecting a list with several sessions.
     */
    private boolean isFlashSessionSetManually = false;

    /**
     * Konstruktor
     * 
     * @param parentLogicalLink logicalLink, auf dem der Job ausgeführt werden
     *            soll
     * @throws EcuComException Fehler im Framework
     */

    public FlashEcu(EcuComDiagLogicalLinkUDS parentLogicalLink) throws EcuComException {
        // Failures during automatic selection here are only logged before returning, so the object
        // is still built with mcdFlashJob null and the problem surfaces as an exception later in
        // executeJobSync.
        super(parentLogicalLink);
        if (mcdFlashJob == null) {
            LOG.info("Setze automatisch erste FlashSession."); //$NON-NLS-1$

            // With zero sessions nothing can be chosen, and with more than one the choice would be
            // ambiguous, so in both cases no session is set.
            List<String> sessionNames = getParentLogicalLink().getFlashSessionNames();
            if (sessionNames == null || sessionNames.size() == 0) {
                LOG.error("Keine FlashSession gefunden."); //$NON-NLS-1$
                LOG.error("Flash-Job wurde nicht initialisiert"); //$NON-NLS-1$
                return;
            }
            if (sessionNames.size() > 1) {
                LOG.error("Es stehen " + sessionNames.size() + " Flashsessions zur Verfügung."); //$NON-NLS-1$ //$NON-NLS-2$
                LOG.error("Bei mehr als einer Session ist das Starten des UDS-Flashvorgang untersagt."); //$NON-NLS-1$
                return;
            }

            // Exactly one session remains at this point, so index 0 is the only candidate; a false
            // return means creation or initialization failed and lastError was already set.
            String sessionName = sessionNames.get(0);
            LOG.info("Set Flash-Session = <" + sessionName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
            if (setFlashSession(sessionName) == false) {
                LOG.error("Flash-Job konnte nicht initialisiert werden"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Jobbeschreibung
     */
    @Override
    public String getDescription() {
        return JOB_DESC;

    }

    /**
     * Langbezeichnung des Jobs
     */
    @Override
    public String getLongName() {
        return JOB_LONG_NAME;
    }

    /**
     * Job-Bezeichnung
     */
    @Override
    public String getShortName() {
        return JOB_SHORT_NAME;
    }

    /**
     * Wrapper zur Ausführung des MCD-FlashJobs
     */
    @Override
    public List<IEcuComDiagResponse> executeJobSync() {
        // Lazy selection repeats the constructor's logic but throws
        // EcuComProgramViolationException instead of returning, with code 1008 when no job could
        // be made and 3026 when the session list is ambiguous.
        if (mcdFlashJob == null) {
            LOG.info("Ausfuehren des FlashJobs ohne aktives Setzen einer FlashSession."); //$NON-NLS-1$
            LOG.info("Setze automatisch erste FlashSession."); //$NON-NLS-1$

            List<String> sessionNames = getParentLogicalLink().getFlashSessionNames();
            if (sessionNames == null || sessionNames.size() == 0) {
                LOG.error("Keine FlashSession gefunden."); //$NON-NLS-1$
                LOG.error("Flash-Job wurde nicht initialisiert"); //$NON-NLS-1$
                throw new EcuComProgramViolationException("Flash-Job wurde nicht initialisiert", 1008); //$NON-NLS-1$
            }
            // Several sessions are rejected unless a session was set successfully before; for
            // example, three sessions and no earlier successful setFlashSession call lead to the
            // 3026 exception.
            if (isFlashSessionSetManually == false && sessionNames.size() > 1) {
                LOG.error("Es stehen " + sessionNames.size() + " Flashsessions zur Verfügung."); //$NON-NLS-1$ //$NON-NLS-2$
                LOG.error("Bei mehr als einer Session ist das Starten des UDS-Flashvorgang untersagt."); //$NON-NLS-1$
                throw new EcuComProgramViolationException("Nicht eindeutige Flashsession.", 3026); //$NON-NLS-1$
            }

            String sessionName = sessionNames.get(0);
            LOG.info("Set Flash-Session = <" + sessionName + ">"); //$NON-NLS-1$ //$NON-NLS-2$
            // The boolean result is ignored here; success is checked instead by testing
            // mcdFlashJob for null right after.
            setFlashSession(sessionName);
            if (mcdFlashJob == null) {
                LOG.error("Flash-Job wurde nicht initialisiert"); //$NON-NLS-1$
                throw new EcuComProgramViolationException("Flash-Job wurde nicht initialisiert", 1008); //$NON-NLS-1$
            }
        }

        // Records whether communication control is running, so that the catch block calls
        // stopCommControl only when startCommControl has run and stopCommControl has not run yet.
        boolean commControlActive = false;
        try {
            // Initiale Fortschrittsinfo
            if (getEventListener() != null) {
                // A progress of 0 is sent before the job starts, so the listener receives a
                // starting value even if the first poll already reports more.
                IEcuComProgressInfoEvent event = new EcuComProgressInfoEvent(0);
                getEventListener().onProgressInfo(event);
            }

            // Communication control is started and given the job before executeAsync, so it is
            // active for the whole flash run.
            startCommControl();
            commControlActive = true;
            // Start Flash Job
            mcdFlashJob.executeAsync();

            int jobState = mcdFlashJob.getState();
            int progress = 0;
            // Starts at -1 so that the first polled value, even 0, counts as a change and is
            // reported once; after that only changed values are reported.
            int oldProgress = -1;
            LOG.info("Fortschritt = <" + mcdFlashJob.getProgress() + ">"); //$NON-NLS-1$ //$NON-NLS-2$

            // Warten, bis der Job den Endzustand erreicht
            while (jobState != 25089) {
                // Progress and state are read on each pass, and then the thread sleeps 500 ms, so
                // a job that runs 10 s gives about 20 polls; there is no timeout, and the loop
                // ends normally only when the state reads 25089.
                progress = mcdFlashJob.getProgress();
                jobState = mcdFlashJob.getState();

                if (getEventListener() != null && progress != oldProgress) {
                    IEcuComProgressInfoEvent event = new EcuComProgressInfoEvent(progress);
                    getEventListener().onProgressInfo(event);
                }

                oldProgress = progress;
                FrameworkUtils.sleep(500);
            }
            // The finished event fires before communication control stops and before results are
            // read, so listeners are notified even when the result later turns out to be faulty.
            if (getEventListener() != null) {
                IEcuComProgressFinishedEvent event = new EcuComProgressFinishedEvent();
                getEventListener().onProgressFinished(event);
            }

            stopCommControl();
            commControlActive = false;

            // Get Results of Flash Job
            MCDResults mcdResults = mcdFlashJob.fetchResults(0);
            // Only the last result is evaluated, at index count minus one; with three results,
            // index 2 is read.
            long resultCount = mcdResults.getCount();

            MCDResult mcdResult = mcdResults.getItemByIndex(resultCount - 1);

            // A faulty result stores the MCD error as lastError and returns a new, modifiable
            // empty list, and the job status code is not set to OKAY on this path.
            if (mcdResult.hasError()) {
                LOG.error("Result ist fehlerhaft"); //$NON-NLS-1$
                setLastError(new EcuComDiagError(mcdResult.getError()));

                List<IEcuComDiagResponse> emptyList = new ArrayList<IEcuComDiagResponse>();
                emptyList.clear();
                return emptyList;
            }

            // parseMCDResult from the base class fills the response list; on success the caller
            // gets a read-only view of that list, and on failure an empty list.
            if (parseMCDResult(mcdResult)) {
                setJobStatusCode(EcuComErrors.OKAY);

                return Collections.unmodifiableList(getEcuComDiagResponses());
            } else {
                List<IEcuComDiagResponse> emptyList = new ArrayList<IEcuComDiagResponse>();
                emptyList.clear();
                return emptyList;
            }
        } catch (MCDException ex) {
            // On an MCD failure, communication control is stopped only if it is still running, and
            // then the exception is wrapped with code 1009 and rethrown.
            LOG.error("Fehler bei Ausfuehrung des Flash-Jobs fuer Flash-Session = <" //$NON-NLS-1$
                    + flashSession + ">: " + CommonMcd.mkString(ex)); //$NON-NLS-1$
            if (commControlActive) {
                stopCommControl();
            }
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 1009);
        }
    }

    /**
     * Setzt den Namen der im MCD definierten FlashSession fuer die Erstellung
     * des internen MCD-FlashJobs und initialisiert diesen.
     * 
     * @param newFlashSession Name der FlashSession
     * @return true, wenn die FlashSession gefunden wurde und der Job
     *         erfolgreich initialisiert werden konnte.
     */
    public final boolean setFlashSession(String newFlashSession) {
        boolean retVal = false;

        // The previous job is dropped before anything else, so a failed switch never leaves the
        // previous session's job in use; every failure path also clears the manual flag and stores
        // the error in lastError.
        flashSession = newFlashSession;
        mcdFlashJob = null;
        try {
            EcuComDiagLogicalLinkUDS diagLogicalLink =
                (EcuComDiagLogicalLinkUDS) getParentLogicalLink();

            MCDLogicalLink mcdLogicalLink = diagLogicalLink.getMcdLogicalLink();
            // The database chain goes from the link's database object to its location, then to the
            // named session and that session's flash job; the primitive is created from that
            // database job and then bound to the same session.
            MCDDbLocation mcdDbLocation = mcdLogicalLink.getDbObject().getDbLocation();
            MCDDbFlashSessions mcdDbFlashSessions = mcdDbLocation.getDbFlashSessions();
            MCDDbFlashSession mcdDbFlashSession = mcdDbFlashSessions.getItemByName(flashSession);
            MCDDbFlashJob mcdDbFlashJob = mcdDbFlashSession.getDbFlashJob();
            LOG.info(mcdDbFlashJob.getShortName());
            mcdFlashJob =
                (MCDFlashJob) mcdLogicalLink.createDiagComPrimitiveByDbObject(mcdDbFlashSession
                    .getDbFlashJob());

            mcdFlashJob.setSession(mcdDbFlashSession);

            // initializeJob from the base class may throw EcuComMcdException, which is handled
            // below in the same way as an MCD failure.
            initializeJob(mcdFlashJob);
            retVal = true;
            isFlashSessionSetManually = true;
        } catch (MCDException ex) {
            LOG.error("Fehler bei der Erstellung des Flash-Jobs fuer Flash-Session = <" //$NON-NLS-1$
                + flashSession + ">: " + CommonMcd.mkString(ex)); //$NON-NLS-1$
            mcdFlashJob = null;
            setLastError(new EcuComDiagError(ex));
            isFlashSessionSetManually = false;
        } catch (EcuComMcdException ex) {
            LOG.error("Fehler der Initialisierung des Flash-Jobs fuer Flash-Session = <" //$NON-NLS-1$
                + flashSession + ">"); //$NON-NLS-1$
            mcdFlashJob = null;
            setLastError(new EcuComDiagError(ex));
            isFlashSessionSetManually = false;
        }
        return retVal;
    }

    /**
     * Liefert den zuletzt gesetzten Namen der FlashSession.
     * 
     * @return Name der FlashSession
     */
    public String getFlashSession() {
        return flashSession;
    }

    public void removeEventListener() {
        eventListener = null;
    }

    /**
     * Returns false and keeps the current listener when one is already set, so a caller must call
     * removeEventListener before registering another.
     */
    public boolean setEventListener(IEcuComMcdJobEventListener listener) {
        if (eventListener == null) {
            eventListener = listener;
            return true;
        }

        return false;
    }

    protected IEcuComMcdJobEventListener getEventListener() {
        return eventListener;
    }

    private void startCommControl() {
        LOG.info(">>> Starte Communication Control"); //$NON-NLS-1$
        // Uses the shared mute handler from Common and passes it the flash job; stopCommControl
        // ends the mute without an argument, so the two calls must come in pairs.
        Common.getFlashMuteHandler().startMute(mcdFlashJob);
        LOG.info(">>> Communication Control gestartet"); //$NON-NLS-1$
    }

    private void stopCommControl() {
        LOG.info(">>> Stoppe Communication Control"); //$NON-NLS-1$
        Common.getFlashMuteHandler().stopMute();
        LOG.info(">>> Communication Control gestoppt"); //$NON-NLS-1$
    }
}
