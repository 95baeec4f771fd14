package de.daldazo.ecf.scheduler.config;

import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule;

import java.util.List;

/**
 * An implementation of IEcuRule
 */
public class EcuRule implements IEcuRule {

	/**
	 * The name is matched by exact equals against the ECU name derived in
	 * RuleLists.getEcuProtocolRules.
	 */
	private String ecuName;
	private List<IProtocolRule> protocolRuleList;

	/**
	 * Constructor for a specific Ecu and its rules
	 * 
	 * @param ecuName
	 *            name of Ecu, required.
	 * @param protocolRuleList
	 *            List of protocol specific rules.
	 */
	public EcuRule(String ecuName, List<IProtocolRule> protocolRuleList) {
		this.ecuName = ecuName;
		// The list is kept by reference, not copied, and is handed out unchanged by the getter.
		this.protocolRuleList = protocolRuleList;
	}
	
	
	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuRule#getEcuName()
	 */
	@Override
	public String getEcuName() {
		return this.ecuName;
	}

	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuRule#getProtocolRuleList()
	 */
	@Override
	public List<IProtocolRule> getProtocolRuleList() {
		return this.protocolRuleList;
	}

}
