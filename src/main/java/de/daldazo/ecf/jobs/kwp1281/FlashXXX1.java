/*
 * Switches an ECU from a KWP1281 session to KWP2000 on the same managed link by a double
 * stimulation. executeSync creates a second KWP2000 logical link through llHandler and marks both
 * links as reopening. It then closes the 1281 link, waits through the listener for an ignition
 * toggle, briefly reopens and closes the 1281 link, and tries up to two ways of opening KWP2000.
 * On success the opened KWP2000 link is swapped into the 1281 link's managed link. Once the second
 * link exists, removeSecondLink always clears the flags and drops it, and finishJob then publishes
 * the status and sends a finished event. Subclasses reuse removeSecondLink, finishJob and both
 * hooks from their own executeSync.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.events.EcuComExtendedIgnitionToggleEvent;
import de.daldazo.ecf.events.EcuComKwpExtendedProgressFinishedEvent;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.logicallinks.IComParams;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.events.EcuComEventTextIDs;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedIgnitionToggleEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComExtendedProgressFinishedEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IFlashXXX1;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlashXXX1 extends EcuComJobKWP1281 implements IFlashXXX1 {

    private static final Log LOG = LogFactory.getLog(FlashXXX1.class);

    private final boolean isDebug = false;
    
    /**
     * Handler used to create the temporary KWP2000 link and to remove it again. It is protected so
     * that subclasses work through the same handler.
     */
    protected IEcuComLLHandler llHandler;

    protected FlashXXX1(EcuComDiagLogicalLinkKWP1281 parentLogicalLink, IEcuComLLHandler llHandler)
        throws EcuComException {
        super(parentLogicalLink);

        this.llHandler = llHandler;
    }

    @Override
    public void executeSync(IEcuComJobEventListener listener) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: FlashXXX1");
            LOG.info("   Argument 'listener' = " + listener);
        }

        // The status is reset to OKAY first, so only failures of this run show. A null listener
        // ends the job with code 5 before any link is touched, and no finished event is sent.
        setJobStatusCode(EcuComErrors.OKAY);
        if (listener == null) {
            setJobStatusCode(5);
            setJobStatus();
            return;
        }

        EcuComDiagLogicalLinkKWP1281 logicalLink1281 = this.getLogicalLink();
        String myLogicalLinkName1281 = logicalLink1281.getLogicalLinkName();
        // The KWP2000 link name is derived from the 1281 link's name by passing "1281" and "2000"
        // to searchReplace. For the two variants checked below, a fixed name replaces it.
        String myLogicalLinkName2000 = FrameworkUtils.searchReplace("1281", "2000", myLogicalLinkName1281);
        boolean success = false;

        // SONDERFALL fuer Motor SKODA
        String variant = this.getLogicalLink().getVariant();
        if ("MOT1SKO".equals(variant) || "MOT1V02".equals(variant) ) {
            myLogicalLinkName2000 = "LL_EnginContrModul1SkodaKWP2000KLINE";
        }

        try {
            // If creating the second link throws, the inner finally never runs, but the outer
            // finally still reports the job as finished with success false.
            IManagedLogicalLink secondLink = llHandler.createLogicalLinkByName(myLogicalLinkName2000);
            EcuComDiagLogicalLinkKWP2000 logicalLink2000 = (EcuComDiagLogicalLinkKWP2000) secondLink.getLogicalLink();
            try {
                LOG.info("Doppelte Reizung ausfuehren...");
                LOG.info("Bestehende KWP 1281 Verbindung schliessen ...");

                // The reopening flags are set before the close and cleared only in
                // removeSecondLink. A failed close is logged, and the job carries on to the
                // ignition toggle.
                try {
                    LOG.info("Set isReopening-Flag");
                    logicalLink2000.setReopening();
                    logicalLink1281.setReopening();
                    logicalLink1281.close();
                } catch (EcuComException e) {
                    LOG.info("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.info("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                    LOG.info("close() failed");
                }

                LOG.info("*******************************************************************");
                LOG.info("*** Bei einigen ECUs muss hier die Z\u00fcndung ausgeschaltet werden ***");
                LOG.info("*******************************************************************");

                /*
                 * ECU off
                 */
                waitForIgnitionToogle(listener);

                /*
                 * Nun Logical Link erneut oeffnen
                 */

                success = true;
                // This brief 1281 open, gotoOnline and close sets success. Both branches of the
                // first KWP2000 attempt below overwrite that value, so a failure here is logged
                // but does not by itself fail the job.
                try {
                    logicalLink1281.openWithoutGotoOnline();
                    LOG.info("KWP 1281 Verbindung sauber aufbauen ...");
                    logicalLink1281.gotoOnline();
                    LOG.info("KWP 1281 Verbindung zum 2ten mal schliessen ...");
                    logicalLink1281.close();
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                    LOG.info("openWithoutGotoOnline / gotoOnline / close failed");
                    success = false;
                }

                /*
                 * short delay
                 */
                FrameworkUtils.sleep(250);

                LOG.info("KWP 2000 Verbindung aufbauen ...");
                LOG.info("1. Doppelte Reizung nach Bosch(Standard)-Variante ...");
                try {
                    // First attempt: open with variant selection in a single call. If it throws,
                    // success becomes false and the second attempt below runs.
                    logicalLink2000.openWithVariantSelection();
                    success = true;

                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                    LOG.error("1. Doppelte Reizung nach Bosch(Standard)-Variante fehlgeschlagen.");
                    success = false;
                }

                // If success is false here, because the first open failed, the second attempt
                // runs after a 1000 ms pause.
                if (!success) {
                    success = true;
                    FrameworkUtils.sleep(1000);
                    LOG.info("KWP 2000 Verbindung aufbauen ...");
                    LOG.info("2. Doppelte Reizung nach Siemens-Variante ...");
                    try {
                        // The second attempt opens the link first and goes online afterwards. This
                        // lets CPM_VW2000_5BaudFlashProgInit be set to Enabled on the opened link
                        // before gotoOnline. The outcome of this attempt alone decides success.
                        logicalLink2000.openWithoutGotoOnline();
                        // CP <CPM_VW2000_5BaudFlashProgInit:Enabled> setzen
                        IComParams myKWP2000ComParams = logicalLink2000.getComParams();
                        myKWP2000ComParams.setStringComParamX("CPM_VW2000_5BaudFlashProgInit", "Enabled");
                        logicalLink2000.gotoOnline();
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                            + ">");
                        LOG.error("2. Doppelte Reizung nach Siemens-Variante fehlgeschlagen.");
                        success = false;
                    }
                }

                // The swap has to happen here, before removeSecondLink in the finally removes
                // secondLink from the handler. If both attempts failed, code 82 is set instead and
                // no swap takes place.
                if (success) {
                    // Anschliessend wird die KWP2000 Verbindung in die 1281
                    // Verbindung hineingemovet
                    secondLink.swap(logicalLink1281.getManagedLink());
                } else {
                    setJobStatusCode(82);
                }
            } finally {
                removeSecondLink(logicalLink1281, logicalLink2000, secondLink);
            }
        } finally {
            finishJob(listener, success);
        }
    }
    
    /**
     * Clears the reopening flag on both links and then removes the second link from the handler.
     * The nested finally blocks make each step run even if an earlier one throws. If several steps
     * throw, the exception from the last one to fail is the one that propagates.
     */
    protected final void removeSecondLink(
        @Nonnull EcuComDiagLogicalLinkKWP1281 logicalLink1281,
        @Nonnull EcuComDiagLogicalLinkKWP2000 logicalLink2000,
        @Nonnull IManagedLogicalLink secondLink
    ) throws EcuComException {
        try {
            logicalLink1281.clearReopening();
        } finally {
            try {
                logicalLink2000.clearReopening();
            } finally {
                llHandler.removeLogicalLink(secondLink);
            }
        }
    }

    /**
     * The job status is published before the listener is notified of the end.
     */
    protected final void finishJob(IEcuComJobEventListener listener, boolean success) {
        setJobStatus();
        sendFinishedEvent(listener, success);
    }

    /*
     * Hook
     */
    protected void waitForIgnitionToogle(IEcuComJobEventListener listener) {
        if (listener == null) {
            setJobStatusCode(5);
            setJobStatus();
            return;
        }

        IEcuComExtendedIgnitionToggleEvent event = new EcuComExtendedIgnitionToggleEvent();
        listener.onIgnitionToggleNeeded(event);

        while (!event.isIgnitionToggled()) {
            /*
             * Polling
             */
            FrameworkUtils.sleep(100);
        }
        return;
    }

    /*
     * Hook
     */
    protected void sendFinishedEvent(IEcuComJobEventListener listener, boolean success) {
        if (listener == null) {
            setJobStatusCode(5);
            setJobStatus();
            return;
        }

        IEcuComExtendedProgressFinishedEvent event;
        if (success) {
            event = new EcuComKwpExtendedProgressFinishedEvent(true, "Doppelte Reizung erfolgreich.",
                EcuComEventTextIDs.UNDEFINED.getId());
        } else {
            event = new EcuComKwpExtendedProgressFinishedEvent(false, "Doppelte Reizung fehlgeschlagen.",
                EcuComEventTextIDs.UNDEFINED.getId());
        }

        listener.onProgressFinished(event);
    }
}
