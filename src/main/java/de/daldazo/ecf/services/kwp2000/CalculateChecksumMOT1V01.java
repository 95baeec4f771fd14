/*
 * Builds the same address-range checksum request as CalculateChecksum but with a different second
 * request byte, and sends it synchronously without parsing the reply.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class CalculateChecksumMOT1V01 extends EcuComServiceKWP2000 {

	protected CalculateChecksumMOT1V01(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);

	}
	
	public void executeSync(int startAddress, int endAddress, int checksum){

		// Bits above 24 in each address and above 16 in the checksum are dropped; 0xABCD is sent
		// as 0xAB, 0xCD.
		byte[] myPdu = new byte[]{(byte)0x31, (byte)0x01, 
				(byte)(startAddress >>> 16), (byte)(startAddress >>> 8), (byte)startAddress,	
				(byte)(endAddress >>> 16), (byte)(endAddress >>> 8), (byte)endAddress,	
				(byte)(checksum >>> 8), (byte)checksum			//Sollwert-Prüfsumme
		};
		executeServiceSync(myPdu);
	}
	


}
