/*
 * Wraps one MCDValue from the diagnostic API and reads it as Java types, keeping the error of the
 * latest operation instead of throwing. Typed getters call the matching API getter and, on an
 * MCDException, log it, store an EcuComDiagError and return null. getValueType maps the MCD data
 * type code once to a value-type code, which getValue uses to pick a typed getter; the getValueAs*
 * methods then convert that result into a number type. The EcuComDiagValue subclass reaches
 * diagError through protected accessors, so reads and writes overwrite the same last-error slot.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDValue;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;

import java.math.BigInteger;

import javax.annotation.CheckForNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese Klasse stellt einen Wert eines ECU-Parameters dar, der aus der MCDValue in der Api ermittelt wird.
 */
public class EcuComDiagValueReadOnly implements IEcuComDiagValueReadOnly {

	private static final Log		LOG				= LogFactory.getLog(EcuComDiagValueReadOnly.class);

	/**
	 * Das hier verwaltete Api-Diagnoseobjekt.
	 */
	private MCDValue				mcdValueReference	= null;

	/**
	 * Cached result of getValueType; -1 means not yet resolved or not mappable, in which case the
	 * next call queries the API again.
	 */
	private int						diagValueType;
	
	/**
	 * Modell für die Behandlung von Laufzeitfehlern in diesem Objekt.
	 */
	private EcuComDiagError			diagError;
	
	/**
	 * Range information passed by the caller, or 1538 from the one-argument constructor; it is
	 * only stored and returned here.
	 */
	private final int valueRangeInfo;

	/**
	 * Konstruktor für dieses Objekt.<br>
	 * Es wird angenommen, dass die zuzuordnende MCDValue bereits existiert.
	 * 
	 * @param mcdValueRef
	 *            zuzuordnende MCDValue.
	 * @throws EcuComProgramViolationException
	 */
	public EcuComDiagValueReadOnly(final MCDValue mcdValueRef) throws EcuComException {

		// Rejected with code 1001, so the getters can use the reference without their own null
		// checks.
		if (mcdValueRef == null) {
			throw new EcuComProgramViolationException("Ungueltiges MCDValue-Argument uebergeben (null)",
					1001);
		}
		mcdValueReference = mcdValueRef;
		diagValueType = -1;
		diagError = null;
		this.valueRangeInfo = 1538;
	}
		
	public EcuComDiagValueReadOnly(final MCDValue mcdValueRef, int valueRangeInfo) throws EcuComException {

		if (mcdValueRef == null) {
			throw new EcuComProgramViolationException("Ungueltiges MCDValue-Argument uebergeben (null)",
					1001);
		}
		mcdValueReference = mcdValueRef;
		diagValueType = -1;
		diagError = null;
		this.valueRangeInfo = valueRangeInfo;
	}

