// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.List;
import java.util.Map;

import asam.d.MCDDbDiagTroubleCode;
import asam.d.MCDDbDiagTroubleCodes;
import asam.d.MCDDbSpecialData;
import asam.d.MCDDbSpecialDataElement;
import asam.d.MCDDbSpecialDataGroup;
import asam.d.MCDDbSpecialDataGroupCaption;
import asam.d.MCDDbSpecialDataGroups;
import asam.d.MCDException;

/**
 * A DTC of a link's database with the special data groups that the vehicle file gives it.
 */
public class MCDDbDiagTroubleCodeImp implements MCDDbDiagTroubleCode {

	private final List<VehicleFile.SpecialData> groups;

	MCDDbDiagTroubleCodeImp(List<VehicleFile.SpecialData> groups) {
		this.groups = groups;
	}

	/** The DTCs of a link, by name. */
	static MCDDbDiagTroubleCodes of(VehicleFile.Link data) {
		final TroubleCodes result = new TroubleCodes();
		for (Map.Entry<String, List<VehicleFile.SpecialData>> dtc : data.dtcs.entrySet()) {
			result.add(dtc.getKey(), new MCDDbDiagTroubleCodeImp(dtc.getValue()));
		}
		return result;
	}

	@Override
	public MCDDbSpecialDataGroups getDbSDGs() {
		final Groups result = new Groups();
		for (VehicleFile.SpecialData d : groups) {
			result.add(d.name, new Group(d));
		}
		return result;
	}

	/** A special data group (object type 3240): its caption, if any, and its children. */
	static final class Group extends CollectionImp<MCDDbSpecialData> implements MCDDbSpecialDataGroup, MCDDbSpecialData {
		private final VehicleFile.SpecialData data;

		Group(VehicleFile.SpecialData data) {
			this.data = data;
			for (VehicleFile.SpecialData child : data.children) {
				add(child.name, child.group ? new Group(child) : new Element(child));
			}
		}

		@Override
		public boolean hasCaption() {
			return data.caption != null;
		}

		@Override
		public MCDDbSpecialDataGroupCaption getCaption() throws MCDException {
			if (data.caption == null) {
				throw MCDExceptionImp.error("special data group " + data.name + " has no caption");
			}
			return new Caption(data.caption);
		}

		@Override
		public int getObjectType() {
			return 3240;
		}
	}

	/** A special data element (object type 3242): semantic information and content. */
	static final class Element implements MCDDbSpecialDataElement {
		private final VehicleFile.SpecialData data;

		Element(VehicleFile.SpecialData data) {
			this.data = data;
		}

		@Override
		public String getContent() {
			return data.content;
		}

		@Override
		public String getSemanticInformation() {
			return data.semanticInformation;
		}

		@Override
		public int getObjectType() {
			return 3242;
		}
	}

	/** The caption of a group: its short name is the caption's text. */
	static final class Caption extends NamedImp implements MCDDbSpecialDataGroupCaption {
		Caption(String text) {
			super(text, text, "");
		}
	}

	static final class TroubleCodes extends CollectionImp<MCDDbDiagTroubleCode> implements MCDDbDiagTroubleCodes {
	}

	static final class Groups extends CollectionImp<MCDDbSpecialDataGroup> implements MCDDbSpecialDataGroups {
	}
}
