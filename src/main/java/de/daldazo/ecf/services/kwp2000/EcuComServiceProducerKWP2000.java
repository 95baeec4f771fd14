package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Factory class to create ECOM Services
 */
public class EcuComServiceProducerKWP2000
{
	///////////////////////////////////////////////////////////////////////////
	// delivered (public) class specific methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor
	 * @param parentLogicalLink logical link
	 */
	public EcuComServiceProducerKWP2000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
	{
		super();
		
		// Every service created by this factory is bound to this one link. It is stored as given,
		// with no null check here.
		logicalLink = parentLogicalLink;
	}

	/**
	 * Create ReadDTCBase service
	 * @return ReadDTCBase service instance
	 * @throws EcuComException possible error
	 */
	public ReadDTCBase createReadDTCBase() throws EcuComException
	{
		// Each call builds a new instance and nothing is cached. Results kept in fields, as
		// EraseFlash does, are therefore never shared between callers holding separate instances.
		// Any EcuComException comes from the service constructor, since the factory adds no checks
		// of its own.
		return new ReadDTCBase(
				logicalLink);
	}

	/**
	 * Create ReadFreezeFrameData service
	 * @return ReadFreezeFrameData service instance
	 * @throws EcuComException possible error
	 */
	public ReadFreezeFrameData createReadFreezeFrameData() throws EcuComException
	{
		return new ReadFreezeFrameData(
				logicalLink);
	}

	/**
	 * Create ClearDiagnosticInformation service
	 * @return ClearDiagnosticInformation service instance
	 * @throws EcuComException possible error
	 */
	public ClearDiagnosticInformation createClearDiagnosticInformation() 
			throws EcuComException
	{
		return new ClearDiagnosticInformation(
				logicalLink);
	}

	/**
	 * Create ClearLifeCycleInformation service
	 * @return ClearLifeCycleInformation service instance
	 * @throws EcuComException possible error
	 */
	public ClearLifeCycleInformation createClearLifeCycleInformation()
			throws EcuComException
	{
		return new ClearLifeCycleInformation(
				logicalLink);
	}
	
	/**
	 * Create ReadECUIdentification service
	 * @return ReadECUIdentification service instance
	 * @throws EcuComException possible error
	 */
	public ReadECUIdentification createReadECUIdentification() throws EcuComException
	{
		return new ReadECUIdentification(
				logicalLink);
	}

	/**
	 * Create ReadECUExtendedIdentification service
	 * @return ReadECUExtendedIdentification service instance
	 * @throws EcuComException possible error
	 */
	public ReadECUExtendedIdentification createReadECUExtendedIdentification()
			throws EcuComException
	{
		return new ReadECUExtendedIdentification(
				logicalLink);
	}

	/**
	 * Create ReadFlashStatus service
	 * @return ReadFlashStatus service instance
	 * @throws EcuComException possible error
	 */
	public ReadFlashStatus createReadFlashStatus() throws EcuComException
	{
		return new ReadFlashStatus(
				logicalLink);
	}

	/**
	 * Create ReadFlashStatusS22 service
	 * @return ReadFlashStatusS22 service instance
	 * @throws EcuComException possible error
	 */
	public ReadFlashStatusS22 createReadFlashStatusS22() throws EcuComException
	{
		return new ReadFlashStatusS22(
				logicalLink);
	}

	/**
	 * Create ReadCodingValueLong service
	 * @return ReadCodingValueLong service instance
	 * @throws EcuComException possible error
	 */
	public ReadCodingValueLong createReadCodingValueLong() throws EcuComException
	{
		return new ReadCodingValueLong(
				logicalLink);
	}

	/**
	 * Create ReadSystemNameOrEngineType service
	 * @return ReadSystemNameOrEngineType service instance
	 * @throws EcuComException possible error
	 */
	public ReadSystemNameOrEngineType createReadSystemNameOrEngineType() throws EcuComException
	{
		return new ReadSystemNameOrEngineType(
				logicalLink);
	}

