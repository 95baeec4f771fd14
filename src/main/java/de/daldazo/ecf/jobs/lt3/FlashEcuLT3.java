package de.daldazo.ecf.jobs.lt3;

import asam.d.MCDDbFlashJob;
import asam.d.MCDDbFlashSession;
import asam.d.MCDDbFlashSessions;
import asam.d.MCDDbLocation;
import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDLogicalLink;
import asam.d.MCDResult;
import asam.d.MCDResults;

import de.daldazo.ecf.jobs.ProgressPublisher;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkLT3;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComMcdJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.lt3.IFlashEcu;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterComplex;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterField;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterSimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This MCD-Wrapper class handles all concering the FlashEcu Job.
 *
 */
public class FlashEcuLT3 extends EcuComMcdJobLT3 implements IFlashEcu {

    private static final Log LOG = LogFactory.getLog(FlashEcuLT3.class);

    /**
     * Static part concerning the job to wrap (job name or technical name of a flashing function)
     */
    private static final String JOB_SHORT_NAME = "FlashEcu";
    private static final String JOB_LONG_NAME = "Flash Ecu";
    private static final String JOB_DESC = "Job zur Ausfuehrung des MCD-Flashjobs.";

    private static final String ODX_JOB_NAME_SUPPORTED_FNCTS = "JobGetSuppFncts";
    private static final String ODX_PARAM_NAME_ALL_SUPPORTED_FNCTS = "suppFunctions";
    private static final String ODX_PARAM_NAME_MCD_NAME_OF_SUPPORTED_FNCT = "mcdName";
    private static final String ODX_SHORT_NAME_SUPPORTED_FNCT_FLASHJOB = "FLASHJOB";

    // MCD Job to wrap
    private MCDFlashJob mcdFlashJob = null;

    // The current flashsession
    private String flashSession = "";

    private final ProgressPublisher progressPublisher; //Ausgabe von Fortschrittsdaten

    // Flag - true, wenn die SessionId manuell gesetzt wurde
    private boolean isFlashSessionSetManually = false;

    /**
     * Liste mit den verfuegbaren flashbaren Funktionen
     */
    private List<String> supportedFncts = new ArrayList<String>();

    /**
     * Constructor. Hook the MCD Flash Job to a Logical Link
     * If flashSession == null then using first flash sesseion.
     *
     * @param parentLogicalLink The Logical Link
     * @throws de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException thrown in case of any error
     */
    public FlashEcuLT3(EcuComDiagLogicalLinkLT3 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);

        // Prüfung der Flashbarkeit
        if (!getSuppFncts().contains(ODX_SHORT_NAME_SUPPORTED_FNCT_FLASHJOB)) {
            // Field initializers run only after super() returns, so the supported-functions lookup
            // happens here, after the parent link is set. A link that cannot report its supported
            // functions yields an empty list and also fails this check.
            final String message = "ECU über LogicalLink " + parentLogicalLink.getLogicalLinkName() + " ist nicht flashbar! Breche Instanziierung des Flash-Job ab!";
            LOG.error(message);
            throw new EcuComException(message, 3044);
        }

        // This is only reached when the ECU lists FLASHJOB, so a rejected link never gets a
        // progress publisher.
        this.progressPublisher = ProgressPublisher.create(this);

