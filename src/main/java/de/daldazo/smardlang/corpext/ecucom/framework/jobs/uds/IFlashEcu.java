package de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComMcdJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;

/**
 * UDS job: flash programming of a flash session.
 */
public interface IFlashEcu extends IEcuComMcdJob {

    /**
     * Sets the flash session and prepares the job; returns whether that succeeded.
     */
    boolean setFlashSession(String newFlashSession);

    /**
     * Returns the flash session set last.
     */
    String getFlashSession();

    /**
     * Sets the listener for the progress; returns false if one is already set.
     */
    boolean setEventListener(IEcuComMcdJobEventListener listener);

    /**
     * Removes the listener.
     */
    void removeEventListener();
}
