package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;

/**
 * KWP2000 job: reads the gateway component list.
 */
public interface IReadGatewayComponentList extends IEcuComJob {

    /**
     * Runs the job.
     */
    void executeSync();

    /**
     * Returns whether the component list is available.
     */
    boolean isComponentListAvailable();

    /**
     * Returns whether the list is a coding table.
     */
    boolean isCodingTable();

    /**
     * Returns the table number.
     */
    int getTableNumber();

    /**
     * Returns the coding values.
     */
    byte[] getCodingValues();

    /**
     * Returns the number of components.
     */
    int getResultSets();

    /**
     * Returns the 5-baud address of the component.
     */
    int getKl5BaudAddress(int index);

    /**
     * Returns the TP destination address of the component.
     */
    int getTpDestinAddress(int index);

    /**
     * Returns the bus system of the component.
     */
    int getBusSystem(int index);

    /**
     * Returns the nominal components value.
     */
    int getNominalComponents(int index);

    /**
     * Returns the extra components value.
     */
    int getExtraComponents(int index);

    /**
     * Returns the status information value.
     */
    int getStatusInfoValue(int index);

    /**
     * Returns the status information index.
     */
    int getStatusInfoIndex(int index);

    /**
     * Returns the communication protocol of the component.
     */
    int getCommProtocol(int index);
}
