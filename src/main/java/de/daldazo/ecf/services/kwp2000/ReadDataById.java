/*
 * Builds read-by-identifier requests from service byte 0x22 followed by one or more identifiers,
 * then sends them. Reading the response is left to the inherited members.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ReadDataById extends EcuComServiceKWP2000Generic<byte[]> {

	public ReadDataById(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync(int dataId) {
		final byte myPdu[] = new byte[3];

		myPdu[0] = 0x22;
		// The identifier goes out big-endian in two bytes, so 0xF190 becomes 0xF1 0x90. Bits above
		// the low sixteen are dropped.
		myPdu[1] = (byte) (dataId >> 8);
		myPdu[2] = (byte) dataId;

		executeServiceSync(myPdu);
	}

	public void executeSync(int[] serviceParameter) {
		final byte myPdu[] = new byte[1 + serviceParameter.length * 2];

		myPdu[0] = 0x22;

		for (int i = 0; i < serviceParameter.length; ++i) {
			myPdu[i * 2 + 1] = (byte) (serviceParameter[i] >> 8);
			myPdu[i * 2 + 2] = (byte) serviceParameter[i];
		}

		executeServiceSync(myPdu);
	}

	public void executeSync(byte[] serviceParameter) {
		final byte myPdu[] = new byte[1 + serviceParameter.length];

		myPdu[0] = 0x22;

		// Bytes are copied unchanged, so the caller supplies the identifier encoding.
		for (int i = 0; i < serviceParameter.length; ++i)
			myPdu[i + 1] = serviceParameter[i];

		executeServiceSync(myPdu);
	}
}
