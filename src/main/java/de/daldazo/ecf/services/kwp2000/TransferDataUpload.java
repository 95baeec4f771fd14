package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy> Transfer Data (Upload) <br>
 * Transferring data from the diagnosis server to the external test equipment</copy>
 *<br>
 * KWP2000 Service 0x36, after RequestUpload (0x35).
 */
public class TransferDataUpload extends EcuComServiceKWP2000 {

	/**
	 * Data received by the last call, without the response service ids; null until a block has
	 * been received.
	 */
	private byte[] transferedData;

	/**
	 * default constructor
	 */
	protected TransferDataUpload(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Requests blocks until noOfCells bytes are received</copy>
	 * <br>
	 * Each request is the ServiceID alone; each response is 0x76 followed by the block's data. A
	 * failing request ends the call with its status, a response without data ends it with the data
	 * received so far.
	 *
	 * @param noOfCells number of bytes to receive
	 */
	public void executeSync(int noOfCells) {
		transferedData = null;
		// create PDU
		byte[] myPdu = new byte[] { //
				(byte)0x36 // TransferData
		};
		int received = 0;
		while (received < noOfCells) {
			// request data from target system
			executeServiceSync(myPdu);
			// error or NAK? -> return
			if (getServiceStatusCode() != 0) {
				return;
			}
			byte[] respMsgBytes = getCollectedResponseMessageBytes();
			if (respMsgBytes.length <= 1) {
				return;
			}
			byte[] block = FrameworkUtils.datacopy(respMsgBytes, 1, respMsgBytes.length - 1);
			transferedData = (transferedData == null) ? block : FrameworkUtils.concatByteArray(transferedData, block);
			received += block.length;
		}
	}

	/**
	 * <copy>Data received from the diagnosis server</copy>
	 *
	 * @return received data
	 */
	public byte[] getTransferedData() {
		return this.transferedData;
	}

}
