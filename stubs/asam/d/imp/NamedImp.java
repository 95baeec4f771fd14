// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import asam.d.MCDDbObject;

/**
 * Base of the named objects: short name, long name and description.
 */
public class NamedImp implements MCDDbObject {

	private final String shortName;
	private final String longName;
	private final String description;

	NamedImp(String shortName, String longName, String description) {
		this.shortName = shortName;
		this.longName = longName;
		this.description = description;
	}

	@Override
	public String getShortName() {
		return shortName;
	}

	@Override
	public String getLongName() {
		return longName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getLongNameID() {
		return "";
	}

	@Override
	public int getObjectType() {
		return 0;
	}

	@Override
	public String toString() {
		return shortName;
	}
}
