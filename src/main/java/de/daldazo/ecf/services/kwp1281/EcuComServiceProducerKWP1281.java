package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Factory class to create KWP1281 ECOM Services. The logical link offers every public method named
 * create... as a service by reflection.
 */
public class EcuComServiceProducerKWP1281
{
	///////////////////////////////////////////////////////////////////////////
	// delivered (public) class specific methods
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor
	 * @param parentLogicalLink logical link
	 */
	public EcuComServiceProducerKWP1281(EcuComDiagLogicalLinkKWP1281 parentLogicalLink)
	{
		super();
		
		logicalLink = parentLogicalLink;
	}

	/**
	 * Create ReadDTC service
	 * @return ReadDTC service instance
	 * @throws EcuComException possible error
	 */
	public ReadDTC createReadDTC() throws EcuComException
	{
		return new ReadDTC(
				logicalLink);
	}

	/**
	 * Create ClearDiagnosticInformation service
	 * @return ClearDiagnosticInformation service instance
	 * @throws EcuComException possible error
	 */
	public ClearDiagnosticInformation createClearDiagnosticInformation() throws EcuComException
	{
		return new ClearDiagnosticInformation(
				logicalLink);
	}

	/**
	 * Create ReadIdentification2 service
	 * @return ReadIdentification2 service instance
	 * @throws EcuComException possible error
	 */
	public ReadIdentification2 createReadIdentification2() throws EcuComException
	{
		return new ReadIdentification2(
				logicalLink);
	}

	/**
	 * Create ReadIdentificationPDU service
	 * @return ReadIdentificationPDU service instance
	 * @throws EcuComException possible error
	 */
	public ReadIdentificationPDU createReadIdentificationPDU() throws EcuComException
	{
		return new ReadIdentificationPDU(
				logicalLink);
	}

	/**
	 * Create ReadMeasurementValue service
	 * @return ReadMeasurementValue service instance
	 * @throws EcuComException possible error
	 */
	public ReadMeasurementValue createReadMeasurementValue() throws EcuComException
	{
		return new ReadMeasurementValue(
				logicalLink);
	}

	/**
	 * Create ReadMeasurementValueHex service
	 * @return ReadMeasurementValueHex service instance
	 * @throws EcuComException possible error
	 */
	public ReadMeasurementValueHex createReadMeasurementValueHex() throws EcuComException
	{
		return new ReadMeasurementValueHex(
				logicalLink);
	}

	/**
	 * Create ReadMeasurementValueStandardised service
	 * @return ReadMeasurementValueStandardised service instance
	 * @throws EcuComException possible error
	 */
	public ReadMeasurementValueStandardised createReadMeasurementValueStandardised() throws EcuComException
	{
		return new ReadMeasurementValueStandardised(
				logicalLink);
	}

	/**
	 * Create ReadBasicSettingsHex service
	 * @return ReadBasicSettingsHex service instance
	 * @throws EcuComException possible error
	 */
	public ReadBasicSettingsHex createReadBasicSettingsHex() throws EcuComException
	{
		return new ReadBasicSettingsHex(
				logicalLink);
	}

	/**
	 * Create ReadBasicSettingsStandardised service
	 * @return ReadBasicSettingsStandardised service instance
	 * @throws EcuComException possible error
	 */
	public ReadBasicSettingsStandardised createReadBasicSettingsStandardised() throws EcuComException
	{
		return new ReadBasicSettingsStandardised(
				logicalLink);
	}

	/**
	 * Create ReadAdaption service
	 * @return ReadAdaption service instance
	 * @throws EcuComException possible error
	 */
	public ReadAdaption createReadAdaption() throws EcuComException
	{
		return new ReadAdaption(
				logicalLink);
	}

	/**
	 * Create TestAdaption service
	 * @return TestAdaption service instance
	 * @throws EcuComException possible error
	 */
	public TestAdaption createTestAdaption() throws EcuComException
	{
		return new TestAdaption(
				logicalLink);
	}

