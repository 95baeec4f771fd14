// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import asam.d.MCDAccessKey;

/**
 * The access key of a location: 257 a base variant, 258 an ECU variant, 259 a functional group;
 * it names that one location.
 */
public class MCDAccessKeyImp implements MCDAccessKey {

	private final int locationType;
	private final String name;

	MCDAccessKeyImp(int locationType, String name) {
		this.locationType = locationType;
		this.name = name;
	}

	@Override
	public int getLocationType() {
		return locationType;
	}

	@Override
	public String getEcuBaseVariant() {
		return locationType == 257 ? name : "";
	}

	@Override
	public String getEcuVariant() {
		return locationType == 258 ? name : "";
	}

	@Override
	public String getFunctionalGroup() {
		return locationType == 259 ? name : "";
	}

	@Override
	public String getString() {
		return (locationType == 257 ? "[EcuBaseVariant]" : locationType == 258 ? "[EcuVariant]" : "[FunctionalGroup]")
				+ name;
	}
}
