package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Freischalten der Wegfahrsperre (Variante 2)</copy>
 * <br>
 * KWP2000 Service 0x3B. Unlike UnlockImmobiliser, the local identifier is not fixed here: it is
 * the first byte of the unlock data.
 */
public class UnlockImmobiliser2 extends EcuComServiceKWP2000 {

	protected UnlockImmobiliser2(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Sends 3B followed by the unlock data (local identifier and data). Null or empty data sets
	 * status 5 and nothing is sent.
	 *
	 * @param unlockData local identifier and data sent to the control unit to unlock the immobiliser
	 */
	public void executeSync(byte[] unlockData) {
		if ((unlockData == null) || (unlockData.length == 0)) {
			setServiceStatusCode(5);
			return;
		}
		byte[] myPdu = new byte[unlockData.length + 1];
		myPdu[0] = (byte) 0x3B; // sid
		for (int i = 0; i < unlockData.length; i++) {
			myPdu[i + 1] = unlockData[i];
		}

		executeServiceSync(myPdu);
	}
}
