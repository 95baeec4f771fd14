package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataID2000v2;
import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job "ReadECUIdentification2MOT2V03".
 * 
 * Liest Fahrgestellnummer, Teilenummer und Softwarestand des Zielknotens.
 * 
 */
public class ReadECUIdentification2MOT2V03 extends ReadECUIdentification2 implements IReadECUIdentification2 {

	private static final Log LOG = LogFactory.getLog(ReadECUIdentification2MOT2V03.class);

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
	protected ReadECUIdentification2MOT2V03(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Reads only over service 1A, since this node does not support service 22; withoutSubSysS22
	 * plays no part.
	 */
	@Override
	public void executeSync(String control, int withoutSubSysS22) {
		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadECUIdentification2MOT2V03");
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
		// The value is set to 0 just before, marking service 22 as not supported. The second
		// argument is true, so the extended identification is always requested.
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
