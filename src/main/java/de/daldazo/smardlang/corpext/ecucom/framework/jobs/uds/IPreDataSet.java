package de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComMcdJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;

/**
 * UDS job: pre data set from a file.
 */
public interface IPreDataSet extends IEcuComMcdJob {

    /**
     * Sets the file and prepares the job; returns whether that succeeded.
     */
    boolean setFileName(String newFileName);

    /**
     * Returns the file set last.
     */
    String getFileName();

    /**
     * Sets the listener for the progress; returns false if one is already set.
     */
    boolean setEventListener(IEcuComMcdJobEventListener listener);

    /**
     * Removes the listener.
     */
    void removeEventListener();
}
