/*
 * Sends a KWP2000 SecurityAccess (0x27) key for one of the same five access modes used by the seed
 * request. For each mode the sub-function is one higher than the seed request's: 0x01 becomes
 * 0x02, and 0x41 becomes 0x42. An unknown mode sets status 5 and nothing is sent. The response is
 * not read.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Security Access Send Key</copy>
 *
 */
public class SendKeyGeneric extends EcuComServiceKWP2000 {

	private final long accessModeLevel12 = 0xC;
	private final long accessModeLevel34 = 0x22;
	private final long accessModeLevel56 = 0x38;
	private final long accessModeLevel9A = 0x38E;
	private final long accessModeLevel4142 = 0x19A6;

	/**
	 * default constructor
	 */
	protected SendKeyGeneric(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Description</copy>
	 */
	public void executeSync(long accessMode, long key) {
		// create PDU: service id, sub function, 4 key bytes
		byte[] myPdu = new byte[] { //
				(byte)0x27, // SecurityAccess
			0x0, // sub function
			0x0, 0x0, 0x0, 0x0 // key
		};

		if (accessMode == accessModeLevel12) {
			myPdu[1] = (byte)0x02;
		} else if (accessMode == accessModeLevel34) {
			myPdu[1] = (byte)0x04;
		} else if (accessMode == accessModeLevel56) {
			myPdu[1] = (byte)0x06;
		} else if (accessMode == accessModeLevel9A) {
			myPdu[1] = (byte)0x0A;
		} else if (accessMode == accessModeLevel4142) {
			myPdu[1] = (byte)0x42;
		} else {
			setServiceStatusCode(5);
			return;
		}

		// Only the low 32 bits are sent, most significant byte first, e.g. key 0x1A2B3C4D goes out
		// as 1A 2B 3C 4D. Any higher bits are dropped.
		myPdu[2] = (byte)(key >>> 24);
		myPdu[3] = (byte)(key >>> 16);
		myPdu[4] = (byte)(key >>> 8);
		myPdu[5] = (byte)key;

		// request data from target system
		executeServiceSync(myPdu);
	}

}
