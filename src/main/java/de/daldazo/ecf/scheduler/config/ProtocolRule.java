package de.daldazo.ecf.scheduler.config;

import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IRuleSettings;

/**
 * An implementation of IProtocolRule
 */
public class ProtocolRule implements IProtocolRule {

	/**
	 * RuleLists.getProtocolspecificRule matches this by exact equals, and the first rule for a
	 * protocol in the list wins.
	 */
	private String protocol;
	private IRuleSettings ruleSettings;

	/**
	 * Constructor for a specific protocol-rule
	 * 
	 * @param protocol
	 *            Name of protocol, required.
	 * @param ruleSettings
	 *            the rule settings for this protocol.
	 */
	public ProtocolRule(String protocol, IRuleSettings ruleSettings) {
		this.protocol = protocol;
		// The settings are kept by reference, so setter calls made later on them take effect here.
		this.ruleSettings = ruleSettings;
	}
	
	
	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule#getProtocol()
	 */
	@Override
	public String getProtocol() {
		return this.protocol;
	}

	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolRule#getRuleSettings()
	 */
	@Override
	public IRuleSettings getRuleSettings() {
		return this.ruleSettings;
	}

}
