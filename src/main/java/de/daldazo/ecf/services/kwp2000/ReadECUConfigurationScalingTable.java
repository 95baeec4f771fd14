/*
 * Sends the two-byte request 0x1A 0x9E and parses nothing. Callers read the outcome through the
 * inherited status code and collected response bytes.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ReadECUConfigurationScalingTable extends EcuComServiceKWP2000 {

	protected ReadECUConfigurationScalingTable(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync() {
		final byte myPdu[] = new byte[2];

		myPdu[0] = 0x1a; // SID
		myPdu[1] = (byte) 0x9e;
		executeServiceSync(myPdu);

		if (getServiceStatusCode() != 0) {
			return;
		}
	}
}
