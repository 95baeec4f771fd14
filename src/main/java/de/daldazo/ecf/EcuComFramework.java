/*
 * Acts as the central entry point of the ECU communication framework. The constructor picks and
 * creates an MCD server, hooks up event forwarding, reads the available project names and leaves
 * the object in INITIALIZED. Callers then move it forward with openProject and openVehicle, and
 * back with closeVehicle and closeProject. Most methods compare the current state with an allowed
 * or disallowed set before they touch the server. Opening a vehicle prepares the hardware
 * interface and starts a link-controller thread and a dispatcher, and closing the vehicle stops
 * both before deselecting. Query methods report MCD failures through a stored last error and empty
 * results, while lifecycle methods throw EcuComException wrappers.
 */
package de.daldazo.ecf;

import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.INITIALIZED;
import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.PROJECT_OPENED;
import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.VEHICLE_OPENED;
import static de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates.LOGICALLY_CONNECTED;

import asam.d.MCDDbProject;
import asam.d.MCDDbProjectDescription;
import asam.d.MCDDbProjectDescriptions;
import asam.d.MCDDbVehicleInformation;
import asam.d.MCDDbVehicleInformations;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDProject;
import asam.d.MCDValue;

import de.daldazo.ecf.events.McdEventForwarderImpl;
import de.daldazo.ecf.kdrt.ecuinfo.EcuInformation;
import de.daldazo.ecf.kdrt.ecuinfo.EcuInformations;
import de.daldazo.ecf.kdrt.ecuinfo.KDRT;
import de.daldazo.ecf.linkcontrol.LinkControllerThread;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.odx.EcuComDiagValue;
import de.daldazo.ecf.scheduler.EcuComDispatcher;
import de.daldazo.ecf.scheduler.EcuComScheduler;
import de.daldazo.ecf.server.EcuComMcdServerFactory;
import de.daldazo.ecf.server.EcuComMcdServerType;
import de.daldazo.ecf.trace.EcuComFrameworkTrace;
import de.daldazo.ecf.utils.LogicalLinkUtils;
import de.daldazo.ecf.utils.Option;
import de.daldazo.ecf.utils.Precondition;
import de.daldazo.ecf.utils.concurrent.ExecutorServices;
import de.daldazo.framework.IEcuComFrameworkIntern;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.IReleaseVersions;
import de.daldazo.framework.events.McdEventForwarder;
import de.daldazo.framework.interfaces.VciPowerState;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.trace.BusName;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventConfig;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComNoValidMcdServerFoundException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComConnectedInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceResource;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterfaces;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformations;
import de.daldazo.smardlang.corpext.ecucom.framework.monitor.IEcuComLogicalLinkMonitor;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComFramework implements IEcuComFrameworkIntern {

    /** Logger */
    private static final Log LOG = LogFactory.getLog(EcuComFramework.class);
    /** SGBD version */
    private static final String SGBD_VERSION = "8.06";
    /** State of the framework (1 = initialized, 2 = project opened, 3/4 = vehicle opened) */
    private int ecuComFrameworkState;
    /** ECF's MCD-Server instance */
    private final IEcuComMcdServer mcdServer;
    /** Communication parameter configuration */
    private final EcuComFrameworkComParams comParams;
    /** Logical-link handling */
    private final EcuComLLHandler llHandler;
    /** Error information */
    private EcuComDiagError diagError;
    /** List of all MCD project names. */
    private List<String> mcdProjectNameList;
    /**
     * Created and started by openVehicle and stopped by closeVehicle. It is null until a vehicle
     * has been opened once, and a stopped thread object stays here until the next openVehicle
     * replaces it.
     */
    protected LinkControllerThread linkControllerThread;

    /**
     * These locks are static, so every EcuComFramework instance in the JVM shares them. tearDown
     * nests the vehicle and project locks inside syncTearDown by calling closeVehicle and
     * closeProject.
     */
    private static final Object syncProject = new Object();
    private static final Object syncVehicle = new Object();
    private static final Object syncCreateScheduler = new Object();
    private static final Object syncResetInterface = new Object();
    private static final Object syncTearDown = new Object();

    public EcuComFramework() throws EcuComMcdException, EcuComNoValidMcdServerFoundException {
        // Executor services are started before anything else, and tearDown closes them again in
        // its finally block.
        ExecutorServices.startIfNotRunning();
        final McdEventForwarder generalMCDEventHandler;

        EcuComMcdServerType server;

        // log first version of java
        EcuComFrameworkHelper.logJavaVersions(this.getClass());

        LOG.info("===========================================================");
        LOG.info("ECF-Version = <" + getEcuComFrameworkVersion() + ">");
        getSgbdVersion();
        LOG.info("===========================================================");
        logSysProps();

        // The server type must be chosen before the final mcdServer field can be assigned, and the
        // LL handler and com param store below both depend on that server.
        server = EcuComFrameworkHelper.selectMcdServerType();

        mcdServer = EcuComMcdServerFactory.createEcuComMcdServerInstance(server);
        // The handler receives this before construction has finished, so at this point the state
        // field is still at its default and the project name list is not yet filled.
        llHandler = new EcuComLLHandler(this);
        comParams = new EcuComFrameworkComParams(this.mcdServer);

        generalMCDEventHandler = new McdEventForwarderImpl();

        // A failure to attach the event forwarder aborts construction with an EcuComMcdException
        // carrying code 3045, so no half-built framework is returned.
        try {
            mcdServer.getMcdEvent().setMCDEventForwarder(generalMCDEventHandler);
        } catch (final MCDException ex) {
            LOG.fatal("Ein Fehler ist beim Einhängen des Eventhandlers für das MCDSystem aufgetreten: "
                    + CommonMcd.mkString(ex));
             throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3045);
        }

        // Reading the project names here lets getProjectShortNames work right after construction.
        // A failure in this step also aborts construction, with code 3028.
        this.initializeMcdDbProjectDescriptions();

        // The static Common helper is reset first and only then bound to this instance.
        Common.resetAllComParams();
        Common.init(this);

        this.resetLastError();
        // The state is set last, so it reaches INITIALIZED only when every step above succeeded.
        this.ecuComFrameworkState = INITIALIZED;
    }

    /**
     * Logs selected JVM and OS properties once at start-up. A missing property appears as <null>
     * because string concatenation turns null into the text null.
     */
    private static void logSysProps() {
        LOG.info("System Runtime Properties:");
        LOG.info("file.encoding = <" + System.getProperty("file.encoding") + ">");
        LOG.info("java.home     = <" + System.getProperty("java.home") + ">");
        LOG.info("java.runtime  = <" + System.getProperty("java.runtime.name") + " "
                 +                     System.getProperty("java.runtime.version") + ">");
        LOG.info("os.name       = <" + System.getProperty("os.name") + ">");
        LOG.info("os.arch       = <" + System.getProperty("os.arch") + ">");
        LOG.info("user.name     = <" + System.getProperty("user.name") + ">");
        LOG.info("user.home     = <" + System.getProperty("user.home") + ">");
        LOG.info("user.dir      = <" + System.getProperty("user.dir") + ">");
        LOG.info("user.language = <" + System.getProperty("user.language") + ">");
        LOG.info("===========================================================");
    }

    /**
     * Resets the framework's internal state. An opened vehicle information is
     * closed and the opened project is closed; if no project is open, only the
     * interface is released.
     */
    public boolean tearDown() {
       // The whole teardown runs under syncTearDown. The finally block closes the executor
       // services on every return path, including a failed close. The result is false when closing
       // the vehicle or the project threw an EcuComException; the cause is then stored as the last
       // error.
       try {
          synchronized (syncTearDown) {
            LOG.info("Start, Ecucomframeworkstate: "
                     + EcuComFrameworkHelper.decodeEcuComFrameworkStates(//
                     this.ecuComFrameworkState));

            this.resetLastError();

            boolean result = true;
            boolean projectOpen = true;

            // Traced per state. PROJECT_OPENED only closes the project. VEHICLE_OPENED or
            // LOGICALLY_CONNECTED closes the vehicle, which also unprepares the interface, and
            // then closes the project. INITIALIZED or any other value only unprepares the
            // interface and skips closeProject.
            switch (ecuComFrameworkState) {
            case PROJECT_OPENED:
                break;
            case VEHICLE_OPENED:
            case LOGICALLY_CONNECTED:
                // close opened vehicle information
                try {
                    this.closeVehicle();
                } catch (final EcuComException ex) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
                    LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
                              + ex.getEcfErrorCodeDescription() + ">");
                    LOG.fatal("Fehler bei De-Selektierung der Fahrzeug-Information.");
                    // The exception's cause, not the wrapper, is stored, and teardown still goes
                    // on to closeProject.
                    this.setLastError(new EcuComDiagError(ex.getCause()));
                    result = false;
                }
                break;
            default:
                // no project open: only release the interface
                try {
                    // With no project open there may be no prepared interface, so a failure here
                    // is logged at info level and does not make the result false.
                    this.mcdServer.unprepareInterface();
                } catch (MCDException ex) {
                    LOG.info("unprepareInterface kein Interface frei zu geben!");
                }
                projectOpen = false;
            }// switch

            // After a successful closeVehicle the state is already back at PROJECT_OPENED, which
            // is the only state closeProject accepts.
            if (projectOpen) {
                try {
                    this.closeProject();
                } catch (final EcuComException ex) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
                    LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
                              + ex.getEcfErrorCodeDescription() + ">");
                    LOG.fatal("Fehler beim Schliessen des MCD-Projects.");
                    this.setLastError(new EcuComDiagError(ex.getCause()));
                    result = false;
                }
            }

            LOG.info("Ende");
            return result;
          }
        } finally {
          ExecutorServices.close();
        }
    }

    /**
     * Order matters here. The event forwarder is released first, and if that fails the method
     * returns false without tearing down or uninitialising. Otherwise tearDown runs with its
     * result ignored, and the server's uninitialise result becomes the return value.
     */
    public boolean releaseMCDSystem() {

        // With no MCD system there is nothing to release, so false is returned without changing
        // the framework state.
        if (this.mcdServer.getMcdSystem() == null) {
            LOG.error("No initialised MCD-System found");

            return false; // nothing to release
        }

        LOG.info("releaseMCDEventHandler");

        try {
            this.getEcuComMcdServer().getMcdEvent().releaseMcdEventForwarder();
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));

            // don't release MCD system as this may not work
            return false;
        }

        LOG.info("tearDown");
        this.tearDown();

        LOG.info("uninitializeServer");
        // The return value depends only on uninitializeServer, even when tearDown above reported a
        // failure.
        if (this.getEcuComMcdServer().uninitializeServer()) {
            return true;
        } else {
            LOG.error("MCD-System crashed during uninitialisation");

            return false;
        }
    }

    @Override
    public final IReleaseVersions getReleaseVersions() {
        return getEcuComMcdServer().getReleaseVersions();
    }

    /**
     * Returns a list of all available MCD project names.
     *
     * @return The list of available MCD project names
     *         ({@link #mcdProjectNameList}).
     */
    public List<String> getProjectShortNames() {
        // Returns a read-only view of the current list. setProjectPath replaces the list object,
        // so a view obtained earlier keeps showing the old names.
        return java.util.Collections.unmodifiableList(this.mcdProjectNameList);
    }

    /**
     * Reads a project's version without leaving it open, so only INITIALIZED is allowed. Any
     * MCDException, including one thrown by the selection itself, becomes an EcuComMcdException
     * with code 3003.
     */
    public String getProjectVersion(final String projectName) {
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(
                     this.ecuComFrameworkState, new Integer[] { INITIALIZED });

        try {
            final MCDDbProjectDescription mcdDbProjectDescription = mcdServer.getMcdSystem()
                                                                             .getDbProjectDescriptions()
                                                                             .getItemByName(projectName);

            // Once selected, the project is deselected again in the finally block even when
            // reading the label fails, so the framework stays in INITIALIZED.
            final MCDProject mcdProject = mcdServer.getMcdSystem().selectProject(mcdDbProjectDescription);

            final String mcdProjectVersion;
            try {
                final MCDDbProject mcdDbProject = mcdProject.getDbProject();

                mcdProjectVersion = getEcuComMcdServer().getRevisionLabel(mcdDbProject);

                LOG.info("MCD-Project-Version = <" + mcdProjectVersion + ">");
            } finally {
                this.mcdServer.deselectProject();
            }

            return mcdProjectVersion;
        } catch (final MCDException ex) {
            LOG.fatal("Fehler beim Ermitteln der Version des MCD-Projects <"
                      + projectName
                      + ">: "
                      + CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3003);
        }
    }

    /**
     * Allowed in every state except INITIALIZED. It reads the revision label of the currently
     * selected project through getMcdDbProject, which yields null when that project cannot be
     * read.
     */
    public String getProjectVersion() throws EcuComException {

        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkNotInNotAllowedState(
                this.ecuComFrameworkState, new Integer[] { INITIALIZED });
        return getEcuComMcdServer().getRevisionLabel(getMcdDbProject());
    }

    /**
     * Runs under syncProject and only in INITIALIZED. The state moves to PROJECT_OPENED only after
     * the project is selected and its persistent flash data has been reset.
     */
    public void openProject(final String myProjectName) throws EcuComException {
      synchronized (syncProject) {
        // Parameterprüfung
        final boolean validParam = myProjectName != null && myProjectName.length() > 0;

        // Null and empty names are rejected with code 1001 before the state check. A name made
        // only of spaces has length greater than zero and passes.
        if (!validParam) {
            LOG.error("Argument <projectName> ist ungueltig");
            throw new EcuComArgumentException("Argument <projectName> ist ungueltig.", 1001);
        }

        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(
                         this.ecuComFrameworkState, new Integer[] { INITIALIZED });

        try {
            final long startTime = System.currentTimeMillis();

            LOG.info("==================== OPEN PROJECT ==================== ");

            LOG.info("Oeffne MCD-Project <" + myProjectName + ">");

            final MCDDbProjectDescription mcdDbProjectDescription = mcdServer.getMcdSystem()
                                                                             .getDbProjectDescriptions()
                                                                             .getItemByName(myProjectName);

            // Selecting makes the project current on the MCD system, and getMcdDbProject in the
            // next log line reads it back from there.
            mcdServer.getMcdSystem().selectProject(mcdDbProjectDescription);

            LOG.info("MCD-Project-Version = <"
                     + getEcuComMcdServer().getRevisionLabel(getMcdDbProject()) + ">");

            try {
                // Flash data still marked as loaded is cleared for the newly selected project. If
                // this fails, the project is deselected so the MCD system does not keep a
                // selection while the state stays INITIALIZED, and the error is rethrown with code
                // 3003.
                mcdServer
                    .getMcdFlash()
                    .resetFlashDataLoadedPersitent();
            } catch (EcuComException ex) {
                LOG.fatal("Fehler beim Bereinigen der Flashcontainer des MCD-Projects: "
                        + ex.getMessage());
                mcdServer.getMcdSystem().deselectProject();
                throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3003);
            }

            // startTime and stopTime only feed the log line. For example, 1200 and 1450 log 250
            // ms.
            final long stopTime = System.currentTimeMillis();

            this.ecuComFrameworkState = PROJECT_OPENED;

            LOG.info("MCD-Projekt erfolgreich geoeffnet nach " + (stopTime - startTime) + " ms");
        } catch (final MCDException ex) {
            // Any MCD failure while selecting or reading the project is rethrown with code 3003,
            // including one from the deselect in the flash cleanup branch. The state stays
            // INITIALIZED.
            LOG.fatal("Fehler beim Oeffnen des MCD-Projects: " + CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3003);
        }
      }
    }

    /**
     * Allowed only in PROJECT_OPENED, so an open vehicle must be closed first. On success the
     * state returns to INITIALIZED; a failed deselect leaves the state unchanged and throws code
     * 3004.
     */
    public void closeProject() throws EcuComException {
      synchronized (syncProject) {
        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(
                        this.ecuComFrameworkState, new Integer[] { PROJECT_OPENED });

        try {
            LOG.info("==================== CLOSE PROJECT ==================== ");

            LOG.info("Schliesse MCD-Project");

            this.mcdServer.deselectProject();

            LOG.info("MCD-Project deselektiert");

            LOG.info("Projekt erfolgreich geschlossen");

            this.ecuComFrameworkState = INITIALIZED;
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            LOG.fatal("Fehler beim Schliessen des MCD-Projects: " + ex.getMessage());
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3004);
        }
      }
    }

    /**
     * Lists the short names of the open project's vehicle informations in index order, with no
     * state check. An MCD error is stored as the last error and gives an empty list. Having no
     * project only logs an error and leaves the last error empty, so getLastError alone cannot
     * tell it apart from a project without vehicle informations.
     */
    public List<String> getVehicleShortNames() {
        this.resetLastError();

        try {

            final List<String> list = new ArrayList<String>();

            list.clear();

            if (getMcdDbProject() == null) {
                LOG.error("Ausfuehrung im Systemzustand INITIALIZED nicht moeglich.");
                // This early result and the error result are mutable lists, unlike the
                // unmodifiable list returned on success.
                return list;
            }

            final MCDDbVehicleInformations mcdDbVehicleInformations = getMcdDbProject()
                                                                                 .getDbVehicleInformations();

            // The count is a long while the index is an int; getItemByIndex is called for indexes
            // 0 up to count minus 1.
            final long count = mcdDbVehicleInformations.getCount();

            for (int i = 0; i < count; i++) {
                final MCDDbVehicleInformation vehicleInformation = mcdDbVehicleInformations
                                                                                     .getItemByIndex(i);

                list.add(vehicleInformation.getShortName());
            }
            return java.util.Collections.unmodifiableList(list);
        } catch (final MCDException ex) {
            LOG.error("Fehler bei Abfrage der Fahrzeug-Informationen: " + CommonMcd.mkString(ex));
            this.setLastError(new EcuComDiagError(ex));
            return new ArrayList<String>();
        }
    }

    /**
     * Runs under syncVehicle and requires PROJECT_OPENED. In order, it prepares the hardware
     * interface, selects the vehicle information, syncs tester-present grouping and sets
     * VEHICLE_OPENED. Only after that does it start the link controller thread and the dispatcher.
     */
    public void openVehicle(final String vehicleInformationName) throws EcuComException {
      synchronized (syncVehicle) {
        // Parameterprüfung
        final boolean validParam = vehicleInformationName != null
                                   && vehicleInformationName.length() > 0;

        if (!validParam) {
            LOG.error("Argument <vehicleInformationName> ist ungueltig");
            throw new EcuComArgumentException("Argument <vehicleInformationName> ist ungueltig.", 1001);
        }

        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(
                     this.ecuComFrameworkState, new Integer[] { PROJECT_OPENED });

        // Fetched before the try so the MCDException handler below can check for a vehicle
        // selection and undo it.
        final MCDProject mcdProject = this.mcdServer.getMcdProject();

        try {
            LOG.info("==================== OPEN VEHICLE ==================== ");

            try {
                LOG.info("HW-Schnittstellen initialisieren");

                // Preparation errors are rethrown as a plain EcuComException and bypass the
                // MCDException handler below. No vehicle information is selected yet, so there is
                // nothing to undo.
                this.mcdServer.prepareInterface(false);

                final String pduapi = this.getCurrentPduApi();
                LOG.info("Die Aktive PDU-API: " + pduapi);
            } catch (final MCDException e) {
                final String err = "prepareInterface failed: " + CommonMcd.mkString(e);
                LOG.error(err);
                throw new EcuComException(err);
            } catch (final EcuComException e) {
                LOG.error("prepareInterface failed: " + e );
                throw e;
            }

            LOG.info("Verbindungsbeschreibung fuer Fahrzeug auswaehlen <"
                     + vehicleInformationName
                     + ">");

            // From this point on, an MCDException can leave a vehicle information selected, and
            // the handler below deselects it.
            mcdProject.selectDbVehicleInformationByName(vehicleInformationName);

            LOG.info("Version der Verbindungsbeschreibung <"
                     + mcdProject.getActiveDbVehicleInformation().getLongName()
                     + ">");

            // Sync testerpresent grouping with the ecu states of opened LogicalLinks.
            this.llHandler.getTesterPresentGrouping().updateCurrentState();

            LOG.info("Fahrzeug erfolgreich geoeffnet");
            // The state must be VEHICLE_OPENED before getInterfaceNames further down, because that
            // method accepts only VEHICLE_OPENED or LOGICALLY_CONNECTED.
            this.ecuComFrameworkState = VEHICLE_OPENED;

            // The link controller thread is started before the dispatcher, and closeVehicle stops
            // them in the reverse order.
            this.startLinkControllerThread();

            LOG.info("Dispatcher starten");
            // A fresh dispatcher instance is created for each opened vehicle. closeVehicle reaches
            // it again through EcuComDispatcher.getInstance to close it.
            EcuComDispatcher.createNewInstance(this).start();
            LOG.info("Dispatcher gestartet");

            // now get interface names - just to show available interfaces
            List<String> ecfInterfaceNames = this.getInterfaceNames();
            // The interface list is fetched only to log whether any interface is available. An
            // empty list does not make the open fail.
            if(ecfInterfaceNames.size() == 0) {
                LOG.info("No Interface-Informations available");
            } else {
                LOG.info("Interface-Informations are available");
            }

        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));

            // The error code shows how far opening got. If a vehicle information is active it is
            // deselected and code 3007 is thrown, or 3006 if deselecting fails. If none is active
            // the code is 3005. Every branch wraps the original ex, not a later exception, so the
            // first failure is the cause reported.
            try {
                if (mcdProject.getActiveDbVehicleInformation() != null) {

                    try {
                        mcdProject.deselectVehicleInformation();
                    } catch (final MCDException exDvi) {
                        LOG.error("Fehler bei De-Selektierung der Fahrzeug-Information: "
                                    + CommonMcd.mkString(exDvi));
                        throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3006);
                    }

                    LOG.error("Fehler bei Initialisierung der Hardware: " + ex.getMessage());

                    throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3007);
                } else {
                    LOG.error("Fehler bei Selektierung der Fahreug-Information: " + ex.getMessage());
                    throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3005);
                }
            } catch (final MCDException e) {
                // Reached when asking for the active vehicle information itself fails, which is
                // also reported with code 3005.
                LOG.error("Fehler bei Selektierung der Fahreug-Information: "
                          + e.getError().getVendorCodeDescription());
                throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3005);
            }
        }
      }
    }

    /**
     * Runs under syncVehicle and accepts VEHICLE_OPENED or LOGICALLY_CONNECTED. The dispatcher and
     * the link controller thread are stopped before any trace, com param, interface or vehicle
     * change, so no background work runs against a vehicle that is being closed.
     */
    public void closeVehicle(boolean disconnectInterface) throws EcuComException {
      synchronized (syncVehicle) {
        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState,
                        new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });

        LOG.info("==================== CLOSE VEHICLE ==================== ");

        // completely close dispatcher thread
        LOG.info("Beende Dispatcher-Thread");

        // Closed before the link controller thread, which is the reverse of the start order in
        // openVehicle.
        EcuComDispatcher.getInstance().closeDispatcher();

        LOG.info("Beende LinkControllerThread");

        // Returns only once the link controller thread reports that it has finished.
        this.stopLinkControllerThread();

        // An MCDException in this block is only logged, and every call after the failing one in
        // the block is skipped. For example, if closeTracing throws, the com params are not reset
        // and the interface is not unprepared, but the vehicle information is still deselected
        // below.
        try {
            LOG.info("Schliesse HW-Schnittstellen");

            // open jobs and logical links are not closed here
            this.getTrace().closeTracing(true);

            resetAllComParams();
            comParams.resetComParamsMap();

            // closeVehicle(false) differs from closeVehicle() only in skipping this unprepare
            // step.
            if (disconnectInterface) {
                mcdServer.unprepareInterface();
            }
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            LOG.warn("unprepareInterface failed");
        }

        // On success the state falls back to PROJECT_OPENED. On failure code 3006 is thrown and
        // the state stays as it was, although the dispatcher and link controller thread have
        // already been stopped.
        try {
            LOG.info("Verbindungsbeschreibung fuer Fahrzeug deselektieren");
            this.mcdServer.getMcdProject().deselectVehicleInformation();

            LOG.info("Fahrzeug erfolgreich geschlossen");

            this.ecuComFrameworkState = PROJECT_OPENED;
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            LOG.error("Fehler bei De-Selektierung der Fahrzeug-Information: " + ex.getMessage());
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3006);
        }
      }
    }

    /**
     * The trace object is looked up on the server on every call rather than held in a field.
     */
    @Nonnull
    private final EcuComFrameworkTrace getTrace() {
        return mcdServer.getEcuComFrameworkTrace();
    }

    /**
     * Closes the vehicle and also unprepares the interface; tearDown uses this form.
     */
    public void closeVehicle() throws EcuComException {
        closeVehicle(true); // usually, unprepare MCD Interface must happen
    }

    /**
     * Delegates to the logical-link handler. An MCDException gives an empty list and a stored last
     * error instead of an exception.
     */
    public List<String> getFunctionalLogicalLinkShortNames() {
        this.resetLastError();
        try {
            return this.llHandler.getFunctionalLogicalLinkShortNames();
        } catch (final MCDException ex) {
            LOG.error("Fehler bei Abfrage der verfuegbaren LogicalLinks: " + CommonMcd.mkString(ex));
            this.setLastError(new EcuComDiagError(ex));
            return new ArrayList<String>();
        }
    }

    /**
     * Handles errors like the functional list, except that the empty result here is the immutable
     * Collections.emptyList.
     */
    @Override
    @Nonnull
    public List<String> getLogicalLinkShortNames() {
        this.resetLastError();
        try {
            return this.llHandler.getLogicalLinkShortNames();
        } catch (final MCDException e) {
            LOG.error("Fehler bei Abfrage der verfuegbaren LogicalLinks: " + CommonMcd.mkString(e));
            this.setLastError(new EcuComDiagError(e));
            return java.util.Collections.emptyList();
        }
    }

    /**
     * Lists the links of a named vehicle information without opening it, so only PROJECT_OPENED is
     * allowed. Both MCD and framework exceptions from the handler are stored as the last error and
     * give an empty list.
     */
    public final List<String> getLogicalLinkShortNames(@Nonnull final String vehicleInformationName) throws EcuComException {
      Precondition.Argument.nonnull(vehicleInformationName, "vehicleInformationName");

      // Zustandsabfrage
      EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.getEcuComFrameworkState(), new Integer[] { PROJECT_OPENED });

      this.resetLastError();
      try {
        return this.llHandler.getLogicalLinkShortNames(vehicleInformationName);
      } catch (final MCDException e) {
        LOG.error("Fehler bei Abfrage der verfügbaren LogicalLinks: " + CommonMcd.mkString(e));
        this.setLastError(new EcuComDiagError(e));
        return java.util.Collections.emptyList();
      } catch (final EcuComException e) {
        LOG.error("Fehler bei Abfrage der verfügbaren LogicalLinks: " + e);
        this.setLastError(new EcuComDiagError(e));
        return java.util.Collections.emptyList();
      }
    }

    public final String getEcuComFrameworkVersion() {
        return EcuComFrameworkHelper.getEcuComFrameworkVersion();
    }

    /**
     * Static, so it can be called before any instance exists. Every call also logs the version,
     * and the constructor calls it just for that log line.
     */
    public static final String getSgbdVersion() {
        LOG.info("SGBD-Version = <" + EcuComFramework.SGBD_VERSION + ">");
        return EcuComFramework.SGBD_VERSION;
    }

    @Override
    public int getEcuComFrameworkState() {
        return ecuComFrameworkState;
    }

    /**
     * Within this class this setter is the only route into LOGICALLY_CONNECTED, and it bypasses
     * all state checks.
     */
    protected void setEcuComFrameworkState(final int state) {
        this.ecuComFrameworkState = state;
    }

    @Override
    public String getEcuNameFromLogicalLink(final String myLogicalLinkName) {

        return LogicalLinkUtils.getEcuNameFromLL(myLogicalLinkName);
    }

    public String getMcdVersion() {
        return mcdServer.getMcdInfo().getMcdVersion();
    }

    public String getMcdVendorVersion() {
        return mcdServer.getMcdInfo().getVendorVersion();
    }

    public String getMcdVendorName() {
        return mcdServer.getMcdInfo().getVendorName();
    }

    public String getMcdVendorProductName() {
        return mcdServer.getMcdInfo().getVendorProductName();
    }

    /**
     * Checks the state inline rather than through the helper: only VEHICLE_OPENED and
     * LOGICALLY_CONNECTED pass, and anything else throws EcuComArgumentException with code 1015.
     * The lock covers only the check and construction, and each call builds a new scheduler.
     */
    public <T, ET extends T> IEcuComScheduler<T> createScheduler(@Nonnull final ET framework) throws EcuComException {
      Precondition.Argument.nonnull(framework, "framework");

      synchronized(syncCreateScheduler) {
        // State check: vehicle must be opened
        if (this.ecuComFrameworkState != VEHICLE_OPENED
           && this.ecuComFrameworkState != LOGICALLY_CONNECTED) {
          LOG.error("ECF-Status ist ungültig für die Erstellung eines Schedulers (Fahrzeug muss geöffnet sein).");
          throw new EcuComArgumentException("ECF-System im falschen Status (Fahrzeug muss geöffnet sein)", 1015);
        }

        return new EcuComScheduler<>(this, framework);
      }
    }

    @Override
    public IEcuComMcdServer getEcuComMcdServer() {
        return this.mcdServer;
    }

    @Override
    public IEcuComLLHandler getLLHandler() {
        return this.llHandler;
    }

    private void setLastError(final IEcuComDiagError error) {
        // The cast means any IEcuComDiagError implementation other than EcuComDiagError throws
        // ClassCastException. Every caller in this class passes a new EcuComDiagError.
        this.diagError = (EcuComDiagError)error;
    }

    private void resetLastError() {
        this.diagError = null;
    }

    /**
     * Returns null when no failure has been recorded since the last reset.
     */
    public IEcuComDiagError getLastError() {
        return diagError;
    }

    public boolean isErrorOccurred() {
        if (diagError == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Flash operations are allowed in every state except INITIALIZED.
     */
    public List<String> getAdditionalFlashDataFiles(final String directoryPath, final String variantName) {
        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkNotInNotAllowedState(this.ecuComFrameworkState, new Integer[] { INITIALIZED });

        // Get additional Flash Data Filenames for EcuVariant in Directory
        return this.getEcuComMcdServer().getMcdFlash().getAdditionalFlashDataFiles(directoryPath, variantName);
    }

    /**
     * Checks the argument first, then that the file exists on disk, and only then the framework
     * state. A missing file is therefore reported with code 1001 even when the state would also be
     * rejected.
     */
    public void loadNewFlashDataByFilename(final String filename) throws EcuComException {
        final boolean validParam = filename != null && filename.length() > 0;

        if (!validParam) {
            LOG.error("Argument <filename> ist ungueltig");
            throw new EcuComArgumentException("Argument <filename> ist ungueltig.", 1001);
        }

        LOG.info("Loading File " + filename);

        File file;
        file = new File(filename);

        if (file == null || !file.exists()) {
            LOG.error("Die Flashdatei " + filename + " existiert nicht.");

            throw new EcuComProgramViolationException("Flashdatei existiert nicht", 1001);
        }

        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkNotInNotAllowedState(this.ecuComFrameworkState, new Integer[] { INITIALIZED });

        this.getEcuComMcdServer().getMcdFlash().loadNewEcuMemsByFilename(filename, false);
    }

    public void removeFlashData() throws EcuComException {
        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkNotInNotAllowedState(this.ecuComFrameworkState, new Integer[] { INITIALIZED });

        getEcuComMcdServer().getMcdFlash().removeEcuMems();
    }

    public List<String> getFlashSessionsForFlashData(final String flashDataFilename) throws EcuComException {
        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkNotInNotAllowedState(this.ecuComFrameworkState, new Integer[] { INITIALIZED });

        return this.getEcuComMcdServer().getMcdFlash().getFlashSessionsForFlashData(flashDataFilename);
    }

    /**
     * Deprecated, but openVehicle still calls it to log interface availability, which is why
     * openVehicle sets VEHICLE_OPENED before that call.
     */
    @Deprecated
    public List<String> getInterfaceNames() throws EcuComException {

        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState, new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });

        return getEcuComMcdServer().getInterfaceNames();
    }

    /**
     * Returns null both when no project is selected and when reading the database project fails,
     * which is only logged. Callers such as getVehicleShortNames treat null as no usable project.
     */
    private MCDDbProject getMcdDbProject() {
        if (mcdServer.getMcdProject() == null) {
            return null;
        }
        try {
            return mcdServer.getMcdProject().getDbProject();
        } catch (final MCDException e) {
            LOG.warn("Error getting MCDDbProject " + e.getError().getVendorCodeDescription());
            return null;
        }
    }

    /* MCD Server Commands */
    public void lockServer() throws EcuComException {
        LOG.info("Lock MCDSystem");
        getEcuComMcdServer().lockServer();
    }

    public void unlockServer() throws EcuComException {
        LOG.info("Unlock MCDSystem");
        getEcuComMcdServer().unlockServer();
    }

    public String getProjectPath() throws EcuComException {
        return getEcuComMcdServer().getProjectPath();
    }

    /**
     * Allowed only in INITIALIZED. After the server takes the new path, the project name list is
     * read again, so getProjectShortNames reflects the new location. If that re-read fails, the
     * path stays changed and code 3028 is thrown.
     */
    public void setProjectPath(final String projectPath) throws EcuComException {
        // project path may only be set when no project is opened
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState,
                        new Integer[] { INITIALIZED });

        getEcuComMcdServer().setProjectPath(projectPath);

        // recall mcd project names to be ready for user
        this.initializeMcdDbProjectDescriptions();
    }

    /**
     * Maps the text to a BusName. When BusName.valueOf rejects the name with
     * IllegalArgumentException, the result is an EcuComException with code 1024. For example,
     * "XYZ" gives the message LogicalLinkMonitor - Keine gültiger Name: 'XYZ' - erlaubt: followed
     * by the allowed names.
     */
    public IEcuComLogicalLinkMonitor createLogicalLinkMonitor(final String busName) throws EcuComException {
      final IEcuComMcdServer server = getEcuComMcdServer();
      try {
        return server.createEcuComLogicalLinkMonitor(BusName.valueOf(busName));
      } catch(final IllegalArgumentException e) {
        throw new EcuComException("LogicalLinkMonitor - " + invalidBusNameString(busName), 1024);
      }
    }

    public IEcuComLogicalLinkMonitor createLogicalLinkMonitor(final IEcuComInterfaceResource iEcuComInterfaceResource) throws EcuComException {
        // Marks the VCI access layer as prepared before creating the monitor for the given
        // resource. No framework state is checked here.
        mcdServer.getVciAccessLayer().setPrepared();

        return mcdServer.createEcuComLogicalLinkMonitor(iEcuComInterfaceResource);
    }

    /* Byte trace commands */
    public void openByteTrace(final String busName, final String filename) throws EcuComException {

      // Filename checks come before the bus name check. Null and blank names both give code 1025,
      // and surrounding spaces are trimmed, so "  bus.trc " opens bus.trc.
      if (filename == null) {
        LOG.error("Byte Trace in Datei <null> kann nicht geoeffnet werden - <null> als Dateiname nicht erlaubt");
        throw new EcuComException("Keine gültiger Dateiname: <null>", 1025);
      }

      final String trimmedFilename = filename.trim();

      if (trimmedFilename.isEmpty()) {
        LOG.error("Byte Trace in Datei \"" + filename
                      + "\" kann nicht geöffnet werden - leerer Dateiname nicht erlaubt");
        throw new EcuComException("Keine gültiger Dateiname: \""
                                  + filename
                                  + "\"",
                                  1025);
      }

      // An unknown bus name also gives 1025 here. Start, stop and close use 1026, 1027 and 1028
      // for the same case.
      try {
        getTrace().openByteTrace(BusName.valueOf(busName), trimmedFilename, "");
      } catch(final IllegalArgumentException e) {
        LOG.error("Byte Trace kann nicht geöffnet werden fuer '" + busName + "'");
        throw new EcuComException("Open Bytetrace - " + invalidBusNameString(busName), 1025);
      }
    }

    public void startByteTrace(final String busName) throws EcuComException {
      try {
        getTrace().startByteTrace(BusName.valueOf(busName));
      } catch(final IllegalArgumentException e) {
        LOG.error("Byte Trace kann nicht gestartet werden fuer '" + busName + "'");
        throw new EcuComException("Start Bytetrace - " + invalidBusNameString(busName), 1026);
      }
    }

    public void stopByteTrace(final String busName) throws EcuComException {
      try {
        getTrace().stopByteTrace(BusName.valueOf(busName));
      } catch(final IllegalArgumentException e) {
        LOG.error("Byte Trace kann nicht gestoppt werden fuer '" + busName + "'");
        throw new EcuComException("Stop Bytetrace - " + invalidBusNameString(busName), 1027);
      }
    }

    public void closeByteTrace(final String busName) throws EcuComException {
      try {
        getTrace().closeByteTrace(BusName.valueOf(busName));
      } catch(final IllegalArgumentException e) {
        LOG.error("Byte Trace kann nicht geschlossen werden fuer '" + busName + "'");
        throw new EcuComException("Close Bytetrace - " + invalidBusNameString(busName), 1028);
      }
    }

    /**
     * Builds the shared message for unknown bus names, ending with the list from
     * BusName.valuesString().
     */
    private static String invalidBusNameString(final String name) {
      return "Keine gültiger Name: '" + name + "' - erlaubt: " + BusName.valuesString();
    }

    /**
     * Rebuilds the hardware connection under syncResetInterface: removes jobs and closes links,
     * closes tracing, unprepares the interface, then prepares it again and checks that interfaces
     * are listed. Failures in the first three steps are only logged, so the new prepare is still
     * attempted. The result is true only when preparing succeeded, the interface list is non-empty
     * and tracing was reactivated.
     */
    public boolean resetInterface() {

      synchronized(syncResetInterface) {
        try {

            LOG.info("+++++RESETINTERFACE - START");

            LOG.info("REMOVING ALL JOBS AND LLs");

            // A temporary scheduler bound to this framework is used only to remove every job.
            // createScheduler itself requires VEHICLE_OPENED or LOGICALLY_CONNECTED.
            final IEcuComScheduler<EcuComFramework> ecuComFrameworkScheduler = createScheduler(this);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Removing All Jobs and related scheduler LogicalLinks");
            }

            if (ecuComFrameworkScheduler != null) {
                ecuComFrameworkScheduler.removeAllJobs();
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Removing lasting abstract LogicalLinks");
            }

            // Links still registered in Common after job removal are closed one by one, and null
            // entries are skipped. An EcuComException from one close leaves the loop, and the
            // remaining links are not closed.
            for (final IManagedLogicalLink ll: Common.getLLs()) {
                if (ll != null) {
                    ll.close();
                }
            }
        } catch (final EcuComException ex) {
            LOG.error("Error removing jobs or logical links" + ex.getMessage());
        }

        // Tracing is closed before the interface is unprepared. After a successful prepare,
        // reActivateTracing restores it if it was active.
        try {
            LOG.info("CLOSE TRACING");
            getTrace().closeTracing(false); // force closing tracing as prepareinterface is
                                            // following
            LOG.info("CLOSE TRACING OK");
        } catch (final EcuComMcdException ex) {
            String vendorCodeDescription = "-";
            if (ex != null) {
                vendorCodeDescription = ex.getMcdVendorErrorCodeDescription();
            }
            LOG.error("CLOSE TRACING FAILED with MCDException: " + vendorCodeDescription);
        }

        try {
            LOG.info("UNPREPARE INTERFACE");
            this.mcdServer.unprepareInterface();
            LOG.info("UNPREPARE INTERFACE OK");
        } catch (final MCDException ex) {
            String vendorCodeDescription = "-";
            if (ex != null) {
                MCDError mcdError = ex.getError();
                if (mcdError != null) {
                    vendorCodeDescription = mcdError.getVendorCodeDescription();
                }
            }
            LOG.error("UNPREPARE INTERFACE FAILED with MCDException: " + vendorCodeDescription);
        } catch (final EcuComException ex) {
            LOG.error("UNPREPARE INTERFACE FAILED with EcuComException");
        }

        // positive starts true and becomes false only when prepare succeeded but the interface
        // list is empty or unreadable. If prepare throws, positive stays true, there is no wait
        // and false is returned. If prepare works but the list is empty, positive is false, the
        // method waits and then returns false.
        boolean positive = true;
        try {
            LOG.info("PREPARE INTERFACE");
            this.mcdServer.prepareInterface(true);
            LOG.info("PREPARE INTERFACE OK");

            // check that interfaces are available after prepare
            try {
                // The list is read from the server directly rather than through getInterfaceNames,
                // so no framework state check applies here.
                final List<String> ecfInterfaceNames = this.getEcuComMcdServer().getInterfaceNames();

                if(ecfInterfaceNames.size() == 0) {
                    LOG.error("PREPARE GOT EMPTY INTERFACE-LIST");
                    positive = false;
                }
            } catch (EcuComException ex) {
                LOG.error("PREPARE GOT INVALID INTERFACE-LIST");
                positive = false;
            }

            if (positive) {
                // reactivate tracing if it was active before
                this.getTrace().reActivateTracing();

                LOG.info("+++++RESETINTERFACE - STOP true nach reActivateTracing");

                return true;
            }
        } catch (final MCDException ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(CommonMcd.mkString(ex));
            }
            String vendorCodeDescription = "-";
            if (ex != null) {
                MCDError mcdError = ex.getError();
                if (mcdError != null) {
                    vendorCodeDescription = mcdError.getVendorCodeDescription();
                }
            }
            LOG.error("PREPARE INTERFACE FAILED with MCDException: " + vendorCodeDescription);
        } catch (final EcuComException ex) {
            LOG.error("PREPARE INTERFACE FAILED with EcuComException: " + ex.getMessage());
            if (!ex.getEcfErrorCodeDescription().isEmpty()) {
                LOG.error(ex.getEcfErrorCodeDescription());
            }
        }

        // wait a moment before reporting failure when no interface was found
        if (!positive) {
            try {
                // Object.wait releases syncResetInterface for up to 1000 ms, so another
                // resetInterface caller can enter meanwhile. An interrupt ends the wait early and
                // the interrupt flag is set again.
                syncResetInterface.wait(1000);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        LOG.info("+++++RESETINTERFACE - STOP false");

        // Every path that did not return true above ends here with false, including a failure
        // inside reActivateTracing.
        return false;
      }
    }

    /**
     * Delegates to the static Common helper instead of keeping the setting in a field of this
     * instance.
     */
    public void setExtendedSessionAutoHandling(final boolean extendedSessionAutoHandling) {
        Common.setExtendedSessionAutoHandling(extendedSessionAutoHandling);
    }

    public boolean isExtendedSessionAutoHandling() {
        return Common.isExtendedSessionAutoHandling();
    }

    public void setCheckBattery(final boolean checkBattery) {
        Common.setCheckBattery(checkBattery);
    }

    public boolean getCheckBattery() {
        return Common.getCheckBattery();
    }

    @Override
    public IEcuInformations getEcuInformations() {
        return Common.getEcuInformations();
    }

    public void setComParam(final String logicalLinkName, final String comParamName, final String comParamValue) {
        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState, new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });
        // The valid link names are fetched again on each call. If that lookup fails it yields an
        // empty list and a last error, and comParams receives the empty list.
        comParams.setComParam(logicalLinkName, this.getLogicalLinkShortNames(), comParamName, comParamValue);
    }

    /**
     * Unlike setComParam, resetting checks no framework state.
     */
    public void resetComParam(final String logicalLinkName, final String comParamName) {
        comParams.resetComParam(logicalLinkName, comParamName);
    }

    public void resetComParams(final String logicalLinkName) {
        comParams.resetComParams(logicalLinkName);
    }

    /**
     * Resets through comParams, whereas the constructor resets the static Common params instead.
     * closeVehicle calls this method before clearing the com param map.
     */
    public void resetAllComParams() {
        comParams.resetAllComParams();
    }

    /* MCD Interface detection and configuration */
    public IEcuComStandardInterfaces getStandardInterfaces() {
        return mcdServer.getStandardInterfaces();
    }

    public void detectInterfaces() throws EcuComMcdException {
        this.mcdServer.detectInterfaces();
    }

    public void detectInterfaces(final String psm, final String psv, final String cm, final String vdt, final String[] da) throws EcuComException {
        this.mcdServer.detectInterfaces(psm, psv, cm, vdt, da);
    }

    @Deprecated
    public String[] getStandardInterfaceNames() {
        return this.mcdServer.getStandardInterfaceNames();
    }

    @Deprecated
    public IEcuComStandardInterface getStandardInterface(final String interfaceName) {
        return this.mcdServer.getStandardInterface(interfaceName);
    }

    public List<String> getAvailablePduApis() {
        return this.mcdServer.getAvailablePduApis();
    }

    public String getCurrentPduApi() {
        return this.mcdServer.getCurrentPduApi();
    }

    /**
     * Switching the PDU API is allowed only in INITIALIZED. An EcuComMcdException is reported as
     * false rather than thrown.
     */
    public boolean setCurrentPduApi(final String pduApiShortName) {
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState, new Integer[] { INITIALIZED });

        try {
            return this.mcdServer.setCurrentPduApi(pduApiShortName);
        } catch (final EcuComMcdException ex) {
            return false;
        }
    }

    @Override
    @Nonnull
    public VciPowerState getInterfaceState() {
        return this.mcdServer.getInterfaceState();
    }

    private void initializeMcdDbProjectDescriptions() {
        try {
            // A new empty list is assigned before reading. A failure partway through leaves the
            // field holding the names read so far, and the failure is thrown with code 3028.
            this.mcdProjectNameList = new ArrayList<String>();

            this.mcdProjectNameList.clear();

            final MCDDbProjectDescriptions mcdDbProjektDescriptions = mcdServer.getMcdSystem()
                                                                               .getDbProjectDescriptions();

            final long count = mcdDbProjektDescriptions.getCount();

            // For example, a count of 3 adds the short names at indexes 0, 1 and 2 in that order.
            for (int i = 0; i < count; i++) {
                this.mcdProjectNameList.add(mcdDbProjektDescriptions.getItemByIndex(i).getShortName());
            }
        } catch (final MCDException ex) {
            LOG.error("Fehler bei Abfrage der Projekt-Informationen: " + CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3028);
        }
    }

    @Override
    public IEcuComDiagValue createEcuComDiagValue(MCDValue value) throws EcuComMcdException {
        return new EcuComDiagValue(value);
    }


    /**
     * Requires an opened vehicle, while getConnectedStandardInterface below has no state check.
     */
    public IEcuComConnectedInterface getConnectedInterface() throws EcuComException {
        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState,
                                                                  new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });
        return this.mcdServer.getConnectedInterface();
    }

    public IEcuComStandardInterface getConnectedStandardInterface() throws EcuComException {
        return this.mcdServer.getConnectedStandardInterface();
    }

    // --- implementation of LLHandler ---
    private void startLinkControllerThread() {
        // Each openVehicle creates a new thread object bound to this framework's logical-link
        // handler.
        linkControllerThread = new LinkControllerThread(llHandler);
        linkControllerThread.start();
    }

    private void stopLinkControllerThread() {
        // Asks the thread to close, then polls hasFinished with a FrameworkUtils.sleep(1000) pause
        // between checks and no upper bound. closeVehicle therefore waits as long as the thread
        // keeps running, and it relies on openVehicle having created the thread.
        linkControllerThread.close();

        while (!linkControllerThread.hasFinished()) {
            FrameworkUtils.sleep(1000);
        }
    }

    /**
     * Checks against the current MCD project with no state check. An MCDException becomes code
     * 3047, the same code used by the link, service and ECU information queries below.
     */
    public boolean isLogicalLinkFunctional(final String llname) throws EcuComMcdException {

        try {
            return CommonMcd.isLogicalLinkFunctional(llname, this.mcdServer.getMcdProject());
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3047);
        }
    }

    /**
     * This form names the vehicle information explicitly and is allowed only in PROJECT_OPENED.
     */
    public final boolean isLogicalLinkFunctional(final String llname, final String vehicleInformationName) throws EcuComMcdException {
        // Zustandsabfrage
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(
                 this.ecuComFrameworkState, new Integer[] { PROJECT_OPENED });
        try {
            return CommonMcd.isLogicalLinkFunctional(llname, this.mcdServer.getMcdProject(), vehicleInformationName);
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3047);
        }
    }

    public List<String> getServiceNamesForLogicalLink(final String logicalLinkName) throws EcuComMcdException {
        try {
            return this.mcdServer.getServiceNamesForLogicalLink(logicalLinkName);
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3047);
        }
    }

    public boolean isUdsGatewayTransportModusServiceAvailable() throws EcuComMcdException {
        try {
            return this.mcdServer.isUdsGatewayTransportModusServiceAvailable();
        } catch (final MCDException ex) {
            LOG.error(CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3047);
        }
    }

    public IEcuInformation getEcuInformation(String logicalLinkName) throws EcuComException {
        // Every failure ends as an EcuComException with code 3047, including a null lookup result
        // and any runtime exception. The exception thrown for null is itself caught by the catch
        // block below and replaced by an identical one.
        try {
            final IEcuInformation myEcuInf = this.getEcuInformations()
                                                 .getEcuInformationByLLName(logicalLinkName);

            if (myEcuInf == null) {
                throw new EcuComException("error getting ECU-Information", 3047);
            }

            return myEcuInf;
        } catch (final Exception ex) {
            throw new EcuComException("error getting ECU-Information", 3047);
        }
    }

    public String getComParamDefault(final String logicalLinkName, final String comParamName) {
        // Default values need an opened vehicle, whereas getComParam and getComParams below accept
        // only LOGICALLY_CONNECTED.
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState, new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });
        return comParams.getComParamDefault(logicalLinkName, this.getLogicalLinkShortNames(), comParamName);
    }

    public Map<String, String> getComParamsDefault(final String logicalLinkName) {
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState, new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });
        return comParams.getComParamsDefault(logicalLinkName, this.getLogicalLinkShortNames());
    }

    public String getComParam(final String logicalLinkName, final String comParamName) {
        // Current values require LOGICALLY_CONNECTED, a state this class reaches only through
        // setEcuComFrameworkState.
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState, new Integer[] { LOGICALLY_CONNECTED });
        return comParams.getComParam(logicalLinkName, this.getLogicalLinkShortNames(), comParamName);
    }

    public Map<String, String> getComParams(final String logicalLinkName) {
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState, new Integer[] { LOGICALLY_CONNECTED });
        return comParams.getComParams(logicalLinkName, this.getLogicalLinkShortNames());
    }

    public String getComParamConfig(final String logicalLinkName, final String comParamName) {
        // Configured values are read without any state check.
        return comParams.getComParamConfig(logicalLinkName, comParamName);
    }

    public Map<String, String> getComParamsConfig(final String logicalLinkName) throws EcuComException {
        return comParams.getComParamsConfig(logicalLinkName);
    }

    public void setComParams(final String logicalLinkName, final Map<String, String> comParams) {
        // The parameter named comParams shadows the field, so the field has to be reached as
        // this.comParams.
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState, new Integer[] { VEHICLE_OPENED, LOGICALLY_CONNECTED });
        this.comParams.setComParams(logicalLinkName, this.getLogicalLinkShortNames(), comParams);
    }

    public boolean reset5BaudTables() {
        // Check Framework State
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState, new Integer[] { VEHICLE_OPENED, PROJECT_OPENED, INITIALIZED });
        KDRT.resetEcuInformations();
        return true;
    }

    public boolean set5BaudTables(final List<IEcuInformation> ecuInformationList) {
        // Check Framework State
        EcuComFrameworkHelper.checkEcuComFrameworkInAllowedState(this.ecuComFrameworkState, new Integer[] { VEHICLE_OPENED, PROJECT_OPENED, INITIALIZED });
        // Replaces the ECU information tables with the given list through KDRT. The result is true
        // exactly when KDRT returned a non-null table.
        final EcuInformations ecuInfos = KDRT.overruleEcuInformations(ecuInformationList);

        return ecuInfos != null;
    }

    public IEcuInformation create5BaudTableEntry(final int fiveBaudAddress,
                                                 final String groupFilename,
                                                 final String textid,
                                                 final String shortName,
                                                 final String longName,
                                                 final boolean useSgbdParams,
                                                 final boolean useBaseVariant) {

        // Only builds the entry; nothing in this method registers it anywhere.
        return new EcuInformation(fiveBaudAddress, groupFilename, textid,
                shortName, longName, useSgbdParams, useBaseVariant);
    }

    public IEcuComInterfaceEventListener getEcuComInterfaceEventListener() {
        return this.getEcuComMcdServer().getMcdEvent().getEcuComInterfaceEventListener();
    }

    public void setInterfaceEventListener(final IEcuComInterfaceEventListener listener) {
        this.getEcuComMcdServer().getMcdEvent().setEcuComInterfaceEventListener(listener);
    }

    @Override
    public IEcuComInterfaceEventConfig getInterfaceEventConfig() {
      return INTERFACE_EVENT_CONFIG;
    }

    /**
     * Instance field initialisers run before the constructor body assigns mcdServer. Every method
     * here therefore looks up the server and its event object at call time instead of capturing
     * them, and all settings live in that event object, not in this adapter.
     */
    private final IEcuComInterfaceEventConfig INTERFACE_EVENT_CONFIG = new IEcuComInterfaceEventConfig() {

        @Override
        public void setInterfaceEventConfig(final int cycleTime,
                                            final boolean enableLogConnectionTypeAndQuality) {
          EcuComFramework.this.getEcuComMcdServer()
                              .getMcdEvent()
                              .setInterfaceEventConfig(cycleTime, enableLogConnectionTypeAndQuality);
        }

        @Override
        public boolean shouldLogConnectionTypeAndQuality() {
          return EcuComFramework.this.getEcuComMcdServer()
                                     .getMcdEvent()
                                     .shouldLogConnectionTypeAndQuality();
        }

        @Override
        public void setLogConnectionTypeAndQuality(final boolean enableLogConnectionTypeAndQuality) {
          EcuComFramework.this.getEcuComMcdServer()
                              .getMcdEvent()
                              .setLogConnectionTypeAndQuality(enableLogConnectionTypeAndQuality);
        }

        @Override
        public InterfaceEventMode setStateCheckCycleTime(final int cycleTime) {
          // Returns the InterfaceEventMode that the event object reports after the cycle time
          // change.
          return EcuComFramework.this.getEcuComMcdServer()
                                     .getMcdEvent()
                                     .setStateCheckCycleTime(cycleTime);
        }

        @Override
        public int getStateCheckCycleTime() {
          return EcuComFramework.this.getEcuComMcdServer()
                                     .getMcdEvent()
                                     .getStateCheckCycleTime();
        }

        @Override
        public InterfaceEventMode getInterfaceEventMode() {
          return EcuComFramework.this.getEcuComMcdServer()
                                     .getMcdEvent()
                                     .getInterfaceEventMode();
        }

    };

    public final Boolean setCommonTesterPresentHandlerActive(final Boolean active) {
      // Option.option wraps the possibly null argument for the tester-present grouping.
      // getOrElse(null) unwraps the reply, so callers receive null where the grouping reports no
      // value.
      return this.llHandler
                 .getTesterPresentGrouping()
                 .setActivationState(Option.option(active))
                 .getOrElse((Boolean)null);
    }

    public final Boolean isCommonTesterPresentHandlerActive() {
      // Reports the grouping's activation state, or null when it holds no value.
      return this.llHandler
                 .getTesterPresentGrouping()
                 .getActivationState()
                 .getOrElse((Boolean)null);
    }
} // class
