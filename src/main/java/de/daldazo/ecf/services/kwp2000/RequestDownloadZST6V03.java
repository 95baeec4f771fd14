package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service RequestDownload
 *
 */
public class RequestDownloadZST6V03 extends RequestDownload {
	
	private static final Log LOG = LogFactory.getLog(RequestDownloadZST6V03.class);
	private int bytesPerBlock;

	/**
	 * default constructor
	 */
	protected RequestDownloadZST6V03(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Description: requesting to prepare a diagnosis server for receipt of data</copy>
	 */
	// $JL-METHOD_CYCLO$
	@Override
	public void executeSync(int address, int format, int noOfCells) {
		// Reset before sending, so a failed, empty or one-byte response reports a block length of
		// zero, never a value from an earlier call. The address and cell count go out as three
		// big-endian bytes each, so only their low 24 bits are sent.
		this.bytesPerBlock = 0;
		// create PDU
		byte[] myPdu = new byte[] { //
				(byte)0x34, // RequestDownload
			(byte)(address >>> 16), //
			(byte)(address >>> 8), //
			(byte)address, // 
			(byte)format,
			(byte)(noOfCells >>> 16), //
			(byte)(noOfCells >>> 8), //
			(byte)noOfCells}; // 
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
			if (respMsgBytes.length > 1) {
				// The second response byte, read unsigned, minus one. For example, 0x81 gives 129
				// - 1 = 128.
				this.bytesPerBlock = FrameworkUtils.unsignedByteToInt(respMsgBytes[1]) - 1;
			}
		}
	}
	
	/**
	 * <copy>Block length of the diagnosis server</copy>
	 * @return int bytes per block
	 */
	@Override
	public int getBytesPerBlock() {
		return bytesPerBlock;
	}

}
