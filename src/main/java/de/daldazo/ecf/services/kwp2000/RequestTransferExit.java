package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy> Transfer Exit
 * <br>
 * Requesting to exit the transfer session for upload or download.</copy>
 *<br>
 */
public class RequestTransferExit extends EcuComServiceKWP2000 {

	/**
	 * default constructor
	 */
	protected RequestTransferExit(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Description: sending ServiceID</copy>
	 */
	public void executeSync() {
		// create PDU
		byte[] myPdu = new byte[] { //
				(byte)0x37 // TransferExit
		};
		// request data from target system
		executeServiceSync(myPdu);
		// error or NAK? -> return
		if (getServiceStatusCode() != 0) {
			// No response data is kept. The outcome is only the service status code.
			return;
		}

	}

}
