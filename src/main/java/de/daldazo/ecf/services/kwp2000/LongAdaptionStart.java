/*
 * Sends a long adaption start request built from the bytes 49 and -72 and the first two bytes of
 * the reference number; a null or too short reference sets status 5 instead. On success the
 * reference number echoed in response bytes 2 and 3 is kept as an unsigned big-endian value for
 * getReferenceNumber.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class LongAdaptionStart extends EcuComServiceKWP2000 {

	protected LongAdaptionStart(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync(final byte[] referenceNumberToSend) {
		if ((referenceNumberToSend == null) || (referenceNumberToSend.length < 2)) {
			setServiceStatusCode(5);
		} else {

			byte[] myPdu = new byte[] { 49, -72, referenceNumberToSend[0], referenceNumberToSend[1] };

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
