package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ClearLifeCycleInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IClearLifeCycleInformationS22;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <h1>ClearLifeCycleInformationS22</h1>
 * Diese Klasse kapselt den Job <b>ClearLifeCycleInformationS22</b>.
 * <p>
 * Der Job erzeugt den KWP-Service ClearLifeCycleInformation auf dem Logical-Link, führt ihn aus
 * und übernimmt dessen Status-Code als Job-Status.
 * </p>
 */
public class ClearLifeCycleInformationS22 extends EcuComJobKWP2000 implements IClearLifeCycleInformationS22 {
	
	/**
	 * Logging happens only when JobLogger is active; the job itself runs either way.
	 */
	private static final Log LOG = LogFactory.getLog(ClearLifeCycleInformationS22.class);
	
	/**
	 * Konstruktor, ruft die Basisklasse auf
	 * 
	 * @param parentLogicalLink
	 *            Logical-Link auf dem der Job ausgeführt wird
	 * @throws EcuComException
	 */
	protected ClearLifeCycleInformationS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void executeSync() {
		if (JobLogger.isActive()) {
			LOG.info("JOB: ClearLifeCycleInformationS22");
			LOG.info("   No Arguments");
		}
		
		// Job-Service über DiagSvc-Objekt aufrufen
		ClearLifeCycleInformation clearLifecyleInfo;

		try {

			// The cast assumes the link returns a ClearLifeCycleInformation for this name. Any
			// other type throws ClassCastException, which this catch does not handle.
			clearLifecyleInfo = (ClearLifeCycleInformation) getLogicalLink()
					.createEcuComService("ClearLifeCycleInformation");

		} catch (EcuComException e) {

			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error(
					"Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");

			// Fehlerstatus setzen
			setJobStatusCodeAndStatus(3);

			// Returning is required: clearLifecyleInfo is unassigned on this path, and status code
			// 3 has already been set.
			return;

		}
		
		// Ausführen des Services
		clearLifecyleInfo.executeSync();
		
		// Status-Code des Jobs setzen
		setJobStatusCode(clearLifecyleInfo.getServiceStatusCode());
		// Called after setJobStatusCode so the status follows the service's code.
		setJobStatus();
		
	}
}
