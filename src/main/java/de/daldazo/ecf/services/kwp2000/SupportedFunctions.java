package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service <copy>Aktuelle Bedarfsausstattung aller ECUs lesen</copy>
 *
 */
public class SupportedFunctions extends EcuComServiceKWP2000Generic<int[]> {

	private static final Log LOG = LogFactory.getLog(SupportedFunctions.class);

	/**
	 * default constructor
	 */
	protected SupportedFunctions(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * <copy>Aktuelle Bedarfsausstattung als Liste lesen</copy>
	 */
	public void executeSync() {
		// create PDU
		byte[] myPdu = new byte[] { //
				(byte)0x31, // service id
			(byte)0x0B8, // LocalIdentifier (dec: 184)
			0x00, //
			0x00 //
		};
		// request data from target system
		executeServiceSync(myPdu);
		// process list of ecu responses
		processEcuResponses();

		// force selection of first response (VariantIndex = 0) for index-based access
		selectEcuComServiceResultByIndex(0);
	}

	/**
	 * <copy>Process ECU responses and create one data record per response</copy>
	 */
	// $JL-METHOD_CYCLO$
	private void processEcuResponses() {
		// collect ecu service results in a new map, it is set after iteration
		HashMap<String, EcuComServiceResult<int[]>> ecuComServiceResults = new HashMap<String, EcuComServiceResult<int[]>>();
		// iterate over response list
		List<IEcuComDiagResponse> responses = getResponses();
		// One result per responding ECU, keyed by variant name. A repeated variant name replaces
		// the earlier entry.
		for (Iterator<IEcuComDiagResponse> i = responses.iterator(); i.hasNext();) {
			// variables for corresponding single EcuComServiceResult
			IEcuComDiagResponse response = i.next();
			EcuComServiceResult<int[]> ecuComServiceResult = new EcuComServiceResult<int[]>();
			// set variant name
			String variantName = response.getVariantName();
			ecuComServiceResult.setVariantName(variantName);
			// logging
			LOG.info("ECU-Variant = <" + variantName + ">");

			// test if request was acknowledged
			if (response.isAcknowledged()) {
				// all ok
				setServiceStatusCode(0);
			} else {
				// NAK -> process negative response code
				nakDecoder(response.getCollectedResponseMessageBytes());
			}
			// The shared status code is overwritten for each response, so after the loop it
			// reflects the last ECU. Each result keeps its own copy here.
			ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());

			// define and create service result object
			int[] supportedFunctions = null;

			// get successful result
			if (getServiceStatusCode() == 0) {
				// now when service was acknowledged -> process response
				byte[] respMsgBytes = response.getCollectedResponseMessageBytes();
				// two bytes per code after the two header bytes
				int maxCodes = (respMsgBytes.length / 2) - 1;
				// The response has two header bytes, then two bytes per code. For example, 8 bytes
				// give 8/2 - 1 = 3 codes, and an odd trailing byte is ignored. Lengths 2 and 3
				// give an empty array. Only lengths 0 and 1 go negative.
				if (maxCodes >= 0) {
					// create a sufficient large array
					supportedFunctions = new int[maxCodes];
					// add code data from all bytes
					for (int t = 0; t < maxCodes; t++) {
						// Each code is big-endian. For example, bytes 0x01 0x2A give 0x012A.
						supportedFunctions[t] = // process upper code byte
								(FrameworkUtils.unsignedByteToInt(respMsgBytes[0 + 2 + (t * 2)]) << 8)
										// process lower code byte
										| FrameworkUtils.unsignedByteToInt(respMsgBytes[0 + 2 + (t * 2) + 1]);
					}
				} else {
					// A malformed response yields an empty array, not null, so getFunctionCount
					// returns 0 for it.
					LOG.error("Illegal Response from ECU -- Assume empty list of supported functions");
					maxCodes = 0;
					supportedFunctions = new int[maxCodes];
				}
			}
			// if there is no success at least let it stay null
			ecuComServiceResult.setServiceResult(supportedFunctions);

			// collect single ecuComServiceResult in map
			ecuComServiceResults.put(variantName, ecuComServiceResult);
		}
		// finally set field of multiple ecuComServiceResults in super class
		setEcuComServiceResults(ecuComServiceResults);
	}

	/**
	 * <copy>Anzahl der Bedarfsausstattungen aus der letzten ECU Antwort holen</copy>
	 * 
	 * @return int
	 */
	public int getFunctionCount() {
		// get collected results of currently selected ECU
		EcuComServiceResult<int[]> serviceResult = getSelectedServiceResult();
		// Also zero when no result is selected, or when the selected ECU was rejected and its
		// result stayed null.
		if (serviceResult != null && serviceResult.getServiceResult() != null) {
			// extract data from currently selected ECU
			return serviceResult.getServiceResult().length;
		}
		return 0;
	}

	/**
	 * <copy>Bedarfsausstattungen aus der letzten ECU Antwort holen</copy>
	 * 
	 * @param index
	 * 
	 * @return int
	 */
	public int getFunctionCode(int index) {
		// get collected results of currently selected ECU
		EcuComServiceResult<int[]> serviceResult = getSelectedServiceResult();
		// The index must be within 0 to getFunctionCount() - 1. Otherwise the array access throws.
		if (serviceResult != null) {
			// extract data from currently selected ECU
			int[] supportedFunctions = serviceResult.getServiceResult();
			return supportedFunctions[index];
		}
		// Thrown when no result is selected, whatever the index.
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

}
