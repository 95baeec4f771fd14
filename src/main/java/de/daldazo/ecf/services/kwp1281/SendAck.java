/*
 * Sends one KWP1281 acknowledge block made of the single byte 0x09 after clearing the status; the
 * reply and status are read through the inherited getters.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class SendAck extends EcuComServiceKWP1281 {
	protected SendAck(EcuComDiagLogicalLinkKWP1281 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync() {
		setServiceStatusCode(0);

		//ServiceUUID = 0x09
		byte[] myPdu = { (byte) 0x09 };
		executeServiceSync(myPdu);
	}
}
