package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Stop Communication</copy>
 *
 */
public class StopCommunication extends EcuComServiceKWP2000 {

	/**
	 * default constructor
	 */
	protected StopCommunication(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Description</copy>
	 */
	public void executeSync() {
		// create PDU
		byte[] myPdu = new byte[] { //
				(byte)0x82 // StopCommunication
		};
		// request data from target system
		executeServiceSync(myPdu);
		// error or NAK? -> return
		if (getServiceStatusCode() != 0) {
			return;
		}

	}

}
