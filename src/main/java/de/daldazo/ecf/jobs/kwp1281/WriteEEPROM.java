package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IWriteEEPROM;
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
 * <li>{@code WriteEEPROM}.</li>
 * </ul>
 * </p>
 * 
 */
public class WriteEEPROM extends EcuComJobKWP1281 implements IWriteEEPROM {

	/**
	 * Logger für diese Klasse.
	 */
	private static final Log LOG = LogFactory.getLog(WriteEEPROM.class);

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
	protected WriteEEPROM(final EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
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
			LOG.info("JOB: WriteEEPROM");
			LOG.info("   Argument 'startAddress' = " + startAddress);
			// A byte concatenated into a string prints as signed decimal, so 0xFF is logged as -1.
			LOG.info("   Argument 'value' = " + value);
		}

		//
		// EDIABAS-Job-Ergebnisse initialisieren:
		//
		newAddress = 0;
		// Resetting both results first means a failed run, including a failed service creation,
		// reports address 0 and value 0 rather than values from an earlier run on this instance.
		newValue = 0;

		//
		// EcuCom-Dienst vorbereiten:
		//
		final de.daldazo.ecf.services.kwp1281.WriteEEPROM writeEEPROM;
		try {
			// Service instanziieren:
			writeEEPROM = (de.daldazo.ecf.services.kwp1281.WriteEEPROM) getLogicalLink()
					.createEcuComService("WriteEEPROM");
		} catch (final EcuComException exc) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription()
					+ ">");
			// Laufzeitfehler im EcuCom-Framework aufgetreten (ECU-Kommunikation nicht möglich):
			setJobStatusCode(3);
			// Reported here directly because the method returns before the common setJobStatus
			// call.
			setJobStatus();
			return;
		}

		//
		// EcuCom-Dienst ausführen (hier: synchron):
		//
		writeEEPROM.executeSync(startAddress, value);

		//
		// EDIABAS-Job-Status setzen (Fehlercode) auf Basis des EcuCom-Diensts:
		//
		setJobStatusCode(writeEEPROM.getServiceStatusCode());

		//
		// Bei Erfolg: Ergebnisse übertragen:
		//
		if (writeEEPROM.getServiceStatusCode() == EcuComErrors.OKAY) {
			// Results are taken over only on service status 0; otherwise they stay at the 0 set
			// above.
			newAddress = writeEEPROM.getNewAddress();
			newValue = writeEEPROM.getNewValue();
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
		// This is 0 after any failed run, so 0 alone does not tell success from failure; check the
		// job status.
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
