package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes a memory block.
 */
public interface IWriteMemoryBlock extends IEcuComJob {

    /**
     * Writes the data from the address.
     */
    void executeSync(int address, String writeData);
}
