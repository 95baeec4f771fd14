/*
 * Holds the string names of the KWP2000 diagnostic services as public constants, grouped by task:
 * clearing, adaption and long adaption, basic settings, seed and key, session control, flash
 * download and erase, identification reads, actuator diagnosis, writes and immobiliser steps. Each
 * value is a compile-time constant, so Java copies it into every class that uses it, and a changed
 * value takes effect there only after those classes are recompiled too. The class has no state and
 * cannot be instantiated.
 */
package de.daldazo.ecf.services.kwp2000;

public final class Kwp2000ServiceNames {
	/**
	 * The private constructor keeps the class from being instantiated, so it serves only as a
	 * holder for the constants.
	 */
	private Kwp2000ServiceNames() {
	}

	public static final String SERVICE_CLEAR_DIAGNOSTIC_INFORMATION = "ClearDiagnosticInformation";
	public static final String SERVICE_CLEAR_LIFECYCLE_INFORMATION = "ClearLifeCycleInformation";

	/**
	 * The five adaption names form a start, check, next, stop and save set; the long adaption
	 * names further down follow the same pattern.
	 */
	public static final String SERVICE_ADAPTION_START = "AdaptionStart";
	public static final String SERVICE_ADAPTION_CHECK = "AdaptionCheck";
	public static final String SERVICE_ADAPTION_NEXT = "AdaptionNext";
	public static final String SERVICE_ADAPTION_STOP = "AdaptionStop";
	public static final String SERVICE_ADAPTION_SAVE = "AdaptionSave";

	/**
	 * Basic settings has start, next, stop and check names but no save entry, unlike the adaption
	 * sets.
	 */
	public static final String SERVICE_BASIC_SETTINGS_START = "BasicSettingsStart";
	public static final String SERVICE_BASIC_SETTINGS_NEXT = "BasicSettingsNext";
	public static final String SERVICE_BASIC_SETTINGS_STOP = "BasicSettingsStop";
	public static final String SERVICE_BASIC_SETTINGS_CHECK = "BasicSettingsCheck";

	public static final String SERVICE_READ_DATA_BY_ID = "ReadDataById";

	public static final String SERVICE_REQUEST_SEED_GENERIC = "RequestSeedGeneric";
	public static final String SERVICE_SEND_KEY_GENERIC = "SendKeyGeneric";

	/**
	 * Session start and stop sit with the timing parameter name, while StopCommunication is listed
	 * at the end of the flash group instead.
	 */
	public static final String SERVICE_START_DIAGNOSTIC_SESSION = "StartDiagnosticSession";
	public static final String SERVICE_STOP_DIAGNOSTIC_SESSION = "StopDiagnosticSession";
	public static final String SERVICE_ACCESS_TIMING_PARAMETER = "AccessTimingParameter";

	public static final String SERVICE_REQUEST_DOWNLOAD = "RequestDownload";
	/**
	 * Some names come in a plain form and a form with an extra suffix such as ZST6V03 or MOT1V01;
	 * each suffixed value is a separate string that differs from the plain one only by the
	 * appended text.
	 */
	public static final String SERVICE_REQUEST_DOWNLOAD_ZST6V03 = "RequestDownloadZST6V03";
	public static final String SERVICE_FLASH_ERASE = "EraseFlash";
	public static final String SERVICE_FLASH_ERASE_MOT1V01 = "EraseFlashMOT1V01";
	/**
	 * Each erase and checksum name has a matching RequestRoutineResults name, and the MOT1V01
	 * variants keep that pairing.
	 */
	public static final String SERVICE_FLASH_ERASE_RESULTS = "RequestRoutineResultsEraseFlash";
	public static final String SERVICE_FLASH_ERASE_RESULTS_MOT1V01 = "RequestRoutineResultsEraseFlashMOT1V01";
	public static final String SERVICE_TRANSFER_DATA_DOWNLOAD = "TransferDataDownload";
	public static final String SERVICE_REQUEST_TRANSFER_EXIT = "RequestTransferExit";
	public static final String SERVICE_FLASH_CHECKSUM = "CalculateChecksum";
	public static final String SERVICE_FLASH_CHECKSUM_MOT1V01 = "CalculateChecksumMOT1V01";
	public static final String SERVICE_FLASH_CHECKSUM_RESULTS = "RequestRoutineResultsChecksumCorrect";
	public static final String SERVICE_FLASH_CHECKSUM_RESULTS_MOT1V01 = "RequestRoutineResultsChecksumCorrectMOT1V01";
	public static final String SERVICE_STOP_COMMUNICATION = "StopCommunication";

	public static final String SERVICE_READ_CONFIGURATION_SCALING_TABLE = "ReadECUConfigurationScalingTable";
	public static final String SERVICE_READ_SYSTEM_SUPPLIER_HARDWARE_NUMBER = "ReadECUSystemSupplierECUHardwareNumber";
	public static final String SERVICE_READ_FLASH_STATUS = "ReadFlashStatus";
	/**
	 * Names ending in S22 sit beside a plain counterpart in several places, as with
	 * ReadFlashStatus here and the slave system, gateway list and identification reads below.
	 */
	public static final String SERVICE_READ_FLASH_STATUS_S22 = "ReadFlashStatusS22";

	/**
	 * The long adaption set repeats the five step names of the adaption set above, and each value
	 * differs from its counterpart only by the Long prefix.
	 */
	public static final String SERVICE_LONG_ADAPTION_START = "LongAdaptionStart";
	public static final String SERVICE_LONG_ADAPTION_CHECK = "LongAdaptionCheck";
	public static final String SERVICE_LONG_ADAPTION_NEXT = "LongAdaptionNext";
	public static final String SERVICE_LONG_ADAPTION_STOP = "LongAdaptionStop";
	public static final String SERVICE_LONG_ADAPTION_SAVE = "LongAdaptionSave";

