// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.imp;

import java.math.BigInteger;

import asam.d.MCDException;
import asam.d.MCDValue;

/**
 * A value: its data type and what was given to it. A setter also sets the data type it stands
 * for (1 ASCII string, 2 bit field, 3 byte field, 4 float32, 5 float64, 6 int16, 7 int32, 8 int64,
 * 9 int8, 10 uint16, 11 uint32, 12 uint64, 13 uint8, 14 unicode string, 19 boolean).
 */
public class MCDValueImp implements MCDValue {

	private int dataType;
	private Object value;

	MCDValueImp(int dataType, Object value) {
		this.dataType = dataType;
		this.value = value;
	}

	/** A byte field value. */
	static MCDValueImp bytes(byte[] bytes) {
		return new MCDValueImp(3, bytes);
	}

	/** An ASCII string value. */
	static MCDValueImp ascii(String text) {
		return new MCDValueImp(1, text);
	}

	/** A copy of a value: the same data type and value. */
	static MCDValueImp copy(MCDValue value) throws MCDException {
		final MCDValueImp copy = new MCDValueImp(value.getDataType(), null);
		copy.setValueAsString(value.getValueAsString());
		return copy;
	}

	private Number number() throws MCDException {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		throw MCDExceptionImp.error("value of data type " + dataType + " is not a number");
	}

	private byte[] field() throws MCDException {
		if (value instanceof byte[]) {
			return ((byte[]) value).clone();
		}
		throw MCDExceptionImp.error("value of data type " + dataType + " is not a field");
	}

	private void set(int type, Object newValue) {
		this.dataType = type;
		this.value = newValue;
	}

	@Override
	public void clear() {
		this.value = null;
	}

	@Override
	public int getDataType() {
		return dataType;
	}

	@Override public String getAsciistring() { return getValueAsString(); }
	@Override public String getUnicode2string() { return getValueAsString(); }
	@Override public byte[] getBitfield() throws MCDException { return field(); }
	@Override public byte[] getBytefield() throws MCDException { return field(); }
	@Override public boolean getBoolean() throws MCDException { return number().intValue() != 0; }
	@Override public float getFloat32() throws MCDException { return number().floatValue(); }
	@Override public double getFloat64() throws MCDException { return number().doubleValue(); }
	@Override public short getInt16() throws MCDException { return number().shortValue(); }
	@Override public int getInt32() throws MCDException { return number().intValue(); }
	@Override public long getInt64() throws MCDException { return number().longValue(); }
	@Override public byte getInt8() throws MCDException { return number().byteValue(); }
	@Override public int getUint16() throws MCDException { return number().intValue(); }
	@Override public long getUint32() throws MCDException { return number().longValue(); }
	@Override public BigInteger getUint64() throws MCDException { return new BigInteger(number().toString()); }
	@Override public short getUint8() throws MCDException { return number().shortValue(); }

	@Override public void setAsciistring(String v) { set(1, v); }
	@Override public void setBitfield(byte[] v) { set(2, v.clone()); }
	@Override public void setBytefield(byte[] v) { set(3, v.clone()); }
	@Override public void setFloat32(float v) { set(4, v); }
	@Override public void setFloat64(double v) { set(5, v); }
	@Override public void setInt16(short v) { set(6, v); }
	@Override public void setInt32(int v) { set(7, v); }
	@Override public void setInt64(long v) { set(8, v); }
	@Override public void setInt8(byte v) { set(9, v); }
	@Override public void setUint16(int v) { set(10, v); }
	@Override public void setUint32(long v) { set(11, v); }
	@Override public void setUint64(BigInteger v) { set(12, v); }
	@Override public void setUint8(short v) { set(13, v); }
	@Override public void setUnicode2string(String v) { set(14, v); }
	@Override public void setBoolean(boolean v) { set(19, v); }

	/**
	 * Fields are written as hex bytes ("58 01"), everything else as its plain text; an empty
	 * value gives "".
	 */
	@Override
	public String getValueAsString() {
		if (value == null) {
			return "";
		}
		if (value instanceof byte[]) {
			return VehicleFile.hex((byte[]) value);
		}
		return value.toString();
	}

	/**
	 * Reads the text for the value's own data type, written as getValueAsString writes it.
	 */
	@Override
	public void setValueAsString(String text) throws MCDException {
		try {
			switch (dataType) {
			case 2:
			case 3:
				value = VehicleFile.bytes(text);
				break;
			case 4:
				value = Float.parseFloat(text.trim());
				break;
			case 5:
				value = Double.parseDouble(text.trim());
				break;
			case 6:
				value = Short.parseShort(text.trim());
				break;
			case 7:
			case 10:
				value = Integer.parseInt(text.trim());
				break;
			case 8:
			case 11:
				value = Long.parseLong(text.trim());
				break;
			case 9:
				value = Byte.parseByte(text.trim());
				break;
			case 12:
				value = new BigInteger(text.trim());
				break;
			case 13:
				value = Short.parseShort(text.trim());
				break;
			case 19:
				value = Boolean.parseBoolean(text.trim());
				break;
			default:
				value = text;
			}
		} catch (NumberFormatException e) {
			throw MCDExceptionImp.error("'" + text + "' is no value of data type " + dataType);
		}
	}

	@Override
	public String toString() {
		return getValueAsString();
	}
}
