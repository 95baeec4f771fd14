/*
 * Provides the scheduler facade that callers use to run diagnostic jobs against ECUs or logical
 * links. Each run call checks its arguments and the framework state, turns the names into an
 * ECU-to-link map, wraps the caller's job in an EcuComInternalJob, and hands it to the
 * EcuComDispatcher singleton. Async runs return an info object and report through the caller's
 * listener. Sync runs block on the shared resultTrigger monitor until InternalEventListener wakes
 * them and the job leaves the waiting or running state. The protocol order list lives in this
 * instance, while conflict and rule lists, weighting factors and fingerprint data are forwarded to
 * the dispatcher, EcuComJobScheduler and FingerprintData.
 */
package de.daldazo.ecf.scheduler;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.internal.Fingerprint2000;
import de.daldazo.ecf.scheduler.config.EcuConflict;
import de.daldazo.ecf.scheduler.config.EcuRule;
import de.daldazo.ecf.scheduler.config.ProtocolConflict;
import de.daldazo.ecf.scheduler.config.ProtocolOrder;
import de.daldazo.ecf.scheduler.config.ProtocolOrderRule;
import de.daldazo.ecf.scheduler.config.ProtocolRule;
import de.daldazo.ecf.scheduler.config.RuleSettings;
import de.daldazo.ecf.scheduler.job.DiagProtocolJob;
import de.daldazo.framework.IEcuComFrameworkIntern;
import de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates;
import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComSchedulerJobEvent;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComSchedulerJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformations;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobInfo;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComScheduler;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuConflict;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolConflict;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrder;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrderRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ECF is the caller's framework type; the stored instance is passed unchanged into every
 * EcuComInternalJob built here.
 */
public final class EcuComScheduler<ECF> implements IEcuComScheduler<ECF> {
    @Nonnull
    private static final Log LOG = LogFactory.getLog(EcuComScheduler.class);
    /**
     * Timeout in milliseconds for each Object.wait in runSyncJob, so a blocked caller rechecks its
     * job state at least every 10 seconds even if no notification reaches it.
     */
    @Nonnull
    private static final int WAIT_TIME = 10000;
    /**
     * One monitor serves all sync calls on this instance, so any job event wakes every waiting
     * runSyncJob thread, and each one then rechecks only its own job's state.
     */
    @Nonnull
    private final Object resultTrigger = new Object();
    /**
     * Set by a cast in the constructor, so a framework object that does not implement
     * IEcuComFrameworkIntern fails there with ClassCastException.
     */
    @Nonnull
    private final IEcuComFrameworkIntern      ecuComFramework;
    @Nonnull
    private final ECF                         framework;
    /**
     * Replaced as a whole by setProtocolOrderList and read by evaluateProtocolOrderList; an entry
     * whose ECU is "*" serves as the default order.
     */
    @Nonnull
    private List<IProtocolOrder>              protocolOrderList = new ArrayList<IProtocolOrder>();
    /**
     * Filled lazily by getLogicalLinkList and not emptied anywhere in this class, so after the
     * first non-empty fill, later link-name changes in the framework are not seen.
     */
    @Nonnull
    private final List<String>                logicalLinkList = new ArrayList<String>();
    
    /**
     * Stores both references without checking them; nothing is queried from the framework until
     * the first call that needs it.
     */
    public EcuComScheduler(@Nonnull final IEcuComFramework ecuComFramework, @Nonnull final ECF framework) throws EcuComArgumentException {
        super();
        this.ecuComFramework = (IEcuComFrameworkIntern)ecuComFramework;
        this.framework = framework;
    }

    /**
     * Wraps the single name in a one-element list so it goes through the same checks and mapping
     * as a list call.
     */
    @Override
    public <T> IEcuComJobInfo<ECF, T> runAsyncJob(String sEcuNameOrLogicalLink, IEcuComSchedulerJob<ECF, T> job, IEcuComSchedulerJobEventListener<T> listener) throws EcuComException {
        List<String> logicalLinkNames = new ArrayList<String>();
        logicalLinkNames.add(sEcuNameOrLogicalLink);
        return runAsyncJob(logicalLinkNames, job, listener);
    }

