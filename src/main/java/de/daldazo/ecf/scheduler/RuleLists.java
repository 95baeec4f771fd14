package de.daldazo.ecf.scheduler;

import de.daldazo.ecf.utils.LogicalLinkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComLogicalLinkLockConflictException;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.LogicalLinkJobState;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuConflict;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolConflict;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrderRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the scheduler's conflict and rule lists. Conflict lookups treat each pair as unordered and
 * stop at the first match.
 */
public class RuleLists {

	private static final Log LOG = LogFactory.getLog(RuleLists.class);

	private List<IProtocolConflict> protocolConflictList = new ArrayList<IProtocolConflict>();
	private List<IEcuConflict> ecuConflictList = new ArrayList<IEcuConflict>();
	private List<IEcuRule> ecuRuleList = new ArrayList<IEcuRule>();
	private List<IProtocolOrderRule> protocolOrderRuleList = new ArrayList<IProtocolOrderRule>();

	/**
	 * Sets the list with the protocol conflicts.
	 * 
	 * @param protocolConflictList
	 */
	public void setProtocolConflictList(List<IProtocolConflict> protocolConflictList) {
		// Null becomes an empty list so the conflict lookups can iterate without a null check. A
		// non-null list is kept by reference, so later changes by the caller are seen here.
		if (protocolConflictList == null) {
			this.protocolConflictList = new ArrayList<IProtocolConflict>();
		} else {
			this.protocolConflictList = protocolConflictList;
		}
	}

	/**
	 * Gets a list of protocol conflicts.
	 * 
	 * @return a list of protocol conflicts.
	 */
	public List<IProtocolConflict> getProtocolConflictList() {
		return this.protocolConflictList;
	}

	/**
	 * Sets the list of registered ecu conflicts.
	 * 
	 * @param ecuConflictList
	 */
	public void setEcuConflictList(List<IEcuConflict> ecuConflictList) {
		// Same as for protocol conflicts: null becomes an empty list, and any other list is kept
		// by reference.
		if (ecuConflictList == null) {
			this.ecuConflictList = new ArrayList<IEcuConflict>();
		} else {
			this.ecuConflictList = ecuConflictList;
		}
	}

	/**
	 * Gets a list of registered ecu conflicts.
	 * 
	 * @return a list of registered ecu conflicts.
	 */
	public List<IEcuConflict> getEcuConflictList() {
		return this.ecuConflictList;
	}

	/**
	 * Checks two protocols are conflicting.
	 * 
	 * @param prot1
	 *            The first protocol type
	 * @param prot2
	 *            The second protocol type
	 * @return true if the two protocols are generating protocol conflict
	 *         otherwise false.
	 */

