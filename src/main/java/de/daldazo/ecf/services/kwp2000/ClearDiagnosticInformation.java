/*
 * Sends a fixed three-byte clear-diagnostic-information request synchronously; the outcome is left
 * in the service status code for the caller to read.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ClearDiagnosticInformation extends
		EcuComServiceKWP2000Generic<Integer> {

	protected ClearDiagnosticInformation(
			EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);
	}

	public void executeSync(){
		byte[] myPdu = new byte[] {(byte)0x14, (byte)0xFF, (byte)0x00
                		};
		executeServiceSync(myPdu);

		if (getServiceStatusCode() != 0x00) {
			return;
		}
	}

}
