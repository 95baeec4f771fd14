/*
 * Base job for writing a gateway coding value; it only logs the argument and reports status 1, and
 * subclasses such as WriteGatewayCodingValueS2EDID6000 override executeSync.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteGatewayCodingValueS2E;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriteGatewayCodingValueS2E extends EcuComJobKWP2000 implements IWriteGatewayCodingValueS2E {

	private static final Log LOG = LogFactory.getLog(WriteGatewayCodingValueS2E.class);

	/**
	 * @throws EcuComException
	 */
	protected WriteGatewayCodingValueS2E(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	@Override
  public void executeSync(String codingValue) {

		// trace core
		if (JobLogger.isActive()) {
			LOG.info("JOB: WriteGatewayCodingValueS2E");
			LOG.info("   Argument 'codingValue' = " + codingValue);
		}

		// in dieser Klasse nicht unterstuetzt
		setJobStatusCode(1);
		// Status 1 is reported for any codingValue, null included, because the value is used only
		// for logging.
		setJobStatus();
		return;
	}

}
