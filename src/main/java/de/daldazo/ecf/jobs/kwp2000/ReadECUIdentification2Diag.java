/*
 * Reads the identification of a diagnostic node over KWP2000, choosing the path by the link's
 * getS22().getService22x114() value. executeSync resets per-run state and calls doService1A unless
 * that value is 1. doService1A runs the service 22 availability check. When the value is then 0,
 * it also runs the hardware part number service and the ReadECUExtendedIdentification job, and
 * hands all three results to the inherited collectDataOfAllSystems. When the value is 1,
 * doService22 copies each result variant of one service 22 read into the job's result map, and
 * executeSync always ends with setJobStatus.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataID2000v2;
import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.CheckService22Availability;
import de.daldazo.ecf.services.kwp2000.ReadECUIdentification2S22Diag;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2Diag;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job "ReadECUIdentification2Diag".
 * 
 * Job fuer Diagnoseknoten: liest Fahrgestellnummer, Teilenummer und Softwarestand des Diagnoseknotens.
 * 
 */
public class ReadECUIdentification2Diag extends ReadECUIdentification2 implements IReadECUIdentification2Diag {

	private static final Log LOG = LogFactory.getLog(ReadECUIdentification2Diag.class);

	/**
	 * Konstruktor. Sollte nur ueber
	 * EcuComLogicalLink.createEcuComJob(jobName) aufgerufen werden.
	 * 
	 * @param parentLogicalLink
	 * 
	 * @throws EcuComException
	 *             verbindungsabhaengige Zuordnung einer Job-Variante nicht
	 *             moeglich
	 */
	protected ReadECUIdentification2Diag(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * executeSync here only passes true for readHwVersionFlag; when the method returns early after
	 * the availability check, the job keeps the status of that check's identification read.
	 */
	@Override
	protected void doService1A(boolean readFlashInfoFlag, boolean readHwVersionFlag) {
		// Each flag stays false unless its read runs and reports status 0.
		boolean readPartNumberHWSucceeded = false;
		boolean readVersionHWSucceeded = false;
		de.daldazo.ecf.services.kwp2000.ReadECUIdentification ecuIdentificaton = null;
		de.daldazo.ecf.services.kwp2000.ReadVehicleManufacturerECUHardwareNumber ecuPartNumberHW = null;

		// Auslesen der Fahrgestellnummer beim Diagnoseknoten

		setJobStatusCode(0);

		de.daldazo.ecf.services.kwp2000.CheckService22Availability checkService22;

		try {
			// This check also carries the service 1A identification read used as ecuIdentificaton
			// below.
			checkService22 = (de.daldazo.ecf.services.kwp2000.CheckService22Availability) getLogicalLink().createEcuComService("CheckService22Availability");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.error("createEcuComService CheckService22Availability failed");
			// Status 3 marks a service that could not be created; executeSync calls setJobStatus
			// once more after this return.
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		checkService22.executeSync();

		ecuIdentificaton = checkService22.getReadECUIdentification();

		setJobStatusCode(ecuIdentificaton.getServiceStatusCode());

		// nur bei Service 1A (Wert 0) weiter, sonst Abbruch mit
		// entsprechendem
		// Job-Status
		if (getLogicalLink().getS22().getService22x114() != 0) {
			// Returning here skips the remaining reads; executeSync then reads the value again and
			// runs doService22 if it is 1.
			return;
		}

		// Auslesen der Teilenummer beim Diagnoseknoten

		setServiceType(0);

		// Erzeugen des Service-Objektes
		try {
			ecuPartNumberHW = (de.daldazo.ecf.services.kwp2000.ReadVehicleManufacturerECUHardwareNumber) getLogicalLink().createEcuComService("ReadVehicleManufacturerECUHardwareNumber");
		} catch (EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.error("createEcuComService ReadVehicleManufacturerECUHardwareNumber failed");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		// execute...
		ecuPartNumberHW.executeSync(true);

		// A failed part number read is only recorded, not acted on, so the version read still
		// runs.
		readPartNumberHWSucceeded = (ecuPartNumberHW.getServiceStatusCode() == 0);
		LOG.info("readPartNumberHWSucceeded = <" + readPartNumberHWSucceeded + ">");
		LOG.info("Zahl der Systeme bei ecuHardwareNumber = " + ecuPartNumberHW.getResultSets());

		// Auslesen der Softwarestand-Information beim Diagnoseknoten

		if (readHwVersionFlag == true) {
			// Erzeugen des Service-Objektes
			try {
				// Created as a job, not a service, and kept in the inherited
				// extendedIdentification field that executeSync clears each run.
				extendedIdentification = (IReadECUExtendedIdentification) getLogicalLink().createEcuComJob("ReadECUExtendedIdentification");
			} catch (EcuComException ex) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
				LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
				LOG.error("createEcuComService ReadECUExtendedIdentification failed");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}

			// execute...
			extendedIdentification.executeSyncInternal(true);

			readVersionHWSucceeded = (extendedIdentification.getJobStatusCode() == 0);
			LOG.info("readVersionHWSucceeded = <" + readVersionHWSucceeded + ">");
			LOG.info("Zahl der Systeme bei extendedIdentification = " + extendedIdentification.getResultSets());
		} else {
			LOG.info("readVersionHWSucceeded = <false>");

		}

		collectDataOfAllSystems(ecuIdentificaton, ecuPartNumberHW, extendedIdentification, readPartNumberHWSucceeded, readVersionHWSucceeded);

		// FlashInfo
		if (readFlashInfoFlag != false) {
			// Saving and restoring the status keeps the programming state read from changing the
			// job status.
			int statusOld = getJobStatusCode();
			readProgrammingState();
			setJobStatusCode(statusOld);
		} // if (readFlashInfoFlag =
	}

	// Nur fuer Service 22 Abfrage...
	private void doService22(int withoutSubSysS22) {
		// withoutSubSysS22 is passed to the service unchanged; on success each result variant
		// becomes one EcuComJobResult in the map.
		de.daldazo.ecf.services.kwp2000.ReadECUIdentification2S22Diag readIdent;

		try {
			readIdent = (de.daldazo.ecf.services.kwp2000.ReadECUIdentification2S22Diag) getLogicalLink().createEcuComService("ReadECUIdentification2S22Diag");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			LOG.error("createEcuComService ReadECUIdentification2S22Diag failed");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		readIdent.executeSync(withoutSubSysS22);
		setJobStatusCode(readIdent.getServiceStatusCode());

		LOG.info("Status des Jobs ist " + getJobStatusCode());

		if (getJobStatusCode() == 0) {

			// Job result i is filled from service result i, so the variant names are taken over
			// before the loop.
			setEcuComJobResultVariantNames(readIdent.getEcuComServiceResultVariantNames());

			for (int i = 0; i < getEcuComJobResultCount(); i++) {

				EcuComJobResult<DataID2000v2> ecuComJobResult = new EcuComJobResult<DataID2000v2>();

				readIdent.selectEcuComServiceResultByIndex(i);
				String selectedVariant = readIdent.getSelectedVariantName();
				ecuComJobResult.setVariantName(selectedVariant);
				// A variant with a non-zero status is still stored below, but with an empty result
				// list.
				ecuComJobResult.setJobStatusCode(readIdent.getServiceStatusCode());

				if (ecuComJobResult.getJobStatusCode() == 0) {
					int noOfSystems = readIdent.getResultSets();
					LOG.info("Number of Systems:" + noOfSystems);
					for (int t = 0; t < noOfSystems; t++) {
						DataID2000v2 dataSet = readIdent.getSelectedServiceResult().getServiceResults().get(t);
						ecuComJobResult.getJobResults().add(dataSet);
					}
				}

				// Map.put replaces an entry with the same variant name, and the map is not cleared
				// here, so keys from an earlier run remain unless overwritten.
				getEcuComJobResults().put(selectedVariant, ecuComJobResult);
			} // for (int i = 0; ...
			selectEcuComJobResultByIndex(0);

			// These three values come from the service as a whole, not per variant.
			progState = readIdent.getProgState();
			setUpdateExists(readIdent.isUpdateExists());
			inconsistencyBitSet = readIdent.isInconsistencyBit();

		} else
		{
			// A failed read turns the service type 1 set by executeSync back to -1.
			setServiceType(-1);
		}
	}

	/**
	 * The value is checked twice rather than with else, so a 1 seen after doService1A returns also
	 * runs doService22 in the same call: 0 before and 1 after runs both reads.
	 */
	@Override
	public void executeSync(String control, int withoutSubSysS22) {
		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadECUIdentification2Diag");
			LOG.info("   Argument 'control' = " + control);
			LOG.info("   Argument 'withoutSubSysS22' = " + withoutSubSysS22);
		}

		// Reset for each run: no service type, no update flag and no extended identification left
		// from an earlier run.
		setServiceType(-1);
		setUpdateExists(false);
		extendedIdentification = null;

		boolean readFlashInfoFlag;

		if (getEcuComJobResults() == null) {
			// Created only when absent, so later runs reuse the same map.
			setEcuComJobResults(new HashMap<String, EcuComJobResult<DataID2000v2>>());
		}

		// Steuerung readFlashInfoFlag
		// reset
		readFlashInfoFlag = false;
		// read FlashInfo
		if ("FlashInfo".equals(control)) {
			// Any other control, null included, leaves the flash info read off.
			readFlashInfoFlag = true;
		}

		// ungleich Service 22 => Service 1A
		if (getLogicalLink().getS22().getService22x114() != 1) {
			LOG.info("doService1A");
			doService1A(readFlashInfoFlag, true);
		}

		if (getLogicalLink().getS22().getService22x114() == 1) {
			setServiceType(1);
			LOG.info("doService22");
			doService22(withoutSubSysS22);
		}

		setJobStatus();
	}
}
