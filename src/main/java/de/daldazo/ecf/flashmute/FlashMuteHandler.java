/*
 * Mutes vehicle bus communication while flash jobs run in parallel. Each protocol keeps a
 * reference count of active flash jobs: the first job starts the mute, later jobs only increment
 * the count, and the last stopMute ends the mute. There is one count for KWP over TP2.0, detected
 * by link short names, and one for UDS. The three public methods are synchronized and share the
 * counters, link fields and the ownership flag, so every startMute must be matched by one
 * stopMute; resetMute tears down whatever links are held and zeroes both counts. Nothing happens
 * unless the system property ParallelFlashing is ON, and with FlexRayPDU ON plus a connected DoIP
 * interface the UDS mute is wrapped in a gateway setup and reset.
 */
package de.daldazo.ecf.flashmute;

import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDValue;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterfaces;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlashMuteHandler {
    /**
     * Logs under the EcuComFramework class rather than this class, so this handler's messages
     * appear in that logger's category.
     */
    private static final Log LOG = LogFactory.getLog(EcuComFramework.class);

    /**
     * Supplies the PDU API name, the logical-link handler, the project's link short names and the
     * standard interfaces that all decisions here are based on.
     */
    private final EcuComFramework ecf;
    /**
     * Non-null only between a successful startKwpMute and the next stopKwpMute, because every
     * failure path nulls it. resetMute uses that null-ness to decide whether a KWP stop is needed.
     */
    private IManagedLogicalLink muteLinkKWP;
    /**
     * Holds the hex service started asynchronously on the XS_D_PDU_API branch, so stopKwpMute can
     * cancel it before sending the unmute byte.
     */
    private IEcuComHexService muteOnService;
    /**
     * May be a link that was already communicating before the mute started, in which case it is
     * not owned here.
     */
    private IManagedLogicalLink muteLinkUDS;
    /**
     * Set to true only when startUdsMute opened the UDS link itself; stopUdsMute closes the link
     * only in that case, leaving an already communicating link open.
     */
    private boolean muteLinkUDSmustBeClosed;
    /**
     * Count of flash jobs holding the KWP mute; a transition from 0 to 1 starts the mute and a
     * stopMute seen at 1 ends it. It never goes below zero because the decrement clamps.
     */
    private int numKwpFlashThreads;
    /**
     * Same counting for UDS, kept independently of the KWP count, so a project with both link
     * kinds holds both mutes at once.
     */
    private int numUdsFlashThreads;

    public FlashMuteHandler(EcuComFramework ecf) {
        this.ecf = ecf;
        LOG.debug("FlashMuteHandler angelegt...");

        numKwpFlashThreads = 0;
        numUdsFlashThreads = 0;
    }

    /**
     * Example: KWP count 0 and startKwpMute fails, so the count stays 0 and the next caller tries
     * to start the mute again instead of assuming it is active. After the mute steps, the flash
     * job's IPA_LogLevel parameter is widened.
     */
    public synchronized void startMute(MCDFlashJob mcdFlashJob) {

        // With ParallelFlashing not ON, neither the counts nor the job's log level change;
        // stopMute and resetMute check the same property, so the counts stay at zero.
        if (isMuteEnabled()) {
            if (tp20ExistsInProject()) {
                // KWP-Mute-Handling
                if (getNumKwpFlashThreads() == 0) {
                    //First Flash-Thread
                    if (startKwpMute()) {
                        // Counting only after a successful start keeps stopMute from ever stopping
                        // a mute that was never started.
                        incNumKwpFlashThreads();
                    }
                } else if (getNumKwpFlashThreads() > 0) {
                    //Next Flash-Thread
                    incNumKwpFlashThreads();
                }
            }

            // Checked independently of the KWP branch, so a failed KWP start does not prevent the
            // UDS mute.
            if (udsExistsInProject()) {
                //UDS-Mute-Handling
                if (getNumUdsFlashThreads() == 0) {
                    //First Flash-Thread
                    if (startUdsMute()) {
                        incNumUdsFlashThreads();
                    }
                } else if (getNumUdsFlashThreads() > 0) {
                    //Next Flash-Thread
                    incNumUdsFlashThreads();
                }

            }

            // Log-Level des Flashjobs um die Bits 0xC0 erweitern
            if (mcdFlashJob != null) {
                try {
                    // This step runs even when both mute starts failed or neither protocol exists,
                    // as long as muting is enabled.
                    MCDRequest mcdRequest = mcdFlashJob.getRequest();
                    MCDRequestParameter logLevelPara = mcdRequest.getRequestParameters().getItemByName("IPA_LogLevel");
                    MCDValue value = logLevelPara.getValue();
                    // The OR keeps every existing bit and sets bits 0x40 and 0x80; for example
                    // 0x05 becomes 0xC5, and applying it again leaves 0xC5 unchanged.
                    value.setUint32(value.getUint32() | 0xC0);
                    logLevelPara.setValue(value);
                } catch (MCDException e) {
                    // A parameter failure only logs; any mute already started and its count
                    // remain, so the caller must still call stopMute.
                    LOG.error("Der Flashjob konnte nicht parametriert werden.");
                }
            }
        }
    }

    /**
     * Example with two parallel jobs: count 2, the first stopMute drops it to 1 without stopping,
     * and the second sees 1, stops the mute and drops it to 0. The decrement follows whether or
     * not the stop succeeded, so a failed stop is not retried here.
     */
    public synchronized void stopMute() {
        if (isMuteEnabled()) {
            if (tp20ExistsInProject()) {
                // KWP-Mute-Handling
                if (getNumKwpFlashThreads() == 1) {
                    //last Flash-Thread
                    stopKwpMute();
                }
                // An unpaired call with the count at 0 triggers no stop, and the clamp in
                // decNumKwpFlashThreads keeps the count at 0.
                decNumKwpFlashThreads();
            }


            // Same last-job rule for UDS; the UDS stop runs after the KWP stop when both exist.
            if (udsExistsInProject()) {
                //UDS-Mute-Handling
                if (getNumUdsFlashThreads() == 1) {
                    stopUdsMute();
                }
                decNumUdsFlashThreads();
            }
        }
    }

    /**
     * Stops based on which link fields are set rather than on the counts, so a mute is torn down
     * even if the counts and the links disagree. Both counts are then forced to zero.
     */
    public synchronized void resetMute() {
        if (isMuteEnabled()) {
            if (muteLinkKWP != null) {
                stopKwpMute();
            }
            if (muteLinkUDS != null) {
                stopUdsMute();
            }
            numKwpFlashThreads = 0;
            numUdsFlashThreads = 0;
        }
    }

    private boolean isVAS6154() {
        // Selects the KWP mute variant: a name starting with XS_D_PDU_API takes the raw ISO11898
        // link with hex PDUs; any other name takes the LL_CANRAW link with broadcast jobs.
        return this.ecf.getCurrentPduApi().startsWith("XS_D_PDU_API");

    }

    /*
     * MUTE-Handling des Links
     */
    private boolean startKwpMute() {

        //Mute über SOFTING:
        if (!isVAS6154()) {
            // Steps are create, open, then run MuteOnBroadcast synchronously. Each failure undoes
            // only what was built so far, so whenever false is returned muteLinkKWP is null and no
            // link is left registered.
            LOG.info("STARTE SOFTING-KWP-MUTE");
            // Mute-Link anlegen:
            try {
                muteLinkKWP = ecf.getLLHandler().createLogicalLinkByName("LL_CANRAW");
                LOG.debug("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                LOG.debug("+     KWP-MUTE-Link angelegt                                                        +");
                LOG.debug("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            } catch (EcuComException ex) {
                // Creation failed, so there is no link to close or remove.
                LOG.fatal("Konnte den Link 'LL_CANRAW' nicht anlegen.");
                return false;
            }

            try {
                muteLinkKWP.open();
            } catch (EcuComException ex) {
                LOG.fatal("Konnte den Link 'LL_CANRAW' nicht öffnen.");
                // Opening failed, so the link is only removed, not closed.
                ecf.getLLHandler().removeLogicalLink(muteLinkKWP);
                muteLinkKWP = null;
                return false;
            }
            IEcuComMcdJob job = null;
            try {
                job = muteLinkKWP.createEcuComMcdJob("MuteOnBroadcast");
            } catch (EcuComException ex) {
                LOG.fatal("Konnte den Job 'MuteOnBroadcast' nicht anlegen");
                // The link was opened, so it is closed before removal.
                muteLinkKWP.close();
                ecf.getLLHandler().removeLogicalLink(muteLinkKWP);
                muteLinkKWP = null;
                return false;
            }

            job.executeJobSync();
            // Only status code 0 counts as a started mute; any other value undoes the link and
            // returns false.
            if (job.getJobStatusCode() == 0) {
                LOG.info("KWP-MUTE erfolgreich gestartet");
                return true;
            } else {
                LOG.fatal("Ausführung des Broadcast-Dienstes 'MuteOnBroadcast' fehlgeschlagen.");
                muteLinkKWP.close();
                ecf.getLLHandler().removeLogicalLink(muteLinkKWP);
                muteLinkKWP = null;
                return false;
            }
        } else { //Mute über ACTIA:
            LOG.info("STARTE ACTIA-KWP-MUTE");
            // On this branch the mute is sent as a raw one-byte PDU instead of a named job.
            String linkName = "LL_ISO11898RAW";
            try {
                muteLinkKWP = ecf.getLLHandler().createLogicalLinkByName(linkName);
            } catch (EcuComException ex) {
                LOG.fatal("Konnte den Link '" + linkName + "' nicht anlegen.");
                return false;
            }

            try {
                muteLinkKWP.open();
                LOG.debug("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                LOG.debug("+     KWP-MUTE-LINK angelegt                                                        +");
                LOG.debug("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            } catch (EcuComException ex) {
                LOG.fatal("Konnte den Link '" + linkName + "' nicht öffnen.");
                ecf.getLLHandler().removeLogicalLink(muteLinkKWP);
                muteLinkKWP = null;
                return false;
            }
            //
            // KWP-MUTE per DiagServiceCode 0x04  ACTIA
            //
            byte[] muteOnPDU = {(byte) 0x04};
            muteOnService = muteLinkKWP.createEcuComHexService();
            // Because the service is started asynchronously, the status read right after it
            // reflects the service at that moment. The service object is kept in muteOnService
            // until stopKwpMute cancels it.
            muteOnService.executeServiceAsync(muteOnPDU);
            if (muteOnService.getServiceStatusCode() == 0) {
                LOG.info("KWP-MUTE erfolgreich gestartet");
                return true;
            } else {
                LOG.fatal("Ausführung des Broadcast-Services '0x04' fehlgeschlagen.");
                // Same teardown as the other branch, so a false result again leaves muteLinkKWP
                // null.
                muteLinkKWP.close();
                ecf.getLLHandler().removeLogicalLink(muteLinkKWP);
                muteLinkKWP = null;
                return false;
            }
        }
    }


    /*
     * UNMUTE-Handling des Links
     */

    private void stopKwpMute() {

        //Mute über SOFTING:
        if (!isVAS6154()) {
            // The branch is chosen by the current PDU API again, not by the branch that started
            // the mute.
            LOG.info("Stoppe SOFTING-KWP-MUTE");

            // Guards a stop on a link that was never created or was already torn down, for example
            // a second resetMute.
            if (muteLinkKWP == null) {
                LOG.error("MuteLink ist nicht offen!");
                return;
            }

            IEcuComMcdJob job = null;
            try {
                job = muteLinkKWP.createEcuComMcdJob("MuteOffBroadcast");
            } catch (EcuComException ex) {
                // If the MuteOffBroadcast job cannot be created, the link is torn down without any
                // unmute broadcast being sent.
                LOG.fatal("Konnte den Job 'MuteOffBroadcast' nicht anlegen");
                muteLinkKWP.close();
                ecf.getLLHandler().removeLogicalLink(muteLinkKWP);
                muteLinkKWP = null;
                return;
            }

            job.executeJobSync();
            // A non-zero status is only logged; the link is closed and removed either way.
            if (job.getJobStatusCode() != 0) {
                LOG.fatal("Ausführung des Broadcast-Dienstes 'MuteOffBroadcast' fehlgeschlagen.");

            } else {
                LOG.info("Ausführung des Broadcast-Dienstes 'MuteOffBroadcast' erfolgreich.");

            }

            try {
                // removeLogicalLink follows close inside the try, so if close throws, the link is
                // not removed but the field is still nulled.
                muteLinkKWP.close();
                ecf.getLLHandler().removeLogicalLink(muteLinkKWP);
                muteLinkKWP = null;
                LOG.info("KWP-MUTE erfolgreich gestoppt!");
                LOG.debug("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                LOG.debug("+     KWP-MUTE-LINK gelöscht                                                        +");
                LOG.debug("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            } catch (EcuComException ex) {
                // Nulling the field here makes the next startKwpMute create a fresh link rather
                // than reuse this one.
                muteLinkKWP = null;
                LOG.fatal("Konnte den Link 'LL_CANRAW' nicht schliessen.");
            }
        } else {//Mute über ACTIA:

            // Uses the same null guard as the other branch before touching the link.
            LOG.info("Stoppe ACTIA-KWP-MUTE");

            if (muteLinkKWP == null) {
                LOG.error("MuteLink ist nicht offen!");
                return;
            }

            if (muteOnService != null) {
                // Cancelling the asynchronous mute-on service comes before the unmute byte is sent
                // on the same link.
                muteOnService.cancel();
            }
            muteOnService = null;
            //
            // KWP-UNMUTE per DiagServiceCode 0x05  ACTIA , nicht supressed!!!
            //
            byte[] muteOffPDU = {(byte) 0x05};
            IEcuComHexService muteOffService = muteLinkKWP.createEcuComHexService();
            // The unmute PDU is sent synchronously and its status is not checked; the link is
            // closed afterwards in every case.
            muteOffService.executeServiceSync(muteOffPDU);

            try {
                muteLinkKWP.close();
                ecf.getLLHandler().removeLogicalLink(muteLinkKWP);
                muteLinkKWP = null;
                LOG.info("KWP-MUTE erfolgreich gestoppt!");
                LOG.debug("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                LOG.debug("+     KWP-MUTE-LINK gelöscht                                                        +");
                LOG.debug("+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
            } catch (EcuComException ex) {
                // As in the other branch, the field is cleared even when closing fails.
                muteLinkKWP = null;
                LOG.fatal("Konnte den Link 'LL_ISO11898RAW' nicht schliessen.");
            }
        }
    }


    /*
   * MUTE-Handling des UDS-Links
   */
    private boolean startUdsMute() {
        /*
        * Ein UDS-Mute-Link öffnen und die gewünschten Mute/Unmute-Dienste mit Parametern erzeugen
        * UDS-MUTE
        */
        int commuErrors = 0;

        // The UDS link is obtained first: it is reused if it already communicates, otherwise it is
        // created and opened. Then session control, an optional gateway setup, DTC setting off and
        // communication control are sent in that order. Each service failure only increments
        // commuErrors, so the method returns false only when no link could be obtained.
        LOG.info("STARTE UDS-MUTE");
        try {
            Option<IManagedLogicalLink> llAllUDSSysteOpt = ecf.getLLHandler().findLogicalLinkByName("LL_AllUDSSyste");
            // getOrElse(null) turns a missing link into null, which sends control to the create
            // branch.
            muteLinkUDS = llAllUDSSysteOpt.getOrElse((IManagedLogicalLink) null);
            if (muteLinkUDS != null && muteLinkUDS.isCommunicating()) {
                LOG.info("Link 'LL_AllUDSSyste' already communicating");
                // A reused link is not owned, so stopUdsMute will leave it open.
                muteLinkUDSmustBeClosed = false;
            } else {
                // Also reached when the link exists but is not communicating; a newly created link
                // may already communicate, which the next check handles.
                muteLinkUDS = ecf.getLLHandler().createLogicalLinkByName("LL_AllUDSSyste");
                if (!muteLinkUDS.isCommunicating()) {
                    try {
                        muteLinkUDS.open();
                        // Ownership is recorded only after open succeeds.
                        muteLinkUDSmustBeClosed = true;
                    } catch (EcuComException ex) {
                        LOG.fatal("Konnte den Link 'LL_AllUDSSyste' nicht öffnen.");
                        muteLinkUDS = null;
                        return false;
                    }
                } else {
                    LOG.info("Link 'LL_AllUDSSyste' already communicating");
                    muteLinkUDSmustBeClosed = false;
                }
            }
        } catch (EcuComException ex) {
            LOG.fatal("Konnte den Link 'LL_AllUDSSyste' nicht anlegen. ###### No UDS-Mute-Handling done #####");
            // Reached when creating the link throws; the UDS count then stays 0 in startMute.
            muteLinkUDS = null;
            return false;
        }

        //
        // UDS-DiagSession  Extended Diagnostic Session
        //
        String serviceName = "DiagnServi_DiagnSessiContr";
        IEcuComMcdService service = null;
        try {
            service = muteLinkUDS.createEcuComMcdService(serviceName);
            IEcuComDiagRequest request = service.getRequest();
            // Parameter setzen
            // 'SupressPos' Parameter setzen
            IEcuComDiagRequestParameter suppress = request.getParameterByName("Param_SupprPositRespoMessaIndicBit");
            IEcuComDiagValue value = suppress.getValue();
            // The positive response is suppressed for the session request.
            value.setValue("TRUE");
            suppress.setValue(value);
            // 'SessionType' Parameter setzen
            IEcuComDiagRequestParameter sessionType = request.getParameterByName("Param_DiagnSessiType");
            value = sessionType.getValue();
            value.setValue("Extended Diagnostic Session");
            sessionType.setValue(value);
            // Service ausführen
            service.executeServiceSync();

            // A non-zero status is counted but does not stop the remaining services from being
            // sent.
            if (service.getServiceStatusCode() != 0) {
                LOG.fatal("Ausführung des Service '" + serviceName + "' fehlgeschlagen.");
                commuErrors++;
            }

        } catch (EcuComException ex) {
            LOG.fatal("Konnte den Service '" + serviceName + "' nicht anlegen");
            commuErrors++;
        }

        /*
         * GatewaySetup, falls FlexRayPDU aktiviert und DOIPVCI angesteckt
         */
        if (isFlexRayPduEnabled() && isDoIPVCIConnected()) {
            LOG.info("START GATEWAY-SETUP");
            setupGateway();
            LOG.info("FINISHED GATEWAY-SETUP");
        }

        //
        // UDS-DTC-Setting  Off
        //
        String serviceName1 = "DiagnServi_ContrDTCSetti";
        IEcuComMcdService service1 = null;
        try {
            service1 = muteLinkUDS.createEcuComMcdService(serviceName1);
            IEcuComDiagRequest request = service1.getRequest();
            // Parameter setzen
            // 'SupressPos' Parameter setzen
            IEcuComDiagRequestParameter suppress = request.getParameterByName("Param_SupprPositRespoMessaIndicBit");
            IEcuComDiagValue value = suppress.getValue();
            value.setValue("TRUE");
            suppress.setValue(value);
            // 'DTCSettingType' Parameter setzen
            IEcuComDiagRequestParameter dtcType = request.getParameterByName("Param_DTCSettiType");
            value = dtcType.getValue();
            // DTC setting Off is sent while muted; stopUdsMute later sends Off again before
            // turning it On.
            value.setValue("Off");
            dtcType.setValue(value);
            // Service ausführen
            service1.executeServiceSync();

            if (service1.getServiceStatusCode() != 0) {
                LOG.fatal("Ausführung des Service '" + serviceName1 + "' fehlgeschlagen.");
                commuErrors++;
            }

        } catch (EcuComException ex) {
            LOG.fatal("Konnte den Service '" + serviceName1 + "' nicht anlegen");
            commuErrors++;
        }

        //
        // UDS-CommCtrl  Disable Tx + All Networks
        //
        String serviceName2 = "DiagnServi_CommuContr";
        IEcuComMcdService service2 = null;
        try {
            service2 = muteLinkUDS.createEcuComMcdService(serviceName2);
            IEcuComDiagRequest request = service2.getRequest();
            // Parameter setzen
            // ''ControlType''   setzen
            IEcuComDiagRequestParameter contrType = request.getParameterByName("Param_ContrType");
            IEcuComDiagValue value = contrType.getValue();
            // Reception stays enabled and only transmission is disabled. No suppress parameter is
            // set in this request.
            value.setValue("Enable Rx And Disable Tx");
            contrType.setValue(value);
            // 'Bits 4 - 7' Parameter setzen
            IEcuComDiagRequestParameter commu47 = request.getParameterByName("Param_CommuTypeBits4To7");
            value = commu47.getValue();
            value.setValue("All Networks");
            commu47.setValue(value);

            // 'Bits 0 - 1' Parameter setzen
            IEcuComDiagRequestParameter commu01 = request.getParameterByName("Param_CommuTypeBits0To1");
            value = commu01.getValue();
            value.setValue("Normal Communication Messages");
            commu01.setValue(value);

            // Service ausführen
            service2.executeServiceSync();

            if (service2.getServiceStatusCode() != 0) {
                LOG.fatal("Ausführung des Service '" + serviceName2 + "' fehlgeschlagen.");
                commuErrors++;
            }

        } catch (EcuComException ex) {
            LOG.fatal("Konnte den Service '" + serviceName2 + "' nicht anlegen");
            commuErrors++;
        }

        // Example: the session service fails and the DTC service cannot be created, so the log
        // reports 2 errors, yet true is still returned and the UDS count increments.
        if (commuErrors == 0) {
            LOG.info("UDS-MUTE erfolgreich gestartet");
        } else {
            LOG.info("UDS-MUTE mit " + commuErrors + " Fehlern gestartet");
        }

        return true;
    }


    /**
     * Opens LL_GatewUDS only for the duration of this call, sends link control with verify mode
     * and then transition mode, and always closes and removes the link. The boolean results of
     * both steps are ignored, so the transition step is sent even when verification failed.
     */
    private void setupGateway() {
        IManagedLogicalLink gatewayLink = null;
        try {
            LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            LOG.info("Verbindung zum Gateway für Setup aufbauen !!!!!!!!!!!!!!!!!!!");
            LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            //
            // Link 'LL_GatewUDS' öffnen
            //
            final String gatewayLinkName = "LL_GatewUDS";
            try {
                // If creating the link throws, gatewayLink stays null and both services are
                // skipped.
                gatewayLink = this.ecf.getLLHandler().createLogicalLinkByName(gatewayLinkName);
                try {
                    gatewayLink.open();
                } catch (final EcuComException ex) {
                    LOG.fatal("Konnte den Link '" + gatewayLinkName + "' nicht öffnen.");
                    // Opening failed, so the link is removed without a close and nulled so the
                    // final cleanup skips it.
                    ecf.getLLHandler().removeLogicalLink(gatewayLink);
                    gatewayLink = null;
                }
            } catch (final EcuComException ex) {
                LOG.info("Konnte den Link '" + gatewayLinkName + "' nicht anlegen.");
            }

            // set the gateway in the right mode
            if (gatewayLink != null) {
                // set linkControlMode
                this.setLinkControlMode(gatewayLink);
                // set transition mode
                setTransitionMode(gatewayLink);
            }
        } catch (Exception e) {
            // Catches any exception from the service steps so the close and remove below still
            // run.
            LOG.fatal("Exception aufgetreten");
        }
        // Placed outside the try, so it runs after a normal run and after a caught exception.
        if (gatewayLink != null) {
            gatewayLink.close();
            this.ecf.getLLHandler().removeLogicalLink(gatewayLink);
        }
        LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        LOG.info("Verbindung zum Gateway nach Setup geschlossen   !!!!!!!!!!!!!");
        LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Verification step: SuppressPos is FALSE so the gateway replies, and the status code then
     * reflects that reply. Returns true only for status 0.
     */
    private boolean setLinkControlMode(final IManagedLogicalLink gatewayLink) {
        final String serviceName = "DiagnServi_LinkContr";
        IEcuComMcdService service = null;
        try {
            service = gatewayLink.createEcuComMcdService(serviceName);
            final IEcuComDiagRequest request = service.getRequest();

            // set SuppressPos
            IEcuComDiagRequestParameter suppress = request.getParameterByName("Param_SupprPositRespoMessaIndicBit");
            IEcuComDiagValue value = suppress.getValue();
            value.setValue("FALSE");
            suppress.setValue(value);

            IEcuComDiagRequestParameter linkcontrolType = request.getParameterByName("Param_LinkContrType");
            value = linkcontrolType.getValue();
            value.setValue("Verify Mode Transition With Fixed Parameter");
            linkcontrolType.setValue(value);

            IEcuComDiagRequestParameter modeParam = request
                    .getParameterByPath("Param_LinkRecor/TABROW_VerifModeTransWithFixedParam/Param_LinkContrModeIdent");
            value = modeParam.getValue();
            value.setValue("Programming Setup");
            modeParam.setValue(value);
            // Service ausführen
            service.executeServiceSync();
            if (service.getServiceStatusCode() != 0) {
                LOG.error("Ausführung des Service '" + serviceName + "' fehlgeschlagen.");
                return false;
            }
            return true;
        } catch (final EcuComException ex) {
            LOG.error("Konnte den Service '" + serviceName + "' nicht anlegen");
            return false;
        }
    }

    /**
     * Second link-control step after verification; its positive response is suppressed. Returns
     * true only for status 0.
     */
    private boolean setTransitionMode(final IManagedLogicalLink gatewayLink) {
        final String serviceName = "DiagnServi_LinkContr";
        IEcuComMcdService service = null;
        try {
            service = gatewayLink.createEcuComMcdService(serviceName);
            final IEcuComDiagRequest request = service.getRequest();

            // set SuppressPos
            IEcuComDiagRequestParameter suppress = request.getParameterByName("Param_SupprPositRespoMessaIndicBit");
            IEcuComDiagValue value = suppress.getValue();
            value.setValue("TRUE");
            suppress.setValue(value);

            IEcuComDiagRequestParameter linkcontrolType = request.getParameterByName("Param_LinkContrType");
            value = linkcontrolType.getValue();
            value.setValue("Transition Mode");
            linkcontrolType.setValue(value);
            // Service ausführen
            service.executeServiceSync();
            if (service.getServiceStatusCode() != 0) {
                LOG.error("Ausführung des Service '" + serviceName + "' fehlgeschlagen.");
                return false;
            }
            return true;
        } catch (final EcuComException ex) {
            LOG.error("Konnte den Service '" + serviceName + "' nicht anlegen");
            return false;
        }
    }

    /**
     * Walks the interfaces by index and inspects only those whose status equals the value below.
     * Returns true at the first DoIP one; returns false for a count of 0 or when no interface with
     * that status is DoIP.
     */
    private boolean isDoIPVCIConnected() {
        final IEcuComStandardInterfaces ifs = ecf.getStandardInterfaces();
        LOG.debug("Zahl der Interfaces = " + ifs.getCount());
        for (int t = 0; t < ifs.getCount(); t++) {
            final IEcuComStandardInterface iface = ifs.getItemByIndex(t);
            LOG.debug("Überprüfe Interface'" + iface.getLongName());
            // nur Interfaces mit dem Status 29440 (verbunden) berücksichtigen
            if (iface.getStatus() == 29440) {
                LOG.info("Interface'" + iface.getLongName() + "' isDoIP = " + iface.isDoIP());
                if (iface.isDoIP()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Order: session control, DTC setting off, communication control disabling Tx, communication
     * control enabling Rx and Tx, a 500 ms pause, DTC setting On, an optional gateway reset, then
     * close if the link is owned. Every step is attempted even if earlier ones failed.
     */
    private void stopUdsMute() {
        int commuErrors = 0;

        LOG.info("Stoppe UDS-MUTE");

        // Guards against a missing link, which is what a failed or never-run startUdsMute leaves
        // behind.
        if (muteLinkUDS == null) {
            LOG.error("MuteLinkUDS ist nicht offen!");
            return;
        }

        //
        // UDS-DiagSession  Extended Diagnostic Session
        //
        String serviceName = "DiagnServi_DiagnSessiContr";
        IEcuComMcdService service = null;
        try {
            service = muteLinkUDS.createEcuComMcdService(serviceName);
            IEcuComDiagRequest request = service.getRequest();
            // Parameter setzen
            // 'SupressPos' Parameter setzen
            IEcuComDiagRequestParameter suppress = request.getParameterByName("Param_SupprPositRespoMessaIndicBit");
            IEcuComDiagValue value = suppress.getValue();
            // Suppressed positive response, as in startUdsMute.
            value.setValue("TRUE");
            suppress.setValue(value);
            // 'SessionType' Parameter setzen
            IEcuComDiagRequestParameter sessionType = request.getParameterByName("Param_DiagnSessiType");
            value = sessionType.getValue();
            value.setValue("Extended Diagnostic Session");
            sessionType.setValue(value);
            // Service ausführen
            service.executeServiceSync();

            if (service.getServiceStatusCode() != 0) {
                LOG.fatal("Ausführung des Service '" + serviceName + "' fehlgeschlagen.");
                commuErrors++;
            }

        } catch (EcuComException ex) {
            LOG.fatal("Konnte den Service '" + serviceName + "' nicht anlegen");
            commuErrors++;
        }


        //
        // UDS-DTC-Setting  Off
        //
        String serviceName1 = "DiagnServi_ContrDTCSetti";
        IEcuComMcdService service1 = null;
        try {
            service1 = muteLinkUDS.createEcuComMcdService(serviceName1);
            IEcuComDiagRequest request = service1.getRequest();
            // Parameter setzen
            // 'SupressPos' Parameter setzen
            IEcuComDiagRequestParameter suppress = request.getParameterByName("Param_SupprPositRespoMessaIndicBit");
            IEcuComDiagValue value = suppress.getValue();
            value.setValue("TRUE");
            suppress.setValue(value);
            // 'DTCSettingType' Parameter setzen
            IEcuComDiagRequestParameter dtcType = request.getParameterByName("Param_DTCSettiType");
            value = dtcType.getValue();
            // DTC setting Off is resent before communication is restored, so no DTCs are stored
            // while transmission comes back.
            value.setValue("Off");
            dtcType.setValue(value);
            // Service ausführen
            service1.executeServiceSync();

            if (service1.getServiceStatusCode() != 0) {
                LOG.fatal("Ausführung des Service '" + serviceName1 + "' fehlgeschlagen.");
                commuErrors++;
            }

        } catch (EcuComException ex) {
            LOG.fatal("Konnte den Service '" + serviceName1 + "' nicht anlegen");
            commuErrors++;
        }

        //
        // UDS-CommCtrl  Disable Tx + All Networks
        //
        String serviceName2 = "DiagnServi_CommuContr";
        IEcuComMcdService service2 = null;
        try {
            service2 = muteLinkUDS.createEcuComMcdService(serviceName2);
            IEcuComDiagRequest request = service2.getRequest();
            // Parameter setzen
            // ''ControlType''   setzen
            IEcuComDiagRequestParameter contrType = request.getParameterByName("Param_ContrType");
            IEcuComDiagValue value = contrType.getValue();
            // Repeats the mute-time control type before the re-enable request.
            value.setValue("Enable Rx And Disable Tx");
            contrType.setValue(value);
            // 'Bits 4 - 7' Parameter setzen
            IEcuComDiagRequestParameter commu47 = request.getParameterByName("Param_CommuTypeBits4To7");
            value = commu47.getValue();
            value.setValue("All Networks");
            commu47.setValue(value);
            // 'Bits 0 - 1' Parameter setzen
            IEcuComDiagRequestParameter commu01 = request.getParameterByName("Param_CommuTypeBits0To1");
            value = commu01.getValue();
            value.setValue("Normal Communication Messages");
            commu01.setValue(value);

            // Service ausführen
            service2.executeServiceSync();

            if (service2.getServiceStatusCode() != 0) {
                LOG.fatal("Ausführung des Service '" + serviceName2 + "' fehlgeschlagen.");
                commuErrors++;
            }

        } catch (EcuComException ex) {
            LOG.fatal("Konnte den Service '" + serviceName2 + "' nicht anlegen");
            commuErrors++;
        }

        //
        // UDS-Unmute  Enable Tx + All Networks
        //
        String serviceName3 = "DiagnServi_CommuContr";
        IEcuComMcdService service3 = null;
        try {
            service3 = muteLinkUDS.createEcuComMcdService(serviceName3);
            IEcuComDiagRequest request = service3.getRequest();
            // Parameter setzen
            // ''ControlType''   setzen
            IEcuComDiagRequestParameter contrType = request.getParameterByName("Param_ContrType");
            IEcuComDiagValue value = contrType.getValue();
            // Restores transmission on all networks; this request sets no suppress parameter.
            value.setValue("Enable Rx And Tx");
            contrType.setValue(value);
            // 'Bits 4 - 7' Parameter setzen
            IEcuComDiagRequestParameter commu47 = request.getParameterByName("Param_CommuTypeBits4To7");
            value = commu47.getValue();
            value.setValue("All Networks");
            commu47.setValue(value);
            // 'Bits 0 - 1' Parameter setzen
            IEcuComDiagRequestParameter commu01 = request.getParameterByName("Param_CommuTypeBits0To1");
            value = commu01.getValue();
            value.setValue("Normal Communication Messages");
            commu01.setValue(value);
            // Service ausführen
            service3.executeServiceSync();

            if (service3.getServiceStatusCode() != 0) {
                LOG.fatal("Ausführung des Service '" + serviceName3 + "' fehlgeschlagen.");
                commuErrors++;
            }

        } catch (EcuComException ex) {
            LOG.fatal("Konnte den Service '" + serviceName3 + "' nicht anlegen");
            commuErrors++;
        }


        // kurze Pause vor dem Wiedereinschalten der DTC-Speicherung
        try {
            // An interrupt ends the pause early and is swallowed, so DTC setting On is still sent.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        //
        // UDS-DTC-Setting  On
        //
        String serviceName4 = "DiagnServi_ContrDTCSetti";
        IEcuComMcdService service4 = null;
        try {
            service4 = muteLinkUDS.createEcuComMcdService(serviceName4);
            IEcuComDiagRequest request = service4.getRequest();
            // Parameter setzen
            // 'SupressPos' Parameter setzen
            IEcuComDiagRequestParameter suppress = request.getParameterByName("Param_SupprPositRespoMessaIndicBit");
            IEcuComDiagValue value = suppress.getValue();
            value.setValue("TRUE");
            suppress.setValue(value);
            // 'DTCSettingType' Parameter setzen
            IEcuComDiagRequestParameter dtcType = request.getParameterByName("Param_DTCSettiType");
            value = dtcType.getValue();
            // Re-enables DTC storage only after the pause that follows re-enabling communication.
            value.setValue("On");
            dtcType.setValue(value);

            // Service ausführen
            service4.executeServiceSync();

            if (service4.getServiceStatusCode() != 0) {
                LOG.fatal("Ausführung des Service '" + serviceName4 + "' fehlgeschlagen.");
                commuErrors++;
            }

        } catch (EcuComException ex) {
            LOG.fatal("Konnte den Service '" + serviceName4 + "' nicht anlegen");
            commuErrors++;
        }

        /*
         * GatewayShutdown, falls flexRay-PDU aktiv und DOIPVCI angesteckt
         */
        if (isFlexRayPduEnabled() && isDoIPVCIConnected()) {
            LOG.info("START GATEWAY-SHUTDOWN");
            this.shutdownGateway();
            LOG.info("FINISHED GATEWAY-SHUTDOWN");
        }

        try {
            // Nur schließen wenn erzeugt !
            if (muteLinkUDSmustBeClosed) {
                // Closes only a link opened by startUdsMute; a link that was already communicating
                // stays open.
                muteLinkUDS.close();
            }
            // Cleared whether or not the link was closed, so the next startUdsMute looks the link
            // up again.
            muteLinkUDS = null;
            if (commuErrors == 0) {
                LOG.info("UDS-MUTE erfolgreich gestoppt");
            } else {
                LOG.info("UDS-MUTE mit " + commuErrors + " Fehlern gestoppt");
            }
        } catch (EcuComException ex) {
            // Also cleared when closing fails.
            muteLinkUDS = null;
            LOG.fatal("Konnte den Link 'LL_AllUDSSyste' nicht schliessen");
        }
    }

    /**
     * Same temporary-link pattern as setupGateway, but sends a single reset request. The link is
     * closed and removed outside the try.
     */
    private void shutdownGateway() {
        IManagedLogicalLink gatewayLink = null;
        try {
            LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            LOG.info("Verbindung zum Gateway für Shutdown aufbauen !!!!!!!!!!!!!!!!");
            LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            //
            // Link 'LL_GatewUDS' öffnen
            //
            final String gatewayLinkName = "LL_GatewUDS";
            try {
                // A failure to create the link leaves gatewayLink null, so no reset is attempted.
                gatewayLink = this.ecf.getLLHandler().createLogicalLinkByName(gatewayLinkName);
                try {
                    gatewayLink.open();
                } catch (final EcuComException ex) {
                    LOG.fatal("Konnte den Link '" + gatewayLinkName + "' nicht öffnen.");
                    ecf.getLLHandler().removeLogicalLink(gatewayLink);
                    gatewayLink = null;
                }
            } catch (final EcuComException ex) {
                LOG.info("Konnte den Link '" + gatewayLinkName + "' nicht anlegen.");
            }

            // reset the gateway
            if (gatewayLink != null) {
                // The boolean result is ignored; a failed reset is only logged inside
                // resetGateway.
                this.resetGateway(gatewayLink);
            }
        } catch (Exception e) {
            LOG.fatal("Exception aufgetreten");
        }
        if (gatewayLink != null) {
            gatewayLink.close();
            this.ecf.getLLHandler().removeLogicalLink(gatewayLink);
        }
        LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        LOG.info("Verbindung zum Gateway nach Shutdown geschlossen   !!!!!!!!!!");
        LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        LOG.debug("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Sends the key-off-on reset with SuppressPos FALSE so the gateway replies; returns true only
     * for status 0 and false when the service cannot be created.
     */
    private boolean resetGateway(final IManagedLogicalLink gatewayLink) {
        final String serviceName = "DiagnServi_ECUResetKeyOffOnReset";
        LOG.debug("############################## GATEWAY reset !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        IEcuComMcdService service = null;
        try {
            service = gatewayLink.createEcuComMcdService(serviceName);
            final IEcuComDiagRequest request = service.getRequest();
            // 'SupressPos' Parameter setzen
            IEcuComDiagRequestParameter suppress = request.getParameterByName("Param_SupprPositRespoMessaIndicBit");
            IEcuComDiagValue value = suppress.getValue();
            value.setValue("FALSE");
            suppress.setValue(value);
            // Service ausführen
            service.executeServiceSync();
            if (service.getServiceStatusCode() != 0) {
                LOG.error("Ausführung des Service '" + serviceName + "' fehlgeschlagen.");
                return false;
            }
            return true;
        } catch (final EcuComException ex) {
            LOG.error("Konnte den Service '" + serviceName + "' nicht anlegen");
            return false;
        }
    }

    /**
     * All counter helpers are called only from the synchronized public methods, which serialize
     * the counter updates.
     */
    private int getNumKwpFlashThreads() {
        return numKwpFlashThreads;
    }

    private void incNumKwpFlashThreads() {
        this.numKwpFlashThreads++;
    }

    private void decNumKwpFlashThreads() {
        // Example: a count of 0 becomes -1 and is clamped back to 0, so an extra stopMute cannot
        // make the next startMute skip the mute start.
        this.numKwpFlashThreads--;
        if (this.numKwpFlashThreads < 0) {  //sicherheitshalber
            this.numKwpFlashThreads = 0;
        }
    }

    private int getNumUdsFlashThreads() {
        return numUdsFlashThreads;
    }

    private void incNumUdsFlashThreads() {
        this.numUdsFlashThreads++;
    }

    private void decNumUdsFlashThreads() {
        // Same clamp for UDS; without it a later start at -1 would not match the == 0 first-job
        // test.
        this.numUdsFlashThreads--;
        if (this.numUdsFlashThreads < 0) {  //sicherheitshalber
            this.numUdsFlashThreads = 0;
        }
    }

    private boolean tp20ExistsInProject() {
        // Reads the current link short names on every call, so the result tracks the list at that
        // moment. An empty list yields false.
        List<String> shortnameList = this.ecf.getLogicalLinkShortNames();
        for (String shortname : shortnameList) {
            // Case-sensitive suffix match; true as soon as any short name ends with KWP2000CAN20.
            if (shortname.endsWith("KWP2000CAN20")) {
                return true;
            }
        }
        return false;
    }

    private boolean udsExistsInProject() {
        List<String> shortnameList = this.ecf.getLogicalLinkShortNames();
        for (String shortname : shortnameList) {
            // Case-sensitive suffix match on UDS; a name like LL_AllUDSSyste does not match
            // because UDS is not its ending.
            if (shortname.endsWith("UDS")) {
                return true;
            }
        }
        return false;
    }

    private boolean isMuteEnabled() {
        // The property is read on every call. If it is switched off between startMute and
        // stopMute, the stop and reset are skipped and the mute stays active.
        String key = System.getProperty("ParallelFlashing");
        if (key == null) {
            return false;
        }
        // Exact match only; on, On or an unset property all count as disabled.
        return "ON".equals(key);
    }

    private boolean isFlexRayPduEnabled() {
        String key = System.getProperty("FlexRayPDU");
        if (key == null) {
            return false;
        }
        // Exact, case-sensitive match; also read at each call, so setup and shutdown can each see
        // a different value.
        return "ON".equals(key);
    }
}
