/*
 * Sends a two-byte request, then splits the collected response into texts and keeps them as an
 * indexed list. The split starts after the response's first two bytes, uses 0x96 bytes as
 * separators, and ends the last text with the buffer. executeSync must run before the getters, and
 * on a nonzero service status the list stays empty.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

public class ReadExhaustRegulationOrTypeApprovalNumber extends EcuComServiceKWP2000 {

	private List<DataExhaustRegulationOrTypeApprovalNumber> dataExhaustRegulationOrTypeApprovalNumber = new ArrayList<DataExhaustRegulationOrTypeApprovalNumber>();

	private class DataExhaustRegulationOrTypeApprovalNumber {

		private String exhaustRegulationOrTypeApprovalNumber = null;

		public DataExhaustRegulationOrTypeApprovalNumber() {
		}
	}

	protected ReadExhaustRegulationOrTypeApprovalNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync() {
		// Cleared first, so a failed call leaves no results from an earlier call.
		dataExhaustRegulationOrTypeApprovalNumber.clear();
		byte[] myPdu = new byte[2];

		myPdu[0] = (byte) 0x1A; // sid
		myPdu[1] = (byte) 0x96; // data

		executeServiceSync(myPdu);

		if (getServiceStatusCode() != 0) {
			return;
		}

		byte[] respMsgBytes = getCollectedResponseMessageBytes();

		int length = respMsgBytes.length;
		int textStart = 2;
		int textStop = 0;

		// die Texte sind durch 0x96 getrennt, der letzte endet mit dem Puffer
		for (int i = 2; i <= length; i++) {
			// The i == length test comes first, so the last text is closed without reading past
			// the end. Example: bytes x, x, 'A', 'B', 0x96, 'C' give "AB" and "C". Adjacent or
			// trailing separators give empty strings, and a two-byte response gives one empty
			// string.
			if (i == length || respMsgBytes[i] == (byte) 0x96) {
				textStop = i;
				DataExhaustRegulationOrTypeApprovalNumber dataSet = new DataExhaustRegulationOrTypeApprovalNumber();
				// new String decodes the bytes with the platform default charset.
				dataSet.exhaustRegulationOrTypeApprovalNumber = new String(FrameworkUtils.datacopy(respMsgBytes,
						textStart, textStop - textStart));
				dataExhaustRegulationOrTypeApprovalNumber.add(dataSet);
				textStart = i + 1;
			}
		}
	}

	/**
	 * Liefert die Anzahl der <b>Daten-Sets</b>, die mit dieser Komponente
	 * verarbeitet werden k&ouml;nnen.
	 *
	 * @return Anzahl der verf&uuml;gbaren Daten-Sets
	 */
	public int getResultSets() {
		return dataExhaustRegulationOrTypeApprovalNumber.size();
	}

	/**
	 * Liefert die Abgaspr&uuml;fnummer oder Typgenehmigungsnummer.
	 *
	 * @param index
	 * @return String exhaustRegulationOrTypeApprovalNumber
	 */
	public String getExhaustRegulationOrTypeApprovalNumber(int index) {
		// An index outside 0 to getResultSets()-1 throws IndexOutOfBoundsException.
		return dataExhaustRegulationOrTypeApprovalNumber.get(index).exhaustRegulationOrTypeApprovalNumber;
	}

}
