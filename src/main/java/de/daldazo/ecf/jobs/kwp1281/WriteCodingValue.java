package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.internal.Fingerprint1281;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IWriteCodingValue;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Dieser EDIABAS-Job schreibt einen Kodierwert in das Steuergerät.
 * </p>
 * <p>
 * Dieser EDIABAS-Job nutzt folgende EcuCom-Dienste:
 * <ul>
 * <li>{@code WriteCodingValue}, {@code WriteCodingValueWEG1281} for the variant WEG1281.</li>
 * </ul>
 * </p>
 * 
 */
public class WriteCodingValue extends EcuComJobKWP1281 implements IWriteCodingValue {

	/**
	 * Logger für diese Klasse.
	 */
	private static final Log LOG = LogFactory.getLog(WriteCodingValue.class);

	//
	// Attribute der EDIABAS-Job-Ergebnisse (Resultate):
	//

	/**
	 * Das ermittelte Partnumber.
	 */
	private String partNumber;
	/**
	 * Die ermittelte Systemidentifikation.
	 */
	private String systemIdentification;
	/**
	 * Der ermittelte (alte) Kodierwert.
	 */
	private String codingValueOld;
	/**
	 * Der ermittelte (neue) Kodierwert.
	 */
	private String codingValueNew;
	/**
	 * Der ermittelte (neue) Fingerprint.
	 */
	private Fingerprint fingerprintNew;

	/**
	 * Konstruktor für einen EDIABAS-Job.
	 * 
	 * @param parentLogicalLink
	 *            Parent communication component (aktueller Logical Link), in dessen Kontext der EDIABAS-Job läuft.
	 */
	protected WriteCodingValue(final EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Führt diesen EDIABAS-Job synchron aus.
	 * 
	 * @param fingerprintString
	 *            Fingerprint als String.
	 * 
	 * @param codingValue
	 *            Der zu schreibende Kodierwert.
	 */
	public void executeSync(final String fingerprintString, final int codingValue) {

		// Argument logging depends on JobLogger, but the result lines further down are logged at
		// info level on every successful run.
		if (JobLogger.isActive()) {
			LOG.info("JOB: WriteCodingValue");
			LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
			LOG.info("   Argument 'codingValue' = " + codingValue);
		}

		//
		// EcuCom-Dienst vorbereiten:
		//
		final de.daldazo.ecf.services.kwp1281.WriteCodingValue writeCodingValue;
		// The service is created before the fingerprint is checked, so a framework failure reports
		// status 3 even when the fingerprint string is also invalid.
		try {
			// Service instanziieren:
			writeCodingValue = (de.daldazo.ecf.services.kwp1281.WriteCodingValue) getLogicalLink()
					.createEcuComService("WEG1281".equals(getLogicalLink().getVariant()) ? "WriteCodingValueWEG1281" : "WriteCodingValue");
		} catch (final EcuComException exc) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + exc.getMessage());
			LOG.error("Code = <" + exc.getEcfErrorCode() + "> Beschreibung = <" + exc.getEcfErrorCodeDescription()
					+ ">");
			// Laufzeitfehler im EcuCom-Framework aufgetreten (ECU-Kommunikation nicht möglich):
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		// Result fields are not reset at the start of this method, so after a failed run the
		// getters keep the values of an earlier successful run on this instance, or null if there
		// was none.
		final Fingerprint1281 fingerprint = new Fingerprint1281(fingerprintString);
		// With an invalid fingerprint the service is never executed, so nothing is written to the
		// control unit and the job reports status 5.
		if (fingerprint.isValid()) {
			//
			// EcuCom-Dienst ausführen (hier: synchron):
			//
			writeCodingValue.executeSync(fingerprint, codingValue);
			//
			// EDIABAS-Job-Status setzen (Fehlercode) auf Basis des EcuCom-Diensts:
			//
			setJobStatusCode(writeCodingValue.getServiceStatusCode());
			//
			// Bei Erfolg: Ergebnisse übertragen:
			//
			if (writeCodingValue.getServiceStatusCode() == EcuComErrors.OKAY) {
				// Results are copied only when the service status is 0; any other code leaves the
				// fields unchanged.
				partNumber = writeCodingValue.getPartNumber();
				systemIdentification = writeCodingValue.getSystemIdentification();
				codingValueOld = writeCodingValue.getCodingValueOld();
				codingValueNew = writeCodingValue.getCodingValueNew();
				fingerprintNew = writeCodingValue.getFingerprintNew();
				LOG.info("Write Coding Value OK !!!");
				LOG.info("Partnumber = " + partNumber);
				LOG.info("SystemIdentification = " + systemIdentification);
				LOG.info("CodingValue Old = " + codingValueOld);
				LOG.info("CodingValue New = " + codingValueNew);
				LOG.info("Fingerprint New = " + fingerprintNew.getAsString());
			} else {
				// The job status code was already set from the service above; this branch only
				// logs its name.
				LOG.info("Write Coding Value failed: "
						+ EcuComErrors.getErrorName(writeCodingValue.getServiceStatusCode()));
			}
		} else {
			// Ungültiger Fingerprint übergeben:
			setJobStatusCode(5);
			// Reported here directly because the method returns before the common setJobStatus
			// call.
			setJobStatus();
			return;
		}
		//
		// Gesetzten EDIABAS-Job-Status (Fehlercode) an EDIABAS übertragen:
		//
		setJobStatus();
	}

	/**
	 * Liefert den ermittelten (alten) Kodierwert.
	 * 
	 * @return Der ermittelte (alte) Kodierwert.
	 */
	@JobResult
	public String getCodingValueOld() {
		return codingValueOld;
	}

	/**
	 * Liefert den ermittelten (neuen) Kodierwert.
	 * 
	 * @return Der ermittelte (neue) Kodierwert.
	 */
	@JobResult
	public String getCodingValueNew() {
		return codingValueNew;
	}

	/**
	 * Liefert das ermittelte Partnumber.
	 * 
	 * @return Das ermittelte Partnumber.
	 */
	@JobResult
	public String getPartNumber() {
		return partNumber;
	}

	/**
	 * Liefert die ermittelte Systemidentifikation.
	 * 
	 * @return Die ermittelte Systemidentifikation.
	 */
	@JobResult
	public String getSystemIdentification() {
		return systemIdentification;
	}

	/**
	 * Liefert den ermittelten (neuen) Fingerprint.
	 * 
	 * @return Den ermittelte (neue) Fingerprint.
	 */
	@JobResult
	public IFingerprint getFingerprintNew() {
		return fingerprintNew;
	}
}
