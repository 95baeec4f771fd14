/*
 * Runs a basic-settings check for one measuring group over a KWP2000 link and turns each ECU reply
 * into a DataBasicSetting holding reference number, routine state and raw measurement bytes.
 * executeSync sends the request, then processEcuResponses builds one result per response, keyed by
 * variant name, and hands that map to the base class; finally the result at index 0 is selected.
 * The four getters read only that selected result, so they give real data only after executeSync
 * has run.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataBasicSetting;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.HashMap;
import java.util.List;

public class BasicSettingsCheck extends
		EcuComServiceKWP2000Generic<DataBasicSetting> {

	protected BasicSettingsCheck(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);
	}
	
	
	/**
	 * Only the low 8 bits of groupNumber reach the request, so a group of 300 is sent as 0x2C.
	 */
	public void executeSync(int groupNumber){
		byte[] myPdu = new byte[] {(byte)0x31, (byte)0xBA, 
                		(byte)0, 
                		(byte)groupNumber
                		};
		executeServiceSync(myPdu);
	 	// Parsing must follow the send because it reads the responses the send stored, and
	 	// selection must come last because the getters read only the selected result.
	 	processEcuResponses();
		selectEcuComServiceResultByIndex(0);
	}

	@SuppressWarnings("null")
	private void processEcuResponses(){
		EcuComServiceResult<DataBasicSetting> ecuComServiceResult;
		HashMap<String, EcuComServiceResult<DataBasicSetting>> ecuComServiceResults = new HashMap<String, EcuComServiceResult<DataBasicSetting>>();
		String variantName;
		byte[] respMsgBytes = null;
	

		List<IEcuComDiagResponse> responses = getResponses();
		for (IEcuComDiagResponse response : responses) {

			ecuComServiceResult = new EcuComServiceResult<DataBasicSetting>();
			DataBasicSetting dataSet = new DataBasicSetting();
					
			variantName = response.getVariantName();
			ecuComServiceResult.setVariantName(variantName);

			if (response.isAcknowledged()) {
				setServiceStatusCode(0);
			} else {
				nakDecoder(response.getCollectedResponseMessageBytes());
			} // end of if (response.isAcknowledged())
			// The status code is shared state of the service, overwritten for every response, so
			// it is copied into this response's result before the next iteration changes it.
			ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());

			// A failed response keeps a fresh DataBasicSetting on which no setter was called.
			if (getServiceStatusCode() == 0) {
				respMsgBytes = response.getCollectedResponseMessageBytes();


				// Bytes 2 and 3 form a big-endian 16-bit number: 0x01, 0x2C gives 256 + 44 = 300.
				if (respMsgBytes.length >= 4) { 
					// Reference number aus der Server Response entnehmen
					int referenceNumber = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 8) + FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
					dataSet.setReferenceNumber(referenceNumber);
				}
				if (respMsgBytes.length >= 5) {
					//Routine State aus Response entnehmen
					int routineState = FrameworkUtils.unsignedByteToInt(respMsgBytes[4]);
					dataSet.setRoutineState(routineState); 
				}		
				
				// Eight bytes guarantee that the buffer copied from offset 5 holds at least three
				// bytes, one full data triple.
				if (respMsgBytes.length >= 8){  //measurement value(s) exists
					dataSet.setExistsMeasurementValue(true);
					byte[] valueBuffer = FrameworkUtils.datacopy(respMsgBytes, 5, respMsgBytes.length - 5);
					dataSet.setValueBuffer(valueBuffer);
					//Anzahl der Messwerte ermitteln
					if ((valueBuffer[0] == (byte)0x5F) || (valueBuffer[0] == (byte)0x6E) || (valueBuffer[0] == (byte)0x6F) || (valueBuffer[0] == (byte)0x76)){ //ASCII wie HEX Dump!?
						// A buffer whose first byte is one of these four markers counts as a
						// single value, whatever its length.
						dataSet.setValueCount(1);
					}
					else {
						// Whole triples are counted: a 14-byte reply gives a 9-byte buffer and 3
						// values, while a 10-byte reply gives 5 bytes and 1 value, the spare bytes
						// uncounted.
						dataSet.setValueCount(valueBuffer.length / 3); //Anz. Datentripel
					}
				}
			}// end of if (getServiceStatusCode() == 0) 

			ecuComServiceResult.setServiceResult(dataSet);
			// A later response with the same variant name replaces the earlier result in the map.
			ecuComServiceResults.put(variantName, ecuComServiceResult);
		}// end of for (IEcuComDiagResponse response : responses)
		setEcuComServiceResults(ecuComServiceResults);
	}

	/**
	 * Each getter falls back to 0, null or false when no result is selected.
	 */
	public int getRoutineState(){
		EcuComServiceResult<DataBasicSetting> serviceResult = getSelectedServiceResult();
		if (serviceResult != null) {
			DataBasicSetting dataSet = serviceResult.getServiceResult();
			return dataSet.getRoutineState();
		}
		else
			return 0;
	}
	public byte[] getValueBuffer(){
		EcuComServiceResult<DataBasicSetting> serviceResult = getSelectedServiceResult();
		if (serviceResult != null) {
			DataBasicSetting dataSet = serviceResult.getServiceResult();
			return dataSet.getValueBuffer();
		}
		else
			return null;
	}

	public int getValueCount(){
		EcuComServiceResult<DataBasicSetting> serviceResult = getSelectedServiceResult();
		if (serviceResult != null) {
			DataBasicSetting dataSet = serviceResult.getServiceResult();
			return dataSet.getValueCount();
		}
		else
			return 0;
	}

	public boolean isExistsMeasurementValue() {
		EcuComServiceResult<DataBasicSetting> serviceResult = getSelectedServiceResult();
		if (serviceResult != null) {
			DataBasicSetting dataSet = serviceResult.getServiceResult();
			return dataSet.isExistsMeasurementValue();
		}
		else
			return false;

	}


}