	/**
	 * Create ReadVehicleIdentificationNumber service
	 * @return ReadVehicleIdentificationNumber service instance
	 * @throws EcuComException possible error
	 */
	public ReadVehicleIdentificationNumber createReadVehicleIdentificationNumber() 
			throws EcuComException
	{
		return new ReadVehicleIdentificationNumber(
				logicalLink);
	}

	/**
	 * Create WriteVehicleIdentificationNumber service
	 * @return WriteVehicleIdentificationNumber service instance
	 * @throws EcuComException possible error
	 */
	public WriteVehicleIdentificationNumber createWriteVehicleIdentificationNumber()
			throws EcuComException
	{
		return new WriteVehicleIdentificationNumber(
				logicalLink);
	}

	/**
	 * Create ReadVehicleManufacturerECUHardwareNumber service
	 * @return ReadVehicleManufacturerECUHardwareNumber service instance
	 * @throws EcuComException possible error
	 */
	public ReadVehicleManufacturerECUHardwareNumber createReadVehicleManufacturerECUHardwareNumber()
			throws EcuComException
	{
		return new ReadVehicleManufacturerECUHardwareNumber(
				logicalLink);
	}

	/**
	 * Create ReadVehicleManufacturerECUHardwareNumberZUS6000 service
	 * @return ReadVehicleManufacturerECUHardwareNumberZUS6000 service instance
	 * @throws EcuComException possible error
	 */
	public ReadVehicleManufacturerECUHardwareNumberZUS6000 
		createReadVehicleManufacturerECUHardwareNumberZUS6000() throws EcuComException
	{
		return new ReadVehicleManufacturerECUHardwareNumberZUS6000(
				logicalLink);
	}

	/**
	 * Create ReadSoftwareVersionNumber service
	 * @return ReadSoftwareVersionNumber service instance
	 * @throws EcuComException possible error
	 */
	public ReadSoftwareVersionNumber createReadSoftwareVersionNumber() throws EcuComException
	{
		return new ReadSoftwareVersionNumber(
				logicalLink);
	}

	/**
	 * Create ReadGatewayComponentList service
	 * @return ReadGatewayComponentList service instance
	 * @throws EcuComException possible error
	 */
	public ReadGatewayComponentList createReadGatewayComponentList()
			throws EcuComException
	{
		return new ReadGatewayComponentList(
				logicalLink);
	}

	/**
	 * Create ReadGatewayComponentListS22 service
	 * @return ReadGatewayComponentListS22 service instance
	 * @throws EcuComException possible error
	 */
	public ReadGatewayComponentListS22 createReadGatewayComponentListS22()
			throws EcuComException
	{
		return new ReadGatewayComponentListS22(
				logicalLink);
	}

	/**
	 * Create ReadLifeCycleInformation service
	 * @return ReadLifeCycleInformation service instance
	 * @throws EcuComException possible error
	 */
	public ReadLifeCycleInformation createReadLifeCycleInformation() throws EcuComException
	{
		return new ReadLifeCycleInformation(
				logicalLink);
	}

	/**
	 * Create ReadECUScalingTable service
	 * @return ReadECUScalingTable service instance
	 * @throws EcuComException possible error
	 */
	public ReadECUScalingTable createReadECUScalingTable() throws EcuComException
	{
		return new ReadECUScalingTable(
				logicalLink);
	}

	/**
	 * Create ReadECUConfigurationScalingTable service
	 * @return ReadECUConfigurationScalingTable service instance
	 * @throws EcuComException possible error
	 */
	public ReadECUConfigurationScalingTable createReadECUConfigurationScalingTable()
			throws EcuComException
	{
		return new ReadECUConfigurationScalingTable(
				logicalLink);
	}

	/**
	 * Create ReadDataById service
	 * @return ReadDataById service instance
	 * @throws EcuComException possible error
	 */
	public ReadDataById createReadDataById() throws EcuComException
	{
		return new ReadDataById(
				logicalLink);
	}

	/**
	 * Create StartDiagnosticSession service
	 * @return StartDiagnosticSession service instance
	 * @throws EcuComException possible error
	 */
	public StartDiagnosticSession createStartDiagnosticSession() throws EcuComException
	{
		return new StartDiagnosticSession(
				logicalLink);
	}

