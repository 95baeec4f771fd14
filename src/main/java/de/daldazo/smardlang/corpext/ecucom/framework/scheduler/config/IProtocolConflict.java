package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config;

/**
 * Two protocols whose logical links the scheduler does not keep open at the same time.
 */
public interface IProtocolConflict {

    /**
     * Returns the first protocol.
     */
    public String getProtocolConflictType1();

    /**
     * Returns the second protocol.
     */
    public String getProtocolConflictType2();
}
