// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import asam.d.MCDDbParameter;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDTextTableElement;
import asam.d.MCDValue;

/**
 * A response parameter decoded from the bytes of a response PDU as the vehicle file declares it.
 * A coded value that its text table does not list gives an error, its value is then the coded
 * bytes as text.
 */
public class MCDResponseParameterImp extends NamedImp implements MCDResponseParameter {

	private final VehicleFile.Param data;
	private final List<VehicleFile.Param> topLevel;
	private final MCDValueImp value;
	private final List<MCDResponseParameterImp> children;
	private final MCDError error;

	private MCDResponseParameterImp(VehicleFile.Param data, List<VehicleFile.Param> topLevel, byte[] bytes,
			List<MCDResponseParameterImp> children) {
		super(data.name, data.name, "");
		this.data = data;
		this.topLevel = topLevel;
		this.children = children;
		this.value = children == null ? value(data, bytes) : null;
		this.error = data.type == 18 && !data.texts.containsKey(value.getValueAsString())
				? MCDExceptionImp.error("coded value " + value.getValueAsString() + " of " + data.name
						+ " is not in its text table").getError()
				: null;
	}

	/**
	 * The parameters present in pdu[start, end): those whose prefix the PDU starts with and whose
	 * bytes lie within the range; length 0 reaches to the end of the range. A field repeats its
	 * first child (its element) for as long as the bytes last.
	 */
	static List<MCDResponseParameterImp> decode(List<VehicleFile.Param> params, byte[] pdu, int start, int end) {
		return decode(params, params, pdu, start, end);
	}

	private static List<MCDResponseParameterImp> decode(List<VehicleFile.Param> params, List<VehicleFile.Param> topLevel,
			byte[] pdu, int start, int end) {
		final List<MCDResponseParameterImp> result = new ArrayList<>();
		for (VehicleFile.Param p : params) {
			final int from = start + p.position;
			final int to = p.length > 0 ? from + p.length : end;
			if (!VehicleFile.hex(pdu).startsWith(p.prefix) || from > end || to > end) {
				continue;
			}
			List<MCDResponseParameterImp> children = null;
			if (p.type == 15) {
				children = new ArrayList<>();
				final VehicleFile.Param element = p.children.get(0);
				for (int at = from; at + element.position + Math.max(element.length, 1) <= to; at += element.length) {
					children.addAll(decode(Collections.singletonList(element), topLevel, pdu, at, to));
					if (element.length == 0) {
						break;
					}
				}
			} else if (p.type == 17 || p.type == 23) {
				children = decode(p.children, topLevel, pdu, from, to);
			}
			result.add(new MCDResponseParameterImp(p, topLevel, Arrays.copyOfRange(pdu, from, to), children));
		}
		return result;
	}

	/** The value of the coded bytes, in the parameter's data type. */
	private static MCDValueImp value(VehicleFile.Param data, byte[] bytes) {
		switch (data.type) {
		case 1:
		case 14:
			return new MCDValueImp(data.type, new String(bytes, StandardCharsets.ISO_8859_1));
		case 2:
		case 3:
			return new MCDValueImp(data.type, bytes);
		case 4:
			return new MCDValueImp(4, Float.intBitsToFloat(new BigInteger(1, bytes).intValue()));
		case 5:
			return new MCDValueImp(5, Double.longBitsToDouble(new BigInteger(1, bytes).longValue()));
		case 18:
			for (Map.Entry<String, String> text : data.texts.entrySet()) {
				if (text.getValue().equals(VehicleFile.hex(bytes))) {
					return new MCDValueImp(14, text.getKey());
				}
			}
			return new MCDValueImp(14, VehicleFile.hex(bytes));
		case 12:
			return new MCDValueImp(12, new BigInteger(1, bytes));
		case 6:
		case 7:
		case 8:
		case 9:
			return new MCDValueImp(data.type, bytes.length == 0 ? 0L : new BigInteger(bytes).longValue());
		default:
			return new MCDValueImp(data.type, new BigInteger(1, bytes).longValue());
		}
	}

	@Override
	public MCDValue getValue() throws MCDException {
		if (value == null) {
			throw MCDExceptionImp.error("parameter " + data.name + " has no value");
		}
		return value;
	}

	@Override
	public MCDResponseParameters getParameters() {
		final CollectionImp.ResponseParameters result = new CollectionImp.ResponseParameters();
		for (MCDResponseParameterImp p : children == null ? Collections.<MCDResponseParameterImp>emptyList() : children) {
			result.add(p.getShortName(), p);
		}
		return result;
	}

	@Override
	public MCDTextTableElement getTextTableElement() throws MCDException {
		if (data.type != 18 || error != null) {
			throw MCDExceptionImp.error("parameter " + data.name + " has no text table element");
		}
		return new MCDDbParameterImp.TextTableElement(value.getValueAsString());
	}

	@Override
	public boolean hasError() {
		return error != null;
	}

	@Override
	public MCDError getError() {
		return error;
	}

	@Override
	public MCDDbParameter getDbObject() {
		return new MCDDbParameterImp(data, topLevel);
	}

	@Override
	public int getType() {
		return data.type;
	}

	@Override
	public String getUnitTextID_NSF() {
		return "";
	}

	/** 0x0602 the value is valid, 0x0607 its coded value has no physical one. */
	@Override
	public int getValueRangeInfo() {
		return error == null ? 0x0602 : 0x0607;
	}
}
