package de.daldazo.ecf.scheduler.config;

import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolConflict;

/**
 * An implementation of IProtocolConflict
 */
public class ProtocolConflict implements IProtocolConflict {

	/**
	 * One unordered pair of protocol types. RuleLists matches it both ways, so listing [A,B] also
	 * covers (B,A).
	 */
	private String prot1;
	private String prot2;

	/**
	 * Constructor for ProtocolConflict
	 * 
	 * @param prot1
	 *            first (protocol-)type of protocol-conflict (required)
	 * @param prot2
	 *            second (protocol-)type of protocol-conflict.(required)
	 */
	public ProtocolConflict(String prot1, String prot2) {
		// Both values are compared with equals in RuleLists, so a null here fails there.
		this.prot1 = prot1;
		this.prot2 = prot2;
	}
	
	
	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolConflict#getProtocolConflictType1()
	 */
	@Override
	public String getProtocolConflictType1() {
		return this.prot1;
	}

	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolConflict#getProtocolConflictType2()
	 */
	@Override
	public String getProtocolConflictType2() {
		return this.prot2;
	}

}
