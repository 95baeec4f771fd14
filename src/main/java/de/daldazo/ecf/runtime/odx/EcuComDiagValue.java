/*
 * Adds writing to the read-only diagnostic value wrapper: each setValue overload stores a Java
 * value into the wrapped MCDValue through the setter chosen from the value's MCD data type code.
 * Every setter first clears the shared error state and returns true on success. On an MCDException
 * it logs the exception, records an EcuComDiagError readable through getLastError, and returns
 * false. The int, long and short overloads turn a bit-field target into big-endian bytes and hand
 * them to the byte-array overload.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDValue;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import java.math.BigInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class EcuComDiagValue.
 */
public class EcuComDiagValue extends EcuComDiagValueReadOnly implements	IEcuComDiagValue {

	private static final Log LOG = LogFactory.getLog(EcuComDiagValue.class);

	/**
	 * Instantiates a new ecu com diag value.
	 * 
	 * @param mcdValueReference
	 *            the mcd value reference
	 * @throws EcuComException
	 *             the ecu com exception
	 */
	public EcuComDiagValue(MCDValue mcdValueReference) throws EcuComException {
		super(mcdValueReference);
	}
	
	public EcuComDiagValue(MCDValue mcdValueReference, int rangeInfo) throws EcuComException {
		super(mcdValueReference, rangeInfo);
	}
	
	/**
	 * Writes the BigInteger through setUint64 without looking at the data type.
	 */
	public boolean setValue(final BigInteger value) {
		setDiagError(null);
		try {
			this.getMcdValueReference().setUint64(value);
			return true;
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	public boolean setValue(final byte value) {
		setDiagError(null);
		try {
			this.getMcdValueReference().setInt8(value);
			return true;
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	public boolean setValue(final byte[] value) {
		setDiagError(null);
		try {
			// data type 2: bit field
			if (this.getMcdValueReference().getDataType() == 2) {
				this.getMcdValueReference().setBitfield(value);
				return true;
			} else {
				// Any data type other than 2 receives the array as a byte field.
				this.getMcdValueReference().setBytefield(value);
				return true;
			}
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	public boolean setValue(final boolean value) {
		setDiagError(null);
		try {
			this.getMcdValueReference().setBoolean(value);
			return true;
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	public boolean setValue(final double value) {
		setDiagError(null);
		try {
			this.getMcdValueReference().setFloat64(value);
			return true;
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	public boolean setValue(final float value) {
		setDiagError(null);
		try {
			this.getMcdValueReference().setFloat32(value);
			return true;
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	public boolean setValue(final int value) {
		setDiagError(null);
		try {
			if (this.getMcdValueReference().getDataType() == 2) {
				// Bit fields get the 4-byte big-endian form, e.g. 258 becomes {0, 0, 1, 2}; the
				// byte-array overload re-checks the type, clears the error again and reports its
				// own result.
				return setValue(toByteArray(value));
			}
			// Codes 7 and 11 take setInt32 and setUint32; every other code falls through to
			// setUint16.
			if (this.getMcdValueReference().getDataType() == 7) {
				this.getMcdValueReference().setInt32((value));
			} else if (this.getMcdValueReference().getDataType() == 11) {
				this.getMcdValueReference().setUint32((value));
			} else {
				this.getMcdValueReference().setUint16(value);
			}
			return true;
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	public boolean setValue(final long value) {
		setDiagError(null);
		try {
			if (this.getMcdValueReference().getDataType() == 2) {
				// Bit fields get all 8 bytes of the long in big-endian order.
				return setValue(toByteArray(value));
			}
			if (this.getMcdValueReference().getDataType() == 8) {
				this.getMcdValueReference().setInt64(value);
			} else if (this.getMcdValueReference().getDataType() == 11) {
				this.getMcdValueReference().setUint32((value));
			} else if (this.getMcdValueReference().getDataType() == 7) {
				this.getMcdValueReference().setInt32((int)(value));
			} else {
				this.getMcdValueReference().setUint32((value));
			}
			return true;
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	public boolean setValue(final short value) {
		setDiagError(null);
		try {
			if (this.getMcdValueReference().getDataType() == 2) {
				// Bit fields get 2 bytes, high byte first.
				return setValue(toByteArray(value));
			}

			// Code 6 takes setInt16; every other code takes setUint8.
			if (this.getMcdValueReference().getDataType() == 6) {
				this.getMcdValueReference().setInt16((value));
			} else {
				this.getMcdValueReference().setUint8(value);
			}
			return true;
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	/**
	 * {@inheritDoc}.
	 *
	 * @param value
	 *            the value
	 * @return true, if successful
	 */
	@Override
	public boolean setValue(final String value) {
		setDiagError(null);
		try {
			// Code 1 is written through the API's string conversion, every other code through
			// setUnicode2string.
			if (this.getMcdValueReference().getDataType() == 1) {
				this.getMcdValueReference().setValueAsString(value);
				return true;
			} else {
				this.getMcdValueReference().setUnicode2string(value);
				return true;
			}
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setValueAsString(final String value) {
		setDiagError(null);
		try {
			// Unlike setValue(String), this always uses the API's string conversion, whatever the
			// data type.
			this.getMcdValueReference().setValueAsString(value);
			return true;
		} catch (final MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			this.setDiagError(new EcuComDiagError(ex));
			return false;
		}
	}

	/**
	 * Big-endian byte representation of the value.
	 */
	private static byte[] toByteArray(int val) {
		byte buffer[] = new byte[4];
		// Each byte is shifted down with >>> and the byte cast keeps its low 8 bits, e.g.
		// 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
		buffer[0] = (byte) (val >>> 24);
		buffer[1] = (byte) (val >>> 16);
		buffer[2] = (byte) (val >>> 8);
		buffer[3] = (byte) (val);
		return buffer;
	}

	/**
	 * The short is widened to int with sign extension before shifting, yet the byte casts keep
	 * only the low 16 bits, so -2 still gives {0xFF, 0xFE}.
	 */
	private static byte[] toByteArray(short val) {
		byte buffer[] = new byte[2];
		buffer[0] = (byte)(val >>> 8);
		buffer[1] = (byte)(val);
		return buffer;
	}

	/**
	 * Same scheme over eight bytes, most significant first.
	 */
	private static byte[] toByteArray(long val) {
		byte buffer[] = new byte[8];
		buffer[0] = (byte) (val >>> 56);
		buffer[1] = (byte) (val >>> 48);
		buffer[2] = (byte) (val >>> 40);
		buffer[3] = (byte) (val >>> 32);
		buffer[4] = (byte) (val >>> 24);
		buffer[5] = (byte) (val >>> 16);
		buffer[6] = (byte) (val >>> 8);
		buffer[7] = (byte) (val);
		return buffer;
	}
}