	/**
	 * Create SpecialTestAdaption service
	 * @return SpecialTestAdaption service instance
	 * @throws EcuComException possible error
	 */
	public SpecialTestAdaption createSpecialTestAdaption() throws EcuComException
	{
		return new SpecialTestAdaption(
				logicalLink);
	}

	/**
	 * Create SaveAdaption service
	 * @return SaveAdaption service instance
	 * @throws EcuComException possible error
	 */
	public SaveAdaption createSaveAdaption() throws EcuComException
	{
		return new SaveAdaption(
				logicalLink);
	}

	/**
	 * Create Login service
	 * @return Login service instance
	 * @throws EcuComException possible error
	 */
	public Login createLogin() throws EcuComException
	{
		return new Login(
				logicalLink);
	}

	/**
	 * Create WriteCodingValue service
	 * @return WriteCodingValue service instance
	 * @throws EcuComException possible error
	 */
	public WriteCodingValue createWriteCodingValue() throws EcuComException
	{
		return new WriteCodingValue(
				logicalLink);
	}

	/**
	 * Create WriteCodingValueWEG1281 service
	 * @return WriteCodingValueWEG1281 service instance
	 * @throws EcuComException possible error
	 */
	public WriteCodingValue createWriteCodingValueWEG1281() throws EcuComException
	{
		// The declared return type is WriteCodingValue, the class the variant specialises.
		return new WriteCodingValueWEG1281(
				logicalLink);
	}

	/**
	 * Create ReadEEPROM service
	 * @return ReadEEPROM service instance
	 * @throws EcuComException possible error
	 */
	public ReadEEPROM createReadEEPROM() throws EcuComException
	{
		return new ReadEEPROM(
				logicalLink);
	}

	/**
	 * Create ReadEEPROMSerial service
	 * @return ReadEEPROMSerial service instance
	 * @throws EcuComException possible error
	 */
	public ReadEEPROMSerial createReadEEPROMSerial() throws EcuComException
	{
		return new ReadEEPROMSerial(
				logicalLink);
	}

	/**
	 * Create WriteEEPROM service
	 * @return WriteEEPROM service instance
	 * @throws EcuComException possible error
	 */
	public WriteEEPROM createWriteEEPROM() throws EcuComException
	{
		return new WriteEEPROM(
				logicalLink);
	}

	/**
	 * Create WriteEEPROMSerial service
	 * @return WriteEEPROMSerial service instance
	 * @throws EcuComException possible error
	 */
	public WriteEEPROMSerial createWriteEEPROMSerial() throws EcuComException
	{
		return new WriteEEPROMSerial(
				logicalLink);
	}

	/**
	 * Create ReadRAM service
	 * @return ReadRAM service instance
	 * @throws EcuComException possible error
	 */
	public ReadRAM createReadRAM() throws EcuComException
	{
		return new ReadRAM(
				logicalLink);
	}

	/**
	 * Create ReadROM service
	 * @return ReadROM service instance
	 * @throws EcuComException possible error
	 */
	public ReadROM createReadROM() throws EcuComException
	{
		return new ReadROM(
				logicalLink);
	}

	/**
	 * Create WriteRAM service
	 * @return WriteRAM service instance
	 * @throws EcuComException possible error
	 */
	public WriteRAM createWriteRAM() throws EcuComException
	{
		return new WriteRAM(
				logicalLink);
	}

	/**
	 * Create SequentialActuatorDiagnosis service
	 * @return SequentialActuatorDiagnosis service instance
	 * @throws EcuComException possible error
	 */
	public SequentialActuatorDiagnosis createSequentialActuatorDiagnosis() throws EcuComException
	{
		return new SequentialActuatorDiagnosis(
				logicalLink);
	}

	/**
	 * Create StartDownload service
	 * @return StartDownload service instance
	 * @throws EcuComException possible error
	 */
	public StartDownload createStartDownload() throws EcuComException
	{
		return new StartDownload(
				logicalLink);
	}

	/**
	 * Create SendAck service
	 * @return SendAck service instance
	 * @throws EcuComException possible error
	 */
	public SendAck createSendAck() throws EcuComException
	{
		return new SendAck(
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
	private final EcuComDiagLogicalLinkKWP1281 logicalLink;

}
