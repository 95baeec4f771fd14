package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataID2000v2;
import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2Diag;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job "ReadECUIdentification2MOT2V03Diag".
 * 
 * Job fuer Diagnoseknoten: liest Fahrgestellnummer, Teilenummer und Softwarestand des Diagnoseknotens.
 * 
 */
public class ReadECUIdentification2MOT2V3Diag extends ReadECUIdentification2Diag implements IReadECUIdentification2Diag {

	private static final Log LOG = LogFactory.getLog(ReadECUIdentification2MOT2V3Diag.class);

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
	protected ReadECUIdentification2MOT2V3Diag(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Runs only the service 1A read of ReadECUIdentification2Diag; withoutSubSysS22 plays no part.
	 */
	@Override
	public void executeSync(String control, int withoutSubSysS22) {
		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadECUIdentification2MOT2V03Diag");
			LOG.info("   Argument 'control' = " + control);
		}

		boolean readFlashInfoFlag = false;

		setServiceType(0);
		setUpdateExists(false);

		// MOT2 V03

		// Steuerung readFlashInfoFlag
		// read FlashInfo
		if ("FlashInfo".equals(control)) {
			readFlashInfoFlag = true;
		}

		if (getEcuComJobResults() == null) {
			setEcuComJobResults(new HashMap<String, EcuComJobResult<DataID2000v2>>());
		}

		// MOTV03 => Service 22 wird nicht unterstuetzt
		getLogicalLink().getS22().setService22x114(0);
		// The value is set to 0 just before. doService1A goes past the VIN read only if the value
		// is still 0 after its availability check.
		doService1A(readFlashInfoFlag, true);

		setJobStatus();
	}

	@Override
	@JobResult
	public int getServiceType() {
		// Always 0, whatever setServiceType stored earlier.
		return 0;
	}
}
