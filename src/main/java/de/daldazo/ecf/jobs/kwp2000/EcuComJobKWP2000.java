package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.EcuComJob;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * 
 * <h1>EcuComJobKWP2000</h1>
 * Basisklasse für alle KWP2000-Jobs.<br>
 * Setzt den im Konstruktor übergebenen <i>LogicalLink</i> und implementiert die Hilfsmethoden getLogicalLink(), getServiceID() und getResponseID().
 *
 */
public class EcuComJobKWP2000 extends EcuComJob {

	public EcuComJobKWP2000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Liefert den Logical-Link, auf dem der Job ausgeführt wird.
	 * 
	 * @return KWP2000-Logical-Link
	 */
	public EcuComDiagLogicalLinkKWP2000 getLogicalLink() {
		// The cast relies on the constructor, which only accepts a KWP2000 link.
		return (EcuComDiagLogicalLinkKWP2000) getParentLogicalLink();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getServiceID() {
		// Both IDs come from the shared link. They reflect the last service sent on that link,
		// which need not be one sent by this job.
		return getLogicalLink().getLastServiceID();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getResponseID() {
		return getLogicalLink().getLastResponseID();
	}

}
