package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Freischalten der Wegfahrsperre</copy>
 * <br>
 * KWP2000 Service 0x3B on the local identifier 0xBC, under which ReadChallenge reads the
 * challenge that the unlock data answers.
 */
public class UnlockImmobiliser extends EcuComServiceKWP2000 {

	protected UnlockImmobiliser(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Sends 3B BC followed by the unlock data. Null data sets status 5 and nothing is sent.
	 *
	 * @param unlockData data sent to the control unit to unlock the immobiliser
	 */
	public void executeSync(byte[] unlockData) {
		if (unlockData == null) {
			setServiceStatusCode(5);
			return;
		}
		byte[] myPdu = new byte[unlockData.length + 2];
		myPdu[0] = (byte) 0x3B; // sid
		myPdu[1] = (byte) 0xBC; // data
		for (int i = 0; i < unlockData.length; i++) {
			myPdu[i + 2] = unlockData[i];
		}

		executeServiceSync(myPdu);
	}
}
