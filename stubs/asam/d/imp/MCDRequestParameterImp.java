// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import asam.d.MCDDbParameter;
import asam.d.MCDException;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDValue;

/**
 * A request parameter with its value; getValue gives a copy, setValue takes one. A parameter that
 * the vehicle file declares writes its coded value into the request PDU at its position; a
 * structure or field its children, a table the children of the row its key parameter selects.
 */
public class MCDRequestParameterImp extends NamedImp implements MCDRequestParameter {

	private MCDValue value;
	private final VehicleFile.Param data;
	private final MCDRequestImp request;
	private final List<MCDRequestParameterImp> children = new ArrayList<>();
	private final Map<String, List<MCDRequestParameterImp>> rows = new LinkedHashMap<>();

	MCDRequestParameterImp(String shortName, MCDValue value) {
		super(shortName, shortName, shortName);
		this.value = value;
		this.data = null;
		this.request = null;
	}

	/** A parameter the vehicle file declares, with its default value (if any) set. */
	MCDRequestParameterImp(VehicleFile.Param data, MCDRequestImp request) throws MCDException {
		super(data.name, data.name, "");
		this.data = data;
		this.request = request;
		this.value = data.defaultValue != null && data.type != 17 && data.type != 23 ? valueOf(data, data.defaultValue) : null;
		for (VehicleFile.Param child : data.children) {
			if (data.type == 23) {
				final List<MCDRequestParameterImp> row = new ArrayList<>();
				for (VehicleFile.Param rowChild : child.children) {
					row.add(new MCDRequestParameterImp(rowChild, request));
				}
				rows.put(child.defaultValue, row);
			} else {
				children.add(new MCDRequestParameterImp(child, request));
			}
		}
	}

	/** A value of the parameter's data type (a text-table text is a unicode string) read from text. */
	static MCDValueImp valueOf(VehicleFile.Param data, String text) throws MCDException {
		final MCDValueImp v = new MCDValueImp(data.type == 18 ? 14 : data.type, null);
		v.setValueAsString(text);
		return v;
	}

	/**
	 * The coded bytes of a value: numbers big-endian, texts and fields as their bytes (filled up
	 * with blanks or zeros to a fixed length), a text-table text as its entry's bytes.
	 */
	static byte[] coded(VehicleFile.Param data, MCDValue v) throws MCDException {
		final String text = v.getValueAsString();
		try {
			switch (data.type) {
			case 1:
			case 14:
				return fit(text.getBytes(StandardCharsets.ISO_8859_1), data.length, (byte) ' ');
			case 2:
			case 3:
				return fit(v.getBytefield(), data.length, (byte) 0);
			case 4:
				return number(Float.floatToIntBits(Float.parseFloat(text)), 4);
			case 5:
				return number(Double.doubleToLongBits(Double.parseDouble(text)), 8);
			case 18:
				if (!data.texts.containsKey(text)) {
					throw MCDExceptionImp.error("'" + text + "' is not in the text table of " + data.name);
				}
				return VehicleFile.bytes(data.texts.get(text));
			default:
				return number(new BigInteger(text.trim()).longValue(), data.length == 0 ? 4 : data.length);
			}
		} catch (NumberFormatException e) {
			throw MCDExceptionImp.error("'" + text + "' is no value of parameter " + data.name);
		}
	}

