package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy> Request Upload <br>
 * Requesting to initiate a data transfer from an diagnosis server to the external test equipment </copy>
 *<br>
 */
public class RequestUpload extends EcuComServiceKWP2000 {

	/**
	 * Not reset at the start of a call, so after a failed request it still holds the last
	 * successful value.
	 */
	private int bytesPerBlock;

	/**
	 * default constructor
	 */
	protected RequestUpload(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>ServiceID, start address and no of cells</copy>
	 */
	// $JL-METHOD_CYCLO$
	public void executeSync(int address, int noOfCells) {
		// create PDU
		byte[] myPdu = new byte[] { //
				(byte)0x35, // RequestUpload
				(byte)(address >>> 16), //
				(byte)(address >>> 8), //
				(byte)address, // 
				0x00,
				(byte)(noOfCells >>> 16), //
				(byte)(noOfCells >>> 8), //
				(byte)noOfCells
		};
		// request data from target system
		executeServiceSync(myPdu);
		// error or NAK? -> return
		if (getServiceStatusCode() != 0) {
			return;
		}
		// process response message bytes
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		// The second response byte, read unsigned, minus one. For example, 0x81 gives 128. The
		// response must have at least two bytes.
		this.bytesPerBlock = FrameworkUtils.unsignedByteToInt(respMsgBytes[1]) - 1;
	}

	/**
	 * <copy>Block length reported by the diagnosis server</copy>
	 * <br>
	 * @return int Block length of the diagnosis server
	 */
	public int getBytesPerBlock() {
		return this.bytesPerBlock;
	}

}
