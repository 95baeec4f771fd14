/*
 * Sends the KWP2000 request that stops a basic-settings group and keeps, for each responding ECU
 * variant, the status code plus the 16-bit reference number from its reply. executeSync chains
 * send, parse and selection of the result at index 0, each step using state the previous one
 * stored in the base class. Results are passed on as a map keyed by variant name, where a
 * duplicate variant overwrites the earlier entry.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.HashMap;
import java.util.List;

public class BasicSettingsStop extends EcuComServiceKWP2000Generic<Integer> {

	protected BasicSettingsStop(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}
	/**
	 * Same second byte as the start request but a different first byte; the group number keeps
	 * only its low 8 bits.
	 */
	public void executeSync(int groupNumber){
		byte[] myPdu = new byte[] {(byte)0x32, (byte)0xB8, 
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

			// Saved immediately, as the shared status code is reset for each following response.
			ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());

			// Defaults to 0 for a negative or too-short reply.
			int referenceNumber = 0;
			if (getServiceStatusCode() == 0) {
				respMsgBytes = response.getCollectedResponseMessageBytes();


				// Four bytes are needed to read index 3; 0x00, 0xFF combines to 255.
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
