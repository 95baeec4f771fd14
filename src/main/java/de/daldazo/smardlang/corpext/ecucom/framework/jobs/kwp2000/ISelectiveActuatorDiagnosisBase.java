package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

/**
 * KWP2000 jobs: selective actuator diagnosis (SelectiveActuatorDiagnosis, SelectiveActuatorDiagnosis2).
 */
public interface ISelectiveActuatorDiagnosisBase extends IEcuComJob {

    /**
     * Runs the step given by mode ({@link SelectiveActuatorDiagnosisModes2000}) for the actuator.
     */
    void executeSync(int mode, int myActuatorCode);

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
     * Returns the number of measurement values.
     */
    int getResultSets();

    /**
     * Returns the measurement value with the given index.
     */
    IMeasurementValue getMeasurementValue(int index);
}
