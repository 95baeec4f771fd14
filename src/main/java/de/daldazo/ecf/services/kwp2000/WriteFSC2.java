package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Schreiben des FSC nach erfolgreichem SecurityAccess</copy>
 * <br>
 * KWP2000 Service 0x3B on the local identifier 0xBC, in the record layout that ReadFSCLockTime
 * reads: length byte (counting itself), tag, data, and 0xFF as end mark.
 */
public class WriteFSC2 extends EcuComServiceKWP2000 {

	protected WriteFSC2(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Writes the FSC as record tag 0x10, high byte first. FSC 0x01020304 gives
	 * 3B BC 06 10 01 02 03 04 FF.
	 *
	 * @param myFSC der FSC
	 */
	public void executeSync(int myFSC) {
		byte[] myPdu = new byte[] {
				(byte) 0x3B, // sid
				(byte) 0xBC, // data
				(byte) 0x06, // Laenge des Eintrags
				(byte) 0x10, // FSC
				(byte) (myFSC >> 24),
				(byte) (myFSC >> 16),
				(byte) (myFSC >> 8),
				(byte) myFSC,
				(byte) 0xFF // Ende
		};

		executeServiceSync(myPdu);
	}
}
