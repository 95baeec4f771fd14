package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP1281 job: sequential actuator diagnosis.
 */
public interface ISequentialActuatorDiagnosis extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync(int control);

    /**
     * Returns the code of the current actuator.
     */
    int getActuatorCode();

    /**
     * Returns the test status.
     */
    int getActuatorTestStatus();
}
