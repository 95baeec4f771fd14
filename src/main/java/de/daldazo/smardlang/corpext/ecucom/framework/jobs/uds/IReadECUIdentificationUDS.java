package de.daldazo.smardlang.corpext.ecucom.framework.jobs.uds;

import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

/**
 * UDS job: reads a chosen set of ECU identification data identifiers.
 */
public interface IReadECUIdentificationUDS extends IEcuComMcdJob {

    /**
     * The data identifiers the job can read. The numbers are those of the project's record data
     * identifier table; the key is the name of the identifier in the request.
     */
    enum SupportedDID {

        /** Repair shop code or serial number of the coding. */
        VwCodingRepairShopCodeOrSerialNumber(0xF1A5, "VW Coding Repair Shop Code Or Serial Number"),

        /** Workshop system name. */
        VwWorkshopSystemName(0xF1AA, "VW Workshop System Name"),

        /** Data programming information; no number is known in the project. */
        EcuDataProgrammingInformation(-1, "ECU Data Programming Information"),

        /** Vehicle equipment code and PR number combination. */
        VehicleEquipmentCodeAndPrNumberCombination(0xF1A4, "Vehicle Equipment Code And PR Number Combination"),

        /** ECU hardware number. */
        VwEcuHardwareNumber(0xF191, "VW ECU Hardware Number"),

        /** ECU hardware version number. */
        VwEcuHardwareVersionNumber(0xF1A3, "VW ECU Hardware Version Number"),

        /** System name or engine type. */
        VwSystemNameOrEngineType(0xF197, "VW System Name Or Engine Type"),

        /** Spare part number. */
        VwSparePartNumber(0xF187, "VW Spare Part Number"),

        /** Application software version number. */
        VwApplicationSoftwareVersionNumber(0xF189, "VW Application Software Version Number"),

        /** ASAM/ODX file identifier. */
        AsamOdxFileIdentifier(0xF19E, "ASAM ODX File Identifier"),

        /** ASAM/ODX file version. */
        AsamOdxFileVersion(0xF1A2, "ASAM ODX File Version"),

        /** ECU programming information. */
        EcuProgrammingInformation(0xF1DF, "ECU Programming Information"),

        /** Data set version number. */
        VwDataSetVersionNumber(0xF1A1, "VW Data Set Version Number"),

        /** Data set number or ECU data container number. */
        VwDataSetNumberOrEcuDataContainerNumber(0xF1A0, "VW Data Set Number Or ECU Data Container Number"),

        /** Coding value. */
        VwCodingValue(0x0600, "VW Coding Value"),

        /** Vehicle identification number. */
        VehicleIdentificationNumber(0xF190, "Vehicle Identification Number"),

        /** Engine code letters. */
        EngineCodeLetters(0xF1AD, "Engine Code Letters"),

        /** FAZIT identification string. */
        VwFazitIdentificationString(0xF17C, "VW FAZIT Identification String"),

        /** ECU serial number. */
        EcuSerialNumber(0xF18C, "ECU Serial Number");

        private final int did;

        private final String key;

        SupportedDID(final int did, final String key) {
            this.did = did;
            this.key = key;
        }

        /**
         * Returns the number of the data identifier, or -1 where none is known.
         */
        public int getDid() {
            return this.did;
        }

        /**
         * Returns the name of the data identifier, as set in the request.
         */
        public String getKey() {
            return this.key;
        }

        /**
         * Returns the text ID of the data identifier; no text IDs are known, so it is empty.
         */
        public String getTextIdentifier() {
            return "";
        }
    }

    /**
     * Sets the data identifiers read by the next run.
     */
    void setRequestedDIDs(EnumSet<SupportedDID> dids);

    /**
     * Returns the data identifiers read by the next run.
     */
    EnumSet<SupportedDID> getRequestedDIDs();

    /**
     * Returns the response parameters of each data identifier read by the last run.
     */
    EnumMap<SupportedDID, List<IEcuComDiagResponseParameter>> getResponse();
}
