package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: writes an EEPROM cell.
 */
public interface IWriteEEPROM extends IEcuComJob {

    /**
     * Writes the value at the address.
     */
    void executeSync(int startAddress, byte value);

    /**
     * Returns the address written.
     */
    int getNewAddress();

    /**
     * Returns the value written.
     */
    byte getNewValue();
}
