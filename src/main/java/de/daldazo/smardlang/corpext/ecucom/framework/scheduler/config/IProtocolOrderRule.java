package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config;

/**
 * The rule settings for an ordered pair of protocols.
 */
public interface IProtocolOrderRule {

    /**
     * Returns the first protocol.
     */
    public String getProtocol1();

    /**
     * Returns the second protocol.
     */
    public String getProtocol2();

    /**
     * Returns the settings of the rule.
     */
    public IRuleSettings getRuleSettings();
}
