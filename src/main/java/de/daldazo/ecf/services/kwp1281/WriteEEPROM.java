/*
 * Writes one byte to a 16- or 24-bit EEPROM address of a KWP1281 unit and checks the reply.
 * executeSync builds the PDU, sends it with executeServiceSync and maps the first reply byte to a
 * status. An echoed address and value are stored for getNewAddress and getNewValue.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class WriteEEPROM extends EcuComServiceKWP1281 {
	
	protected WriteEEPROM(EcuComDiagLogicalLinkKWP1281 aParentLogicalLink) throws EcuComException {
		super(aParentLogicalLink);
	}
	
	/**
	 * newAddress and newValue are set only by an 0xF9 reply and are not reset between calls.
	 */
	private int newAddress;
	
	private byte newValue;
	
	public void executeSync(int aStartAddress, byte newValue) {
		setServiceStatusCode(0);
		
		int addrLength = 0;
		byte[] myPdu = null;
		
		// Addresses over 24 bits give status 6; for example 0x01000000 is refused.
		if ((aStartAddress & 0xFF000000)!=0) {
			setServiceStatusCode(6);
			return;
		}
		else {
			if ((aStartAddress & 0x00FF0000)!=0) {
				addrLength = 3;
			}
			else {
				addrLength = 2;
			}
			
			// Example: 0x1234 gives 0C 01 12 34 value, and 0x012345 gives 0C 01 01 23 45 value.
			if (addrLength == 2) {
				myPdu = new byte[5];
				myPdu[0] = 0x0C;
				myPdu[1] = 0x01;
				myPdu[2] = (byte)(aStartAddress >> 8);
				myPdu[3] = (byte)(aStartAddress);
				myPdu[4] = newValue;
			}
			else {
				myPdu = new byte[6];
				myPdu[0] = 0x0C;
				myPdu[1] = 0x01;
				myPdu[2] = (byte)(aStartAddress >> 16);
				myPdu[3] = (byte)(aStartAddress >> 8);
				myPdu[4] = (byte)(aStartAddress);
				myPdu[5] = newValue;
			}
		}
		
		executeServiceSync(myPdu);
		if (getServiceStatusCode() != 0) return;
		
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		// A reply shorter than two bytes returns with the status left by executeServiceSync.
		if (respMsgBytes == null || respMsgBytes.length < 2) return;
		
		switch (FrameworkUtils.unsignedByteToInt(respMsgBytes[0])) {
			case 0x09:
				setServiceStatusCode(0);
				break;
			case 0x0A:
				setServiceStatusCode(8193);
				break;
			case 0xF9:
				// A 5-byte reply carries a 16-bit address and a 6-or-more-byte reply a 24-bit one;
				// other lengths give 8212.
				if (respMsgBytes.length == 5) {
					newAddress =
						(FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 8) |
						(FrameworkUtils.unsignedByteToInt(respMsgBytes[3]));
					this.newValue = respMsgBytes[4];
				}
				else {
					if (respMsgBytes.length >= 6) {
						newAddress =
							(FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 16) |
							(FrameworkUtils.unsignedByteToInt(respMsgBytes[3]) << 8) |
							(FrameworkUtils.unsignedByteToInt(respMsgBytes[4]));
						this.newValue = respMsgBytes[5];
					}
					else {
						setServiceStatusCode(8212);
						return;
					}
				}
				// An echoed address unlike the requested one gives 8212, though both fields still
				// hold the echoed values.
				if (aStartAddress != newAddress) {
					setServiceStatusCode(8212);
					break;
				}
				setServiceStatusCode(0);
				break;
			default:
				setServiceStatusCode(2);
				break;
		}
	}
	
	/**
	 * Ermittelt die Adresse der geschriebenen Flag.
	 *
	 * @return geschriebene Adresse
	 */
	public int getNewAddress() {
		return newAddress;
	}
	
	/**
	 * Ermittelt den neuen Inhalt an der Flag-Adresse
	 *
	 * @return Flag Inhalt
	 */
	public byte getNewValue() {
		return newValue;
	}
}
