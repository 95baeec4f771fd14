package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: reads EEPROM cells of the serial EEPROM.
 */
public interface IReadEEPROMSerial extends IEcuComJob {

    /**
     * Reads the cells from the start address.
     */
    void executeSync(int startAddress, int numberOfCells);

    /**
     * Returns the data read.
     */
    byte[] getData();
}