    /**
     * Runs validation, listener check, name mapping, job construction, optional protocol order,
     * and dispatcher registration in that order. It returns as soon as the dispatcher accepts the
     * job, and later events go to the given listener only.
     */
    @Override
    public <T> IEcuComJobInfo<ECF, T> runAsyncJob(List<String> logicalLinkNames, IEcuComSchedulerJob<ECF, T> job, IEcuComSchedulerJobEventListener<T> listener) throws EcuComException {
        checkParamAndEcfState(logicalLinkNames, job);
        if (listener == null) {
            LOG.error("Kein gueltiger EventListener fuer den Scheduler-Job (null)");
            throw new EcuComArgumentException("Kein gueltiger EventListener fuer den Scheduler-Job (null)", 1001);
        }
        Map<String, String> logicalLinkNameMap = getEcuAndLLMap(job, logicalLinkNames);
        EcuComInternalJob<ECF,T> logicalLinkJob = new EcuComInternalJob<ECF,T>(logicalLinkNameMap, job, EcuComDispatcher.getInstance(), framework, job.getParamList());
        logicalLinkJob.setEventListener(listener);
        // The placeholder -2 is always overwritten by addJob before it is read.
        int result = -2;
        logicalLinkJob.setAsyncCall(true);
        // A lone entry without the "LL_" prefix counts as an ECU name and gets a protocol order.
        // For example, "ECU1" gets the entry for ECU1 or else the "*" default, while "LL_CAN_1"
        // skips this step. The order may be null when nothing matches.
        if (logicalLinkNames.size() == 1 && !logicalLinkNames.get(0).startsWith("LL_")) {
            String[] protocolOrder = evaluateProtocolOrderList(logicalLinkNames.get(0));
            logicalLinkJob.setProtocolOrder(protocolOrder);
        }
        // Only a non-negative return counts as accepted; any negative code becomes an
        // EcuComSchedulerJobException with code 4007.
        result = EcuComDispatcher.getInstance().addJob(ecuComFramework, logicalLinkJob);
        IEcuComJobInfo<ECF, T> infoObject = null;
        if (result >= 0) {
            infoObject = new EcuComJobInfo<ECF, T>(logicalLinkJob);
        } else {
            LOG.error("Scheduler-Job konnte nicht erstellt werden");
            throw new EcuComSchedulerJobException("Scheduler-Job konnte nicht erstellt werden", 4007);
        }
        return infoObject;
    }

    /**
     * Single-name variant; the name gets the same ECU-or-link treatment as entries of the list
     * variant.
     */
    @Override
    public <T> T runSyncJob(String sEcuNameOrLogicalLink, IEcuComSchedulerJob<ECF, T> job) throws EcuComException {
        List<String> logicalLinkNames = new ArrayList<String>();
        logicalLinkNames.add(sEcuNameOrLogicalLink);
        return runSyncJob(logicalLinkNames, job);
    }

    /**
     * Same setup as the async path, except the listener is internal. The caller's thread blocks
     * until the job is neither waiting nor running, then either throws or returns the job's
     * result.
     */
    @Override
    public <T> T runSyncJob(List<String> logicalLinkNames, IEcuComSchedulerJob<ECF, T> job) throws EcuComException {
        checkParamAndEcfState(logicalLinkNames,  job);
        Map<String, String> logicalLinkNameMap = getEcuAndLLMap(job, logicalLinkNames);
        EcuComInternalJob<ECF,T> logicalLinkJob = new EcuComInternalJob<ECF,T>(logicalLinkNameMap, job, EcuComDispatcher.getInstance(), framework, job.getParamList());
        int result = -2;
        logicalLinkJob.setAsyncCall(false);
        if (logicalLinkNames.size() == 1 && !logicalLinkNames.get(0).startsWith("LL_")) {
            String[] protocolOrder = evaluateProtocolOrderList(logicalLinkNames.get(0));
            logicalLinkJob.setProtocolOrder(protocolOrder);
        }
        // Registered before addJob so that no event from a quickly finishing job can be missed by
        // the waiting loop below.
        IEcuComSchedulerJobEventListener<T> internalEventListener = this.new InternalEventListener<T>();
        logicalLinkJob.setEventListener(internalEventListener);
        // A DiagProtocolJob must carry a String[] at index 0 of its parameter list, as
        // getDiagProtocolByECUName builds it. A non-null array there overrides the order taken
        // from protocolOrderList above, and a null one keeps that order.
        if (job instanceof DiagProtocolJob) {
            String[] protocolOrder = (String[])job.getParamList().get(0);
            if (protocolOrder != null) {
                logicalLinkJob.setProtocolOrder(protocolOrder);
            }
        }
        LOG.info("Add Job to Dispatcherlist");
        result = EcuComDispatcher.getInstance().addJob(ecuComFramework, logicalLinkJob);
        if (result >= 0) {
            LOG.info("Scheduler-Job '" + job.getDescription() + "' wurde erfolgreich angelegt");
            // Block until the job has finished; the internal listener wakes this thread on every job event
            while (logicalLinkJob.getJobState() == LogicalLinkJobState.STATE_WAITING || logicalLinkJob.getJobState() == LogicalLinkJobState.STATE_RUNNING) {
                // The state check sits outside the monitor. A notification sent between the check
                // and wait is therefore lost, and the timed wait bounds the resulting delay to
                // WAIT_TIME.
                synchronized (resultTrigger) {
                    try {
                        resultTrigger.wait(WAIT_TIME);
                    } catch (final InterruptedException e) {
                        // An interrupt is only logged; the loop continues waiting, so interrupting
                        // the caller does not end a sync run.
                        LOG.info("Scheduler-Sync-Thread: " +e, e);
                    }
                }
            }
        } else {
            LOG.info("Scheduler-Job '" + job.getDescription() + "' konnte nicht erstellt werden. Fehlercode = " + result);
            throw new EcuComSchedulerJobException("Scheduler-Job konnte nicht erstellt werden", 4007);
        }
        // Error, timeout and aborted end states become exceptions, with the job's own exception
        // preferred over the generic code 4003. Every other end state returns getJobResult, which
        // may be null.
        if (logicalLinkJob.getJobState() == LogicalLinkJobState.STATE_ERROR || logicalLinkJob.getJobState() == LogicalLinkJobState.STATE_TIMEOUT
                || logicalLinkJob.getJobState() == LogicalLinkJobState.STATE_ABORTED) {
            LOG.error("Fehler waehrend der Jobausfuehrung '" + job.getDescription() + "' aufgetreten");
            if (logicalLinkJob.getJobException() != null) {
                throw logicalLinkJob.getJobException();
            }
            throw new EcuComSchedulerException("Ein Fehler ist waehrend der Jobausfuehrung '" + job.getDescription() + "' aufgetreten",
                    4003);
        }
        return logicalLinkJob.getJobResult();
    }
    
