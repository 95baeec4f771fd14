package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service Request Routine Result
 *
 */
public class RequestRoutineResultsChecksumCorrectMOT1V01 extends EcuComServiceKWP2000 {

	/**
	 * default constructor
	 */
	protected RequestRoutineResultsChecksumCorrectMOT1V01(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Description</copy>
	 */
	public void executeSync() {
		// create PDU
		byte[] myPdu = new byte[] { //
				(byte)0x33, // RequestRoutineResults
				0x01 // routine identifier
		};
		// request data from target system
		executeServiceSync(myPdu);
		// error or NAK? -> return
		if (getServiceStatusCode() != 0) {
			// Callers learn the outcome only from the service status code. No response bytes are
			// stored.
			return;
		}
	}

}
