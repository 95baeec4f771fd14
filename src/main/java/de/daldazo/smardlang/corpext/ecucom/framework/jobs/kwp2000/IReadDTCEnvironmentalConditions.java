package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

/**
 * KWP2000 job: reads the environmental conditions of a fault memory entry.
 */
public interface IReadDTCEnvironmentalConditions extends IEcuComJob {

    /**
     * Runs the job for the fault code.
     */
    void executeSync(int codeOfDTC);

    /**
     * Selects the result of the variant; returns false if it has none.
     */
    boolean selectEcuComJobResultByName(String variantName);

    /**
     * Returns the FNR value.
     */
    int getFnrValue();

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
