/*
 * Reads a gateway's list of connected components and an optional coding table over KWP2000, and
 * exposes them as indexed results. executeSync resets every result field and sends 1A 9F. On
 * success it parses the response into DataGatewayComponentList entries plus the coding-table
 * fields. When the request ends with status 4113 or 4114, it instead creates a
 * ReadGatewayComponentListS22 service through the parent link, runs it and copies its results. The
 * getters read whatever the last executeSync left. The subclass fills the same state through the
 * protected setters and reuses getStatusInfoIndexFromValue.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataGatewayComponentList;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadGatewayComponentList extends EcuComServiceKWP2000 {

    private static final Log LOG = LogFactory.getLog(ReadGatewayComponentList.class);

    /**
     * True only when the response carried a coding table: trailer count 4 on the 1A path, or
     * whatever the fallback service reports.
     */
    private boolean codingTable;
    private int tableNumber;
    /**
     * Null after a reset and on the 1A path without a table; otherwise the array read from the
     * response or copied from the fallback.
     */
    private byte[] codingValues;
    /**
     * Entries in response order; executeSync clears this list before each run, so results never
     * accumulate across calls.
     */
    private List<DataGatewayComponentList> dataGatewayComponentList;

    /**
     * Kept so the fallback service can be created through the same link.
     */
    private EcuComDiagLogicalLinkKWP2000 parentLogicalLink;

    protected ReadGatewayComponentList(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);

        this.parentLogicalLink = parentLogicalLink;
        // Created here so getResultSets returns 0 before the first executeSync.
        this.dataGatewayComponentList = new ArrayList<DataGatewayComponentList>();
    }

    /**
     * Maps a 4-bit status value to an index from 0 to 4: 0 and 8 give 1, 12 to 15 give 2, 2 and 10
     * give 3, and 1, 3, 9 and 11 give 4. Values 4 to 7 and anything outside 0 to 15 give 0.
     * Example: a value of 9 gives index 4.
     */
    protected int getStatusInfoIndexFromValue(int value) {

        int statusInfoIndex = 0;
        switch (value) {
            case 0:
            case 8: {
                statusInfoIndex = 1;
                break;
            }
            case 2:
            case 10: {
                statusInfoIndex = 3;
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15: {
                statusInfoIndex = 2;
                break;
            }
            case 1:
            case 3:
            case 9:
            case 11: {
                statusInfoIndex = 4;
                break;
            }
            default: {
                statusInfoIndex = 0;
                break;
            }
        }
        return statusInfoIndex;
    }

    public void executeSync() {
        boolean doBackUp;

        // Reset first, so an early return on any failure leaves empty results rather than those of
        // a previous call.
        this.dataGatewayComponentList.clear();
        setCodingTable(false);
        setTableNumber(0);
        setCodingValues(null);

        byte[] myPdu;

        doBackUp = false;
        setServiceStatusCode(0);

        myPdu = new byte[2];
        myPdu[0] = 0x1A;
        myPdu[1] = (byte) 0x9F;
        executeServiceSync(myPdu);

        // Any non-zero status other than these two returns at once with the results just reset.
        if (getServiceStatusCode() != 0) {
            if ((getServiceStatusCode() != 4113) && (getServiceStatusCode() != 4114)) {
                return;
            }
            // service 0x1A 0x9F not supported: fall back to service 0x22
            doBackUp = true;
            // Clearing the status lets the fallback branch below run.
            setServiceStatusCode(0);
        }

        if ((getServiceStatusCode() == 0) && !doBackUp) {
            byte[] respMsgBytes = getCollectedResponseMessageBytes();
            int startPos = 2;

            // Byte 2 decides the layout. A value of 255 stores nothing and keeps status 0. A value
            // of 4 means a coding table only. Values one above a multiple of 4 (1, 5, 9, ...) mean
            // a component list. Any other value sets status 11.
            int numOfComponents = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
            if (numOfComponents == 255) {
                LOG.info("Keine Liste vorhanden");
            }
            else if ((numOfComponents == 4) || (((numOfComponents - 1) & 3) == 0)) {
                // For a component list, the byte just after the entries is a second count that
                // tells whether a coding table follows. Example: byte 2 = 9 moves startPos to 11
                // and reads byte 11.
                if (numOfComponents != 4) {
                    startPos += numOfComponents;
                    numOfComponents = FrameworkUtils.unsignedByteToInt(respMsgBytes[startPos]);
                }

                if (numOfComponents == 4) {
                    setCodingTable(true);

                    // Takes the three bytes after the count: the table number, then two coding
                    // values. With byte 2 = 9 and byte 11 = 4, the table number is byte 12 and the
                    // coding values are bytes 13 and 14.
                    byte[] tmpbuff = FrameworkUtils.datacopy(respMsgBytes, startPos + 1, numOfComponents - 1);
                    byte resultbuff[] = FrameworkUtils.datacopy(tmpbuff, 1, 2);

                    // The table byte is read as an unsigned value from 0 to 255.
                    setTableNumber(FrameworkUtils.unsignedByteToInt(tmpbuff[0]));
                    setCodingValues(resultbuff);
                } else {
                    setCodingTable(false);
                }

                // The coding-table check moved startPos and overwrote the count, so both are
                // restored before the entries are parsed.
                startPos = 2;
                numOfComponents = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);

                // A count of exactly 4 means the response holds no component entries.
                if (numOfComponents != 4) {

                    // four bytes per component entry
                    while (numOfComponents > 1) {
                        // Each pass reads bytes startPos+1 to startPos+4 and lowers the count by
                        // 4. A count of 9 yields entries at bytes 3-6 and 7-10, then stops at 1. A
                        // count of 1 yields no entries.
                        DataGatewayComponentList dataSet = new DataGatewayComponentList();

                        byte tmpbuff[] = FrameworkUtils.datacopy(respMsgBytes, startPos + 1, 4);
                        dataSet.setKl5BaudAddress(FrameworkUtils.unsignedByteToInt(tmpbuff[0]));
                        dataSet.setTpDestinAddress(FrameworkUtils.unsignedByteToInt(tmpbuff[1]));

                        // Byte 2 of an entry: bits 1-4 give the bus system and bits 5-7 the
                        // protocol. The & 0x07 after the shift drops the sign extension of the
                        // signed byte.
                        int busSystem = tmpbuff[2] & 0x1E;
                        busSystem = busSystem >> 1;
                        dataSet.setBusSystem(busSystem);

                        int commProtocol = tmpbuff[2];
                        commProtocol = (commProtocol >> 5) & 0x07;
                        dataSet.setCommProtocol(commProtocol);

                        // Byte 3: bit 0 is the nominal flag, bit 1 the extra flag, and bits 1-4
                        // the status value, so the extra flag is also the lowest bit of the status
                        // value.
                        dataSet.setNominalComponents(tmpbuff[3] & 0x01);
                        int extraComponents = tmpbuff[3] & 0x02;
                        extraComponents = extraComponents >> 1;
                        dataSet.setExtraComponents(extraComponents);
                        int statusInfoValue = tmpbuff[3] & 0x1E;
                        statusInfoValue = statusInfoValue >> 1;
                        dataSet.setStatusInfoValue(statusInfoValue);
                        dataSet.setStatusInfoIndex(getStatusInfoIndexFromValue(statusInfoValue));

                        startPos += 4;
                        numOfComponents = numOfComponents - 4;

                        addGatewayComponent(dataSet);
                    }
                }
            } else {
                setServiceStatusCode(11);
            }
        }
        else if ((getServiceStatusCode() == 0) && doBackUp) {
            // Reset again; they are only filled from the fallback if it succeeds.
            setCodingTable(false);
            setTableNumber(0);

            ReadGatewayComponentListS22 readGWCL22;

            try {
                readGWCL22 = (ReadGatewayComponentListS22) parentLogicalLink.createEcuComService("ReadGatewayComponentListS22");

            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                // If the fallback service cannot be created, the error is logged, status 3 is set,
                // and the results stay empty.
                setServiceStatusCode(3);
                return;
            }

            readGWCL22.executeSync();
            // The fallback's status becomes this service's status, whether it succeeded or not.
            setServiceStatusCode(readGWCL22.getServiceStatusCode());

            // Results are copied only on success; on failure codingValues stays null from the
            // reset.
            if (readGWCL22.getServiceStatusCode() == 0) {
                for (int i = 0; i < readGWCL22.getResultSets(); i++) {
                    addGatewayComponent(readGWCL22.getResult(i));
                }
                setCodingTable(readGWCL22.isCodingTable());
                setTableNumber(readGWCL22.getTableNumber());
                setCodingValues(readGWCL22.getCodingValues());
            }
        }

    }


    public boolean isCodingTable() {
        return codingTable;
    }

    public int getTableNumber() {
        return tableNumber;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getCodingValues() {
        return codingValues;
    }

    public int getResultSets() {
        return this.dataGatewayComponentList.size();
    }

    /**
     * The index must be below getResultSets(); every per-index getter below reads the same entry.
     */
    public DataGatewayComponentList getResult(int index) {
        return this.dataGatewayComponentList.get(index);
    }

    public int getKl5BaudAddress(int index) {
        return this.dataGatewayComponentList.get(index).getKl5BaudAddress();
    }

    public int getTpDestinAddress(int index) {
        return this.dataGatewayComponentList.get(index).getTpDestinAddress();
    }

    public int getBusSystem(int index) {
        return this.dataGatewayComponentList.get(index).getBusSystem();
    }

    public int getNominalComponents(int index) {
        return this.dataGatewayComponentList.get(index).getNominalComponents();
    }

    public int getExtraComponents(int index) {
        return this.dataGatewayComponentList.get(index).getExtraComponents();
    }

    public int getStatusInfoValue(int index) {
        return this.dataGatewayComponentList.get(index).getStatusInfoValue();
    }

    public int getStatusInfoIndex(int index) {
        return this.dataGatewayComponentList.get(index).getStatusInfoIndex();
    }

    public int getCommProtocol(int index) {
        return this.dataGatewayComponentList.get(index).getCommProtocol();
    }

    protected void setCodingTable(boolean codingTable) {
        this.codingTable = codingTable;
    }

    protected void setCodingValues(byte[] codingValues) {
        this.codingValues = codingValues;
    }

    /**
     * Replaces the backing list; later executeSync calls clear and refill the list passed in here.
     */
    protected void setDataGatewayComponentList(List<DataGatewayComponentList> dataGatewayComponentList) {
        this.dataGatewayComponentList = dataGatewayComponentList;
    }

    protected void clearDataGatewayComponentList() {
        this.dataGatewayComponentList.clear();
    }

    protected void addGatewayComponent(DataGatewayComponentList dataSet) {
        this.dataGatewayComponentList.add(dataSet);
    }

    protected void setTableNumber(int tableNumber) {
        this.tableNumber = tableNumber;
    }
}
