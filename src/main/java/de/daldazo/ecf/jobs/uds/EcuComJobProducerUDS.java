/*
 * Hands out jobs for a single UDS logical link; each create call constructs a fresh job bound to
 * the link stored at construction.
 */
package de.daldazo.ecf.jobs.uds;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class EcuComJobProducerUDS {

	private final EcuComDiagLogicalLinkUDS logicalLink;
	
	public EcuComJobProducerUDS( final EcuComDiagLogicalLinkUDS parentLogicalLink ) {
		this.logicalLink = parentLogicalLink;
	}
	
	
	/**
	 * Nothing is cached, so two calls give two separate jobs.
	 */
	public ReadECUIdentification2 createReadECUIdentification2() throws EcuComException {
		return new ReadECUIdentification2( this.logicalLink );
	}
	
	public SendRaw createSendRaw() throws EcuComException {
		return new SendRaw( this.logicalLink );
	}

}
