/*
 * Holds the results of a gateway component-list read: a list of per-component data sets plus a
 * coding-table flag, a table number and coding values. executeSync sends nothing and only reports
 * status 1. Subclasses fill the results through the protected clear, add and set methods. The
 * indexed getters read one field from the list entry at the given position.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataGatewayComponentList;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadGatewayComponentList;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gateway Component list job
 */
public class ReadGatewayComponentList extends EcuComJobKWP2000 implements IReadGatewayComponentList {
    private static final Log LOG = LogFactory.getLog(ReadGatewayComponentList.class);

    /** list of data groups */
    private List<DataGatewayComponentList> dataGatewayComponentList = new ArrayList<DataGatewayComponentList>();

    /**
     * indicates whether the response contains coding data.
     */
    private boolean codingTable;

    /**
     * The number of the corresponding table in the ECU, from which the data to the complete component list come
     */
    private int tableNumber;

    /**
     * if a coding table will be inluded this is volkswagen coding value
     */
    private byte[] codingValues;

    /**
     * The component list starts empty, so isComponentListAvailable is false and getResultSets is 0
     * until a subclass adds entries.
     */
    protected ReadGatewayComponentList(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    @Override
    public void executeSync() {

        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadGatewayComponentList");
            LOG.info("   No Arguments");
        }

        // Job Ergebnis noch nicht implementiert
        this.setJobStatusCode(1);

        // JobStatus setzen
        this.setJobStatus();
    }

    /**
     * Componentlist is available and contains entries
     */
    @JobResult
    @Override
    public boolean isComponentListAvailable() {
        // The list is created at construction and no setter replaces it, so this check only guards
        // the size test.
        if (dataGatewayComponentList == null) {
            return false;
        }
        // The result is true only when at least one component has been added; an empty list gives
        // false.
        if (dataGatewayComponentList.size() > 0) {
            return true;
        }
        return false;
    }

    @JobResult
    @Override
    public boolean isCodingTable() {
        return this.codingTable;
    }

    @JobResult
    @Override
    public int getTableNumber() {
        return this.tableNumber;
    }

    /**
     * Returns the coding values for the ECU and logs them as hexdump; may be null.
     */
    @JobResult
    @Override
    public byte[] getCodingValues() {
        // The hexdump is logged at info level on every call, even when JobLogger is inactive, and
        // the value may be null.
        LOG.info("codingValues in ReadGatewayComponentList(Vaudas):\n" + FrameworkUtils.getBytesAsHexdump(codingValues));
        return this.codingValues;
    }

    @Override
    public int getResultSets() {
        // This is the valid bound for every indexed getter: indexes run from 0 to getResultSets()
        // - 1.
        return dataGatewayComponentList.size();
    }

    @Override
    public int getKl5BaudAddress(int index) {
        // List.get throws IndexOutOfBoundsException for an index outside that range, and every
        // indexed getter below behaves the same way.
        return dataGatewayComponentList.get(index).getKl5BaudAddress();
    }

    @JobResult
    @Override
    public int getTpDestinAddress(int index) {
        return dataGatewayComponentList.get(index).getTpDestinAddress();
    }

    @JobResult
    @Override
    public int getBusSystem(int index) {
        return dataGatewayComponentList.get(index).getBusSystem();
    }

    @JobResult
    @Override
    public int getNominalComponents(int index) {
        return dataGatewayComponentList.get(index).getNominalComponents();
    }

    @JobResult
    @Override
    public int getExtraComponents(int index) {
        return dataGatewayComponentList.get(index).getExtraComponents();
    }

    @JobResult
    @Override
    public int getStatusInfoValue(int index) {
        return dataGatewayComponentList.get(index).getStatusInfoValue();
    }

    @JobResult
    @Override
    public int getStatusInfoIndex(int index) {
        return dataGatewayComponentList.get(index).getStatusInfoIndex();
    }

    @JobResult
    @Override
    public int getCommProtocol(int index) {
        return dataGatewayComponentList.get(index).getCommProtocol();
    }

    /**
     * Subclasses must call this before adding entries, because addGatewayComponent appends and
     * would otherwise keep components from earlier runs.
     */
    protected void clearGatewayComponentList() {
        dataGatewayComponentList.clear();
    }

    /**
     * Entries keep the order in which they are added, and that order defines the index used by the
     * getters.
     */
    protected void addGatewayComponent(DataGatewayComponentList dataSet) {
        dataGatewayComponentList.add(dataSet);
    }

    protected void setCodingTable(boolean codingTable) {
        this.codingTable = codingTable;
    }

    protected void setCodingValues(byte[] codingValues) {
        this.codingValues = codingValues;
    }

    protected void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }

}