    /**
     * Builds the ECU-name-to-link map handed to the internal job. A known link name, or any name
     * starting with "PR_" or "FG_", maps its ECU name (or itself if the framework has none) to
     * that link. A plain ECU name that some known link belongs to maps to an empty link. For
     * example, "LL_A" owned by ECU1 gives {ECU1=LL_A}, and "ECU1" gives {ECU1=""}. Two entries
     * with the same ECU key keep only the later one, as HashMap.put overwrites.
     */
    private <T> Map<String, String> getEcuAndLLMap(IEcuComSchedulerJob<ECF, T> job, List<String> ecuNamesOrLogicalLinks) throws EcuComException {
        Map<String, String> ecuMap = new HashMap<String, String>();
        for (String sEcuNameOrLogicalLink: ecuNamesOrLogicalLinks) {
            String logicalLinkName = "";
            String ecuName = "";
            // The "PR_" and "FG_" prefixes bypass the membership test against the framework's link
            // names.
            if (getLogicalLinkList().contains(sEcuNameOrLogicalLink) || sEcuNameOrLogicalLink.startsWith("PR_") || sEcuNameOrLogicalLink.startsWith("FG_")) {
                ecuName = ecuComFramework.getEcuNameFromLogicalLink(sEcuNameOrLogicalLink);
                logicalLinkName = sEcuNameOrLogicalLink;
                if (ecuName == null) {
                    ecuName = sEcuNameOrLogicalLink;
                }
            } else {
                // The name is accepted only if some known link's ECU short name equals it exactly;
                // otherwise the call fails with code 1001 before anything is queued.
                if (existsLLForECU(sEcuNameOrLogicalLink, getLogicalLinkList())) {
                    ecuName = sEcuNameOrLogicalLink;
                } else {
                    LOG.error("Der Eingabeparameter '" + sEcuNameOrLogicalLink + "' wurde nicht im MCD-Projekt gefunden");
                    throw new EcuComArgumentException("Der Eingabeparameter '" + sEcuNameOrLogicalLink + "' wurde nicht im MCD-Projekt gefunden",
                            1001);
                }
            }
            ecuMap.put(ecuName, logicalLinkName);
        }
        return ecuMap;
    }
    
