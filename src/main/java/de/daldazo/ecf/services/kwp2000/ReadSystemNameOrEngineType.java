package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

public class ReadSystemNameOrEngineType extends EcuComServiceKWP2000 {

	private List<DataECUIdentSystemNameOrEngineType> dataSystemNameOrEngineType = new ArrayList<DataECUIdentSystemNameOrEngineType>();

	/**
	 * <p/>
	 * KWP2000 Service 0x1A, 0x97
	 *
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */
	protected ReadSystemNameOrEngineType(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}


	/**
	 * Yields at most one result set: every byte after the two-byte header, read as a string in the
	 * platform charset. A failed call, or a response of two bytes or fewer, leaves the list empty.
	 */
	public void executeSync() {
		dataSystemNameOrEngineType.clear();

		// service 1A, 0x97 - ReadSystemName
		byte[] myPdu = { (byte) 0x1A, (byte) 0x97 };
		executeServiceSync(myPdu);

		if (getServiceStatusCode() != 0)
			return;


		DataECUIdentSystemNameOrEngineType dataSet = new DataECUIdentSystemNameOrEngineType();
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		if (respMsgBytes != null && respMsgBytes.length > 2) {
			int length = respMsgBytes.length - 2;
			byte[] tmp = FrameworkUtils.datacopy(respMsgBytes, 2, length);
			dataSet.systemNameOrEngineType = new String(tmp);
			dataSet.systemNameOrEngineType = FrameworkUtils.replaceNonAsciiChars(dataSet.systemNameOrEngineType, 63);
			dataSystemNameOrEngineType.add(dataSet);
		}
	}
	/**
	 * @return the number of result sets returned by the service
	 */
	public int getResultSets() {
		return dataSystemNameOrEngineType.size();
	}


	/**
	 *
	 * @param index index of the result set (always 0)
	 * @return system name or engine type
	 */
	public String getSystemNameOrEngineType(int index) {
		// Index 0 is the only valid index, and only when getResultSets returns 1.
		return dataSystemNameOrEngineType.get(index).systemNameOrEngineType;
	}

	private class DataECUIdentSystemNameOrEngineType {

		private String systemNameOrEngineType = null;

		public DataECUIdentSystemNameOrEngineType() {
		}
	}
}
