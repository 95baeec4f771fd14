package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

/**
 * KWP2000 jobs: sequential actuator diagnosis (SequentialActuatorDiagnosis2, SequentialActuatorDiagnosis3).
 */
public interface ISequentialActuatorDiagnosisBase extends IEcuComJob {

    /**
     * Runs the step given by the mode ({@link SequentialActuatorDiagnosisModes2000}).
     */
    void executeSync(int diagnosemode);

    /**
     * Returns the code of the current actuator.
     */
    int getActuatorCode();

    /**
     * Returns the test status.
     */
    int getActuatorTestStatus();

    /**
     * Returns the measurement values.
     */
    List<IMeasurementValue> getMeasurementValueList();

    /**
     * Returns whether measurement values are available.
     */
    boolean isMeasurementValuesAvailable();

    /**
     * Returns the measurement value with the given index.
     */
    IMeasurementValue getMeasurementValue(int index);

    /**
     * Returns the number of measurement values.
     */
    int getResultSets();
}
