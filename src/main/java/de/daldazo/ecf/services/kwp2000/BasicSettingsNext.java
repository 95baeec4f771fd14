/*
 * Sends the KWP2000 request that moves a basic-settings group on and records, for each responding
 * ECU variant, its status code and the 16-bit reference number from the reply. executeSync sends,
 * parses and then selects the result at index 0; parsing relies on the responses stored by the
 * send. Results live in a map keyed by variant name, so a repeated variant keeps only its last
 * reply.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.HashMap;
import java.util.List;

public class BasicSettingsNext extends EcuComServiceKWP2000Generic<Integer> {

	protected BasicSettingsNext(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);
		
	}
	/**
	 * Differs from the start request only in the second byte; the group number is cut to its low 8
	 * bits.
	 */
	public void executeSync(int groupNumber){
		byte[] myPdu = new byte[] {(byte)0x31, (byte)0xB9, 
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

			// Copied now because the shared status code is overwritten by the next response.
			ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());

			// Stays 0 for an unacknowledged or shorter-than-four-byte reply, so read the status
			// code to tell that apart from a real reference of 0.
			int referenceNumber = 0;
			if (getServiceStatusCode() == 0) {
				respMsgBytes = response.getCollectedResponseMessageBytes();


				// Bytes 2 and 3 combine big-endian: 0x00, 0x05 gives 5.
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
