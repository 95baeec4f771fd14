package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads memory.
 */
public interface IReadMemory extends IEcuComJob {

    /**
     * Reads the cells from the address.
     */
    void executeSync(int noOfAdressBytes, int address, int noOfCells);

    /**
     * Returns the data read.
     */
    byte[] getTransferedData();
}