	/**
	 * Create RequestDownload service
	 * @return RequestDownload service instance
	 * @throws EcuComException possible error
	 */
	public RequestDownload createRequestDownload() throws EcuComException
	{
		return new RequestDownload(
				logicalLink);
	}

	/**
	 * Create RequestDownloadZST6V03 service
	 * @return RequestDownloadZST6V03 service instance
	 * @throws EcuComException possible error
	 */
	public RequestDownload createRequestDownloadZST6V03()
			throws EcuComException
	{
		// The declared return type is RequestDownload although a RequestDownloadZST6V03 is built,
		// so callers see only RequestDownload members unless they cast.
		return new RequestDownloadZST6V03(
				logicalLink);
	}

	/**
	 * Create RequestUpload service
	 * @return RequestUpload service instance
	 * @throws EcuComException possible error
	 */
	public RequestUpload createRequestUpload() throws EcuComException
	{
		return new RequestUpload(
				logicalLink);
	}

	/**
	 * Create TransferDataUpload service
	 * @return TransferDataUpload service instance
	 * @throws EcuComException possible error
	 */
	public TransferDataUpload createTransferDataUpload() throws EcuComException
	{
		return new TransferDataUpload(
				logicalLink);
	}

	/**
	 * Create TransferDataDownload service
	 * @return TransferDataDownload service instance
	 * @throws EcuComException possible error
	 */
	public TransferDataDownload createTransferDataDownload() throws EcuComException
	{
		return new TransferDataDownload(
				logicalLink);
	}

	/**
	 * Create RequestTransferExit service
	 * @return RequestTransferExit service instance
	 * @throws EcuComException possible error
	 */
	public RequestTransferExit createRequestTransferExit() throws EcuComException
	{
		return new RequestTransferExit(
				logicalLink);
	}

	/**
	 * Create RequestSeedGeneric service
	 * @return RequestSeedGeneric service instance
	 * @throws EcuComException possible error
	 */
	public RequestSeedGeneric createRequestSeedGeneric() throws EcuComException
	{
		return new RequestSeedGeneric(
				logicalLink);
	}

	/**
	 * Create SendKeyGeneric service
	 * @return SendKeyGeneric service instance
	 * @throws EcuComException possible error
	 */
	public SendKeyGeneric createSendKeyGeneric() throws EcuComException
	{
		return new SendKeyGeneric(
				logicalLink);
	}

	/**
	 * Create ReadDataByLocalIdentifier service
	 * @return ReadDataByLocalIdentifier service instance
	 * @throws EcuComException possible error
	 */
	public ReadDataByLocalIdentifier createReadDataByLocalIdentifier()
			throws EcuComException
	{
		return new ReadDataByLocalIdentifier(
				logicalLink);
	}

	/**
	 * Create SupportedFunctions service
	 * @return SupportedFunctions service instance
	 * @throws EcuComException possible error
	 */
	public SupportedFunctions createSupportedFunctions() throws EcuComException
	{
		return new SupportedFunctions(
				logicalLink);
	}

	/**
	 * Create ActuatorDiagnosisStart service
	 * @return ActuatorDiagnosisStart service instance
	 * @throws EcuComException possible error
	 */
	public ActuatorDiagnosisStart createActuatorDiagnosisStart() throws EcuComException
	{
		return new ActuatorDiagnosisStart(
				logicalLink);
	}

	/**
	 * Create ActuatorDiagnosisCheck service
	 * @return ActuatorDiagnosisCheck service instance
	 * @throws EcuComException possible error
	 */
	public ActuatorDiagnosisCheck createActuatorDiagnosisCheck() throws EcuComException
	{
		return new ActuatorDiagnosisCheck(
				logicalLink);
	}

	/**
	 * Create ActuatorDiagnosisNext service
	 * @return ActuatorDiagnosisNext service instance
	 * @throws EcuComException possible error
	 */
	public ActuatorDiagnosisNext createActuatorDiagnosisNext() throws EcuComException
	{
		return new ActuatorDiagnosisNext(
				logicalLink);
	}

