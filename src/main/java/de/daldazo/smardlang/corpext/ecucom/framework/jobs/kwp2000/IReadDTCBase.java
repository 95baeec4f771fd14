package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

/**
 * KWP2000 jobs: read the fault memory (ReadDTC, ReadDTCSAE).
 */
public interface IReadDTCBase extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync(String control);

    /**
     * Selects the result of the variant; returns false if it has none.
     */
    boolean selectEcuComJobResultByName(String variantName);

    /**
     * Returns the number of fault memory entries.
     */
    int getResultSets();

    /**
     * Returns the code of the fault memory entry.
     */
    int getCode(int index);

    /**
     * Returns the type 1 value of the fault memory entry.
     */
    int getType1Value(int index);

    /**
     * Returns the type 2 value of the fault memory entry.
     */
    int getType2Value(int index);

    /**
     * Returns the environmental conditions of the fault memory entry.
     */
    List<IMeasurementValue> getMeasurementValueList(int index);

    /**
     * Returns the number of environmental conditions of the fault memory entry.
     */
    int getResultSets(int index);

    /**
     * Returns one environmental condition of the fault memory entry.
     */
    IMeasurementValue getMeasurementValue(int indexDTC, int indexMeasurementValue);
}
