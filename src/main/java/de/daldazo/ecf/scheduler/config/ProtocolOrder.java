package de.daldazo.ecf.scheduler.config;

import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrder;

import java.util.List;

/**
 * An implementation of IProtocolOrder
 */
public class ProtocolOrder implements IProtocolOrder {

	/**
	 * The order of the entries in protocolList is the protocol order for this ECU.
	 */
	private String ecuName;
	private List<String> protocolList;

	/**
	 * Constructor for a specific Ecu and its protocol order
	 * 
	 * @param ecuName
	 *            name of Ecu, required.
	 * @param protocolList
	 *            List of protocols in their order.
	 */
	public ProtocolOrder(String ecuName, List<String> protocolList) {
		this.ecuName = ecuName;
		// The list is stored by reference, so later changes by the caller alter the order returned
		// here.
		this.protocolList = protocolList;
	}
	
	
	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrder#getEcu()
	 */
	@Override
	public String getEcu() {
		return this.ecuName;
	}

	/* (non-JavaDoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.scheduler.config.IProtocolOrder#getProtocolOrderList()
	 */
	@Override
	public List<String> getProtocolOrderList() {
		return this.protocolList;
	}

}
