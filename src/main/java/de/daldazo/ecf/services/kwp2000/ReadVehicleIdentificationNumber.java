/*
 * Sends KWP2000 request 1A 90 and splits the positive response, from index 2 on, at every 0x90
 * byte. Each piece becomes one text entry in a list that executeSync clears and rebuilds, and the
 * getters read that list by index.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

public class ReadVehicleIdentificationNumber extends EcuComServiceKWP2000 {

	private List<DataVehicleIdentificationNumber> dataVehicleIdentificationNumber = new ArrayList<DataVehicleIdentificationNumber>();

	/**
	 * <p/>
	 * KWP2000 Service 0x1A, 0x90
	 *
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */
	protected ReadVehicleIdentificationNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}


	public void executeSync() {
		dataVehicleIdentificationNumber.clear();

		// service 1A, 0x90 - ReadVehicleIdentifier
		byte[] myPdu = { (byte) 0x1A, (byte) 0x90 };
		executeServiceSync(myPdu);

		if (getServiceStatusCode() != 0)
			return;

		DataVehicleIdentificationNumber dataSet;
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		int length = respMsgBytes.length;
		int textStart = 2;
		int textStop = 2;
		// Letting i reach length itself closes the last piece at the end of the array. Example: 5A
		// 90 41 42 90 43 gives "AB" (indexes 2-3) and "C" (index 5). A two-byte response gives one
		// empty entry, and adjacent 0x90 bytes give an empty entry between them.
		for (int i = 2; i <= length; i++) {
			if (i == length || respMsgBytes[i] == (byte) 0x90) {
				textStop = i;
				dataSet = new DataVehicleIdentificationNumber();
				// Bytes become text with the platform default charset.
				dataSet.vehicleIdentificationNumber = new String(FrameworkUtils.datacopy(respMsgBytes, textStart, textStop - textStart));
				dataVehicleIdentificationNumber.add(dataSet);
				textStart = i+1;
			}
		}
	}
	/**
	 * @return the number of result sets returned by the service
	 */
	public int getResultSets() {
		return dataVehicleIdentificationNumber.size();
	}


	/**
	 *
	 * @param index index of the result set
	 * @return vehicle identification number
	 */
	public String getVehicleIdentificationNumber(int index) {
		return dataVehicleIdentificationNumber.get(index).vehicleIdentificationNumber;
	}

	private class DataVehicleIdentificationNumber {

		private String vehicleIdentificationNumber = null;

		public DataVehicleIdentificationNumber() {
		}
	}
}
