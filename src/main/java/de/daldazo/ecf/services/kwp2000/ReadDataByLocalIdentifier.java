/*
 * Reads a measurement value block with service 0x21. For each responding variant, it cuts a slice
 * of the response into a DataMeasurementValueBlock holding a byte buffer and a value count. The
 * entry's type byte picks the slice length: 0x5F and 0x76 entries carry their own length byte,
 * 0x6E and 0x6F entries have fixed sizes, and anything else is read as three-byte values. Block
 * numbers from 0x80 up address the entry that follows the first one, found by skipping the first
 * entry's size. Results are keyed by variant name, and the first one is selected for the getters.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.internal.DataMeasurementValueBlock;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.EcuComServiceResult;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ReadDataByLocalIdentifier extends EcuComServiceKWP2000Generic<DataMeasurementValueBlock> {

	private static final byte NA95 = (byte) 0x5F;
	private static final byte NA110 = (byte) 0x6E;
	private static final byte NA111 = (byte) 0x6F;
	private static final byte NA118 = (byte) 0x76;
	/**
	 * Offsets of the second entry when the first entry is 0x6E (2+7 bytes), 0x6F (2+4) or a
	 * default group (2+12).
	 */
	private static final int NA110_POS = 9;
	private static final int NA111_POS = 6;
	private static final int NADEFAULTPOS = 14;

	protected ReadDataByLocalIdentifier(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync(int functionType, int blockNo) {
		// Block numbers 0x80 and above are folded down: 0x80 is sent as 1 and 0x81 as 2. The
		// original number still reaches processEcuResponses, which uses it to choose the
		// second-entry parse.
		final byte myPdu[] = { 0x21, (byte) (blockNo < 0x80 ? blockNo : blockNo - 0x7F) };

		executeServiceSync(myPdu);

		processEcuResponses(functionType, blockNo);

		selectEcuComServiceResultByIndex(0);
	}

	private void processEcuResponses(int functionType, int blockNo) {
		final HashMap<String, EcuComServiceResult<DataMeasurementValueBlock>> ecuComServiceResults = new HashMap<String, EcuComServiceResult<DataMeasurementValueBlock>>();

		final List<IEcuComDiagResponse> responses = getResponses();

		final Iterator<IEcuComDiagResponse> i = responses.iterator();

		while (i.hasNext()) {
			EcuComServiceResult<DataMeasurementValueBlock> ecuComServiceResult = new EcuComServiceResult<DataMeasurementValueBlock>();

			IEcuComDiagResponse response = i.next();

			final String variantName = response.getVariantName();
			ecuComServiceResult.setVariantName(variantName);

			if (response.isAcknowledged()) {
				setServiceStatusCode(0);
			} else {
				nakDecoder(response.getCollectedResponseMessageBytes());
			}
			// Copied here because the next response overwrites the shared status code.
			ecuComServiceResult.setServcieStatusCode(getServiceStatusCode());

			final DataMeasurementValueBlock dataSet = new DataMeasurementValueBlock();

			if (getServiceStatusCode() == 0) {
				final byte[] respMsgBytes = response.getCollectedResponseMessageBytes();

				if (functionType == 2) {
					// Function type 2 takes everything after the two header bytes as a single
					// value, without looking at a type byte.
					dataSet.setMeasurementValueBuffer(FrameworkUtils.datacopy(respMsgBytes, 2, respMsgBytes.length - 2));
					dataSet.setMeasurementValueCount(1);
				} else {
					if (respMsgBytes == null || respMsgBytes.length < 3) {
						// nothing to evaluate
					} else {
						if (blockNo < 0x80) {
							if ((respMsgBytes[2] == NA95) || (respMsgBytes[2] == NA118)) {
								if (respMsgBytes.length < 4) {
									setServiceStatusCode(11);
								} else {
									final int length = FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
									// Copies the type byte, the length byte and the data bytes.
									// Example: a length of 3 copies 5 bytes starting at index 2.
									dataSet.setMeasurementValueBuffer(FrameworkUtils.datacopy(respMsgBytes, 2, length + 2));
									dataSet.setMeasurementValueCount(1);
								}
							} else if (respMsgBytes[2] == NA110) {
								dataSet.setMeasurementValueBuffer(FrameworkUtils.datacopy(respMsgBytes, 2, 2 + 5));
								dataSet.setMeasurementValueCount(1);
							} else if (respMsgBytes[2] == NA111) {
								dataSet.setMeasurementValueBuffer(FrameworkUtils.datacopy(respMsgBytes, 2, 4));
								dataSet.setMeasurementValueCount(1);
							} else {
								int measurementValueGroupLength;

								// At most four three-byte values (12 bytes) are kept. A shorter
								// response keeps every byte after the header: 9 bytes leave 7,
								// which gives a count of 2, and fewer than 3 leave a count of 0
								// and code 11.
								if (respMsgBytes.length < 15) {
									measurementValueGroupLength = respMsgBytes.length - 2;
								} else {
									measurementValueGroupLength = 12;
								}

								dataSet.setMeasurementValueBuffer(FrameworkUtils.datacopy(respMsgBytes, 2, measurementValueGroupLength));
								dataSet.setMeasurementValueCount(measurementValueGroupLength / 3);

								if (dataSet.getMeasurementValueCount() == 0) {
									setServiceStatusCode(11);
								}
							}
						} else { // (blockNo < 0x80) == false

							int pos;

							if ((respMsgBytes[2] == NA95) || (respMsgBytes[2] == NA118)) {
								// Example: a length byte of 3 puts the second entry at 4+3 = 7. A
								// response too short to hold the length byte sets pos to its own
								// length, so the check below fails with code 31.
								pos = respMsgBytes.length < 4 ? respMsgBytes.length : 4 + FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
							} else if (respMsgBytes[2] == NA110) {
								pos = NA110_POS;
							} else if (respMsgBytes[2] == NA111) {
								pos = NA111_POS;
							} else {
								pos = NADEFAULTPOS;
							}

							if (respMsgBytes.length <= pos) {
								setServiceStatusCode(31);
							} else {
								if ((respMsgBytes[pos] == NA95) || (respMsgBytes[pos] == NA118)) {
									if (respMsgBytes.length <= pos + 1) {
										setServiceStatusCode(31);
									} else {
										final int length2;
										length2 = FrameworkUtils.unsignedByteToInt(respMsgBytes[pos + 1]) + 2;

										dataSet.setMeasurementValueBuffer(FrameworkUtils.datacopy(respMsgBytes, pos, length2));
										dataSet.setMeasurementValueCount(1);
									}
								} else if (respMsgBytes[pos] == NA110) {
									dataSet.setMeasurementValueBuffer(FrameworkUtils.datacopy(respMsgBytes, pos, 7));
									dataSet.setMeasurementValueCount(1);
								} else if (respMsgBytes[pos] == NA111) {
									dataSet.setMeasurementValueBuffer(FrameworkUtils.datacopy(respMsgBytes, pos, 4));
									dataSet.setMeasurementValueCount(1);
								} else {
									// Unlike the low-block case, this default group takes every
									// remaining byte, with no 12-byte cap.
									final int measurementValueGroupLength = respMsgBytes.length - pos;

									dataSet.setMeasurementValueBuffer(FrameworkUtils.datacopy(respMsgBytes, pos, measurementValueGroupLength));
									dataSet.setMeasurementValueCount(measurementValueGroupLength / 3);

									if (dataSet.getMeasurementValueCount() == 0) {
										setServiceStatusCode(31);
									}
								}
							}
						}
					}
				}
			}
			ecuComServiceResult.setServiceResult(dataSet);
			ecuComServiceResults.put(variantName, ecuComServiceResult);
		}
		setEcuComServiceResults(ecuComServiceResults);
	}

	public byte[] getValueBuffer() {
		final EcuComServiceResult<DataMeasurementValueBlock> serviceResult = getSelectedServiceResult();
		if (serviceResult != null) {
			final DataMeasurementValueBlock dataSet = serviceResult.getServiceResult();
			return dataSet.getMeasurementValueBuffer();
		}
		// Returns null when no result is selected, for example before any executeSync call.
		return null;
	}

	public int getValueCount() {
		final EcuComServiceResult<DataMeasurementValueBlock> serviceResult = getSelectedServiceResult();
		if (serviceResult != null) {
			final DataMeasurementValueBlock dataSet = serviceResult.getServiceResult();
			return dataSet.getMeasurementValueCount();
		}
		return 0;
	}
}
