/*
 * Creates the jobs for one UDS logical link. Each create method builds a new object on the link
 * stored by the constructor, so callers get independent instances. For example, CheckFlashSessions
 * keeps its own request and its own response list, and CheckTesterPresent keeps its own request.
 */
package de.daldazo.ecf.jobs.uds;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.ecf.services.uds.RawService;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

public class EcuComMcdJobProducerUDS {

	private final EcuComDiagLogicalLinkUDS logicalLink;
	
	public EcuComMcdJobProducerUDS( final EcuComDiagLogicalLinkUDS parentLogicalLink ) {
		this.logicalLink = parentLogicalLink;
	}
	
	
	public CheckFlashSessions createCheckFlashSessions() throws EcuComException {
		return new CheckFlashSessions( this.logicalLink );
	}

	public FlashEcu createFlashEcu() throws EcuComException {
		return new FlashEcu( this.logicalLink );
	}

	public PreDataSet createPreDataSet() throws EcuComException {
		return new PreDataSet( this.logicalLink );
	}

	public ReadVehicleIdentificationNumber createReadVehicleIdentificationNumber() throws EcuComException {
		return new ReadVehicleIdentificationNumber( this.logicalLink );
	}

	public CheckTesterPresent createCheckTesterPresent() throws EcuComException {
		return new CheckTesterPresent( this.logicalLink );
	}

	/**
	 * This returns a RawService rather than a job subclass. It is the same class that
	 * CheckTesterPresent falls back to when it sends the bytes 0x3E 0x00 itself.
	 */
	public RawService createRawService() throws EcuComException {
		return new RawService( this.logicalLink );
	}

	public ReadECUIdentificationUDS createReadECUIdentificationUDS() throws EcuComException {
		return new ReadECUIdentificationUDS(logicalLink);
	}
	
}