	private static byte[] number(long n, int length) {
		final byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[length - 1 - i] = (byte) (n >>> (8 * i));
		}
		return b;
	}

	private static byte[] fit(byte[] bytes, int length, byte fill) {
		if (length == 0) {
			return bytes;
		}
		final byte[] b = Arrays.copyOf(bytes, length);
		Arrays.fill(b, Math.min(bytes.length, length), length, fill);
		return b;
	}

	/**
	 * Writes the coded value, or the children's, into the PDU at the offset plus the parameter's
	 * position; the PDU grows where needed. A parameter without a value writes nothing.
	 */
	byte[] encode(byte[] pdu, int offset) throws MCDException {
		if (data == null) {
			return pdu;
		}
		final int at = offset + data.position;
		byte[] result = pdu;
		for (MCDRequestParameterImp child : currentChildren()) {
			result = child.encode(result, at);
		}
		if (value == null || data.type == 15 || data.type == 17 || data.type == 23) {
			return result;
		}
		final byte[] c = coded(data, value);
		if (result.length < at + c.length) {
			result = Arrays.copyOf(result, at + c.length);
		}
		System.arraycopy(c, 0, result, at, c.length);
		return result;
	}

	/** The children; for a table those of the row that its key parameter's value selects. */
	private List<MCDRequestParameterImp> currentChildren() throws MCDException {
		if (data.type != 23) {
			return children;
		}
		final String key = request.getRequestParameters().getItemByName(data.defaultValue).getValue().getValueAsString();
		final List<MCDRequestParameterImp> row = rows.get(key);
		if (row == null) {
			throw MCDExceptionImp.error("table " + data.name + " has no row for key '" + key + "'");
		}
		return row;
	}

	@Override
	public MCDValue getValue() throws MCDException {
		if (value == null) {
			throw MCDExceptionImp.error("parameter " + getShortName() + " has no value");
		}
		return MCDValueImp.copy(value);
	}

	/** A declared parameter takes only a value that it can code. */
	@Override
	public void setValue(MCDValue value) throws MCDException {
		final MCDValue v = MCDValueImp.copy(value);
		if (data != null) {
			coded(data, v);
		}
		this.value = v;
	}

	@Override
	public MCDValue createValue() throws MCDException {
		if (data != null) {
			return new MCDValueImp(data.type == 18 ? 14 : data.type, null);
		}
		return new MCDValueImp(value.getDataType(), null);
	}

	private static MCDException notAvailable() {
		return MCDExceptionImp.error("not available in this stand-in");
	}

	private VehicleFile.Param declared() throws MCDException {
		if (data == null) {
			throw notAvailable();
		}
		return data;
	}

	/** A field gets the given number of elements more, each a copy of its last one after it. */
	@Override
	public void addParameters(int count) throws MCDException {
		if (declared().type != 15 || data.children.isEmpty()) {
			throw MCDExceptionImp.error("parameter " + data.name + " is no field");
		}
		for (int i = 0; i < count; i++) {
			final VehicleFile.Param last = children.get(children.size() - 1).data;
			final VehicleFile.Param next = new VehicleFile.Param();
			next.name = last.name;
			next.type = last.type;
			next.position = last.position + last.length;
			next.length = last.length;
			next.defaultValue = last.defaultValue;
			next.texts.putAll(last.texts);
			next.children.addAll(last.children);
			children.add(new MCDRequestParameterImp(next, request));
		}
	}

	@Override
	public MCDRequestParameters getParameters() throws MCDException {
		declared();
		final CollectionImp.RequestParameters result = new CollectionImp.RequestParameters();
		for (MCDRequestParameterImp p : currentChildren()) {
			result.add(p.getShortName(), p);
		}
		return result;
	}

	@Override
	public MCDDbParameter getDbObject() throws MCDException {
		return new MCDDbParameterImp(declared(), request.getDeclarations());
	}

	@Override
	public int getType() throws MCDException {
		return declared().type;
	}

	@Override
	public String getUnitTextID_NSF() throws MCDException {
		declared();
		return "";
	}

	/** 0x0602: the value is valid. */
	@Override
	public int getValueRangeInfo() throws MCDException {
		declared();
		return 0x0602;
	}

	/** A comparam's coded value is its value (a plain number, bytes or text). */
	@Override
	public MCDValue getCodedValue() throws MCDException {
		if (data != null) {
			throw notAvailable();
		}
		return getValue();
	}

	@Override
	public void setCodedValue(MCDValue value) throws MCDException {
		if (data != null) {
			throw notAvailable();
		}
		setValue(value);
	}
}
