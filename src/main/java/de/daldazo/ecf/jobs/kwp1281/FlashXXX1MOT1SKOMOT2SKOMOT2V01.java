/*
 * Switches an ECU from KWP1281 to KWP2000, first trying the KWP2000 link directly on a fixed link
 * name without any ignition toggle. Only if that attempt fails does it close the KWP2000 link,
 * wait for an ignition toggle, and reopen and close the 1281 link. It then retries KWP2000 with
 * CP_TIdle set. On success the 1281 link's variant from the start of the job is restored, the
 * KWP2000 link's variant is set to MOT2SKO, and the link is swapped in. Once the second link
 * exists, removeSecondLink runs in a finally, and finishJob from FlashXXX1 ends every run.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.IEcuComLLHandler;
import de.daldazo.framework.logicallinks.IComParams;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IFlashXXX1;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlashXXX1MOT1SKOMOT2SKOMOT2V01 extends FlashXXX1 implements IFlashXXX1 {

    private static final Log LOG = LogFactory.getLog(FlashXXX1MOT1SKOMOT2SKOMOT2V01.class);

    protected FlashXXX1MOT1SKOMOT2SKOMOT2V01(EcuComDiagLogicalLinkKWP1281 parentLogicalLink, IEcuComLLHandler llHandler)
        throws EcuComException {
        super(parentLogicalLink, llHandler);
    }

    @Override
    public void executeSync(IEcuComJobEventListener listener) {
        if (JobLogger.isActive()) {
            LOG.info("JOB: FlashXXX1MOT1SKOMOT2SKOMOT2V01");
            LOG.info("   Argument 'listener' = " + listener);
        }

        // Unlike the base class, there is no upfront null check on the listener. With null, the
        // run still goes through its link steps: the ignition-toggle hook returns at once and the
        // finished-event hook leaves status code 5.
        setJobStatusCode(EcuComErrors.OKAY);

        EcuComDiagLogicalLinkKWP1281 logicalLink1281 = this.getLogicalLink();

        // Variante der 1281 Verbindung merken, sie wird nach erfolgreicher Reizung wieder gesetzt
        String myVariant = logicalLink1281.getVariant();

        LOG.info("Doppelte Reizung testen...");

        // This fixed link name is used regardless of the 1281 link's own name. It is also passed
        // again to each openWithoutGotoOnline call below.
        String myLogicalLinkName2000 = "LL_EnginContrModul1SkodaKWP2000KLINE";
        boolean success = false;

        try {
            IManagedLogicalLink secondLink = llHandler.createLogicalLinkByName(myLogicalLinkName2000);
            EcuComDiagLogicalLinkKWP2000 logicalLink2000 = (EcuComDiagLogicalLinkKWP2000) secondLink.getLogicalLink();
            try {
                LOG.info("Set isReopening-Flag");
                logicalLink2000.setReopening();
                logicalLink1281.setReopening();

                // Close errors are logged and ignored, so the KWP2000 attempt runs even if the
                // 1281 link did not close cleanly.
                LOG.info("Bestehende KWP1281 Verbindung schliessen ...");
                try {
                    logicalLink1281.close();
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                    LOG.error("close() failed");
                }

                /*
                 * short delay
                 */
                FrameworkUtils.sleep(500);

                LOG.info("KWP2000 Verbindung aufbauen ...");

                // First attempt: open, then go online. If either step throws, success stays false
                // and the recovery path below runs.
                try {
                    logicalLink2000.openWithoutGotoOnline("LL_EnginContrModul1SkodaKWP2000KLINE");
                    try {
                        logicalLink2000.gotoOnline();
                        success = true;
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                            + ">");
                        success = false;
                    }
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                        + ">");
                    success = false;
                }

                /*
                 * Reizung fehlgeschlagen: Zuendung wechseln, 1281 neu aufbauen und KWP2000 erneut versuchen
                 */
                if (!success) {
                    // The partly opened KWP2000 link is closed before the ignition toggle, so the
                    // retry starts from a closed link. Close errors are only logged.
                    try {
                        LOG.info("Bestehende Verbindung schliessen, weil 'Doppelte Reizung' fehlgeschlagen ist...");
                        logicalLink2000.close();
                    } catch (EcuComException e) {
                        LOG.info("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.info("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                            + ">");
                        LOG.info("close() failed");
                    }

                    waitForIgnitionToogle(listener);

                    FrameworkUtils.sleep(3000);

                    // success is reset, then set true as soon as the 1281 open succeeds and before
                    // the close. A failing close therefore still counts as success, while a
                    // failing open skips the KWP2000 retry entirely.
                    success = false;
                    try {
                        logicalLink1281.open();
                        LOG.info("#### 1281-Verbindung wieder aufgebaut ####");
                        success = true;
                        logicalLink1281.close();
                        LOG.info("#### 1281-Verbindung wieder geschlossen ####");
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                            + ">");
                        LOG.error("close() failed");
                    }

                    if (success) {
                        LOG.info("KWP2000 Verbindung aufbauen ...");
                        try {
                            logicalLink2000.openWithoutGotoOnline("LL_EnginContrModul1SkodaKWP2000KLINE");

                            try {
                                // The retry sets CP_TIdle to 0x258 on the opened link before
                                // gotoOnline, which the first attempt does not do.
                                IComParams comParams = logicalLink2000.getComParams();
                                LOG.info("... Setting CP_TIDLE ");
                                comParams.setUint32ComParamX("CP_TIdle", 0x258L);
                                logicalLink2000.gotoOnline();
                                success = true;
                            } catch (EcuComException e) {
                                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <"
                                    + e.getEcfErrorCodeDescription() + ">");
                                success = false;
                            }
                        } catch (EcuComException e) {
                            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <"
                                + e.getEcfErrorCodeDescription() + ">");
                            success = false;
                        }

                        // A failed retry closes the KWP2000 link again, logging any close error,
                        // before the status code is set below.
                        if (!success) {
                            try {
                                logicalLink2000.close();
                            } catch (EcuComException e) {
                                LOG.info("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                                LOG.info("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <"
                                    + e.getEcfErrorCodeDescription() + ">");
                                LOG.info("close() failed");
                            }
                        }
                    }
                }

                // The 1281 variant read at job start is set back, and the KWP2000 link is labelled
                // MOT2SKO, before the swap. All of this must precede removeSecondLink in the
                // finally, which removes secondLink from the handler. On failure, code 82 is set,
                // though with a null listener finishJob later replaces it with 5.
                if (success) {
                    getLogicalLink().setVariant(myVariant);
                    logicalLink2000.setVariant("MOT2SKO");
                    secondLink.swap(logicalLink1281.getManagedLink());
                    LOG.info("KWP1281 -> KWP2000 Erfolg");
                } else {
                    setJobStatusCode(82);
                    LOG.info("KWP1281 -> KWP2000 Fehler");
                }
            } finally {
                removeSecondLink(logicalLink1281, logicalLink2000, secondLink);
            }
        } finally {
            finishJob(listener, success);
        }
    }
}
