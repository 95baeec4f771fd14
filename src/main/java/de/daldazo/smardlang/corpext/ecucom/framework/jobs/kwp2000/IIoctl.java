package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: I/O control of the link.
 */
public interface IIoctl extends IEcuComJob {

    /**
     * Runs the control function with the given index and argument.
     */
    void executeSync(int index, Object obj);

    /**
     * Returns the result of the control function.
     */
    Object getResult();
}
