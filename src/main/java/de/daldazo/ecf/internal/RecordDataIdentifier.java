package de.daldazo.ecf.internal;

/**
 * Fields are assigned only in the constructor and have no setters. The name is stored without any
 * check, including null.
 */
public class RecordDataIdentifier {

	/** Contains RDI, e.g. 0x22 */
	private int rdi;
	/** Contains Subfunction, e.g 0x01 */
	private int sub;
	/** Contains the name of the identifier */
	private String name;

	/**
	 * Initialization contains current RDI, SUB and name
	 */
	public RecordDataIdentifier(int rdi, int sub, String name) {
		this.rdi = rdi;
		this.sub = sub;
		this.name = name;
	}

	/**
	 * Returns current name
	 * 
	 * @return String as name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns current RDI
	 * 
	 * @return int as RDI
	 */
	public int getRdi() {
		return rdi;
	}

	/**
	 * Returns current SUB
	 * 
	 * @return int as SUB
	 */
	public int getSub() {
		return sub;
	}

}
