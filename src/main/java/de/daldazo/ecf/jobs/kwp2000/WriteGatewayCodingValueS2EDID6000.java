/*
 * Checks a coding value string, converts it to bytes and writes them in one WriteDataByIdentifier
 * request under identifier 0x4a3, then takes the service's status as the job status.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.WriteDataByIdentifier;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IWriteGatewayCodingValueS2E;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriteGatewayCodingValueS2EDID6000 extends
WriteGatewayCodingValueS2E implements IWriteGatewayCodingValueS2E {

	private static final Log LOG = LogFactory.getLog(WriteGatewayCodingValueS2EDID6000.class);

	/**
	 * @throws EcuComException
	 */
	protected WriteGatewayCodingValueS2EDID6000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	@Override
  public void executeSync(String codingValue) {

		// trace core
		if (JobLogger.isActive()) {
			LOG.info("JOB: WriteGatewayCodingValueS2EDID6000");
			LOG.info("   Argument 'codingValue' = " + codingValue);
		}

		// set status "ok"
		setJobStatusCode(0);

		// check input data
		if ((codingValue == null) || (codingValue.length() > 504) ||
		    ((codingValue.length() / 2) * 2) != codingValue.length()) {
			// A null value, more than 504 characters or an odd length gives status 5 before any
			// communication; a 5-character value, for example, stops here.
			setJobStatusCode(5);
			setJobStatus();
			return;
		}

		// convert coding value string to byte array
		byte[] byteArray = FrameworkUtils.ascii2hex(codingValue);
		// An empty string passes the checks above, since length 0 is even, so this test is what
		// catches a conversion that yields no bytes.
		if (byteArray.length == 0) {
			setJobStatusCode(5);
			setJobStatus();
			return;
		}

		WriteDataByIdentifier writeData;
		try {
			writeData = (WriteDataByIdentifier)
			getLogicalLink().createEcuComService("WriteDataByIdentifier");
		} catch (EcuComException e) {
			// keine Service-Handle zurueckgekommen
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() +
					 "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			// If the service cannot be created, the job ends with status 3.
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		// send service with put data
		writeData.executeSync(0x4a3, byteArray);
		// The service status, zero or not, becomes the job status unchanged.
		setJobStatusCode(writeData.getServiceStatusCode());
		setJobStatus();
	}

}
