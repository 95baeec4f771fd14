/*
 * Sends a long adaption stop request whose second byte and reference layout match the start
 * request but whose first byte is 50 instead of 49; a null or too short reference sets status 5.
 * When the response has at least four bytes, bytes 2 and 3 give the stored reference number,
 * otherwise it keeps its previous value.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class LongAdaptionStop extends EcuComServiceKWP2000 {

	protected LongAdaptionStop(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync(final byte[] referenceNumberToSend) {
		if ((referenceNumberToSend == null) || (referenceNumberToSend.length < 2)) {
			setServiceStatusCode(5);
		} else {

			byte[] myPdu = new byte[] { 50, -72, referenceNumberToSend[0], referenceNumberToSend[1] };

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
