package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes one memory cell.
 */
public interface IWriteMemory extends IEcuComJob {

    /**
     * Writes the byte at the address.
     */
    void executeSync(int noOfAdressBytes, int address, byte writeData);
}
