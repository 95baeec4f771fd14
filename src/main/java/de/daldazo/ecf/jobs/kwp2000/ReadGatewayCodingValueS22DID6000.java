/*
 * Reads the gateway coding value by running the ReadGatewayComponentListS22 service and storing
 * its coding values in the inherited result field. executeSync clears the result, creates the
 * service by name from the logical link, runs it synchronously and copies the status code into the
 * job. The value is published only when the service reports status 0.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadGatewayComponentListS22;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadGatewayCodingValueS22;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gateway component list (Kwp: GetGWCL), including codings and tables
 *
 */
public class ReadGatewayCodingValueS22DID6000 extends ReadGatewayCodingValueS22 implements IReadGatewayCodingValueS22 {
	private static final Log LOG = LogFactory.getLog(ReadGatewayCodingValueS22DID6000.class);

	protected ReadGatewayCodingValueS22DID6000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
		// Starts with no result, so the getter returns null before the first run.
		this.setCodingValue(null);
	}
	
	/**
	 * Ausführung des Jobs über das BCE.
	 */
	@Override
	public void executeSync() {
		
		if(JobLogger.isActive()) {
			LOG.info("JOB: ReadGatewayCodingValueS22DID6000");
			LOG.info("   No Arguments");
		}
		
		// Cleared on every run, so a failed run cannot return the coding value from an earlier
		// successful one.
		this.setCodingValue(null);
		
		// Instanz Service erzeugen
		ReadGatewayComponentListS22 rGwC22;
		try {
			// If the service cannot be created, job status 3 is set and the method returns with
			// the value still null.
			rGwC22 = (ReadGatewayComponentListS22) this.getLogicalLink().createEcuComService("ReadGatewayComponentListS22");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			this.setJobStatusCode(3);
			this.setJobStatus();
			return;
		}
		
		// Aufruf sync
		rGwC22.executeSync();
		
		//  Fehlerbehandlung
		this.setJobStatusCode(rGwC22.getServiceStatusCode());
		
		if(rGwC22.getServiceStatusCode() == 0) {
			// On a non-zero service status the job reports that code and the coding value stays
			// null.
			this.setCodingValue(rGwC22.getCodingValues());
		}
		
		// JobStatus setzen
		this.setJobStatus();
	}

}
