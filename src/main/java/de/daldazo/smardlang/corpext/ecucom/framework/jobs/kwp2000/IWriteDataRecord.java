package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComJobEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: writes a data record from a file.
 */
public interface IWriteDataRecord extends IEcuComJob {

    /**
     * Logs the parameters of the job.
     */
    void logWriteDataRecordParameter(String writeDataRecordVariant, String filename, String fingerprintString);

    /**
     * Writes the data record file; the listener receives the progress events.
     */
    void executeSync(String fingerprintString, String filename, IEcuComJobEventListener listener);
}