	/**
	 * Create ActuatorDiagnosisStop service
	 * @return ActuatorDiagnosisStop service instance
	 * @throws EcuComException possible error
	 */
	public ActuatorDiagnosisStop createActuatorDiagnosisStop() throws EcuComException
	{
		return new ActuatorDiagnosisStop(
				logicalLink);
	}

	/**
	 * Create ReadExhaustRegulationOrTypeApprovalNumber service
	 * @return ReadExhaustRegulationOrTypeApprovalNumber service instance
	 * @throws EcuComException possible error
	 */
	public ReadExhaustRegulationOrTypeApprovalNumber
		createReadExhaustRegulationOrTypeApprovalNumber() throws EcuComException
	{
		return new ReadExhaustRegulationOrTypeApprovalNumber(
				logicalLink);
	}

	/**
	 * Create WriteDataByLocalIdentifier service
	 * @return WriteDataByLocalIdentifier service instance
	 * @throws EcuComException possible error
	 */
	public WriteDataByLocalIdentifier createWriteDataByLocalIdentifier()
			throws EcuComException
	{
		return new WriteDataByLocalIdentifier(
				logicalLink);
	}

	/**
	 * Create WriteDataByIdentifier service
	 * @return WriteDataByIdentifier service instance
	 * @throws EcuComException possible error
	 */
	public WriteDataByIdentifier createWriteDataByIdentifier() 
			throws EcuComException
	{
		return new WriteDataByIdentifier(
				logicalLink);
	}

	/**
	 * Create AdaptionStart service
	 * @return AdaptionStart service instance
	 * @throws EcuComException possible error
	 */
	public AdaptionStart createAdaptionStart() throws EcuComException
	{
		return new AdaptionStart(
				logicalLink);
	}

	/**
	 * Create AdaptionStop service
	 * @return AdaptionStop service instance
	 * @throws EcuComException possible error
	 */
	public AdaptionStop createAdaptionStop() throws EcuComException
	{
		return new AdaptionStop(
				logicalLink);
	}

	/**
	 * Create AdaptionNext service
	 * @return AdaptionNext service instance
	 * @throws EcuComException possible error
	 */
	public AdaptionNext createAdaptionNext() throws EcuComException
	{
		return new AdaptionNext(
				logicalLink);
	}

	/**
	 * Create AdaptionCheck service
	 * @return AdaptionCheck service instance
	 * @throws EcuComException possible error
	 */
	public AdaptionCheck createAdaptionCheck() throws EcuComException
	{
		return new AdaptionCheck(
				logicalLink);
	}

	/**
	 * Create AdaptionSave service
	 * @return AdaptionSave service instance
	 * @throws EcuComException possible error
	 */
	public AdaptionSave createAdaptionSave() throws EcuComException
	{
		return new AdaptionSave(
				logicalLink);
	}

	/**
	 * Create BasicSettingsStart service
	 * @return BasicSettingsStart service instance
	 * @throws EcuComException possible error
	 */
	public BasicSettingsStart createBasicSettingsStart() throws EcuComException
	{
		return new BasicSettingsStart(
				logicalLink);
	}

	/**
	 * create BasicSettingsStop service
	 * @return BasicSettingsStop service instance
	 * @throws EcuComException possible error
	 */
	public BasicSettingsStop createBasicSettingsStop() throws EcuComException
	{
		return new BasicSettingsStop(
				logicalLink);
	}

	/**
	 * Create BasicSettingsNext service
	 * @return BasicSettingsNext service instance
	 * @throws EcuComException possible error
	 */
	public BasicSettingsNext createBasicSettingsNext() throws EcuComException
	{
		return new BasicSettingsNext(
				logicalLink);
	}

	/**
	 * Create BasicSettingsCheck service
	 * @return BasicSettingsCheck service instance
	 * @throws EcuComException possible error
	 */
	public BasicSettingsCheck createBasicSettingsCheck() throws EcuComException
	{
		return new BasicSettingsCheck(
				logicalLink);
	}

