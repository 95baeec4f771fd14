package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config;

/**
 * The rule settings for one protocol.
 */
public interface IProtocolRule {

    /**
     * Returns the protocol the rule is for.
     */
    public String getProtocol();

    /**
     * Returns the settings of the rule.
     */
    public IRuleSettings getRuleSettings();
}