    /**
     * Runs before any job is built. It requires a job, a non-empty list whose first entry is not
     * blank after trimming, and a framework in VEHICLE_OPENED or LOGICALLY_CONNECTED state. For
     * multi-entry lists, it also checks each link name and the uniqueness of each link's ECU.
     */
    private void checkParamAndEcfState(List<String> ecuNamesOrLogicalLinks, IEcuComSchedulerJob<ECF, ?> job) throws EcuComException {
        if (job == null) {
            LOG.error("Kein gueltiger Job (null).");
            throw new EcuComArgumentException("Kein gueltiger Job (null).", 1001);
        }
        if (ecuNamesOrLogicalLinks == null || ecuNamesOrLogicalLinks.size() == 0 || "".equals(ecuNamesOrLogicalLinks.get(0).trim())) {
            LOG.error("LogicalLink-Liste enthaelt keine gueltigen LogicalLinks fuer das aktuelle MCD-Projekt");
            throw new EcuComArgumentException("LogicalLink-Liste enthaelt keine gueltigen LogicalLinks fuer das aktuelle MCD-Projekt",
                    1001);
        }
        if (ecuComFramework.getEcuComFrameworkState() != EcuComFrameworkStates.VEHICLE_OPENED && ecuComFramework.getEcuComFrameworkState() != EcuComFrameworkStates.LOGICALLY_CONNECTED) {
            LOG.error("Ungueltiger ECF-Status (" + ecuComFramework.getEcuComFrameworkState() + ")");
            throw new EcuComException("Ungueltiger ECF-Status (" + ecuComFramework.getEcuComFrameworkState() + ")", 1016);
        }
        
        if (ecuNamesOrLogicalLinks.size() > 1) {
            List<String> llNameList = new ArrayList<String>();
            for (String llName: ecuNamesOrLogicalLinks) {
                String ecuName = ecuComFramework.getEcuNameFromLogicalLink(llName);
                // Each name must contain "LL_" and also "CAN" or "UDS". For example, "LL_CAN_X"
                // and "LL_UDS_Y" pass, while "ECU1" or "LL_KW_Z" are rejected.
                if (!llName.contains("LL_") || (!llName.contains("CAN") && !llName.contains("UDS"))) {
                    LOG.error("Ungueltiger LogicalLink-Name (" + llName + "). Beim  Multiple-LL-Job duerfen nur CAN-LogicalLinks verwendet werden " +
                              "(keine ECU-Namen oder Kline-LLs).");
                    throw new EcuComArgumentException("Ungueltiger LogicalLink-Name (" + llName + "). Beim  Multiple-LL-Job duerfen nur CAN-LogicalLinks " +
                              "verwendet werden (keine ECU-Namen oder Kline-LLs)", 1001);
                }
                // Uniqueness is checked on the ECU name the framework reports, so two different
                // links to the same ECU are rejected. Two links for which it reports null also
                // collide, since ArrayList.contains matches null.
                if (llNameList.contains(ecuName)) {
                    LOG.error("Doppelter LogicalLink-Eintrag (" + llName + "). Beim Multiple-LL-Job darf jedes Steuergeraet nur einmal verwendet werden.");
                    throw new EcuComArgumentException("Doppelter LogicalLink-Eintrag (" + llName + "). Beim Multiple-LL-Job darf jedes Steuergeraet " + 
                              "nur einmal verwendet werden.", 1001);
                }
                llNameList.add(ecuName);
            }
        }
    }
    
    /**
     * Looks up the configured order for the ECU, or the "*" default, and delegates. A missing or
     * empty configured order yields code 1019 instead of a job.
     */
    @Override
    public int getDiagProtocolByECUName(String ecuName) throws EcuComException {
        LOG.info("Bestimme Protocol f\u00fcr <" + ecuName + "> mit globaler Protocol-Order-List");
        if (ecuName == null || "".equals(ecuName)) {
            LOG.error("Ungueltiges Argument wurde uebergeben (null oder leer)");
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (null oder leer).", 1001);
        }
        
        String[] protocolArray = evaluateProtocolOrderList(ecuName);
        if (protocolArray == null) {
            LOG.error("Ungueltige ProtocolOrder ermittelt");
            throw new EcuComArgumentException("Ungueltige ProtocolOrder ermittelt.", 1019);
        }
        return getDiagProtocolByECUName(ecuName, protocolArray);
    }

    /**
     * Runs a DiagProtocolJob synchronously with priority 60 and the given order as its only
     * parameter, and returns its Integer result, or 0 when the job returns null. Because
     * runSyncJob lets a non-null DiagProtocolJob parameter win, this order replaces any configured
     * one for the ECU.
     */
    @Override
    public int getDiagProtocolByECUName(String ecuName, String[] protocolOrder) throws EcuComException {
        LOG.info("Bestimme Protocol f\u00fcr <" + ecuName + "> mit spezifischer Protocol-Order-List");
        if (ecuName == null || "".equals(ecuName) || protocolOrder == null || protocolOrder.length == 0) {
            LOG.error("Ungueltiges Argument wurde uebergeben (null oder leer)");
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (null oder leer).", 1001);
        }
        IEcuComSchedulerJob<ECF, ?> job = new DiagProtocolJob<ECF>();
        job.setJobPriority(60);
        List<Object> param = new ArrayList<Object>();
        param.add(protocolOrder);
        job.setParamList(param);
        Integer diagProtocol = (Integer)runSyncJob(ecuName, job);
        if (diagProtocol != null) {
            return diagProtocol.intValue();
        }
        return 0;
    }
    
    /**
     * Works in two passes, so an exact ECU match wins wherever it sits. For example, with
     * [("*",[A]), ("ECU1",[B])], "ECU1" gets [B] and "ECU2" gets [A]. A matching entry with an
     * empty list returns null rather than falling through to the default. Returns null when
     * neither pass matches.
     */
    private String[] evaluateProtocolOrderList(String ecuName) {
        if (protocolOrderList == null) {
            return null;
        }
        for (IProtocolOrder po: protocolOrderList) {
            if (ecuName.equals(po.getEcu())) {
                LOG.info("Liefere ProtocolOrder f\u00fcr <" + po.getEcu() + ">");
                return toStringArray(po.getProtocolOrderList());
            }
        }
        for (IProtocolOrder po: protocolOrderList) {
            if ("*".equals(po.getEcu())) {
                LOG.info("Liefere DEFAULT-ProtocolOrder");
                return toStringArray(po.getProtocolOrderList());
            }
        }
        LOG.error("Keine ProtocolOrder ermittelbar");
        return null;
    }