	/**
	 * Create LongAdaptionStart service
	 * @return LongAdaptionStart service instance
	 * @throws EcuComException possible error
	 */
	public LongAdaptionStart createLongAdaptionStart() throws EcuComException
	{
		return new LongAdaptionStart(
				logicalLink);
	}

	/**
	 * Create LongAdaptionStop service
	 * @return LongAdaptionStop service instance
	 * @throws EcuComException possible error
	 */
	public LongAdaptionStop createLongAdaptionStop() throws EcuComException
	{
		return new LongAdaptionStop(
				logicalLink);
	}

	/**
	 * Create LongAdaptionNext service
	 * @return LongAdaptionNext service instance
	 * @throws EcuComException possible error
	 */
	public LongAdaptionNext createLongAdaptionNext() throws EcuComException
	{
		return new LongAdaptionNext(
				logicalLink);
	}

	/**
	 * Create LongAdaptionCheck service
	 * @return LongAdaptionCheck service instance
	 * @throws EcuComException possible error
	 */
	public LongAdaptionCheck createLongAdaptionCheck() throws EcuComException
	{
		return new LongAdaptionCheck(
				logicalLink);
	}

	/**
	 * Create LongAdaptionSave service
	 * @return LongAdaptionSave service instance
	 * @throws EcuComException possible error
	 */
	public LongAdaptionSave createLongAdaptionSave() throws EcuComException
	{
		return new LongAdaptionSave(
				logicalLink);
	}

	/**
	 * Create ReadErrorPaths service
	 * @return ReadErrorPaths service instance
	 * @throws EcuComException possible error
	 */
	public ReadErrorPaths createReadErrorPaths() throws EcuComException
	{
		return new ReadErrorPaths(
				logicalLink);
	}

	/**
	 * Create ReadChallenge service
	 * @return ReadChallenge service instance
	 * @throws EcuComException possible error
	 */
	public ReadChallenge createReadChallenge() throws EcuComException
	{
		return new ReadChallenge(
				logicalLink);
	}

	/**
	 * Create UnlockImmobiliser service
	 * @return UnlockImmobiliser service instance
	 * @throws EcuComException possible error
	 */
	public UnlockImmobiliser createUnlockImmobiliser() throws EcuComException
	{
		return new UnlockImmobiliser(
				logicalLink);
	}

	/**
	 * Create UnlockImmobiliser2 service
	 * @return UnlockImmobiliser2 service instance
	 * @throws EcuComException possible error
	 */
	public UnlockImmobiliser2 createUnlockImmobiliser2() throws EcuComException
	{
		return new UnlockImmobiliser2(
				logicalLink);
	}

	/**
	 * Create WriteFSC1 service
	 * @return WriteFSC1 service instance
	 * @throws EcuComException possible error
	 */
	public WriteFSC1 createWriteFSC1() throws EcuComException
	{
		return new WriteFSC1(
				logicalLink);
	}

	/**
	 * Create WriteFSC2 service
	 * @return WriteFSC2 service instance
	 * @throws EcuComException possible error
	 */
	public WriteFSC2 createWriteFSC2() throws EcuComException
	{
		return new WriteFSC2(
				logicalLink);
	}

	/**
	 * Create ReadFSCLockTime service
	 * @return ReadFSCLockTime service instance
	 * @throws EcuComException possible error
	 */
	public ReadFSCLockTime createReadFSCLockTime() throws EcuComException
	{
		return new ReadFSCLockTime(
				logicalLink);
	}

	/**
	 * Create TrainGvaOrIca service
	 * @return TrainGvaOrIca service instance
	 * @throws EcuComException possible error
	 */
	public TrainGvaOrIca createTrainGvaOrIca() throws EcuComException
	{
		return new TrainGvaOrIca(
				logicalLink);
	}

	/**
	 * Create EraseFlash service
	 * @return EraseFlash service instance
	 * @throws EcuComException possible error
	 */
	public EraseFlash createEraseFlash() throws EcuComException
	{
		// This variant requires a six-byte ftc array and logs its fingerprint. It sends a 14-byte
		// request with routine byte 0xC4.
		return new EraseFlash(
				logicalLink);
	}

