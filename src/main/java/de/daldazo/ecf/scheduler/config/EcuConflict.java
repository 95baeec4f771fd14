package de.daldazo.ecf.scheduler.config;

import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuConflict;

/**
 * An implementation of IEcuConflict
 */
public class EcuConflict implements IEcuConflict {

	/**
	 * One unordered pair of ECU names. RuleLists matches it both ways, so [A,B] and [B,A] mean the
	 * same conflict.
	 */
	private String ecu1;
	private String ecu2;

	/**
	 * Constructor for EcuConflict
	 * 
	 * @param ecu1
	 *            name of the first Ecu of the conflict
	 * @param ecu2
	 *            name of the second Ecu of the conflict
	 */
	public EcuConflict(String ecu1, String ecu2) {
		this.ecu1 = ecu1;
		this.ecu2 = ecu2;
	}
	
	
	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuConflict#getEcu1()
	 */
	@Override
	public String getEcu1() {
		return this.ecu1;
	}

	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IEcuConflict#getEcu2()
	 */
	@Override
	public String getEcu2() {
		return this.ecu2;
	}

}