    /**
     * Copies the list in order. A null or empty list gives null, so callers see no difference
     * between an empty entry and a missing one.
     */
    private String[] toStringArray(List<String> stringList) {
        if (stringList != null && stringList.size() != 0) {
            String[] answer = new String[stringList.size()];
            int count = 0;
            for (String s: stringList) {
                answer[count] = s;
                count++;
            }
            return answer;
        }
        return null;
    }
    
    /**
     * Accepts 1 to 16 inclusive and stores the limit in the dispatcher singleton, so it applies to
     * every scheduler using that dispatcher.
     */
    @Override
    public void setMaxNumOfLogicalLink(int maxNumOfLL) throws EcuComException {
        if (maxNumOfLL < 1 || maxNumOfLL > 16) {
            String errTxt = "Ungueltiges Argument wurde uebergeben (Wertebereich 1-16)";
            LOG.error(errTxt);
            throw new EcuComArgumentException(errTxt, 1001);
        }
        EcuComDispatcher.getInstance().setMaxOpenedLogicalLinks(maxNumOfLL);
    }

    @Override
    public int getMaxNumOfLogicalLink() {
        return EcuComDispatcher.getInstance().getMaxOpenedLogicalLinks();
    }

    /**
     * Stores the three numbers as given in the static FingerprintData holder, without checking
     * them.
     */
    @Override
    public void setFingerprintData(String testerNB, String importerNB, String dealerNB) {
        FingerprintData.setUdsFingerprintData(testerNB, importerNB, dealerNB);
    }

    /**
     * Parses the string with Fingerprint2000. Its device, importer and workshop codes become the
     * tester, importer and dealer numbers, and they land in the same holder as the three-argument
     * overload.
     */
    @Override
    public void setFingerprintData(String fingerprintString) {
        Fingerprint fingerprint = new Fingerprint2000(fingerprintString);
        String testerNB = fingerprint.getDeviceCodeString();
        String importerNB = fingerprint.getImporterCodeString();
        String dealerNB = fingerprint.getWorkshopCodeString();
        FingerprintData.setUdsFingerprintData(testerNB, importerNB, dealerNB);
    }

    /**
     * Resets by writing three empty strings through the same setter both setFingerprintData
     * overloads use.
     */
    @Override
    public void unsetFingerprintData() {
        FingerprintData.setUdsFingerprintData("", "", "");

    }

    /**
     * This counter and the next one differ only in the flag passed to the dispatcher: false here,
     * true for the job-used count.
     */
    @Override
    public int getNumOfOpenLogicalLinks() {
        return EcuComDispatcher.getInstance().getActualNbOfLLs(false);
    }

    @Override
    public int getNumOfOpenLogicalLinksUsedByJob() {
        return EcuComDispatcher.getInstance().getActualNbOfLLs(true);
    }

    /**
     * Logs a banner so the mass removal stands out in the log, then returns whatever count the
     * dispatcher reports.
     */
    @Override
    public int removeAllJobs() {
        LOG.info("################################################################################################################");
        LOG.info("################################################################################################################");
        LOG.info("####                                         Remove all Jobs                                                ####");
        LOG.info("################################################################################################################");
        LOG.info("################################################################################################################");
        return EcuComDispatcher.getInstance().removeAllJobs();
    }
    
    /**
     * Delegates directly; the return value is the dispatcher's.
     */
    @Override
    public int removeJob(IEcuComSchedulerJob<ECF, ?> job) {
        return EcuComDispatcher.getInstance().removeJob(job);
    }
    
    /**
     * An inner, non-static class, so it can call the enclosing scheduler's changeTrigger. Both
     * callbacks only wake waiters and keep no event data; the sync caller reads state, result and
     * exception from the internal job itself.
     */
    class InternalEventListener<T> implements IEcuComSchedulerJobEventListener<T> {
        @Override
        public void onSchedulerJobEvent(final IEcuComSchedulerJobEvent<T> event) {
            changeTrigger();
        }

        @Override
        public void onEcuComException(final EcuComException e, final long jobId) {
            changeTrigger();
        }
    }
    
