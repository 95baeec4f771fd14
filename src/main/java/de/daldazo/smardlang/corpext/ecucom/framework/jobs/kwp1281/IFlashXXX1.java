package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: flash programming.
 */
public interface IFlashXXX1 extends IEcuComJob {

    /**
     * Runs the job; the listener receives its events.
     */
    void executeSync(IEcuComJobEventListener listener);
}
