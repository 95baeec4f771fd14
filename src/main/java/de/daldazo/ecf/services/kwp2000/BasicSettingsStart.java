/*
 * Sends the KWP2000 request that starts a basic-settings group and stores, per responding ECU
 * variant, the status code and the 16-bit reference number taken from the reply. executeSync runs
 * send, parse and selection of the result at index 0 in that order, since each step reads what the
 * one before left behind. The parsed results are handed to the base class as a map keyed by
 * variant name.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.HashMap;
import java.util.List;

public class BasicSettingsStart extends EcuComServiceKWP2000Generic<Integer> {

	protected BasicSettingsStart(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}
	/**
	 * Group numbers above 255 wrap, because only the low byte is placed in the request.
	 */
	public void executeSync(int groupNumber){
		byte[] myPdu = new byte[] {(byte)0x31, (byte)0xB8, 
                		(byte)0, 
                		(byte)groupNumber
                		};
		executeServiceSync(myPdu);
	 	processEcuResponses();
		selectEcuComServiceResultByIndex(0);
	}

	@SuppressWarnings("null")
	private void processEcuResponses(){
		EcuComServiceResult<Integer> ecuComServiceResult;
		HashMap<String, EcuComServiceResult<Integer>> ecuComServiceResults = new HashMap<String, EcuComServiceResult<Integer>>();
		String variantName;
		byte[] respMsgBytes = null;
	

		List<IEcuComDiagResponse> responses = getResponses();
		for (IEcuComDiagResponse response : responses) {

			ecuComServiceResult = new EcuComServiceResult<Integer>();

			variantName = response.getVariantName();
			ecuComServiceResult.setVariantName(variantName);

			if (response.isAcknowledged()) {
				setServiceStatusCode(0);
			} else {
				nakDecoder(response.getCollectedResponseMessageBytes());
			} // end of if (response.isAcknowledged())

			// The status must be captured per response here; the service-wide value changes on the
			// next iteration.
			ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());

			// Remains 0 when the reply was negative or has fewer than four bytes.
			int referenceNumber = 0;
			if (getServiceStatusCode() == 0) {
				respMsgBytes = response.getCollectedResponseMessageBytes();


				// Big-endian pair: 0x12, 0x34 yields 0x1234, i.e. 4660.
				if (respMsgBytes.length >= 4) { 
					// Reference number aus der Server Response entnehmen
					referenceNumber = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 8) + FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
				}

			}// end of if (getServiceStatusCode() == 0) 

			ecuComServiceResult.setServiceResult(referenceNumber);
			ecuComServiceResults.put(variantName, ecuComServiceResult);
		}// end of for (IEcuComDiagResponse response : responses)
		setEcuComServiceResults(ecuComServiceResults);
	}
}
