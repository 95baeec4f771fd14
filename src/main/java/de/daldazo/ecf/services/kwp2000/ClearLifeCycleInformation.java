/*
 * Sends one fixed four-byte request synchronously with no parameters; nothing is parsed, so
 * callers read the outcome from the base class status code.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class ClearLifeCycleInformation extends EcuComServiceKWP2000 {

	protected ClearLifeCycleInformation(EcuComDiagLogicalLinkKWP2000 parentLogicalLink)
			throws EcuComException {
		super(parentLogicalLink);

	}
	
	public void executeSync(){

		byte[] myPdu = new byte[]{(byte)0x31, (byte)0xC1, (byte)0x00, (byte)0x00};
		executeServiceSync(myPdu);
	}
	


}
