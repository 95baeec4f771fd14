package de.daldazo.smardlang.corpext.ecucom.framework.scheduler;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComSchedulerJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuConflict;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolConflict;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrder;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrderRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings;

import java.util.List;

/**
 * Runs scheduler jobs on ECUs, opening and closing their logical links as needed.
 *
 * @param <ECF> type of the framework handed to the jobs' contexts
 */
public interface IEcuComScheduler<ECF> {

    /**
     * Queues a job for one ECU or logical link and returns at once; the result comes to the
     * listener.
     */
    public <T> IEcuComJobInfo<ECF, T> runAsyncJob(String sEcuNameOrLogicalLink, IEcuComSchedulerJob<ECF, T> job,
            IEcuComSchedulerJobEventListener<T> listener) throws EcuComException;

    /**
     * Queues a job for several logical links and returns at once; the result comes to the listener.
     */
    public <T> IEcuComJobInfo<ECF, T> runAsyncJob(List<String> logicalLinkNames, IEcuComSchedulerJob<ECF, T> job,
            IEcuComSchedulerJobEventListener<T> listener) throws EcuComException;

    /**
     * Runs a job on one ECU or logical link and waits for its result.
     */
    public <T> T runSyncJob(String sEcuNameOrLogicalLink, IEcuComSchedulerJob<ECF, T> job) throws EcuComException;

    /**
     * Runs a job on several logical links and waits for its result.
     */
    public <T> T runSyncJob(List<String> logicalLinkNames, IEcuComSchedulerJob<ECF, T> job) throws EcuComException;

    /**
     * Returns the diagnostic protocol reachable for the ECU, using the protocol order list.
     */
    public int getDiagProtocolByECUName(String ecuName) throws EcuComException;

    /**
     * Returns the diagnostic protocol reachable for the ECU, trying the given protocols in order.
     */
    public int getDiagProtocolByECUName(String ecuName, String[] protocolOrder) throws EcuComException;

    /**
     * Sets the maximum number of logical links open at once (1-16).
     */
    public void setMaxNumOfLogicalLink(int maxNumOfLL) throws EcuComException;

    /**
     * Returns the maximum number of logical links open at once.
     */
    public int getMaxNumOfLogicalLink();

    /**
     * Sets the fingerprint written to the ECUs from its three numbers.
     */
    public void setFingerprintData(String testerNB, String importerNB, String dealerNB);

    /**
     * Sets the fingerprint written to the ECUs from one fingerprint string.
     */
    public void setFingerprintData(String fingerprintString);

    /**
     * Clears the fingerprint.
     */
    public void unsetFingerprintData();

    /**
     * Returns the number of open logical links.
     */
    public int getNumOfOpenLogicalLinks();

    /**
     * Returns the number of open logical links that a job uses.
     */
    public int getNumOfOpenLogicalLinksUsedByJob();

    /**
     * Removes all jobs.
     */
    public int removeAllJobs();

    /**
     * Removes a job that is not running.
     *
     * @return 0 on success, -1 if the job was not found, -2 if it is running
     */
    public int removeJob(IEcuComSchedulerJob<ECF, ?> job);

    /**
     * Drops the queued jobs of the ECU and closes its connection.
     */
    public void closeEcuConnection(String ecuNameOrLogicalLink) throws EcuComArgumentException, EcuComSchedulerException;

    /**
     * Sets a weighting factor (0-100) of the job order; type 1 priority, 2 diagnostic medium,
     * 3 logical link, 4 sequential number.
     */
    public void setJobWeightingFactor(int type, double value) throws EcuComArgumentException;

    /**
     * Returns a weighting factor of the job order, or -1 for an unknown type.
     */
    public double getJobWeightingFactor(int type);

    /**
     * Returns the names of the open logical links.
     */
    public List<String> getOpenLogicalLinkNames();

    /**
     * Returns the names of the locked logical links.
     */
    public List<String> getLockedLogicalLinkNames();

    /**
     * Returns the number of queued jobs.
     */
    public int getNoOfScheduledJobs();

    /**
     * Creates a conflict of two protocols; both must be given.
     */
    public IProtocolConflict createProtocolConflict(String prot1, String prot2) throws EcuComArgumentException;

    /**
     * Sets the protocol conflicts of all schedulers.
     */
    public void setProtocolConflictList(List<IProtocolConflict> protocolConflictList) throws EcuComArgumentException;

    /**
     * Returns the protocol conflicts.
     */
    public List<IProtocolConflict> getProtocolConflictList();

    /**
     * Creates a conflict of two ECUs; both must be given.
     */
    public IEcuConflict createEcuConflict(String ecu1, String ecu2) throws EcuComArgumentException;

    /**
     * Sets the ECU conflicts of all schedulers.
     */
    public void setEcuConflictList(List<IEcuConflict> ecuConflictList) throws EcuComArgumentException;

    /**
     * Returns the ECU conflicts.
     */
    public List<IEcuConflict> getEcuConflictList();

    /**
     * Creates the protocol order of an ECU ("*" for all others).
     */
    public IProtocolOrder createProtocolOrder(String ecuName, List<String> protocolList) throws EcuComArgumentException;

    /**
     * Sets the protocol orders of this scheduler.
     */
    public void setProtocolOrderList(List<IProtocolOrder> protocolOrderList) throws EcuComArgumentException;

    /**
     * Returns the protocol orders of this scheduler.
     */
    public List<IProtocolOrder> getProtocolOrderList();

    /**
     * Creates rule settings with all values 0.
     */
    public IRuleSettings createRuleSettings();

    /**
     * Creates a rule for one protocol.
     */
    public IProtocolRule createProtocolRule(String protocol, IRuleSettings ruleSettings) throws EcuComArgumentException;

    /**
     * Creates a rule for an ordered pair of protocols.
     */
    public IProtocolOrderRule createProtocolOrderRule(String protocol1, String protocol2, IRuleSettings ruleSettingsList)
            throws EcuComArgumentException;

    /**
     * Creates the protocol rules of an ECU.
     */
    public IEcuRule createEcuRule(String ecuName, List<IProtocolRule> protocolRuleList) throws EcuComArgumentException;

    /**
     * Sets the ECU rules of all schedulers.
     */
    public void setEcuRuleList(List<IEcuRule> ecuRuleList) throws EcuComArgumentException;

    /**
     * Returns the ECU rules.
     */
    public List<IEcuRule> getEcuRuleList();

    /**
     * Sets the protocol order rules of all schedulers.
     */
    public void setProtocolOrderRuleList(List<IProtocolOrderRule> protocolOrderRuleList);

    /**
     * Returns the protocol order rules.
     */
    public List<IProtocolOrderRule> getProtocolOrderRuleList();

    /**
     * Sets whether a UDS link is switched to the extended session when the scheduler opens it.
     */
    public void setEnableSwitchToExtendedSession(boolean enable);

    /**
     * Returns whether any number of the fingerprint is set.
     */
    public boolean isFingerprintDataSet();

    /**
     * Returns whether a UDS link is switched to the extended session when the scheduler opens it.
     */
    public boolean isEnableSwitchToExtendedSessionSet();
}
