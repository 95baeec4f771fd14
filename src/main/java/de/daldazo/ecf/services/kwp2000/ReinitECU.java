/*
 * Sends KWP2000 request 31 B8 0F FF and keeps the reply's 16-bit reference number for
 * getReferenceNumber.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ReinitECU extends EcuComServiceKWP2000 {
	private int referenceNumber = 0;

	/**
	 * <p/>
	 * KWP2000 Service 0x31, 0xB8
	 * 
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */
	protected ReinitECU(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync() {
		// Reset first, so a failed or short response leaves 0.
		referenceNumber = 0;

		// service 31, B8, 0F, FF
		byte[] myPdu = { (byte) 0x31, (byte) 0xB8, (byte) 0x0F, (byte) 0xFF };
		executeServiceSync(myPdu);

		if (getServiceStatusCode() != 0)
			return;

		// <ergebnis1> = unsigned word
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		// Bytes 2 and 3 form a big-endian unsigned word. Example: 01 2C gives 256 + 44 = 300.
		if (respMsgBytes.length >= 4)
			referenceNumber = ((respMsgBytes[2] & 0xFF) << 8) + (respMsgBytes[3] & 0xFF);
	}

	public int getReferenceNumber() {
		return referenceNumber;
	}
}
