/*
 * Sends a KWP2000 SecurityAccess (0x27) seed request and turns the response into a numeric seed.
 * The caller's access mode picks the sub-function, and only five values are accepted. Any other
 * value sets status 5 and sends nothing. After a positive response, up to four bytes after the two
 * header bytes are packed big-endian into the seed, which getSeed then returns.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Security Access Request Seed</copy>
 *
 */
public class RequestSeedGeneric extends EcuComServiceKWP2000 {

	private long seed;

	private final long accessModeLevel12 = 0xC;
	private final long accessModeLevel34 = 0x22;
	private final long accessModeLevel56 = 0x38;
	private final long accessModeLevel9A = 0x38E;
	private final long accessModeLevel4142 = 0x19A6;

	/**
	 * default constructor
	 */
	protected RequestSeedGeneric(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Description</copy>
	 */
	public void executeSync(long accessMode) {
		// create PDU
		byte[] myPdu = new byte[] { //
				(byte)0x27, // SecurityAccess
			0x00 // sub function
		};

		if (accessMode == accessModeLevel12) {
			myPdu[1] = (byte)0x01;
		} else if (accessMode == accessModeLevel34) {
			myPdu[1] = (byte)0x03;
		} else if (accessMode == accessModeLevel56) {
			myPdu[1] = (byte)0x05;
		} else if (accessMode == accessModeLevel9A) {
			myPdu[1] = (byte)0x09;
		} else if (accessMode == accessModeLevel4142) {
			myPdu[1] = (byte)0x41;
		} else {
			setServiceStatusCode(5);
			return;
		}

		// The reset comes only after the mode check, so a rejected mode keeps the previous seed. A
		// failed or NAK request leaves it at 0.
		this.seed = 0;

		// request data from target system
		executeServiceSync(myPdu);

		// error or NAK? -> return
		if (getServiceStatusCode() != 0) {
			return;
		}
		// process response message bytes
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		if (respMsgBytes != null) {
			if (respMsgBytes.length > 2) {
				// The seed is built big-endian from bytes 2 to 5, e.g. bytes 12 34 56 78 give
				// 0x12345678. A shorter response uses only the bytes present, e.g. AB CD alone
				// gives 0xABCD. Four bytes cannot overflow a long.
				this.seed = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]);
			}
			if (respMsgBytes.length > 3) {
				this.seed *= 256;
				this.seed += FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
			}
			if (respMsgBytes.length > 4) {
				this.seed *= 256;
				this.seed += FrameworkUtils.unsignedByteToInt(respMsgBytes[4]);
			}
			if (respMsgBytes.length > 5) {
				this.seed *= 256;
				this.seed += FrameworkUtils.unsignedByteToInt(respMsgBytes[5]);
			}
		}
	}

	/**
	 * <copy>Description</copy>
	 * 
	 * @return long
	 */
	public long getSeed() {
		return this.seed;
	}

}
