package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IWriteEEPROMSerial;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Dieser EDIABAS-Job schreibt einen Byte-Wert in den EEPROM des Steuergeräts.
 * </p>
 * <p>
 * Dieser EDIABAS-Job nutzt folgende EcuCom-Dienste:
 * <ul>
 * <li>{@code WriteEEPROMSerial}.</li>
 * </ul>
 * </p>
 * 
 */
public class WriteEEPROMSerial extends EcuComJobKWP1281 implements IWriteEEPROMSerial {

	/**
	 * Logger für diese Klasse.
	 */
	private static final Log LOG = LogFactory.getLog(WriteEEPROMSerial.class);

	//
	// Attribute der EDIABAS-Job-Ergebnisse (Resultate):
	//

	/**
	 * Die neue EEPROM-Adresse.
	 */
	private int newAddress;
	/**
	 * Der neue (aktuelle) EEPROM-Wert.
	 */
	private byte newValue;

	/**
	 * Konstruktor für einen EDIABAS-Job.
	 * 
	 * @param parentLogicalLink
	 *            Parent communication component (aktueller Logical Link), in dessen Kontext der EDIABAS-Job läuft.
	 */
	protected WriteEEPROMSerial(final EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Führt diesen EDIABAS-Job synchron aus.
	 * 
	 * @param startAddress
	 *            Die (erste) zu beschreibende Adresse im EEPROM.
	 * 
	 * @param value
	 *            Der in den EEPROM zu schreibende Wert.
	 */
	public void executeSync(final int startAddress, final byte value) {

		if (JobLogger.isActive()) {
			LOG.info("JOB: WriteEEPROMSerial");
			LOG.info("   Argument 'startAddress' = " + startAddress);
			// The signed byte is logged in decimal, so a value of 0x80 appears as -128.
			LOG.info("   Argument 'value' = " + value);
		}

		//
		// EDIABAS-Job-Ergebnisse initialisieren:
		//
		newAddress = 0;
		// Both results are cleared before anything else, so every early return or failed service
		// leaves them at 0 instead of an earlier run's values.
		newValue = 0;

		//
		// EcuCom-Dienst vorbereiten:
		//
		final de.daldazo.ecf.services.kwp1281.WriteEEPROMSerial writeEEPROMSerial;
		try {
			// Service instanziieren:
			writeEEPROMSerial = (de.daldazo.ecf.services.kwp1281.WriteEEPROMSerial) getLogicalLink()
					.createEcuComService("WriteEEPROMSerial");
		} catch (final EcuComException exc) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription()
					+ ">");
			// Laufzeitfehler im EcuCom-Framework aufgetreten (ECU-Kommunikation nicht möglich):
			setJobStatusCode(3);
			// Status 3 is passed on here because returning skips the setJobStatus call at the end.
			setJobStatus();
			return;
		}

		//
		// EcuCom-Dienst ausführen (hier: synchron):
		//
		writeEEPROMSerial.executeSync(startAddress, value);

		//
		// EDIABAS-Job-Status setzen (Fehlercode) auf Basis des EcuCom-Diensts:
		//
		setJobStatusCode(writeEEPROMSerial.getServiceStatusCode());

		//
		// Bei Erfolg: Ergebnisse übertragen:
		//
		if (writeEEPROMSerial.getServiceStatusCode() == EcuComErrors.OKAY) {
			// Copied only when the service reports status 0.
			newAddress = writeEEPROMSerial.getNewAddress();
			newValue = writeEEPROMSerial.getNewValue();
		}

		//
		// Gesetzten EDIABAS-Job-Status (Fehlercode) an EDIABAS übertragen:
		//
		setJobStatus();
	}

	/**
	 * Liefert die neue EEPROM-Adresse.
	 * 
	 * @return Die neue EEPROM-Adresse.
	 */
	@JobResult
	public int getNewAddress() {
		// A result of 0 can mean a failed run or a real address 0; only the job status tells them
		// apart.
		return newAddress;
	}

	/**
	 * Liefert der neue (aktuelle) EEPROM-Wert.
	 * 
	 * @return Der neue (aktuelle) EEPROM-Wert.
	 */
	@JobResult
	public byte getNewValue() {
		return newValue;
	}
}
