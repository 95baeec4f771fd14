package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Write Data By Local Identifier</copy>
 * <br>
 * KWP2000 Service 0x3B with the local identifier 0x9A of the coding records, which
 * ReadCodingValueLong reads with 0x1A 0x9A.
 */
public class WriteDataByLocalIdentifier extends EcuComServiceKWP2000 {

	/**
	 * default constructor
	 */
	protected WriteDataByLocalIdentifier(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Sends 3B 9A followed by the record: fingerprint (6), program version (4), coding type and
	 * coding value, as the caller built it.
	 *
	 * @param data coding record
	 */
	public void executeSync(byte[] data) {
		// create PDU
		byte[] myPdu = new byte[data.length + 2];
		myPdu[0] = (byte) 0x3B; // WriteDataByLocalIdentifier
		myPdu[1] = (byte) 0x9A; // Codierung
		for (int i = 0; i < data.length; i++) {
			myPdu[i + 2] = data[i];
		}
		// send data to target system
		executeServiceSync(myPdu);
	}

}
