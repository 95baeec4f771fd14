package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service <copy>Send raw message</copy>
 *
 */
public class SendRaw extends EcuComServiceKWP2000 {

	private static final Log LOG = LogFactory.getLog(SendRaw.class);
	private byte[] data;

	/**
	 * default constructor
	 */
	protected SendRaw(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Sends the given bytes unchanged as PDU</copy>
	 * 
	 * @param sendData raw PDU
	 */
	// $JL-EXC$
	public void executeSync(byte[] sendData) {
		// Reset first, so the input check below alone decides whether anything is sent.
		setServiceStatusCode(0);

		// Check Input
		if(sendData == null || sendData.length == 0) {
			// Null or empty input sets status 5 and nothing is sent. The data field keeps its
			// earlier value.
			setServiceStatusCode(5);
		}

		// send PDU
		if (getServiceStatusCode() == 0) {
			executeServiceSync(sendData);
			if (getServiceStatusCode() != 0) {
				return;
			}
			// Replaced only after a successful exchange.
			data = getCollectedResponseMessageBytes();

			LOG.info("SendRaw: " + FrameworkUtils.byteArrayToHexStringWithSpaces(data));
		}
	}
	
	/**
	 * <copy>Liefert die Antwortdaten zurück.</copy>
	 * @return byte[] response message bytes
	 */
	public byte[] getData() {
		return this.data;
	}
	

}
