/*
 * Builds a checksum request from a start address, an end address and an expected 16-bit checksum
 * and sends it synchronously; nothing is parsed from the reply.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class CalculateChecksum extends EcuComServiceKWP2000 {

	protected CalculateChecksum(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);

	}
	
	public void executeSync(int startAddress, int endAddress, int checksum){

		// Only the low 24 address bits and low 16 checksum bits are sent, most significant first:
		// 0x012345 becomes 0x01, 0x23, 0x45.
		byte[] myPdu = new byte[]{(byte)0x31, (byte)0xC5, 
				(byte)(startAddress >>> 16), (byte)(startAddress >>> 8), (byte)startAddress,	
				(byte)(endAddress >>> 16), (byte)(endAddress >>> 8), (byte)endAddress,	
				(byte)(checksum >>> 8), (byte)checksum			//Sollwert-Prüfsumme
		};
		executeServiceSync(myPdu);
	}
	


}
