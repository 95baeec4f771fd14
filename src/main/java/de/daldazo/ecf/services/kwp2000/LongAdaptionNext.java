/*
 * Sends a long adaption next request for a two-byte reference number and keeps the reference
 * number echoed in bytes 2 and 3 of the response. One overload sends a single channel byte, and
 * the other appends caller-supplied value bytes after the reference number.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class LongAdaptionNext extends EcuComServiceKWP2000 {

	protected LongAdaptionNext(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync(final byte[] referenceNumberToSend, final int channel) {
		if ((referenceNumberToSend == null) || (referenceNumberToSend.length < 2)) {
			setServiceStatusCode(5);
		} else {
			// The cast keeps only the low eight bits of the channel, so 258 is sent as 2.
			byte[] myPdu = new byte[] { 49, -71, referenceNumberToSend[0], referenceNumberToSend[1], (byte) channel };

			executeServiceSync(myPdu);
			if (getServiceStatusCode() != 0) {
				return;
			}

			byte[] respMsgBytes = getCollectedResponseMessageBytes();
			if (respMsgBytes.length >= 4) {
				referenceNumber = ((respMsgBytes[2] & 0xFF) << 8) + (respMsgBytes[3] & 0xFF);
			}
		}
	}

	public void executeSync(final byte[] referenceNumberToSend, final byte[] value) {
		if ((referenceNumberToSend == null) || (referenceNumberToSend.length < 2)) {
			setServiceStatusCode(5);
		} else {
			// The request is the four header bytes plus every value byte, so a three-byte value
			// gives a seven-byte request.
			byte[] myPdu = new byte[4 + value.length];
			myPdu[0] = 49;
			myPdu[1] = -71;
			myPdu[2] = referenceNumberToSend[0];
			myPdu[3] = referenceNumberToSend[1];
			for (int i = 0; i < value.length; ++i) {
				myPdu[4 + i] = value[i];
			}

			executeServiceSync(myPdu);
			if (getServiceStatusCode() != 0) {
				return;
			}

			byte[] respMsgBytes = getCollectedResponseMessageBytes();
			if (respMsgBytes.length >= 4) {
				referenceNumber = ((respMsgBytes[2] & 0xFF) << 8) + (respMsgBytes[3] & 0xFF);
			}
		}
	}

	public int getReferenceNumber() {
		return referenceNumber;
	}

	private int referenceNumber = 0;
}
