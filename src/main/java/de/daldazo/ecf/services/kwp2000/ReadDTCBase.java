/*
 * Sends request 0x18 with a caller-chosen type byte followed by 0xFF 0x00. Each collected response
 * becomes a per-variant result holding a status code and a list of trouble codes. A payload has a
 * count byte at index 1, then three bytes per code: a 16-bit big-endian code and a status byte
 * that is split into two small values. Results go into a map keyed by variant name, and the first
 * result is then selected. The getters read only that selected result.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataDTC;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadDTCBase extends EcuComServiceKWP2000Generic<DataDTC> {

	private static final Log LOG = LogFactory.getLog(ReadDTCBase.class);

	protected ReadDTCBase(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync(int type) {
		final byte myPdu[] = new byte[4];

		myPdu[0] = 0x18;
		myPdu[1] = (byte) type;

		myPdu[2] = (byte) 0xFF;
		myPdu[3] = (byte) 0x00;

		executeServiceSync(myPdu);

		processEcuResponses();

		// Must come after processEcuResponses, because the getters return 0 or throw while no
		// result is selected.
		selectEcuComServiceResultByIndex(0);
	}

	private void processEcuResponses() {
		final HashMap<String, EcuComServiceResult<DataDTC>> ecuComServiceResults = new HashMap<String, EcuComServiceResult<DataDTC>>();

		final List<IEcuComDiagResponse> responses = getResponses();

		final Iterator<IEcuComDiagResponse> i = responses.iterator();

		while (i.hasNext()) {

			IEcuComDiagResponse response = i.next();

			EcuComServiceResult<DataDTC> ecuComServiceResult = new EcuComServiceResult<DataDTC>();

			final String variantName = response.getVariantName();
			ecuComServiceResult.setVariantName(variantName);

			if (response.isAcknowledged()) {
				// The service-wide status code is reused for every response, so it is copied into
				// this result right after the branch, before the next response overwrites it.
				setServiceStatusCode(0);
			} else {
				nakDecoder(response.getCollectedResponseMessageBytes());
			}
			ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());

			final List<DataDTC> dataDTC = new ArrayList<DataDTC>();

			if (getServiceStatusCode() == 0) {

				final byte[] respMsgBytes = response.getCollectedResponseMessageBytes();

				// An acknowledged response shorter than two bytes keeps the success code but gets
				// an empty list.
				if (respMsgBytes.length >= 2) {
					final int errors = FrameworkUtils.unsignedByteToInt(respMsgBytes[1]);

					LOG.info("Number of DTCs = " + errors);
					// Example: a count of 2 runs t over 2 and 5, reading bytes 2..7.
					for (int t = 2; t < 2 + errors * 3; t += 3) {
						final DataDTC dataSet = new DataDTC();

						// A truncated response keeps the codes already parsed and drops the rest.
						if (respMsgBytes.length < t + 3) {
							LOG.error("Incomplete data: expected " + (errors * 3 + 2) + " bytes but found "
									+ respMsgBytes.length + " bytes");
							break;
						}
						dataSet.setCode((FrameworkUtils.unsignedByteToInt(respMsgBytes[t]) << 8) | FrameworkUtils.unsignedByteToInt(respMsgBytes[t + 1]));
						// Example: bytes 0x12 0x34 0x65 give code 0x1234, a type1 value of 5 from
						// the low nibble and a type2 value of 3 from bits 5 and 6.
						dataSet.setType1Value(respMsgBytes[t + 2] & 0x0F);
						dataSet.setType2Value((respMsgBytes[t + 2] & 0x60) >> 5);

						dataDTC.add(dataSet);
					}
				}
			}
			ecuComServiceResult.setServiceResults(dataDTC);
			// If two responses share a variant name, only the later one stays in the map.
			ecuComServiceResults.put(variantName, ecuComServiceResult);
		}
		setEcuComServiceResults(ecuComServiceResults);
	}

	public int getResultSets() {
		final EcuComServiceResult<DataDTC> serviceResult = getSelectedServiceResult();
		if (serviceResult != null) {
			final List<DataDTC> dataDTC = serviceResult.getServiceResults();
			return dataDTC.size();
		}
		return 0;
	}

	public int getCode(int index) {
		final EcuComServiceResult<DataDTC> serviceResult = getSelectedServiceResult();
		if (serviceResult != null) {
			final List<DataDTC> dataDTC = serviceResult.getServiceResults();
			return dataDTC.get(index).getCode();
		}
		// With no selected result this throws instead of returning a default. An index outside the
		// list also throws, from List.get.
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	public int getType1Value(int index) {
		final EcuComServiceResult<DataDTC> serviceResult = getSelectedServiceResult();
		if (serviceResult != null) {
			final List<DataDTC> dataDTC = serviceResult.getServiceResults();
			return dataDTC.get(index).getType1Value();
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}

	public int getType2Value(int index) {
		final EcuComServiceResult<DataDTC> serviceResult = getSelectedServiceResult();
		if (serviceResult != null) {
			final List<DataDTC> dataDTC = serviceResult.getServiceResults();
			return dataDTC.get(index).getType2Value();
		}
		throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
	}
}
