package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Tester Present</copy>
 *
 */
public class TesterPresent extends EcuComServiceKWP2000 {

	private byte[] answer = null;

	/**
	 * default constructor
	 */
	protected TesterPresent(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Description</copy>
	 */
	public void executeSync() {
		// create PDU
		byte[] myPdu = new byte[] { //
				(byte)0x3E // TesterPresent
		};
		// request data from target system
		executeServiceSync(myPdu);
		// error or NAK? -> return
		if (getServiceStatusCode() != 0) {
			return;
		}

		// Kept only on success. A failed call leaves the answer from the previous call, or null
		// before the first one.
		answer = getCollectedResponseMessageBytes();

	}

	/**
	 * <copy>Response message bytes</copy>
	 * 
	 * @return byte[]
	 */
	public byte[] getAnswer() {
		return this.answer;
	}
}
