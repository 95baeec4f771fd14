// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import asam.d.MCDDbLogicalLink;

/**
 * A logical link of the vehicle file; its location is its base variant, or its functional group
 * for a functional link.
 */
public class MCDDbLogicalLinkImp extends NamedImp implements MCDDbLogicalLink {

	private final VehicleFile.Link data;
	private final MCDDbLocationImp location;

	MCDDbLogicalLinkImp(VehicleFile.Link data) {
		super(data.name, data.name, data.name);
		this.data = data;
		this.location = new MCDDbLocationImp(data, data.functional
				? new MCDAccessKeyImp(259, data.baseVariant)
				: new MCDAccessKeyImp(257, data.baseVariant));
	}

	VehicleFile.Link getData() {
		return data;
	}

	@Override
	public MCDDbLocationImp getDbLocation() {
		return location;
	}
}
