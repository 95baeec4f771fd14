package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy> Transfer Data (Download) <br>
 * Transferring data from the external test equipment to the diagnosis server</copy>
 *<br>
 * KWP2000 Service 0x36, after RequestDownload (0x34).
 */
public class TransferDataDownload extends EcuComServiceKWP2000 {

	/**
	 * default constructor
	 */
	protected TransferDataDownload(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Sends one block: ServiceID followed by the data</copy>
	 *
	 * @param data data of the block, sent unchanged after the service id
	 */
	public void executeSync(byte[] data) {
		// create PDU: 36 DD ... DD
		byte[] myPdu = new byte[data.length + 1];
		myPdu[0] = (byte) 0x36; // TransferData
		for (int i = 0; i < data.length; i++) {
			myPdu[i + 1] = data[i];
		}
		// send data to target system
		executeServiceSync(myPdu);
	}

	/**
	 * <copy>Sends the first noOfCells bytes of data in blocks of at most bytesPerBlock bytes</copy>
	 * <br>
	 * Every block is its own request; the first failing block ends the transfer with its status.
	 * For example, 10 cells with 4 bytes per block are sent as 4, 4 and 2 bytes.
	 *
	 * @param data          data to write
	 * @param noOfCells     number of bytes to write
	 * @param bytesPerBlock block length reported by RequestDownload
	 */
	public void executeSync(byte[] data, int noOfCells, int bytesPerBlock) {
		int sent = 0;
		while (sent < noOfCells) {
			int blockLength = Math.min(bytesPerBlock, noOfCells - sent);
			executeSync(FrameworkUtils.datacopy(data, sent, blockLength));
			// error or NAK? -> return
			if (getServiceStatusCode() != 0) {
				return;
			}
			sent += blockLength;
		}
	}

}
