/*
 * Sends KWP2000 request 1A 91 and decodes each ECU response into hardware-number entries. The
 * results are grouped by variant name in a map of service results that is handed to the base
 * class. processEcuResponses walks every response and sets the shared service status code from the
 * acknowledgement or from nakDecoder. On success it parses length-prefixed fields into part
 * number, component code and variety key. executeSync then selects result index 0, and every
 * getter reads that selected result, so executeSync must run before them.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataECUHardwareNumber;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadVehicleManufacturerECUHardwareNumber extends EcuComServiceKWP2000Generic<DataECUHardwareNumber>{
	private static final Log LOG = LogFactory.getLog(ReadVehicleManufacturerECUHardwareNumber.class);

	/**
	 * <p/>
	 * KWP2000 Service 0x1A, 0x91
	 * 
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */

	protected ReadVehicleManufacturerECUHardwareNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	
	public void executeSync(boolean ignoreScalingErrors) {

		// service 1A, 91 - ReadDiagnosticIdentifier
		byte[] myPdu = { (byte) 0x1A, (byte) 0x91 };
		executeServiceSync(myPdu);
		// version discrimination at ECU level
		processEcuResponses(ignoreScalingErrors);
		// Selecting index 0 decides which variant's result the getters see.
		selectEcuComServiceResultByIndex(0);
	}
	/**
	 * Version discrimination at ECU level is done here
	 */
	private void processEcuResponses(boolean ignoreScalingErrors) {

		// Keyed by variant name, so two responses with the same variant name keep only the later
		// one.
		HashMap<String, EcuComServiceResult<DataECUHardwareNumber>> ecuComServiceResults = new HashMap<String, EcuComServiceResult<DataECUHardwareNumber>>();
		EcuComServiceResult<DataECUHardwareNumber> ecuComServiceResult;

		DataECUHardwareNumber dataSet;
		String variantName;
		String partNumber, componentCodeHW, varietyKeyHW;
		List<DataECUHardwareNumber> dataVehicleManufacturerECUHardwareNumber;

		// loop response list
		List<IEcuComDiagResponse> responses = getResponses();
		Iterator<IEcuComDiagResponse> i = responses.iterator();
		while (i.hasNext()) {
			// initialisation...
			IEcuComDiagResponse response = i.next();
			ecuComServiceResult = new EcuComServiceResult<DataECUHardwareNumber>();
			// extract variant information
			variantName = response.getVariantName();
			ecuComServiceResult.setVariantName(variantName);
			LOG.info("ECU-Variant = <" + variantName + ">");
			// The status code is shared with the base class, so each response overwrites it and
			// after the loop it holds the last response's value. A failed response still stores an
			// empty list.
			if (response.isAcknowledged())
				setServiceStatusCode(0);
			else
				// try to extract NRC information
				nakDecoder(response.getCollectedResponseMessageBytes());
			// set it into ecuComServiceResult
			ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());
			dataVehicleManufacturerECUHardwareNumber = new ArrayList<DataECUHardwareNumber>();
			if (getServiceStatusCode() == 0) {
				// get variant related service result

				byte[] respMsgBytes = response.getCollectedResponseMessageBytes();
				int length = respMsgBytes.length;

				// An offset of 2 makes the first step skip the two leading bytes, so the first
				// length byte is read at index 2.
				int scalingPosition = 0, scalingOffset = 2;


				// Each pass parses one block of up to three fields, closed by a length byte of
				// 0xFF. Example: 61 91 04 41 42 43 02 58 FF (9 bytes) gives part number "ABC",
				// component code "X" and response format 2. The loop then ends because index 8 is
				// not below 8.
				while (scalingPosition < length - 1) {

					dataSet = new DataECUHardwareNumber();

					scalingPosition += scalingOffset;
					if (scalingPosition >= length) // no more data
					{
						scalingOffset = 0;
					}
					else {
						scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);

					}
					// A length byte counts itself, so the field text is the next length-minus-1
					// bytes, with non-ASCII bytes turned into '?'. A length of 0, or running past
					// the end (set to 0 here), leads to the scaling-error branch further down.
					if (scalingOffset != 0xFF && scalingOffset != 0x0) {
						dataSet.setResponseFormat(1);

						byte[] tmpbuff;
						tmpbuff = FrameworkUtils.datacopy(respMsgBytes, scalingPosition + 1, scalingOffset - 1);
						partNumber = new String(FrameworkUtils.replaceNonAsciiChars(
								tmpbuff, 0x3F /* ='?' */, 0, tmpbuff.length));
						LOG.info("PartNumber = <" + partNumber + ">");
						dataSet.setPartNumber(partNumber);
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
						componentCodeHW = new String(FrameworkUtils.replaceNonAsciiChars(
								tmpbuff, 0x3F /* ='?' */, 0, tmpbuff.length));
						dataSet.setComponentCodeHW(componentCodeHW);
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
						varietyKeyHW = new String(FrameworkUtils.replaceNonAsciiChars(
								tmpbuff, 0x3F /* ='?' */, 0, tmpbuff.length));
						dataSet.setVarietyKeyHW(varietyKeyHW);
					}								
					// Skips the variety key and any further fields until a 0xFF ends the block or
					// the data runs out.
					while (scalingOffset != 0xFF && scalingOffset != 0x0) {

						scalingPosition += scalingOffset;

						if (scalingPosition >= length) // no more data
						{
							scalingOffset = 0;
							break;
						}
						

						scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[scalingPosition]);
					}

					// Ends the blocks of this response; the current block is dropped and the
					// variant's result keeps the blocks before it and the status.
					if (scalingOffset == 0) {
						if (ignoreScalingErrors) {
							LOG.info("Aborted after Scaling error");
							setServiceStatusCode(0);
						}
						else {
							LOG.error("Report Scaling error");
							// 79 becomes this variant's status; with ignoreScalingErrors the
							// status is 0 instead and the earlier blocks count as a success.
							setServiceStatusCode(79);
						}

						ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());
						break;
					}

					dataVehicleManufacturerECUHardwareNumber.add(dataSet);
					// Reset to 2 so the next pass skips the 0xFF terminator and the byte after it.
					scalingOffset = 2;
				}
			}
			ecuComServiceResult.setServiceResults(dataVehicleManufacturerECUHardwareNumber);
			ecuComServiceResults.put(variantName, ecuComServiceResult);
		}

		// set result map into service object
		setEcuComServiceResults(ecuComServiceResults);
	}
	/**
	 * @return the Number of result sets returned by the service
	 */
	public int getResultSets() {
		EcuComServiceResult<DataECUHardwareNumber> serviceResult 
		= getSelectedServiceResult();
		// No selected result counts as zero entries.
		if (serviceResult != null) {
			List<DataECUHardwareNumber> dataSet = serviceResult.getServiceResults();
			return dataSet.size();

		}
		else {
			return 0;
		}
	}

	public String getPartNumber(int index) {
		EcuComServiceResult<DataECUHardwareNumber> serviceResult 
		= getSelectedServiceResult();
		if (serviceResult != null) {
			List<DataECUHardwareNumber> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getPartNumber();
		}
		else {
			// Without a selected result the getters throw IndexOutOfBoundsException. With one,
			// list.get throws it for an index out of range.
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getComponentCodeHW(int index) {
		EcuComServiceResult<DataECUHardwareNumber> serviceResult 
		= getSelectedServiceResult();
		if (serviceResult != null) {
			List<DataECUHardwareNumber> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getComponentCodeHW();
		}
		else {
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getVarietyKeyHW(int index) {
		EcuComServiceResult<DataECUHardwareNumber> serviceResult 
		= getSelectedServiceResult();
		if (serviceResult != null) {
			List<DataECUHardwareNumber> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getVarietyKeyHW();
		}
		else {
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	@JobResult
	public int getResponseFormat(int index) {
		EcuComServiceResult<DataECUHardwareNumber> serviceResult 
		= getSelectedServiceResult();
		if (serviceResult != null) {
			List<DataECUHardwareNumber> dataSet = serviceResult.getServiceResults();
			return dataSet.get(index).getResponseFormat();
		}
		else {
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}
}
