// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import asam.d.MCDConstraint;
import asam.d.MCDDbParameter;
import asam.d.MCDDbParameters;
import asam.d.MCDDbRequest;
import asam.d.MCDDbRequestParameter;
import asam.d.MCDDbRequestParameters;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDDbTable;
import asam.d.MCDDbTableParameter;
import asam.d.MCDException;
import asam.d.MCDInterval;
import asam.d.MCDTextTableElement;
import asam.d.MCDTextTableElements;
import asam.d.MCDValue;
import asam.d.MCDValues;

/**
 * A request or response parameter of the database, as the vehicle file declares it. The
 * parameters beside it (the top level of its request) give a table its key parameter.
 */
public class MCDDbParameterImp extends NamedImp implements MCDDbRequestParameter, MCDDbResponseParameter {

	private final VehicleFile.Param data;
	private final List<VehicleFile.Param> topLevel;

	MCDDbParameterImp(VehicleFile.Param data, List<VehicleFile.Param> topLevel) {
		super(data.name, data.name, "");
		this.data = data;
		this.topLevel = topLevel;
	}

	private static MCDException notAvailable() {
		return MCDExceptionImp.error("not available in this stand-in");
	}

	@Override
	public MCDDbParameters getDbParameters() {
		final Map<String, MCDDbParameter> children = new LinkedHashMap<>();
		for (VehicleFile.Param child : data.children) {
			children.put(child.name, new MCDDbParameterImp(child, topLevel));
		}
		return CollectionImp.of(new CollectionImp.DbParameters(), children);
	}

	/** The rows of a table: its children, each found by the key text it stands for. */
	@Override
	public MCDDbTable getDbTable() throws MCDException {
		if (data.type != 23) {
			throw MCDExceptionImp.error("parameter " + data.name + " is no table");
		}
		return () -> key -> {
			for (VehicleFile.Param row : data.children) {
				if (row.defaultValue != null && row.defaultValue.equals(key.getValueAsString())) {
					return new Row(row);
				}
			}
			throw MCDExceptionImp.error("table " + data.name + " has no row for key '" + key.getValueAsString() + "'");
		};
	}

	/** A table's key parameter: the parameter of its request that the table's default names. */
	@Override
	public MCDDbParameter getDbTableKeyParam() throws MCDException {
		for (VehicleFile.Param p : topLevel) {
			if (data.type == 23 && p.name.equals(data.defaultValue)) {
				return new MCDDbParameterImp(p, topLevel);
			}
		}
		throw MCDExceptionImp.error("parameter " + data.name + " has no table key");
	}

	@Override
	public MCDValue getDefaultValue() throws MCDException {
		if (data.defaultValue == null) {
			throw MCDExceptionImp.error("parameter " + data.name + " has no default value");
		}
		return MCDRequestParameterImp.valueOf(data, data.defaultValue);
	}

	@Override
	public int getParameterType() {
		return data.type;
	}

	@Override
	public String getSemantic() {
		return "";
	}

	@Override
	public boolean isConstant() {
		return false;
	}

	@Override
	public MCDTextTableElements getTextTableElements() throws MCDException {
		if (data.type != 18) {
			throw MCDExceptionImp.error("parameter " + data.name + " has no text table");
		}
		final Map<String, MCDTextTableElement> elements = new LinkedHashMap<>();
		for (String text : data.texts.keySet()) {
			elements.put(text, new TextTableElement(text));
		}
		return CollectionImp.of(new CollectionImp.TextTableElements(), elements);
	}

	/** A field's minimum number of elements: those it declares. */
	@Override
	public int getMinLength() {
		return data.type == 15 ? data.children.size() : 0;
	}

	@Override public MCDConstraint getInternalConstraint() throws MCDException { throw notAvailable(); }
	@Override public MCDValues getKeys() throws MCDException { throw notAvailable(); }

	/** An element of a text table, named by its text. */
	static final class TextTableElement extends NamedImp implements MCDTextTableElement {
		TextTableElement(String text) {
			super(text, text, "");
		}

		@Override
		public MCDInterval getInterval() throws MCDException {
			throw notAvailable();
		}
	}

	/** The request of a database primitive: its declared parameters. */
	static final class Request extends NamedImp implements MCDDbRequest {
		private final List<VehicleFile.Param> declarations;

		Request(String primitiveName, List<VehicleFile.Param> declarations) {
			super(primitiveName, primitiveName, "");
			this.declarations = declarations;
		}

		@Override
		public MCDDbRequestParameters getDbRequestParameters() {
			final Map<String, MCDDbRequestParameter> params = new LinkedHashMap<>();
			for (VehicleFile.Param p : declarations) {
				params.put(p.name, new MCDDbParameterImp(p, declarations));
			}
			return CollectionImp.of(new CollectionImp.DbRequestParameters(), params);
		}
	}

	/** A row of a table. */
	private static final class Row extends NamedImp implements MCDDbTableParameter {
		Row(VehicleFile.Param row) {
			super(row.name, row.name, "");
		}
	}
}
