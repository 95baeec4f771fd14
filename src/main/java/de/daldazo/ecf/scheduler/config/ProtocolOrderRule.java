package de.daldazo.ecf.scheduler.config;

import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrderRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings;

/**
 * An implementation of IProtocolOrderRule
 */
public class ProtocolOrderRule implements IProtocolOrderRule {

	/**
	 * Holds an ordered pair: protocol1 and protocol2 are kept exactly as given, and nothing here
	 * swaps or normalises them.
	 */
	private String protocol1;
	private String protocol2;
	private IRuleSettings ruleSettings;

	/**
	 * Constructor for a specific protocol-order-rule
	 * 
	 * @param protocol1
	 *            Name of first protocol, required.
	 * @param protocol2
	 *            Name of second protocol, required.
	 * @param ruleSettings
	 *            the rule settings for this protocol order.
	 */
	public ProtocolOrderRule(String protocol1, String protocol2, IRuleSettings ruleSettings) {
		this.protocol1 = protocol1;
		this.protocol2 = protocol2;
		// The settings object is shared by reference, so changes made through its setters show up
		// in this rule.
		this.ruleSettings = ruleSettings;
	}
	
	
	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrderRule#getProtocol1()
	 */
	@Override
	public String getProtocol1() {
		return this.protocol1;
	}
	
	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrderRule#getProtocol2()
	 */
	@Override
	public String getProtocol2() {
		return this.protocol2;
	}

	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrderRule#getRuleSettings()
	 */
	@Override
	public IRuleSettings getRuleSettings() {
		return this.ruleSettings;
	}

}