	public static final String SERVICE_READ_SLAVE_SYSTEMS_S22 = "ReadIdentifiedSlaveSystemsS22";
	public static final String SERVICE_READ_SLAVE_SYSTEMS_2_S22 = "ReadIdentifiedSlaveSystems2S22";
	public static final String SERVICE_READ_CHALLENGE = "ReadChallenge";
	public static final String SERVICE_READ_CODING_VALUE_LONG = "ReadCodingValueLong";

	public static final String SERVICE_SUPPORTED_FUNCTIONS = "SupportedFunctions";
	public static final String SERVICE_READ_GATEWAY_COMPONENT_LIST = "ReadGatewayComponentList";
	public static final String SERVICE_READ_GATEWAY_COMPONENT_LIST_S22 = "ReadGatewayComponentListS22";

	public static final String SERVICE_READ_FREEZE_FRAME_DATA = "ReadFreezeFrameData";
	public static final String SERVICE_READ_DTC_BASE = "ReadDTCBase";

	public static final String SERVICE_READ_IDENTIFICATION = "ReadECUIdentification";
	public static final String SERVICE_READ_IDENTIFICATION2 = "ReadECUIdentification2";
	public static final String SERVICE_READ_EXTENDED_IDENTIFICATION = "ReadECUExtendedIdentification";
	public static final String SERVICE_CHECK_S22_AVAILABILITY = "CheckService22Availability";
	/**
	 * SERVICE_READ_HARDWARE_NUMBER holds the same string as
	 * SERVICE_READ_VEHICLE_MANUFACTORER_HARDWARE_NUMBER below, so the two constants are equal and
	 * cannot be told apart by value.
	 */
	public static final String SERVICE_READ_HARDWARE_NUMBER = "ReadVehicleManufacturerECUHardwareNumber";
	public static final String SERVICE_READ_IDENTIFICATION_2_S22 = "ReadECUIdentification2S22";
	public static final String SERVICE_READ_IDENTIFICATION_2_S22_DIAG = "ReadECUIdentification2S22Diag";
	public static final String SERVICE_READ_ERROR_PATHS = "ReadErrorPaths";
	public static final String SERVICE_READ_TYPE_APPROVAL_NUMBER = "ReadExhaustRegulationOrTypeApprovalNumber";
	public static final String SERVICE_READ_LIFECYCLE_DATA = "ReadLifeCycleInformation";
	public static final String SERVICE_READ_SCALING_TABLE = "ReadECUScalingTable";
	public static final String SERVICE_READ_DATA_BY_LOCAL_IDENTIFIER = "ReadDataByLocalIdentifier";
	public static final String SERVICE_REQUEST_UPLOAD = "RequestUpload";
	public static final String SERVICE_TRANSFER_DATA_UPLOAD = "TransferDataUpload";
	public static final String SERVICE_READ_SOFTWARE_VERSION_NUMBER = "ReadSoftwareVersionNumber";
	public static final String SERVICE_READ_SYSTEM_NAME = "ReadSystemNameOrEngineType";
	public static final String SERVICE_READ_VEHICLE_IDENTIFICATION_NUMBER = "ReadVehicleIdentificationNumber";
	/**
	 * Equal in value to SERVICE_READ_HARDWARE_NUMBER; the ZUS6000 constant on the next line
	 * differs from it only by that suffix.
	 */
	public static final String SERVICE_READ_VEHICLE_MANUFACTORER_HARDWARE_NUMBER = "ReadVehicleManufacturerECUHardwareNumber";
	public static final String SERVICE_READ_VEHICLE_MANUFACTORER_HARDWARE_NUMBER_ZUS6000 = "ReadVehicleManufacturerECUHardwareNumberZUS6000";

	public static final String SERVICE_REINIT_ECU = "ReinitECU";

	/**
	 * Actuator diagnosis has start, check, next and stop names, matching the adaption set without
	 * a save step.
	 */
	public static final String SERVICE_ACTUATOR_DIAGNOSIS_START = "ActuatorDiagnosisStart";
	public static final String SERVICE_ACTUATOR_DIAGNOSIS_CHECK = "ActuatorDiagnosisCheck";
	public static final String SERVICE_ACTUATOR_DIAGNOSIS_NEXT = "ActuatorDiagnosisNext";
	public static final String SERVICE_ACTUATOR_DIAGNOSIS_STOP = "ActuatorDiagnosisStop";

	public static final String SERVICE_WRITE_DATA_BY_LOCAL_IDENTIFIER = "WriteDataByLocalIdentifier";
	public static final String SERVICE_WRITE_DATA_BY_IDENTIFIER = "WriteDataByIdentifier";

	public static final String SERVICE_TRAIN_GVA_OR_ICA = "TrainGvaOrIca";
	public static final String SERVICE_UNLOCK_IMMOBILISER = "UnlockImmobiliser";
	public static final String SERVICE_UNLOCK_IMMOBILISER_2 = "UnlockImmobiliser2";
	public static final String SERVICE_WRITE_FSC1 = "WriteFSC1";
	public static final String SERVICE_WRITE_FSC2 = "WriteFSC2";
	public static final String SERVICE_FSC_LOCK_TIME = "ReadFSCLockTime";
	public static final String SERVICE_WRITE_VEHICLE_IDENTIFICATION_NUMBER = "WriteVehicleIdentificationNumber";

	public static final String SERVICE_READ_CLASS12_SYSTEMS_S22_GENERIC = "ReadIdentifiedClass12SystemsS22Generic";

	public static final String SERVICE_SEND_RAW = "SendRaw";
}
