package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config;

/**
 * Two ECUs whose logical links the scheduler does not keep open at the same time.
 */
public interface IEcuConflict {

    /**
     * Returns the name of the first ECU.
     */
    public String getEcu1();

    /**
     * Returns the name of the second ECU.
     */
    public String getEcu2();
}