    /**
     * Resolves the argument to an ECU name like getEcuAndLLMap, but without the "PR_"/"FG_"
     * shortcut. A link name maps to its ECU, or to itself if the framework has none. The
     * dispatcher then closes by ECU name.
     */
    @Override
    public void closeEcuConnection(String ecuNameOrLogicalLink) throws EcuComArgumentException, EcuComSchedulerException {
        String ecuName = "";
        if (getLogicalLinkList().contains(ecuNameOrLogicalLink)) {
            ecuName = ecuComFramework.getEcuNameFromLogicalLink(ecuNameOrLogicalLink);
            if (ecuName == null) {
                ecuName = ecuNameOrLogicalLink;
            }
        } else {
            if (existsLLForECU(ecuNameOrLogicalLink, getLogicalLinkList())) {
                ecuName = ecuNameOrLogicalLink;
            } else {
                LOG.error("Der Eingabeparameter '" + ecuNameOrLogicalLink + "' wurde nicht im MCD-Projekt gefunden");
                throw new EcuComArgumentException("Der Eingabeparameter '" + ecuNameOrLogicalLink + "' wurde nicht im MCD-Projekt gefunden",
                        1001);
            }
        }
        LOG.info("Close ECU <" + ecuName + ">");
        EcuComDispatcher.getInstance().closeEcuConnection(ecuName);
        
    }
    
    /**
     * The framework is queried only while the cached list is empty, so an empty answer is retried
     * on the next call.
     */
    private List<String> getLogicalLinkList() {
        if (logicalLinkList.isEmpty()) {
            logicalLinkList.addAll(ecuComFramework.getLogicalLinkShortNames());
        }
        return logicalLinkList;
    }

    /**
     * Scans every link, looks up its ECU information by link name and compares the short name
     * exactly. It stops at the first match and returns false for null arguments or links without
     * information.
     */
    private boolean existsLLForECU(String sEcuName, List<String> llList) {
        boolean bResult = false;
        if (sEcuName != null && llList != null) {
            final IEcuInformations ecuInformations = ecuComFramework.getEcuInformations();
            for (String sLogicalLink: llList) {
                final IEcuInformation ecuInformation = ecuInformations.getEcuInformationByLLName(sLogicalLink);
                if (ecuInformation != null) {
                    final String sInfoEcuName = ecuInformation.getShortName();
                    if (sEcuName.equals(sInfoEcuName)) {
                        bResult = true;
                        break;
                    }
                }
            }
        }
        return bResult;
    }

    /**
     * Called by InternalEventListener on every job event or exception. notifyAll is needed because
     * several sync callers may be waiting on the one monitor for different jobs.
     */
    public void changeTrigger() {
        synchronized (resultTrigger) {
            resultTrigger.notifyAll();
        }
    }

