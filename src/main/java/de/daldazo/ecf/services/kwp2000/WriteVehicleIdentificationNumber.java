package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Service <copy>Write Vehicle Identification Number</copy>
 * <br>
 * KWP2000 Service 0x3B with the local identifier 0x90, under which ReadVehicleIdentificationNumber
 * reads the VIN (0x1A 0x90).
 */
public class WriteVehicleIdentificationNumber extends EcuComServiceKWP2000 {

	/**
	 * default constructor
	 */
	protected WriteVehicleIdentificationNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Sends 3B 90 followed by the characters of the VIN. A null VIN sets status 5 and nothing is
	 * sent.
	 *
	 * @param vehicleIdentificationNumber the VIN
	 */
	public void executeSync(String vehicleIdentificationNumber) {
		if (vehicleIdentificationNumber == null) {
			setServiceStatusCode(5);
			return;
		}
		byte[] vin = vehicleIdentificationNumber.getBytes();
		// create PDU
		byte[] myPdu = new byte[vin.length + 2];
		myPdu[0] = (byte) 0x3B; // WriteDataByLocalIdentifier
		myPdu[1] = (byte) 0x90; // VIN
		for (int i = 0; i < vin.length; i++) {
			myPdu[i + 2] = vin[i];
		}
		// send data to target system
		executeServiceSync(myPdu);
	}

}
