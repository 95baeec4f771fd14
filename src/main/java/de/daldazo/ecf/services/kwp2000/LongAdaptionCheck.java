/*
 * Sends one long adaption check request for a two-byte reference number and splits the collected
 * response into fields that the getters expose. The response carries the echoed reference number
 * in bytes 2 and 3, then either a routine state alone or a channel and a routine state, then up to
 * two length-prefixed blocks: an adaption value and a measurement value. Results stay on the
 * instance until the next call, so read the getters after executeSync and before calling it again.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class LongAdaptionCheck extends EcuComServiceKWP2000 {

	protected LongAdaptionCheck(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
		routineState = 0;
		valueCount = 0;
		existsAdaptionValue = false;
		existsMeasurementValue = false;
	}

	/**
	 * A null reference, or one shorter than 2 bytes, sets status 5 and sends nothing. Each sent
	 * request clears both flags; adaptionValue and measurementValueBuffer are not cleared, so
	 * they count only while their flag is set.
	 */
	public void executeSync(final byte[] referenceNumberToSend) {
		if ((referenceNumberToSend == null) || (referenceNumberToSend.length < 2)) {
			setServiceStatusCode(5);
		} else {
			int scalingOffset = 0;
			valueCount = 0;
			adaptionValueLength = 0;
			existsAdaptionValue = false;
			existsMeasurementValue = false;
			// The request is the fixed bytes 49 and -70 followed by the first two bytes of the
			// reference number; any further input bytes are ignored.
			byte[] myPdu = new byte[] { 49, -70, referenceNumberToSend[0], referenceNumberToSend[1] };

			executeServiceSync(myPdu);
			if (getServiceStatusCode() != 0) {
				return;
			}

			byte[] respMsgBytes = getCollectedResponseMessageBytes();
			if (respMsgBytes.length >= 4) {
				// Big-endian: response bytes 0x12 and 0x34 give 0x1234, which is 4660.
				referenceNumber = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 8) + FrameworkUtils.unsignedByteToInt(
						respMsgBytes[3]);
			}

			// a five byte response carries only the routine state, no channel
			if (respMsgBytes.length == 5) {
				adaptionChannel = -1;
				routineState = FrameworkUtils.unsignedByteToInt(respMsgBytes[4]);
				existsMeasurementValue = false;
				return;
			}
			if (respMsgBytes.length >= 6) {

				adaptionChannel = FrameworkUtils.unsignedByteToInt(respMsgBytes[4]);
				routineState = FrameworkUtils.unsignedByteToInt(respMsgBytes[5]);
			}

			// each block starts with its length byte (including itself); 255 marks the end
			if (respMsgBytes.length >= 7) {

				scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[6]);
				if (scalingOffset != 255) {
					existsAdaptionValue = true;

					// The length byte counts itself, so a byte of 3 means two value bytes at
					// indexes 7 and 8; a length byte of 0 gives -1 and copies nothing.
					adaptionValueLength = scalingOffset - 1;
					if ((adaptionValueLength >= 0) && (respMsgBytes.length >= (7 + adaptionValueLength))) {
						adaptionValue = FrameworkUtils.datacopy(respMsgBytes, 7, adaptionValueLength);
					}
				}
			}

			if (respMsgBytes.length >= (7 + scalingOffset)) {
				// The next block starts right after the adaption block: with a length byte of 3,
				// pos is 9, and the copied measurement buffer keeps its own length byte at its
				// start and runs to the end of the response.
				int pos = 6 + scalingOffset;
				scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[pos]);
				if (scalingOffset != 255) {
					existsMeasurementValue = true;
					measurementValueBuffer = FrameworkUtils.datacopy(respMsgBytes, pos, respMsgBytes.length - pos);
				}
			}
		}
	}

	public int getReferenceNumber() {
		return referenceNumber;
	}

	public int getRoutineState() {
		return routineState;
	}

	public byte[] getAdaptionValue() {
		return adaptionValue;
	}

	public int getAdaptionChannel() {
		return adaptionChannel;
	}

	public int getValueCount() {
		return valueCount;
	}

	public int getAdaptionValueLength() {
		return adaptionValueLength;
	}

	public boolean isExistsAdaptionValue() {
		return existsAdaptionValue;
	}

	public boolean isExistsMeasurementValue() {
		return existsMeasurementValue;
	}

	public byte[] getMeasurementValueBuffer() {
		return measurementValueBuffer;
	}

	private int referenceNumber = 0;
	private int routineState;
	private boolean existsAdaptionValue;
	private boolean existsMeasurementValue;
	private byte[] adaptionValue = null;
	private byte[] measurementValueBuffer;
	private int adaptionValueLength;
	private int adaptionChannel = 0;
	private int valueCount;
}
