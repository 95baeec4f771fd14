package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the extended ECU identification.
 */
public interface IReadECUExtendedIdentification extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Runs the job, optionally without the service 22 check.
     */
    void executeSyncInternal(boolean skipService22Check);

    /**
     * Selects the result of the variant; returns false if it has none.
     */
    boolean selectEcuComJobResultByName(String variantName);

    /**
     * Returns the number of result sets.
     */
    int getResultSets();

    /**
     * Returns the component code.
     */
    String getComponentCode(int index);

    /**
     * Returns the company identifier.
     */
    String getCompanyIdentifier(int index);

    /**
     * Returns the production date.
     */
    String getProductionDate(int index);

    /**
     * Returns the modification state.
     */
    String getModificationState(int index);

    /**
     * Returns the test bench number.
     */
    String getTestBenchNumber(int index);

    /**
     * Returns the factory number.
     */
    String getFactoryNumber(int index);

    /**
     * Returns the response format.
     */
    int getResponseFormat(int index);
}
