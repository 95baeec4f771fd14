package de.daldazo.ecf.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed lookup table of record data identifiers, each with a numeric id, a subsystem flag and a
 * name. Every lookup scans it in insertion order and stops at the first match, so a later row that
 * reuses an id or a name is never found.
 */
public class RecordDataIdentifiers {

	/**
	 * Filled once in the constructor. Both getters hand out this same list, so anything a caller
	 * adds or removes changes all later lookups.
	 */
	private final List<RecordDataIdentifier> tableOfRecordDataIdentifier = new ArrayList<RecordDataIdentifier>();

	/**
	 * Standard constructor.<br>
	 * Initializes the table of RDI for usage in different methods.
	 *
	 */
	public RecordDataIdentifiers() {

		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF187, 0, "VWSparePartNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF189, 0, "VWApplicationSoftwareVersionNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF191, 0, "VWECUHardwareNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1A3, 0, "VWECUHardwareVersionNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1A0, 0, "VWDataSetNumberOrECUDataContainerNumber")); // data set number or ECU data container number
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1A1, 0, "VWDataSetVersionNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF19E, 0, "ASAMOrODXFileIdentifier")); // ASAM or ODX file identifier
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1A2, 0, "ASAMOrODXFileVersion")); // ASAM or ODX file version
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x600, 0, "VWCodingValue"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x601, 0, "VWTesterCodingInformation"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1AA, 0, "VWWorkshopSystemName")); // workshop system name
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF197, 0, "VWSystemNameOrEngineType")); // system name or engine type
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1A4, 0, "VehicleEquipmentCodeAndPRNumberCombination")); // equipment code and PR number combination
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1DF, 0, "ECUProgrammingInformation")); // ECU programming information
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x4A1, 0, "GatewayComponentList")); // gateway component list
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1AD, 0, "EngineCodeLetters")); // engine Code Letters
		// A second argument of 1 marks a subsystem row, the only value isSubsystem reports as
		// true. All other rows use 0.
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x610, 1, "VWSlaveCodingValues"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x640, 1, "VWSlaveSoftwareNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x606, 0, "IdentifiedSlaveSystems"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x607, 0, "IdentifiedSlaveSystems2"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x670, 1, "VWSlaveSoftwareVersionNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x6A0, 1, "VWSlaveHardwareNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x6D0, 1, "VWSlaveHardwareVersionNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x700, 1, "VWSlaveSerialNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x730, 1, "VWSlaveSystemName"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x760, 1, "VWLINIdentificationTable"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x7A0, 1, "VWSlaveFAZITIdentificationString"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF184, 0, "VWApplicationRepairShopCodeOrSerialNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1A6, 0, "VWApplicationProgrammingDate"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF198, 0, "RepairShopCodeOrTesterSerialNumber")); // repairshop code or tester serial number
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF181, 0, "VWStandardApplicationSoftwareIdentification")); // standard application software identification
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF182, 0, "VWApplicationDataIdentification")); // application data identification
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF18C, 0, "ECUSerialNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF183, 0, "VWBootloaderRepairShopCodeOrSerialNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1AB, 0, "VWApplicationSoftwareModuleIdentification"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1AC, 0, "VWEOLConfiguration"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1A7, 0, "VWBootloaderProgrammingDate"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1A8, 0, "VWDataSetRepairShopCodeOrSerialNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1A9, 0, "VWDataProgrammingDate"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF199, 0, "ProgrammingDate"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x405, 0, "StateOfFlashMemory"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x407, 0, "VWApplicationCounterOfProgrammingAttempts"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x408, 0, "VWApplicationCounterOfSuccessfulProgrammingAttempts"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x409, 0, "VWDataCounterOfProgrammingAttempts"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x40A, 0, "VWDataCounterOfSuccessfulProgrammingAttempts"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x40B, 0, "VWBootloaderCounterOfProgrammingAttempts"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0x40C, 0, "VWBootloaderCounterOfSuccessfulProgrammingAttempts"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF17C, 0, "VWFAZITIdentificationString"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF17D, 0, "ECUProductionTestSystemNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF17E, 0, "ECUProductionChangeNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF17F, 0, "VWSupplierNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF186, 0, "ECUProductionPlantNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF18B, 0, "ECUManufacturingDate"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF19A, 0, "VWCalibrationRepairShopCodeOrSerialNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF19B, 0, "VWCalibrationDate"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF1A5, 0, "VWCodingRepairShopCodeOrSerialNumber"));
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF17B, 0, "VWCodingDate"));
		// No row uses id 0, so getRdi can return 0 as its not-found value without clashing with a
		// real entry. Ids and names are each unique across all 58 rows.
		this.tableOfRecordDataIdentifier.add(new RecordDataIdentifier(0xF190, 0, "VIN")); // vin
	}

	/**
	 * Returns the complete ArrayList of the RecordDataIdentifers.
	 *
	 * @return ArrayList of all known Record Data Identifiers
	 */
	public List<RecordDataIdentifier> getRecordDataIdentifierList() {
		// Same list instance as getTableOfRecordDataIdentifier, not a copy.
		return this.tableOfRecordDataIdentifier;
	}

	/**
	 * Gets the rdiName of a given rdi from the internal table.
	 *
	 * @param rid Record data identifier as integer
	 * @return system name (null when rdi is not found)
	 */
	public String getRdiName(int rid) {
		// Stays null when no row has this id, so callers must check for null before using the
		// name.
		String result = null;

		for (int i = 0; i < this.tableOfRecordDataIdentifier.size(); i++) {
			if (this.tableOfRecordDataIdentifier.get(i).getRdi() == rid) {
				result = this.tableOfRecordDataIdentifier.get(i).getName();
				break;
			}
		}

		return result;
	}

	/**
	 * Gets the rdi of a given rdiName from the internal table.
	 *
	 * @param rdiName Name of the record data identifier (i.e. VIN / VWApplicationSoftwareVersionNumber)
	 * @return Data Record Identifier (0 when name is not found)
	 */
	public int getRdi(String rdiName) {
		// 0 means not found. A null rdiName also gives 0, because equals(null) is false for every
		// stored name.
		int result = 0;

		for (int i = 0; i < this.tableOfRecordDataIdentifier.size(); i++) {
			// Exact, case-sensitive match, so "vin" does not find the "VIN" row.
			if (this.tableOfRecordDataIdentifier.get(i).getName().equals(rdiName)) {
				result = this.tableOfRecordDataIdentifier.get(i).getRdi();
				break;
			}
		}

		return result;
	}

	/**
	 * Checks whether a given rdi name is a subsystem rdi.
	 *
	 * @param rdiName Name of the record data identifier (i.e. VIN / VWApplicationSoftwareVersionNumber)
	 * @return true if RDI is a subsystem rdi, false otherwise
	 */
	public boolean isSubsystem(String rdiName) {
		// An unknown or null name also gives false, so callers cannot tell it apart from a known
		// non-subsystem row.
		boolean result = false;

		for (int i = 0; i < this.tableOfRecordDataIdentifier.size(); i++) {
			if (this.tableOfRecordDataIdentifier.get(i).getName().equals(rdiName)) {
				result = this.tableOfRecordDataIdentifier.get(i).getSub() == 1 ? true : false;
				break;
			}
		}

		return result;
	}

	/**
	 * Gets the internal table of record data identifiers. <br>
	 * This method is somewhat dangerous in terms of thread-safety and should be used with care. <br>
	 * The returned list should only be used to gather data, but not to be changed.
	 *
	 * @return List of record data identifiers.
	 */
	public List<RecordDataIdentifier> getTableOfRecordDataIdentifier() {
		return this.tableOfRecordDataIdentifier;
	}
}
