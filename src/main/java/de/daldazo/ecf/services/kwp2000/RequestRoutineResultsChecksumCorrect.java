package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service <copy> Request Routine Result (Checksum Correct)</copy>
 *
 */
public class RequestRoutineResultsChecksumCorrect extends EcuComServiceKWP2000 {

	private static final Log LOG = LogFactory.getLog(RequestRoutineResultsChecksumCorrect.class);
	private int routineResult;

	/**
	 * default constructor
	 */
	protected RequestRoutineResultsChecksumCorrect(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Description</copy>
	 */
	// $JL-METHOD_CYCLO$
	public void executeSync() {
		// Cleared first, so every failure path leaves the result at zero.
		this.routineResult = 0;
		// create PDU
		byte[] myPdu = new byte[] { //
				(byte)0x33, // RequestRoutineResults
			(byte)0xC5 // routine identifier
		};
		// request data from target system
		executeServiceSync(myPdu);
		// error or NAK? -> return
		if (getServiceStatusCode() != 0) {
			return;
		}
		// process response message bytes
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		if (respMsgBytes != null) {
			LOG.info("ResponseMessageBytes = " + FrameworkUtils.byteArrayToHexString(respMsgBytes));
			// The result is the third response byte, read unsigned (0 to 255). A response of two
			// bytes or fewer keeps zero.
			if (respMsgBytes.length > 2) {
				this.routineResult = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
			}
		}
	}

	/**
	 * <copy>Description</copy>
	 * 
	 * @return int result
	 */
	public int getRoutineResult() {
		return this.routineResult;
	}

}