    /**
     * Accepts values from 0 to 100 inclusive. Type 1 sets priority weighting, 2 diag-medium, 3
     * logical-link and 4 sequential-number weighting; any other type is rejected. The setters are
     * static, so the values are shared by every scheduler instance.
     */
    @Override
    public void setJobWeightingFactor(int type, double value) throws EcuComArgumentException {
        if (value < 0.0 || value > 100.0) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (gueltiger Wertebereich 0-100).", 1001);
        }
        if (type == 2) {
            EcuComJobScheduler.setDiagMediumWeighting(value);
        } else if (type == 3) {
            EcuComJobScheduler.setLogicalLinkWeighting(value);
        } else if (type == 1) {
            EcuComJobScheduler.setProrityWeighting(value);
        } else if (type == 4) {
            EcuComJobScheduler.setSequentialNbWeighting(value);
        } else {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (unbekannter Gewichtungstyp).", 1001);
        }
    }

    /**
     * Uses the same type codes as the setter, but an unknown type returns -1 instead of throwing.
     */
    @Override
    public double getJobWeightingFactor(int type) {
        double result = -1;
        if (type == 2) {
            result = EcuComJobScheduler.getDiagMediumWeighting();
        } else if (type == 3) {
            result = EcuComJobScheduler.getLogicalLinkWeighting();
        } else if (type == 1) {
            result = EcuComJobScheduler.getProrityWeighting();
        } else if (type == 4) {
            result = EcuComJobScheduler.getSequentialNbWeighting();
        }
        return result;
    }

    /**
     * Both link-name queries delegate to the static Common helpers and add no filtering here.
     */
    @Override
    public List<String> getOpenLogicalLinkNames() {
        return Common.getOpenLogicalLinkNames();
    }

    @Override
    public List<String> getLockedLogicalLinkNames() {
        return Common.getLockedLogicalLinkNames();
    }

    /**
     * Reports the dispatcher's job count, which includes jobs from every scheduler instance
     * sharing that dispatcher.
     */
    @Override
    public int getNoOfScheduledJobs() {
        return EcuComDispatcher.getInstance().jobCount();
    }

    /**
     * Only validates and builds the pair; it takes effect once it is part of a list passed to
     * setProtocolConflictList.
     */
    public IProtocolConflict createProtocolConflict(String prot1, String prot2) throws EcuComArgumentException {
        if (prot1 == null || prot1.length() == 0) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (prot1).", 1001);
        }
        if (prot2 == null || prot2.length() == 0) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (prot2).", 1001);
        }
        return new ProtocolConflict(prot1, prot2);
    }
    
    /**
     * Logs each pair, then replaces the dispatcher's protocol conflict list as a whole; the pairs
     * are not merged with earlier ones.
     */
    public void setProtocolConflictList(List<IProtocolConflict> protocolConflictList) throws EcuComArgumentException {
        LOG.info("================================");
        LOG.info("Setze neue ProtocolConflict-List");
        LOG.info("================================");
        if (protocolConflictList == null) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (protocolConflictList == null).", 1001);
        }
        for (IProtocolConflict pc: protocolConflictList) {
            LOG.info(pc.getProtocolConflictType1() + " <-> " + pc.getProtocolConflictType2());
        }
        EcuComDispatcher.getInstance().getRuleLists().setProtocolConflictList(protocolConflictList);
    }

    public List<IProtocolConflict> getProtocolConflictList() {
        return EcuComDispatcher.getInstance().getRuleLists().getProtocolConflictList();
    }

    /**
     * Like createProtocolConflict, it only validates and builds the pair; setEcuConflictList makes
     * it active.
     */
    public IEcuConflict createEcuConflict(String ecu1, String ecu2) throws EcuComArgumentException {
        if (ecu1 == null || ecu1.length() == 0) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (ecu1).", 1001);
        }
        if (ecu2 == null || ecu2.length() == 0) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (ecu2).", 1001);
        }
        return new EcuConflict(ecu1, ecu2);
    }
    
    /**
     * Logs each ECU pair, then replaces the dispatcher's ECU conflict list.
     */
    public void setEcuConflictList(List<IEcuConflict> ecuConflictList) throws EcuComArgumentException {
        LOG.info("===========================");
        LOG.info("Setze neue EcuConflict-List");
        LOG.info("===========================");
        if (ecuConflictList == null) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (ecuConflictList == null).", 1001);
        }
        for (IEcuConflict pc: ecuConflictList) {
            LOG.info(pc.getEcu1() + " <-> " + pc.getEcu2());
        }
        EcuComDispatcher.getInstance().getRuleLists().setEcuConflictList(ecuConflictList);
    }

    public List<IEcuConflict> getEcuConflictList() {
        return EcuComDispatcher.getInstance().getRuleLists().getEcuConflictList();
    }

    /**
     * Use "*" as the ECU name for the default order. An empty protocol list is accepted here, but
     * evaluateProtocolOrderList turns it into a null order.
     */
    public IProtocolOrder createProtocolOrder(String ecuName, List<String> protocolList) throws EcuComArgumentException {
        if (ecuName == null || ecuName.length() == 0) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (ecuName).", 1001);
        }
        if (protocolList == null) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (protocolList).", 1001);
        }
        return new ProtocolOrder(ecuName, protocolList);
    }
    
    /**
     * Unlike the other rule lists, this one stays in this instance and not in the dispatcher. The
     * reference is stored directly, so later changes the caller makes to the list show up in the
     * next run call.
     */
    public void setProtocolOrderList(List<IProtocolOrder> protocolOrderList) throws EcuComArgumentException {
        LOG.info("=============================");
        LOG.info("Setze neue ProtocolOrder-List");
        LOG.info("=============================");
        if (protocolOrderList == null) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (protocolOrderList == null).", 1001);
        }
        for (IProtocolOrder po: protocolOrderList) {
            if ("*".equals(po.getEcu())) {
                LOG.info("Default-Protocol-Order");
            } else {
                LOG.info("Protocol-Order for <" + po.getEcu() + ">");
            }
            for (String s: po.getProtocolOrderList()) {
                LOG.info("   " + s);
            }
        }
        this.protocolOrderList = protocolOrderList;
    }

    public List<IProtocolOrder> getProtocolOrderList() {
        return protocolOrderList;
    }

    /**
     * Returns a fresh RuleSettings with whatever defaults that class sets, for use in the rule
     * factories below.
     */
    public IRuleSettings createRuleSettings() {
        return new RuleSettings();
    }

    /**
     * Builds a per-protocol rule; it takes effect only inside an EcuRule passed to setEcuRuleList.
     */
    public IProtocolRule createProtocolRule(String protocol, IRuleSettings ruleSettings) throws EcuComArgumentException {
        if (protocol == null || protocol.length() == 0) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (protocol).", 1001);
        }
        if (ruleSettings == null) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (ruleSettings).", 1001);
        }
        return new ProtocolRule(protocol, ruleSettings);
    }

    /**
     * Builds a rule for a pair of protocols; it takes effect once it is in the list given to
     * setProtocolOrderRuleList.
     */
    public IProtocolOrderRule createProtocolOrderRule(String protocol1, String protocol2, IRuleSettings ruleSettingsList) throws EcuComArgumentException {
        if (protocol1 == null || protocol1.length() == 0) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (protocol1).", 1001);
        }
        if (protocol2 == null || protocol2.length() == 0) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (protocol2).", 1001);
        }
        if (ruleSettingsList == null) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (ruleSettingsList).", 1001);
        }
        return new ProtocolOrderRule(protocol1, protocol2, ruleSettingsList);
    }
    
    /**
     * Groups protocol rules under one ECU name; an empty rule list is accepted.
     */
    public IEcuRule createEcuRule(String ecuName, List<IProtocolRule> protocolRuleList) throws EcuComArgumentException {
        if (ecuName == null || ecuName.length() == 0) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (ecuName).", 1001);
        }
        if (protocolRuleList == null) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (protocolRuleList).", 1001);
        }
        return new EcuRule(ecuName, protocolRuleList);
    }

    /**
     * Logs every ECU's protocol settings, with idle times in milliseconds, before the dispatcher's
     * ECU rule list is replaced.
     */
    public void setEcuRuleList(List<IEcuRule> ecuRuleList) throws EcuComArgumentException {
        LOG.info("=======================");
        LOG.info("Setze neue EcuRule-List");
        LOG.info("=======================");
        if (ecuRuleList == null) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (ecuRuleList == null).", 1001);
        }
        for (IEcuRule er: ecuRuleList) {
            LOG.info("ECU-Name = " + er.getEcuName());
            for (IProtocolRule pr: er.getProtocolRuleList()) {
                LOG.info("   Protocol: " + pr.getProtocol());
                IRuleSettings rs = pr.getRuleSettings();
                LOG.info("      Connection-Retries           = " + rs.getConnectionRetries());
                LOG.info("      Setup-Idletime               = " + rs.getSetupIdletime() + " ms");
                LOG.info("      Shutdown-Idletime on Error   = " + rs.getShutdownIdletimeOnError() + " ms");
                LOG.info("      Shutdown-Idletime on Success = " + rs.getShutdownIdletimeOnSuccess() + " ms");
            }
        }
        EcuComDispatcher.getInstance().getRuleLists().setEcuRuleList(ecuRuleList);
    }

    public List<IEcuRule> getEcuRuleList() {
        return EcuComDispatcher.getInstance().getRuleLists().getEcuRuleList();
    }

    /**
     * Logs both protocols and their settings for each rule, then replaces the dispatcher's
     * protocol order rule list.
     */
    public void setProtocolOrderRuleList(List<IProtocolOrderRule> protocolOrderRuleList) {
        LOG.info("=================================");
        LOG.info("Setze neue ProtocolOrderRule-List");
        LOG.info("=================================");
        if (protocolOrderRuleList == null) {
            throw new EcuComArgumentException("Ungueltiges Argument wurde uebergeben (protocolOrderRuleList == null).", 1001);
        }
        for (IProtocolOrderRule por: protocolOrderRuleList) {
            LOG.info("Protocol 1 = " + por.getProtocol1());
            LOG.info("Protocol 2 = " + por.getProtocol2());
            IRuleSettings rs = por.getRuleSettings();
            LOG.info("      Connection-Retries           = " + rs.getConnectionRetries());
            LOG.info("      Setup-Idletime               = " + rs.getSetupIdletime() + " ms");
            LOG.info("      Shutdown-Idletime on Error   = " + rs.getShutdownIdletimeOnError() + " ms");
            LOG.info("      Shutdown-Idletime on Success = " + rs.getShutdownIdletimeOnSuccess() + " ms");
        }
        EcuComDispatcher.getInstance().getRuleLists().setProtocolOrderRuleList(protocolOrderRuleList);
    }

    public List<IProtocolOrderRule> getProtocolOrderRuleList() {
        return EcuComDispatcher.getInstance().getRuleLists().getProtocolOrderRuleList();
    }

    /**
     * Stores the flag in the dispatcher singleton, so it applies to all jobs that dispatcher runs.
     */
    public void setEnableSwitchToExtendedSession(boolean enable) {
        EcuComDispatcher.getInstance().setEnableSwitchToExtendedSession(enable);
    }

    /**
     * Reads the same static holder that the setFingerprintData overloads and unsetFingerprintData
     * write.
     */
    public boolean isFingerprintDataSet() {
        return FingerprintData.isFingerprintDataSet();
    }
    
    public boolean isEnableSwitchToExtendedSessionSet() {
        return EcuComDispatcher.getInstance().isEnableSwitchToExtendedSessionSet();
    }
    
    /**
     * Builds a log label from description and class. A job described as "Read" of class
     * DiagProtocolJob gives "\"Read\" - de.daldazo.ecf.scheduler.job.DiagProtocolJob".
     */
    public static final String getJobIdentification(IEcuComSchedulerJob<?, ?> job) {
        return "\"" + job.getDescription() + "\" - " + job.getClass().getName();
        
    }

    
}
