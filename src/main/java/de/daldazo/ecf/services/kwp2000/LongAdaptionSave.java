/*
 * Sends a long adaption save request made of a fixed header, the two reference number bytes, the
 * value bytes and a six-byte fingerprint, then keeps the reference number echoed in the response.
 * Input checks run in order and each failure only sets a status code: 5 for the reference number,
 * 6 for a null value, 7 for a missing fingerprint or one not exactly six bytes long.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class LongAdaptionSave extends EcuComServiceKWP2000 {

	protected LongAdaptionSave(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync(final byte[] referenceNumberToSend, final byte[] value, final byte[] fingerprintBytes) {
		if ((referenceNumberToSend == null) || (referenceNumberToSend.length < 2)) {
			setServiceStatusCode(5);
		} else {
			if (value == null) {
				setServiceStatusCode(6);
			} else if (fingerprintBytes == null) {
				setServiceStatusCode(7);
			} else {
				// For a two-byte value the request is 12 bytes, and the fingerprint fills indexes
				// 6 to 11.
				byte[] myPdu = new byte[4 + value.length + 6];
				if (fingerprintBytes.length != 6) {
					setServiceStatusCode(7);
				} else {

					myPdu[0] = 49;
					myPdu[1] = -69;
					myPdu[2] = referenceNumberToSend[0];
					myPdu[3] = referenceNumberToSend[1];
					for (int i = 0; i < value.length; ++i) {
						myPdu[4 + i] = value[i];
					}
					for (int i = 0; i < fingerprintBytes.length; ++i) {
						myPdu[4 + value.length + i] = fingerprintBytes[i];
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
		}
	}

	public int getReferenceNumber() {
		return referenceNumber;
	}

	private int referenceNumber = 0;
}