	/**
	 * Create EraseFlashMOT1V01 service
	 * @return EraseFlashMOT1V01 service instance
	 * @throws EcuComException possible error
	 */
	public EraseFlashMOT1V01 createEraseFlashMOT1V01() throws EcuComException
	{
		// This variant sends an 8-byte request with routine byte 0x02 and never reads the ftc
		// argument.
		return new EraseFlashMOT1V01(
				logicalLink);
	}


	/**
	 * Create RequestRoutineResultsEraseFlash service
	 * @return RequestRoutineResultsEraseFlash service instance
	 * @throws EcuComException possible error
	 */
	public RequestRoutineResultsEraseFlash createRequestRoutineResultsEraseFlash()
			throws EcuComException
	{
		return new RequestRoutineResultsEraseFlash(
				logicalLink);
	}

	/**
	 * Create RequestRoutineResultsEraseFlashMOT1V01 service
	 * @return RequestRoutineResultsEraseFlashMOT1V01 service instance
	 * @throws EcuComException possible error
	 */
	public RequestRoutineResultsEraseFlashMOT1V01 createRequestRoutineResultsEraseFlashMOT1V01()
			throws EcuComException
	{
		return new RequestRoutineResultsEraseFlashMOT1V01(
				logicalLink);
	}

	/**
	 * Create CalculateChecksum service
	 * @return CalculateChecksum service instance
	 * @throws EcuComException possible error
	 */
	public CalculateChecksum createCalculateChecksum() throws EcuComException
	{
		return new CalculateChecksum(
				logicalLink);
	}

	/**
	 * Create CalculateChecksumMOT1V01 service
	 * @return CalculateChecksumMOT1V01 service instance
	 * @throws EcuComException possible error
	 */
	public CalculateChecksumMOT1V01 createCalculateChecksumMOT1V01() throws EcuComException
	{
		return new CalculateChecksumMOT1V01(
				logicalLink);
	}

	/**
	 * Create RequestRoutineResultsChecksumCorrect service
	 * @return RequestRoutineResultsChecksumCorrect service instance
	 * @throws EcuComException possible error
	 */
	public RequestRoutineResultsChecksumCorrect
		createRequestRoutineResultsChecksumCorrect() throws EcuComException
	{
		return new RequestRoutineResultsChecksumCorrect(
				logicalLink);
	}

	/**
	 * Create RequestRoutineResultsChecksumCorrectMOT1V01 service
	 * @return RequestRoutineResultsChecksumCorrectMOT1V01 service instance
	 * @throws EcuComException possible error
	 */
	public RequestRoutineResultsChecksumCorrectMOT1V01
		createRequestRoutineResultsChecksumCorrectMOT1V01() throws EcuComException
	{
		return new RequestRoutineResultsChecksumCorrectMOT1V01(
				logicalLink);
	}

	/**
	 * Create StopDiagnosticSession service
	 * @return StopDiagnosticSession service instance
	 * @throws EcuComException possible error
	 */
	public StopDiagnosticSession createStopDiagnosticSession()
			throws EcuComException
	{
		return new StopDiagnosticSession(
				logicalLink);
	}

	/**
	 * Create StopCommunication service
	 * @return StopCommunication service instance
	 * @throws EcuComException possible error
	 */
	public StopCommunication createStopCommunication() throws EcuComException
	{
		return new StopCommunication(
				logicalLink);
	}


	/**
	 * Create TesterPresent service
	 * @return TesterPresent service instance
	 * @throws EcuComException possible error
	 */
	public TesterPresent createTesterPresent() throws EcuComException
	{
		return new TesterPresent(
				logicalLink);
	}

	/**
	 * Create AccessTimingParameter service
	 * @return AccessTimingParameter service instance
	 * @throws EcuComException possible error
	 */
	public AccessTimingParameter createAccessTimingParameter()
			throws EcuComException
	{
		return new AccessTimingParameter(
				logicalLink);
	}

