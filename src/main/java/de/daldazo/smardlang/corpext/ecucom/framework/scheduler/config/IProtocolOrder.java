package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config;

import java.util.List;

/**
 * The order in which the protocols of an ECU are tried; ECU "*" is the default for all others.
 */
public interface IProtocolOrder {

    /**
     * Returns the ECU name, or "*".
     */
    public String getEcu();

    /**
     * Returns the protocols in the order they are tried.
     */
    public List<String> getProtocolOrderList();
}