	private boolean isProtocolConflict(String prot1, String prot2) {
		// An entry [A,B] also matches the query (B,A), so each pair needs to be listed only once.
		// Both types of every entry must be non-null, since equals is called on them.
		for (IProtocolConflict pc : getProtocolConflictList()) {
			if (pc.getProtocolConflictType1().equals(prot1) && pc.getProtocolConflictType2().equals(prot2)) {
				LOG.info("Checke ProtocolConflict [" + prot1 + "," + prot2 + "] <-> [" + pc.getProtocolConflictType1()
						+ "," + pc.getProtocolConflictType2() + "]");
				LOG.info("!!! PROTOCOL-CONFLICT !!!");
				return true;
			}
			// and also the other way round:
			else if (pc.getProtocolConflictType1().equals(prot2) && pc.getProtocolConflictType2().equals(prot1)) {
				LOG.info("Checke ProtocolConflict [" + prot2 + "," + prot1 + "] <-> [" + pc.getProtocolConflictType1()
						+ "," + pc.getProtocolConflictType2() + "]");
				LOG.info("!!! PROTOCOL-CONFLICT !!!");
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles EcuComLogicalLinkLockConflictExceptions thrown for a collision
	 * with an already opened logicalLink.
	 * 
	 * @param job
	 *            the new job
	 * @param ecfErrorCode
	 *            the ECF error code
	 * @param collisionLogicalLink
	 *            the already opened logicalLink
	 */
	public static void handleEcuComLogicalLinkLockConflictException(IEcuComInternalJob job, int ecfErrorCode,
			String collisionLogicalLink) {
		// wrap with EcuComLogicalLinkLockConflictException
		EcuComLogicalLinkLockConflictException ex = new EcuComLogicalLinkLockConflictException(
				"Scheduler-Job (" + job.getJobID() + " / " + job.getDescription() + ").", ecfErrorCode, "---");
		// The aborted state and the exception are set before dispatch, so anything the dispatch
		// reads from the job already sees them.
		ex.setConflictLogicalLink(collisionLogicalLink);
		job.setJobState(LogicalLinkJobState.STATE_ABORTED);
		job.setJobException(ex);
		job.dispatchHandleException(ex);
		LOG.info("Exception ( " + ex.getEcfErrorCode() + ")/" + ex.getEcfErrorCodeDescription()
				+ " wurde behandelt für: " + ex.getConflictLogicalLink());
		LOG.info("Scheduler-Job '" + job.getDescription() + "' wurde aus der Jobliste entfernt.");
	}

	/**
	 * Checks if the new job does have an ECU conflict with a job in the map.
	 * 
	 * @param ecuOfNewJob
	 * @param ecuLLMapOfOpenedLL
	 * @return the EcuComSchedulerLogicalLink.
	 */
	public EcuComSchedulerLogicalLink isEcuConflict(String ecuOfNewJob,
			Map<String, EcuComSchedulerLogicalLink> ecuLLMapOfOpenedLL) {
		EcuComSchedulerLogicalLink ecuComSchedulerLogicalLink = null;
		// Returns the link of the first conflicting key in the map's iteration order. Returns null
		// when nothing conflicts or the map is empty.
		List<String> ecuListOfOpenedLL = new ArrayList<String>(ecuLLMapOfOpenedLL.keySet());
		for (String ecuOfOpenedLL : ecuListOfOpenedLL) {
			// The argument order does not matter because the pair check is symmetric.
			boolean collision = this.isEcuConflict(ecuOfOpenedLL, ecuOfNewJob);
			if (collision) {
				ecuComSchedulerLogicalLink = ecuLLMapOfOpenedLL.get(ecuOfOpenedLL);
				// exit loop
				break;
			}
		}
		return ecuComSchedulerLogicalLink;
	}

	/**
	 * Checks two ecu's are conflicting.
	 * 
	 * @param ecu1
	 *            The first ecu
	 * @param ecu2
	 *            The second ecu
	 * @return true if the two ecu's are generating ecu conflict otherwise
	 *         false.
	 */
	private boolean isEcuConflict(String ecu1, String ecu2) {
		// Each entry needs non-null names on both sides. A pair matches in either order, so [A,B]
		// also covers (B,A).
		for (IEcuConflict ec : getEcuConflictList()) {
			if (ec.getEcu1().equals(ecu1) && ec.getEcu2().equals(ecu2)) {
				LOG.info("Checke EcuConflict [" + ecu1 + "," + ecu2 + "] <-> [" + ec.getEcu1() + "," + ec.getEcu2()
						+ "]");
				LOG.info("!!! ECU-CONFLICT !!!");
				return true;
			}
			// and also the other way round:
			else if (ec.getEcu1().equals(ecu2) && ec.getEcu2().equals(ecu1)) {
				LOG.info("Checke EcuConflict [" + ecu2 + "," + ecu1 + "] <-> [" + ec.getEcu1() + "," + ec.getEcu2()
						+ "]");
				LOG.info("!!! ECU-CONFLICT !!!");
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the list of registered ecu rules.
	 * 
	 * @param ecuRuleList
	 */
	public void setEcuRuleList(List<IEcuRule> ecuRuleList) {
		// Unlike the conflict setters, null is stored as given, and getEcuProtocolRules would then
		// fail when it iterates.
		this.ecuRuleList = ecuRuleList;
	}

	/**
	 * Gets a list of registered ecu rules.
	 * 
	 * @return a list of registered ecu rules.
	 */
	public List<IEcuRule> getEcuRuleList() {
		return this.ecuRuleList;
	}

	/**
	 * Gets the protocol specific rules for an Ecu.
	 * 
	 * @param ecuNameOrLink the Ecuname or a logical link name
	 * @return a list with the protocol specific rules
	 */
	public List<IProtocolRule> getEcuProtocolRules(String ecuNameOrLink) {
		// Accepts either an ECU name or a logical link name, so both forms resolve to the same
		// rule. The first rule with that name wins. Returns null when no rule matches.
		String ecuName = LogicalLinkUtils.getEcuNameFromLL(ecuNameOrLink);
		for (IEcuRule er : ecuRuleList) {
			if (er.getEcuName().equals(ecuName)) {
				return er.getProtocolRuleList();
			}
		}
		return null;
	}

	/**
	 * Gets the Rule Settings for a protocol.
	 * 
	 * @param ruleList
	 *            a list of protocol rules
	 * @param protocol
	 *            the protocol
	 * @return the Rule Settings specific for the protocol
	 */
	public IRuleSettings getProtocolspecificRule(List<IProtocolRule> ruleList, String protocol) {
		// ruleList must not be null, so a null result from getEcuProtocolRules has to be checked
		// before calling this. The first rule for the protocol wins. Returns null when no rule
		// matches.
		for (IProtocolRule pr : ruleList) {
			if (pr.getProtocol().equals(protocol)) {
				return pr.getRuleSettings();
			}
		}
		return null;
	}

	/**
	 * Checks if the new job does have a protocol conflict with a job in the
	 * map.
	 * 
	 * @param protOfNewJobLL
	 * @param protProtLLMapOfOpenedLL
	 * @return the EcuComSchedulerLogicalLink.
	 */
	public EcuComSchedulerLogicalLink isProtocolConflict(String protOfNewJobLL,
			Map<String, EcuComSchedulerLogicalLink> protProtLLMapOfOpenedLL) {
		EcuComSchedulerLogicalLink ecuComSchedulerLogicalLink = null;
		// The keys are copied before the loop. The first conflicting key in iteration order
		// decides the result, and null means no conflict.
		List<String> protProtListOfOpenedLL = new ArrayList<String>(protProtLLMapOfOpenedLL.keySet());
		for (String protOfOpenedLL : protProtListOfOpenedLL) {
			boolean collision = this.isProtocolConflict(protOfNewJobLL, protOfOpenedLL);
			if (collision) {
				ecuComSchedulerLogicalLink = protProtLLMapOfOpenedLL.get(protOfOpenedLL);
				break;
			}
		}
		return ecuComSchedulerLogicalLink;
	}
	
	/**
	 * Sets the list of registered protocol order rules.
	 * 
	 * @param protocolOrderRuleList
	 */
	public void setProtocolOrderRuleList(List<IProtocolOrderRule> protocolOrderRuleList) {
		// Null is stored as given, without the empty-list fallback the conflict setters use.
		this.protocolOrderRuleList = protocolOrderRuleList;
	}

	/**
	 * Gets a list of registered protocol order rules.
	 * 
	 * @return a list of registered protocol order rules.
	 */
	public List<IProtocolOrderRule> getProtocolOrderRuleList() {
		return this.protocolOrderRuleList;
	}

}