	MCDValue getMcdValue() {
		return mcdValueReference;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BigInteger getBigInteger() {
		// Each getter clears the error first, so getLastError reflects only the most recent call.
		diagError = null;
		try {
			// Read through getUint64 without checking the data type first.
			return mcdValueReference.getUint64();
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}

	public byte[] getBitfield() {
		diagError = null;
		try {
			return mcdValueReference.getBitfield();
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@CheckForNull
	public Boolean getBoolean() {
		diagError = null;
		try {
			return mcdValueReference.getBoolean();
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}

	@Override
	public Byte getByte() {
		diagError = null;
		try {
			return mcdValueReference.getInt8();
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}

	/**
	 * @return the bytefield
	 */
	public byte[] getBytefield() {
		diagError = null;
		try {
			return mcdValueReference.getBytefield();
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Double getDouble() {
		diagError = null;
		try {
			return mcdValueReference.getFloat64();
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Float getFloat() {
		diagError = null;
		try {
			return mcdValueReference.getFloat32();
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getInteger() {
		diagError = null;
		try {
			// Accepts codes 7 and 10, the same codes getValueType maps to value type 8; any other
			// code logs an error and returns null without setting diagError, so isErrorOccurred
			// stays false.
			if (mcdValueReference.getDataType() == 7) {
				return mcdValueReference.getInt32();
			} else if (mcdValueReference.getDataType() == 10) {
				return mcdValueReference.getUint16();
			} else {
				LOG.error(" Datentyp ist nicht EcuComDiagValueType.INTEGER");
				return null;
			}
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long getLong() {
		diagError = null;
		try {
			// Codes 8 and 11, matching value type 9 in getValueType; other codes log and return
			// null with no error recorded.
			if (mcdValueReference.getDataType() == 8) {
				return mcdValueReference.getInt64();
			} else if (mcdValueReference.getDataType() == 11) {
				return mcdValueReference.getUint32();
			} else {
				LOG.error(" Datentyp ist nicht EcuComDiagValueType.INTEGER");
				return null;
			}
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Short getShort() {
		diagError = null;
		try {
			// Codes 6 and 13, matching value type 10.
			if (mcdValueReference.getDataType() == 6) {
				return mcdValueReference.getInt16();
			} else if (mcdValueReference.getDataType() == 13) {
				return mcdValueReference.getUint8();
			} else {
				LOG.error(" Datentyp ist nicht EcuComDiagValueType.SHORT");
				return null;
			}
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}

	public String getString() {
		diagError = null;
		try {
			// Code 1 is read through the API's string conversion and code 14 through
			// getUnicode2string; both map to value type 11.
			if (mcdValueReference.getDataType() == 1) {
				return mcdValueReference.getValueAsString();
			} else if (mcdValueReference.getDataType() == 14) {
				return mcdValueReference.getUnicode2string();
			} else {
				LOG.error(" Datentyp ist nicht EcuComDiagValueType.STRING");
				return null;
			}
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue() {

		// Dispatches on the cached value type, so e.g. data type 19 gives value type 3 and a
		// Boolean from getBoolean; an unmapped type (-1) and value type 17 give null.
		switch (getValueType()) {
		case 1:
			return getBigInteger();
		case 2:
			return getBitfield();
		case 3:
			return getBoolean();
		case 4:
			return getByte();
		case 5:
			return getBytefield();
		case 6:
			return getDouble();
		case 7:
			return getFloat();
		case 8:
			return getInteger();
		case 9:
			return getLong();
		case 10:
			return getShort();
		case 11:
			return getString();
		case 17:
			return null;
		// Value type 18 also reads as a Long, but getLong still requires data type 8 or 11.
		case 18:
			return getLong();
		default:
			return null;
		}
	}

	public BigInteger getValueAsBigInteger() {

		// A BigInteger passes through unchanged and any other Number goes through longValue, e.g.
		// Double 3.7 becomes 3; Boolean, String and byte arrays give null.
		final Object value = getValue();
		if (value != null) {
			if (value instanceof BigInteger) {
				return (BigInteger) value;
			}
			if (value instanceof Number) {
				return BigInteger.valueOf(((Number) value).longValue());
			}
		}

		return null;
	}

	public Double getValueAsDouble() {

		final Object value = getValue();
		if ((value != null) && (value instanceof Number)) {
			return ((Number) value).doubleValue();
		}

		return null;
	}

	public Float getValueAsFloat() {

		final Object value = getValue();
		if ((value != null) && (value instanceof Number)) {
			return ((Number) value).floatValue();
		}

		return null;
	}

	public Integer getValueAsInteger() {

		final Object value = getValue();
		// Narrowing follows Number.intValue, so a Long 4294967301 becomes 5; non-numeric values
		// and failed reads give null.
		if ((value != null) && (value instanceof Number)) {
			return ((Number) value).intValue();
		}

		return null;
	}

	public Long getValueAsLong() {

		final Object value = getValue();
		if ((value != null) && (value instanceof Number)) {
			return ((Number) value).longValue();
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getValueAsString() {
		// Neither clears nor sets diagError; a failed conversion is only logged and yields an
		// empty string.
		try {
			return mcdValueReference.getValueAsString();
		} catch (MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
		}
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getValueType() {
		// Once a type has been mapped it is reused without another API call, and the error state
		// is left untouched on that path.
		if (diagValueType != -1) {
			return diagValueType;
		}

		diagError = null;
		try {
			// maps the MCD data type to the value type used by getValue()
			switch (mcdValueReference.getDataType()) {
			case 2:
				diagValueType = 2;
				break;
			case 3:
				diagValueType = 5;
				break;
			case 4:
				diagValueType = 7;
				break;
			case 5:
				diagValueType = 6;
				break;
			case 6:
			case 13:
				diagValueType = 10;
				break;
			case 7:
			case 10:
				diagValueType = 8;
				break;
			case 8:
			case 11:
				diagValueType = 9;
			       break;
			case 9:
				diagValueType = 4;
				break;
			case 12:
				diagValueType = 1;
				break;
			case 19:
				diagValueType = 3;
				break;
			case 1:
			case 14:
                diagValueType = 11;
				break;
			// Codes not listed leave -1, which getValue turns into null.
			default:
				diagValueType = -1;
			}
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			diagError = new EcuComDiagError(ex);
			// Resetting to -1 keeps the failure uncached, so the type is asked for again on the
			// next call.
			diagValueType = -1;
		}

		return diagValueType;
	}

	public IEcuComDiagError getLastError() {
		return diagError;
	}

	public boolean isErrorOccurred() {
		// True when the last getter, setter or type lookup recorded an error, or when toString
		// recorded one while none was set.
		return (diagError == null) ? false : true;
	}

	 public int getValueRangeInfo() {
		 return valueRangeInfo;
	 }
	 
	/**
	 * @return the diagError
	 */
	protected EcuComDiagError getDiagError() {
		return diagError;
	}

	/**
	 * @param diagError
	 *            the diagError to set
	 */
	protected void setDiagError(EcuComDiagError diagError) {
		this.diagError = diagError;
	}

	/**
	 * @return the mcdValueReference
	 */
	protected MCDValue getMcdValueReference() {
		return mcdValueReference;
	}

	/**
	 * @param mcdValueReference
	 *            the mcdValueReference to set
	 */
	protected void setMcdValueReference(MCDValue mcdValueReference) {
		this.mcdValueReference = mcdValueReference;
	}

	@Override
	public final String toString() {
		try {
			return mcdValueReference.getValueAsString();
	}
		catch (MCDException ex) {
			// An error already recorded by an earlier operation is kept rather than overwritten,
			// and failures show as the text <ERROR>.
			if (getLastError() == null) {
				setDiagError(new EcuComDiagError(ex));
			}
			return "<ERROR>";
		}
	}
}
