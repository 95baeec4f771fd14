package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataECUHardwareNumber;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uses the same block layout as ReadVehicleManufacturerECUHardwareNumber, but reads a single
 * collected response and keeps no per-variant results.
 */
public class ReadVehicleManufacturerECUHardwareNumberZUS6000 extends EcuComServiceKWP2000 {

	private static final Log LOG = LogFactory.getLog(ReadVehicleManufacturerECUHardwareNumberZUS6000.class);

	/**
	 * Result sets of KWP2000 Service 0x1A, 0x91
	 */
	private List<DataECUHardwareNumber> dataVehicleManufacturerECUHardwareNumber = new ArrayList<>();

	protected ReadVehicleManufacturerECUHardwareNumberZUS6000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync(boolean ignoreScalingErrors) {
		// The list is cleared first, so a failed call leaves no results from an earlier call.
		dataVehicleManufacturerECUHardwareNumber.clear();

		// service 1A, 91 - ReadDiagnosticIdentifier
		byte[] myPdu = { (byte) 0x1A, (byte) 0x91 };
		executeServiceSync(myPdu);

		if (getServiceStatusCode() != 0)
			return;

		DataECUHardwareNumber dataSet;
		byte[] respMsgBytes = getCollectedResponseMessageBytes();
			int length = respMsgBytes.length;

		int scalingPosition = 0;
		int scalingOffset = 2;

		// A block is a series of fields, each a length byte L followed by L-1 characters: part
		// number, component code and variety key. The block ends at 0xFF, and the next block's
		// length byte sits two bytes past that 0xFF.
		while (scalingPosition < length - 1) {

			dataSet = new DataECUHardwareNumber();

			scalingPosition += scalingOffset;
			if (scalingPosition >= length) // no more data
				scalingOffset = 0;
			else
				scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);

			if (scalingOffset != 0xFF && scalingOffset != 0x0) {
				dataSet.setResponseFormat(1);

				byte[] tmpbuff;
				tmpbuff = FrameworkUtils.datacopy(respMsgBytes, scalingPosition + 1, scalingOffset - 1);
				dataSet.setPartNumber(new String(FrameworkUtils.replaceNonAsciiChars(tmpbuff, 0x3F /* ='?' */, 0, tmpbuff.length)));
				LOG.info("PartNumber = <" + dataSet.getPartNumber() + ">");
				scalingPosition += scalingOffset;
				if (scalingPosition >= length) // no more data
					scalingOffset = 0;
				else
					scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
			}
			if (scalingOffset != 0xFF && scalingOffset != 0x0) {
				dataSet.setResponseFormat(2);

				byte[] tmpbuff;
				tmpbuff = FrameworkUtils.datacopy(respMsgBytes, scalingPosition + 1, scalingOffset - 1);
				dataSet.setComponentCodeHW(new String(FrameworkUtils.replaceNonAsciiChars(tmpbuff, 0x3F /* ='?' */, 0, tmpbuff.length)));
				scalingPosition += scalingOffset;
				if (scalingPosition >= length) // no more data
					scalingOffset = 0;
				else
					scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
			}
			if (scalingOffset != 0xFF && scalingOffset != 0x0) {
				dataSet.setResponseFormat(3);

				byte[] tmpbuff;
				tmpbuff = FrameworkUtils.datacopy(respMsgBytes, scalingPosition + 1, scalingOffset - 1);
				dataSet.setVarietyKeyHW(new String(FrameworkUtils.replaceNonAsciiChars(tmpbuff, 0x3F /* ='?' */, 0, tmpbuff.length)));
			}
			while (scalingOffset != 0xFF && scalingOffset != 0x0) {
				scalingPosition += scalingOffset;
				if (scalingPosition >= length) // no more data
				{
					// set the scalingOffset to 0 to signal "no more data"
					scalingOffset = 0;
					break;
				}

				scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
			}

			// A zero length byte, or data that ends before 0xFF, adds this block with dash
			// placeholders and stops parsing. The placeholders overwrite fields already read, but
			// responseFormat is kept, and getResultSets counts this block too.
			if (scalingOffset == 0) {
				dataSet.setPartNumber("------------");
				dataSet.setComponentCodeHW("---");
				dataSet.setVarietyKeyHW("--");
				dataVehicleManufacturerECUHardwareNumber.add(dataSet);
				return;
			} 		
			else {
				dataVehicleManufacturerECUHardwareNumber.add(dataSet);
			}

			scalingOffset = 2;
		}
	}
		
	/**
	 * @return the Number of result sets returned by the service
	 */
	public int getResultSets() {
		return dataVehicleManufacturerECUHardwareNumber.size();
	}

	/**
	 * This method will return the PartNumber of the given Resultset
	 *
	 * @param index index of the result set
	 * @return Chars of Part Number
	 */
	public String getPartNumber(int index) {
		return dataVehicleManufacturerECUHardwareNumber.get(index).getPartNumber();
	}

	/**
	 * This method will return the ComponentCodeHW part of given ECU Identification ResultSet.
	 * @param index index of the result set
	 * @return Chars of ComponentCodeHW part
	 */
	public String getComponentCodeHW(int index) {
		return dataVehicleManufacturerECUHardwareNumber.get(index).getComponentCodeHW();
	}

	/**
	 * This method will return the VarietyKeyHW part of given ECU Identification ResultSet.
	 * @param index index of the result set
	 * @return Chars of VarietyKeyHW part
	 */
	public String getVarietyKeyHW(int index) {
		return dataVehicleManufacturerECUHardwareNumber.get(index).getVarietyKeyHW();
	}

	public int getResponseFormat(int index) {
		return dataVehicleManufacturerECUHardwareNumber.get(index).getResponseFormat();
	}
}
