package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config;

import java.util.List;

/**
 * The protocol rules for one ECU.
 */
public interface IEcuRule {

    /**
     * Returns the name of the ECU.
     */
    public String getEcuName();

    /**
     * Returns the rules per protocol.
     */
    public List<IProtocolRule> getProtocolRuleList();
}