        // Setzen der ersten verfuegbaren Flash-Session, falls nicht schon gesetzt
        if (mcdFlashJob == null) {
            // mcdFlashJob is always null here: its field initializer runs after super(), so this
            // block runs on every construction.
            LOG.info("Setze automatisch erste FlashSession.");

            // Abfragen der FlashSessions bei einem LogicalLink
            final List<String> sessionNames = getParentLogicalLink().getFlashSessionNames();
            // With no session or with several sessions, the constructor still returns normally but
            // without a flash job. executeJobSync then tries setFirstFlashSession, which throws in
            // the same situations.
            if (sessionNames == null || sessionNames.size() == 0) {
                LOG.error("Keine FlashSession gefunden.");
                LOG.error("Flash-Job wurde nicht initialisiert");
                // Abbruch der Instanziierung weil es keine Flash-Sessions gibt
                return;
            } else if (sessionNames.size() > 1) {
                LOG.error("Es stehen " + sessionNames.size() + " Flashsessions zur Verfügung.");
                LOG.error("Bei mehr als einer Session ist das Starten des Flashvorgang untersagt.");
                // Abbruch der Instanziierung weil die Flash-Sessions nicht  eindeutig sind
                return;
            }

            // Setze die erste FlashSession
            final String sessionName = sessionNames.get(0);
            LOG.info("Set Flash-Session = <" + sessionName + ">");
            // A failure here is only logged, and the object stays usable without a job. The cause
            // is kept through setLastError inside setFlashSession.
            if (!this.setFlashSession(sessionName)) {
                LOG.error("Flash-Job konnte nicht initialisiert werden");
            }
        }

    }

    /**
     * @see IEcuComMcdJob.getDescription
     */
    @Override
    public String getDescription() {
        return JOB_DESC;
    }

    /**
     * @see IEcuComMcdJob.getLongName
     */
    @Override
    public String getLongName() {
        return JOB_LONG_NAME;
    }

    /**
     * @see IEcuComMcdJob.getShortName
     */
    @Override
    public String getShortName() {
        return JOB_SHORT_NAME;
    }

    /**
     * Execute the job in synchron mode
     *
     * @return List of the responses (in case of error this list is empty) See error code.
     */
    @Override
    public List<IEcuComDiagResponse> executeJobSync() {

        // Wenn keine aktive Session gesetzt ist, setzen wir die erste verfuegbare Session
        if (mcdFlashJob == null) {
            // setFirstFlashSession either leaves mcdFlashJob non-null or throws, so the code below
            // never runs without a job.
            setFirstFlashSession();
        }

        // Ausfuehren des Jobs
        List<IEcuComDiagResponse> responses = null;
        try {
            // Start and finish are paired by the inner finally, so listeners get progressFinish
            // even when the MCD call throws.
            this.progressPublisher.progressStart();
            try {
                // MCD ausfuehren
                mcdFlashJob.executeAsync();

                // Wartestruktur fuer Statuswechsel
                int jobState = mcdFlashJob.getState();
                LOG.info("Fortschritt = <" + mcdFlashJob.getProgress() + ">");

                // Event auslesen, solange sdie MCD nicht fertig ist
                while (jobState != 25089) {

                    // The state is polled every 500 ms, and the loop ends only when getState
                    // returns 25089. The state is read before publishing and sleeping, so one more
                    // progress event and one more sleep follow the final state.
                    jobState = mcdFlashJob.getState();
                    this.progressPublisher.progressPercent(mcdFlashJob.getProgress());
                    FrameworkUtils.sleep(500);
                }
            } finally {
                this.progressPublisher.progressFinish();
            }

            // Auslesen der Ergebnisse
            final MCDResults mcdResults = mcdFlashJob.fetchResults(0);
            final long resultCount = mcdResults.getCount();
            // Only the last result is evaluated. With three results, index 2 is read and the
            // others are ignored.
            final MCDResult mcdResult = mcdResults.getItemByIndex(resultCount - 1);
            responses = new ArrayList<IEcuComDiagResponse>();

            if (mcdResult.hasError()) {
                // Fehler in der Resultobjektliste
                LOG.error("Result ist fehlerhaft");
                setLastError(new EcuComDiagError(mcdResult.getError()));
                // On any failure the caller receives an empty list. The cause is available through
                // the last error or the job status code.
                responses.clear();
            } else if (parseMCDResult(mcdResult)) {
                // Status code 0 is set only when the result parses. On error paths the code is
                // left unchanged.
                setJobStatusCode(EcuComErrors.OKAY);
                responses = getEcuComDiagResponses();
            } else {
                responses.clear();
            }
        } catch (MCDException ex) {
            // in case of error an exception will be thrown
            LOG.error("Fehler bei Ausfuehrung des Flash-Jobs fuer Flash-Session = <"
                    + this.flashSession + ">: " + CommonMcd.mkString(ex));

            // When this is thrown, progressFinish has already run in the inner finally.
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex,
                    1009);
        }

        // Callers get a read-only view, so they cannot change the list returned here.
        return Collections.unmodifiableList(responses);
    }

    /**
     * Diese Operation erstellt den Flash Job mit der ersten uebergebenen Flash Session.
     */
    private void setFirstFlashSession() {
        // die aktive FlashSession ist nicht gesetzt
        LOG.info("Ausfuehren des FlashJobs ohne aktives Setzen einer FlashSession.");

        // Automatisches Setzen der ersten verfuegbaren FlashSession
        LOG.info("Setze automatisch erste FlashSession.");
        final List<String> sessionNames = getParentLogicalLink().getFlashSessionNames();
        if (sessionNames == null || sessionNames.size() == 0) {
            LOG.error("Keine FlashSession gefunden.");
            LOG.error("Flash-Job wurde nicht initialisiert");
            throw new EcuComProgramViolationException("Flash-Job wurde nicht initialisiert", 1008);
        } else if (!(this.isFlashSessionSetManually) && sessionNames.size() > 1) {
            LOG.error("Es stehen " + sessionNames.size() + " Flashsessions zur Verfügung.");
            LOG.error("Bei mehr als einer Session ist das Starten des Flashvorgang untersagt.");
            throw new EcuComProgramViolationException("Nicht eindeutige Flashsession.",
                    3026);
        }

        final String sessionName = sessionNames.get(0);
        LOG.info("Set Flash-Session = <" + sessionName + ">");
        // The return value is ignored here; failure is detected by the null check below.
        this.setFlashSession(sessionName);
        if (mcdFlashJob == null) {
            LOG.error("Flash-Job wurde nicht initialisiert");
            throw new EcuComProgramViolationException("Flash-Job wurde nicht initialisiert",
                    1008);
        }
    }

    /**
     * Setzen einer Flashsession.
     * Mit Hilfe des Namens der Flash-Session wird ein Job erzeugt, welcher die entsprechenden Parameter an
     * das Steuergeraet uebermittelt.
     * Alle zuordenbaren Sessionnamen koennen ueber die Funktion getFlashSessionNames am LogicalLink
     * abgefragt werden.
     *
     * @param sessionName : Name der Flash-Session
     * @return true wenn die Flashsession erfolgreich gesetzt werden konnte, false im Fehlerfall
     */
    public final boolean setFlashSession(String sessionName) {

        // The name is stored before the attempt, so after a failure getFlashSession returns the
        // name that failed.
        this.flashSession = sessionName; //Setze den FlashSession-String
        // Clearing the job first means a failed switch never leaves the previous session's job in
        // place.
        this.mcdFlashJob = null;

        try {
            // Hole den MCD-LL
            final EcuComDiagLogicalLinkLT3 diagLogicalLink = (EcuComDiagLogicalLinkLT3) getParentLogicalLink();
            final MCDLogicalLink mcdLogicalLink = diagLogicalLink.getMcdLogicalLink();

            // Hole das Location Object, um DB-Objects anzufragen
            final MCDDbLocation mcdDbLocation = mcdLogicalLink.getDbObject().getDbLocation();

            // Hole die FlashSessions
            final MCDDbFlashSessions mcdDbFlashSessions = mcdDbLocation.getDbFlashSessions();

            final MCDDbFlashSession mcdDbFlashSession = mcdDbFlashSessions.getItemByName(this.flashSession);

            // Hole den MCDDbFlashJob der MCDDbFlashSession
            final MCDDbFlashJob mcdDbFlashJob = mcdDbFlashSession.getDbFlashJob();
            LOG.info(mcdDbFlashJob.getShortName());

            // Erstelle ein MCD-DiagPrimitive Objekt anhand des zugehoerigen DB-Job-Objektes
            this.mcdFlashJob = (MCDFlashJob) mcdLogicalLink.createDiagComPrimitiveByDbObject(mcdDbFlashSession.getDbFlashJob());
            // The primitive is created from the session's DB job and then bound to the same
            // session.
            this.mcdFlashJob.setSession(mcdDbFlashSession);

            //Setze die Parameter des abgeleiteten Jobs
            this.initializeJob(this.mcdFlashJob);

            // This is set on every successful call, including the automatic selection in the
            // constructor and in setFirstFlashSession. It is not limited to calls from outside.
            this.isFlashSessionSetManually = true;
            return true;
        } catch (MCDException ex) {
            LOG.error("Fehler bei der Erstellung des Flash-Jobs fuer Flash-Session = <" + this.flashSession
                    + ">: " + CommonMcd.mkString(ex));
            this.mcdFlashJob = null;
            setLastError(new EcuComDiagError(ex));
            this.isFlashSessionSetManually = false;
            return false;
        } catch (EcuComMcdException ex) {
            LOG.error("Fehler der Initialisierung des Flash-Jobs fuer Flash-Session = <" + this.flashSession + ">");
            this.mcdFlashJob = null;
            setLastError(new EcuComDiagError(ex));
            this.isFlashSessionSetManually = false;
            return false;
        }
    }

    /**
     * Get the job assigned flash session.
     *
     * @return the current flash session.
     */
    public String getFlashSession() {
        return this.flashSession;
    }

    /**
     * Remove the currently assigned event listener.
     */
    public void removeEventListener() {
        this.progressPublisher.removeEventListener();
    }

    /**
     * Ein Listener für das Beobachten des Fortschritts des Job wird gesetzt.
     *
     * @param listener Objekt welches ein Observer des Jobs wird
     *
     * @return true, if set.
     */
    public boolean setEventListener(IEcuComMcdJobEventListener listener) {
        return this.progressPublisher.setEventListener(listener);
    }

    /**
     * Liste mit den verfuegbaren flashbaren Funktionen.
     * Wenn die Liste noch nicht gesetzt wurde, wird sie ausgelesen.
     *
     * @return Liste mit den verfuegbaren flashbaren Funktionen
     */
    private List<String> getSuppFncts() {
        // Only a non-empty list counts as cached. If the link has no such job or the read fails,
        // the empty result causes a new query on every call.
        if ((this.supportedFncts == null) || this.supportedFncts.isEmpty()) {
            supportedFncts = readSuppFncts();
        }
        return supportedFncts;
    }

    /**
     * Liest die Liste der verfügbaren, flashnaren Funktionen aus.
     * Hierbei wird die Logik der Steuerung angefragt.
     *
     * @return Liste mit den verfuegbaren flashbaren Funktionen
     */
    private List<String> readSuppFncts() {

        final EcuComDiagLogicalLinkLT3 ll = getLogicalLinkLT3();
        LOG.debug("Auslesen der SupportedFunctions für LT3-LogicalLink " + ll.getLogicalLinkName());

        IEcuComMcdJob job = null;

        // Prüfe, ob der LogicalLink einen Job zum Auslesen der SupportedFunctions bietet
        if (!ll.getEcuComMcdJobNames().contains(ODX_JOB_NAME_SUPPORTED_FNCTS)) {
            LOG.warn("LogicalLink bietet keinen Job zum Auslesen der SupportedFunctions an.");
            // This shared immutable list is stored in supportedFncts, so the list must never be
            // added to.
            return Collections.EMPTY_LIST;
        }

        // Job erzeugen
        try {
            job = ll.createEcuComMcdJob(ODX_JOB_NAME_SUPPORTED_FNCTS);
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            LOG.error("Der Job zum Auslesen der SupportedFunctions konnte nicht erzeut werden");
            setLastError(new EcuComDiagError(e));
            return Collections.EMPTY_LIST;
        }

        // Job zum Auslesen der SupportedFunctions ausfuehren

        List<IEcuComDiagResponse> responses = new ArrayList<IEcuComDiagResponse>();
        try {
            // This runs a separate job on the same link. Its own exceptions are caught below and
            // turned into an empty list.
            responses = job.executeJobSync();
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            LOG.error("Der Job zum Auslesen der SupportedFunctions konnte nicht ausgeführt werden");
            setLastError(new EcuComDiagError(e));
            return Collections.EMPTY_LIST;
        }

        // Auswertung der Job-Response
        if (job.isErrorOccurred() || job.getJobStatusCode() != EcuComErrors.OKAY
                || responses.size() != 1 || responses.get(0).isErrorOccurred()
                || !responses.get(0).isAcknowledged()) {
            LOG.error("SupportedFunctions konnten nicht ausgelesen werden; Status der Ausführung:");
            LOG.error("- isErrorOccurred?             : " + job.isErrorOccurred());
            LOG.error("- jobStatusCode                : " + job.getJobStatusCode() + "=" + EcuComErrors.getErrorName(job.getJobStatusCode()));
            LOG.error("- responseCount                : " + responses.size());
            if (!responses.isEmpty()) {
                LOG.error("- isErrorOccurred in Response? : " + responses.get(0).isErrorOccurred());
                LOG.error("- negative Response?           : " + responses.get(0).isAcknowledged());
            }
            return Collections.EMPTY_LIST;
        }

        // Lesen der Parameter-Liste aus der Response
        final IEcuComDiagResponse response = responses.get(0);
        // The parameter is assumed to be a field. Each of its entries must be a complex parameter
        // holding a simple mcdName value, because the casts below rely on that.
        final IEcuComDiagResponseParameterField field = (IEcuComDiagResponseParameterField) response.getParameterByName(ODX_PARAM_NAME_ALL_SUPPORTED_FNCTS);
        final List<IEcuComDiagResponseParameter> suppFcns = field.getParameters();

        final List<String> suppFcnsStringList = new ArrayList<String>();
        for (IEcuComDiagResponseParameter p : suppFcns) {
            // Durchreichen der geschachtelten structs (name + value) - hier wird der name spezifiziert
            final IEcuComDiagResponseParameter nameParam = ((IEcuComDiagResponseParameterComplex) p).getParameterByName(ODX_PARAM_NAME_MCD_NAME_OF_SUPPORTED_FNCT);
            // Auslesen des Wertes des Strings
            final String name = ((IEcuComDiagResponseParameterSimple) nameParam).getValueAsString();
            //Ergebnis ablegen
            suppFcnsStringList.add(name);
        }

        // The names are returned in the order of the response, and duplicates are kept.
        LOG.debug("SupportedFunctions erfolgreich ausgelesen: " + suppFcnsStringList);

        return suppFcnsStringList;
    }
}