	/**
	 * Create ReadECUSystemSupplierECUHardwareNumber service
	 * @return ReadECUSystemSupplierECUHardwareNumber service instance
	 * @throws EcuComException possible error
	 */
	public ReadECUSystemSupplierECUHardwareNumber 
		createReadECUSystemSupplierECUHardwareNumber() throws EcuComException
	{
		return new ReadECUSystemSupplierECUHardwareNumber(
				logicalLink);
	}

	/**
	 * Create ReinitECU service
	 * @return ReinitECU service instance
	 * @throws EcuComException possible error
	 */
	public ReinitECU createReinitECU() throws EcuComException
	{
		return new ReinitECU(
				logicalLink);
	}

	/**
	 * Create ReadGatewayCodingValueS22 service
	 * @return ReadGatewayCodingValueS22 service instance
	 * @throws EcuComException possible error
	 */
	public ReadGatewayCodingValueS22 createReadGatewayCodingValueS22() 
		throws EcuComException
	{
		return new ReadGatewayCodingValueS22(
				logicalLink);
	}

	/**
	 * Create ReadECUIdentification2S22 service
	 * @return ReadECUIdentification2S22 service instance
	 * @throws EcuComException possible error
	 */
	public ReadECUIdentification2S22 createReadECUIdentification2S22() 
		throws EcuComException
	{
		return new ReadECUIdentification2S22(
				logicalLink);
	}

	/**
	 * Create ReadECUIdentification2S22Diag service
	 * @return ReadECUIdentification2S22Diag service instance
	 * @throws EcuComException possible error
	 */
	public ReadECUIdentification2S22Diag createReadECUIdentification2S22Diag() 
			throws EcuComException
	{
		return new ReadECUIdentification2S22Diag(
				logicalLink);
	}

	/**
	 * Create CheckService22Availability service
	 * @return CheckService22Availability service instance
	 * @throws EcuComException possible error
	 */
	public CheckService22Availability createCheckService22Availability() 
			throws EcuComException
	{
		return new CheckService22Availability(
				logicalLink);
	}

	/**
	 * Create ReadMemoryByAccess service
	 * @return ReadMemoryByAccess service instance
	 * @throws EcuComException possible error
	 */
	public ReadMemoryByAccess createReadMemoryByAccess() 
			throws EcuComException
	{
		return new ReadMemoryByAccess(
				logicalLink);
	}

	/**
	 * Create WriteMemoryByAccess service
	 * @return WriteMemoryByAccess service instance
	 * @throws EcuComException possible error
	 */
	public WriteMemoryByAccess createWriteMemoryByAccess() 
			throws EcuComException
	{
		return new WriteMemoryByAccess(
				logicalLink);
	}

	/**
	 * Create ActivationEEPROM service
	 * @return ActivationEEPROM service instance
	 * @throws EcuComException possible error
	 */
	public ActivationEEPROM createActivationEEPROM() 
			throws EcuComException
	{
		return new ActivationEEPROM(
				logicalLink);
	}

	/**
	 * Create ReadIdentifiedSlaveSystemsS22 service
	 * @return ReadIdentifiedSlaveSystemsS22 service instance
	 * @throws EcuComException possible error
	 */
	public ReadIdentifiedSlaveSystemsS22 createReadIdentifiedSlaveSystemsS22() 
			throws EcuComException
	{
		return new ReadIdentifiedSlaveSystemsS22(
				logicalLink);
	}

	/**
	 * Create ReadIdentifiedSlaveSystems2S22 service
	 * @return ReadIdentifiedSlaveSystems2S22 service instance
	 * @throws EcuComException possible error
	 */
	public ReadIdentifiedSlaveSystems2S22 createReadIdentifiedSlaveSystems2S22() 
			throws EcuComException
	{
		return new ReadIdentifiedSlaveSystems2S22(
				logicalLink);
	}

	/**
	 * Create SendRaw service
	 * @return SendRaw service instance
	 * @throws EcuComException possible error
	 */
	public SendRaw createSendRaw() throws EcuComException
	{
		return new SendRaw(
				logicalLink);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// private class specific attributes
	///////////////////////////////////////////////////////////////////////////

	/**
	 * current logical link
	 */
	private final EcuComDiagLogicalLinkKWP2000 logicalLink;

}
