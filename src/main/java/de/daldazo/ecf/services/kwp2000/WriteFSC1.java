package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Schreiben des FSC mit Fingerprint</copy>
 * <br>
 * KWP2000 Service 0x3B on the local identifier 0xBC: the fingerprint, then the FSC record in the
 * layout of WriteFSC2. It also works out the login code that the caller adds to the seed when the
 * control unit asks for security access (response code 0x33).
 */
public class WriteFSC1 extends EcuComServiceKWP2000 {

	private int logcode = 0;

	protected WriteFSC1(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * @param fingerprint Steuergerätefingerprint
	 * @param myFSC       der FSC
	 * @param myPIN       PIN, die als Login-Code dient
	 * @param pinEncoded  true, wenn die PIN mit Datum, Betriebs- und Importeursnummer kodiert ist
	 *                    (wie beim Sonder-Login); sie wird dann mit {@link Fingerprint#getHelpCode(int)}
	 *                    dekodiert
	 */
	public void executeSync(Fingerprint fingerprint, int myFSC, int myPIN, boolean pinEncoded) {
		logcode = pinEncoded ? fingerprint.getHelpCode(myPIN) : myPIN;

		byte[] fingerprintBytes = fingerprint.getAsBytes();
		byte[] myPdu = new byte[fingerprintBytes.length + 9];
		int pos = 0;
		myPdu[pos++] = (byte) 0x3B; // sid
		myPdu[pos++] = (byte) 0xBC; // data
		for (int i = 0; i < fingerprintBytes.length; i++) {
			myPdu[pos++] = fingerprintBytes[i];
		}
		myPdu[pos++] = (byte) 0x06; // Laenge des Eintrags
		myPdu[pos++] = (byte) 0x10; // FSC
		myPdu[pos++] = (byte) (myFSC >> 24);
		myPdu[pos++] = (byte) (myFSC >> 16);
		myPdu[pos++] = (byte) (myFSC >> 8);
		myPdu[pos++] = (byte) myFSC;
		myPdu[pos] = (byte) 0xFF; // Ende

		executeServiceSync(myPdu);
	}

	/**
	 * @return der Login-Code aus der PIN des letzten Aufrufs
	 */
	public int getLogcode() {
		return logcode;
	}
}
