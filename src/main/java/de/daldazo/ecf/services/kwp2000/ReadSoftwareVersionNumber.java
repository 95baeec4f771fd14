/*
 * Sends KWP2000 request 1A 87 and splits the positive response into version strings. The strings
 * go into a list that each executeSync call clears and rebuilds, and the getters read that list by
 * index. From index 2 on, the response is read as length-prefixed entries. A length byte of 0xFF
 * closes a group, and parsing resumes two bytes later.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

public class ReadSoftwareVersionNumber extends EcuComServiceKWP2000 {
	private List<DataSoftwareVersionNumber> dataSoftwareVersionNumber = new ArrayList<DataSoftwareVersionNumber>();

	/**
	 * <p/>
	 * KWP2000 Service 0x1A, 0x87
	 * 
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */
	protected ReadSoftwareVersionNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync() {
		dataSoftwareVersionNumber.clear();

		// service 1A, 87 - ReadSoftwareVersionNumber
		byte[] myPdu = { (byte) 0x1A, (byte) 0x87 };
		executeServiceSync(myPdu);

		if (getServiceStatusCode() != 0)
			return;
		
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
		// Index 2 holds the first length byte, so a response of two bytes or fewer yields no
		// entries.
		int scalingPosition = 2;
		if (scalingPosition >= respMsgBytes.length)
			return;
		int scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
	
		while(scalingPosition < respMsgBytes.length)
		{
			while(scalingOffset != 0xFF) 
			{
				// An entry needs a length of at least 2 and one more byte after it, because that
				// byte is read as the next length. Example: a 9-byte response with 05 at index 2
				// and FF at index 7 gives one entry built from indexes 3 to 6. The next group
				// would start at index 9, so parsing stops there.
				if( scalingOffset < 2 || scalingPosition + scalingOffset >= respMsgBytes.length) // invalid length or no more data
					return;

				DataSoftwareVersionNumber dataSet = new DataSoftwareVersionNumber();
				// The entry's first byte goes through hex2ascii. A space follows, then the
				// remaining length-minus-2 bytes as text.
				String tmpBuff1 = FrameworkUtils.hex2ascii(respMsgBytes, scalingPosition + 1, 1);
				byte[] tmpBuff2 = FrameworkUtils.datacopy(respMsgBytes, scalingPosition + 2, scalingOffset - 2);
				dataSet.softwareVersionNumber = tmpBuff1 + " " + new String(tmpBuff2);
				scalingPosition += scalingOffset;
				scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);				
				dataSoftwareVersionNumber.add(dataSet);
			}
			// Skips the 0xFF and the byte after it before reading the next group's length.
			scalingPosition += 2;
			if( scalingPosition >= respMsgBytes.length)
				return;
			scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
		}
	}

	/**
	 * @return the number of result sets returned by the service
	 */
	public int getResultSets() {
		return dataSoftwareVersionNumber.size();
	}

	/**
	 * @param index
	 *            the index of the result set
	 * @return the SoftwareVersionNumber
	 */
	public String getSoftwareVersionNumber(int index) {
		// An index outside the list throws IndexOutOfBoundsException from list.get.
		return dataSoftwareVersionNumber.get(index).softwareVersionNumber;
	}

	private class DataSoftwareVersionNumber {

		private String softwareVersionNumber = null;

		public DataSoftwareVersionNumber() {
		}
	}
}
