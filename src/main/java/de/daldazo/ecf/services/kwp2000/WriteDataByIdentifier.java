package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Write Data By Identifier</copy>
 * <br>
 * KWP2000 Service 0x2E, the write counterpart of ReadDataById (0x22).
 */
public class WriteDataByIdentifier extends EcuComServiceKWP2000 {

	/**
	 * default constructor
	 */
	protected WriteDataByIdentifier(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Sends 0x2E, the identifier as two bytes high byte first, then the data. For example,
	 * identifier 0xF198 with data 01 02 gives 2E F1 98 01 02.
	 *
	 * @param identifier record data identifier, only the low 16 bits are sent
	 * @param data       data to write
	 */
	public void executeSync(int identifier, byte[] data) {
		// create PDU
		byte[] myPdu = new byte[data.length + 3];
		myPdu[0] = (byte) 0x2E; // WriteDataByIdentifier
		myPdu[1] = (byte) (identifier >> 8);
		myPdu[2] = (byte) identifier;
		for (int i = 0; i < data.length; i++) {
			myPdu[i + 3] = data[i];
		}
		// send data to target system
		executeServiceSync(myPdu);
	}

}
