package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: reads RAM cells.
 */
public interface IReadRAM extends IEcuComJob {

    /**
     * Reads the cells from the start address.
     */
    void executeSync(int startAddress, int numberOfCells, String control);

    /**
     * Returns the data read.
     */
    byte[] getData();
}
