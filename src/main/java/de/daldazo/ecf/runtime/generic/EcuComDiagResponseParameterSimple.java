/*
 * Builds immutable, typed diagnostic response parameters and exposes their value through
 * type-specific getters. A caller picks one of the static BuilderFactory constants for the value's
 * Java type (or createUnset for an empty value), gets a Builder holding name, DiagValue and
 * ParameterType, and calls build(), which alone can reach the private constructor. Each factory
 * wraps the raw value in the matching value object and keeps the error option from the incoming
 * DiagData. The typed and converting getters read from the inherited diagValue. The metadata
 * getters for unit, range, radix and lengths have no data here, so they log an error and return
 * null, 0 or false.
 */
package de.daldazo.ecf.runtime.generic;

import de.daldazo.ecf.runtime.params.DiagResponseParameter;
import de.daldazo.ecf.runtime.params.ParameterType;
import de.daldazo.ecf.runtime.values.BigIntegerValue;
import de.daldazo.ecf.runtime.values.Bitfield;
import de.daldazo.ecf.runtime.values.BitfieldValue;
import de.daldazo.ecf.runtime.values.BooleanValue;
import de.daldazo.ecf.runtime.values.ByteValue;
import de.daldazo.ecf.runtime.values.Bytefield;
import de.daldazo.ecf.runtime.values.BytefieldValue;
import de.daldazo.ecf.runtime.values.DiagData;
import de.daldazo.ecf.runtime.values.DiagValue;
import de.daldazo.ecf.runtime.values.DoubleValue;
import de.daldazo.ecf.runtime.values.FloatValue;
import de.daldazo.ecf.runtime.values.IntegerValue;
import de.daldazo.ecf.runtime.values.LongValue;
import de.daldazo.ecf.runtime.values.MutableValue;
import de.daldazo.ecf.runtime.values.ShortValue;
import de.daldazo.ecf.runtime.values.StringValue;
import de.daldazo.ecf.runtime.values.ValueError;
import de.daldazo.ecf.runtime.values.impl.ValueInternal;
import de.daldazo.ecf.utils.Option;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterSimple;

import java.math.BigInteger;

import javax.annotation.CheckForNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Klasse fuer einfache Antwort-Parameter, unabhaengig fuer
 * welches Service diese verwendet werden.
 *
 * @param <V> Datentyp des DiagValue-Parameter
 */
public class EcuComDiagResponseParameterSimple<V extends Comparable<V>>
		extends DiagResponseParameter<V> implements IEcuComDiagResponseParameterSimple {

	/**
	 * Shared by the metadata getters below, which log at error level each time they are called.
	 */
	private static final Log LOG = LogFactory.getLog(EcuComDiagResponseParameterSimple.class);

	/**
	 * <p>Builder interface factory to create parameter Builder for a specific type
	 * with or without {@link Option} for {@link ValueError}s.</p>
	 *
	 * @param <V> type of saved value
	 */
	public interface BuilderFactory<V extends Comparable<V>> {
		/**
		 * Creates a {@link Builder} with consistent value and {@link ValueError}
		 * from {@code dataValue}.
		 *
		 * @param shortName name of parameter
		 * @param dataValue value of parameter as {@link DiagData}
		 * @return new incomplete builder
		 */
		Builder<V> create(String shortName, DiagData<V> dataValue);

		/**
		 * Creates a {@link Builder} with entirely valid value.
		 *
		 * @param shortName name of parameter
		 * @param value     valid value of parameter
		 * @return new incomplete builder
		 */
		Builder<V> create(String shortName, V value);
	}

	/**
	 * <p>{@link DiagResponseParameter} builder to fluent build descendant.</p>
	 *
	 * @param <V> type of saved value
	 */
	public static class Builder<V extends Comparable<V>>
			extends DiagResponseParameter.Builder<Builder<V>, EcuComDiagResponseParameterSimple<V>, V> {

		/**
		 * Main constructor.
		 *
		 * @param name        unique name of parameter
		 * @param diagValue   potentially invalid value of parameter
		 * @param paramType   type of parameter
		 */
		protected Builder(final String name, final DiagValue<V> diagValue, final ParameterType paramType) {
			// Stores name, value and parameter type in the base builder; the constructor is
			// protected, so outside code obtains builders only through the factories, createUnset
			// or subclasses.
			super(name, diagValue, paramType);
		}

		@Override
		public final EcuComDiagResponseParameterSimple<V> build() {
			// The only place the private constructor is called, so each instance comes from a
			// fully configured builder; final keeps subclasses from bypassing it.
			return new EcuComDiagResponseParameterSimple<>(this);
		}
	}

	/**
	 * Creates a builder for a parameter whose value is not set.
	 *
	 * @param name  name of param
	 * @param value an empty value to fill
	 * @return incomplete {@link Builder}
	 */
	public static <U extends Comparable<U>> Builder<U> createUnset(final String name, final ValueInternal<U> value) {
		// Pairs the given empty value with an error holding an IllegalStateException, so the
		// parameter reads as invalid until filled; the ParameterType is derived from the value
		// object rather than passed in.
		return new Builder<>(name, DiagValue.of(value, Option.some(ValueError.of(new IllegalStateException(
				"Wert nicht gesetzt")))), ParameterType.fromValueType(value));
	}

	/**
	 * Each factory constant follows the same pattern: the DiagData overload converts the raw value
	 * into its value object and attaches a fixed ParameterType, and the plain overload delegates
	 * to it.
	 */
	public final static BuilderFactory<BigInteger> ResponseParamBigInteger = new BuilderFactory<BigInteger>() {
		@Override
		public final Builder<BigInteger> create(final String name, final DiagData<BigInteger> dataValue) {
			// BigInteger is passed to BigIntegerValue.of as the object itself, with no unboxing
			// step, and the error option from dataValue is carried over unchanged.
			return new Builder<BigInteger>(name, DiagValue.of(BigIntegerValue.of(dataValue.value()),
					dataValue.error()), ParameterType.BIGINTEGER);
		}

		@Override
		public final Builder<BigInteger> create(final String name, final BigInteger value) {
			// Wraps the plain value with DiagData.of and delegates, so both overloads go through
			// one conversion and one ParameterType choice.
			return create(name, DiagData.of(value));
		}
	};
	public final static BuilderFactory<Bitfield> ResponseParamBitfield = new BuilderFactory<Bitfield>() {
		@Override
		public final Builder<Bitfield> create(final String name, final DiagData<Bitfield> dataValue) {
			// Like BigInteger, the Bitfield object is handed over directly, together with the
			// error from dataValue.
			return new Builder<Bitfield>(name, DiagValue.of(BitfieldValue.of(dataValue.value()),
					dataValue.error()), ParameterType.BITFIELD);
		}

		@Override
		public final Builder<Bitfield> create(final String name, final Bitfield value) {
			return create(name, DiagData.of(value));
		}
	};
	public final static BuilderFactory<Boolean> ResponseParamBoolean = new BuilderFactory<Boolean>() {
		@Override
		public final Builder<Boolean> create(final String name,
				final DiagData<Boolean> dataValue) {
			// booleanValue() unboxes the Boolean, so a null value inside dataValue throws
			// NullPointerException here instead of producing a parameter.
			return new Builder<Boolean>(name, DiagValue.of(
					BooleanValue.of(dataValue.value().booleanValue()),
					dataValue.error()), ParameterType.BOOLEAN);
		}

		@Override
		public final Builder<Boolean> create(final String name, final Boolean value) {
			return create(name, DiagData.of(value));
		}
	};
	public final static BuilderFactory<Byte> ResponseParamByte = new BuilderFactory<Byte>() {
		@Override
		public final Builder<Byte> create(final String name, final DiagData<Byte> dataValue) {
			// Unboxing with byteValue() has the same null rule as the Boolean factory; the numeric
			// factories below for Double, Float, Integer, Long and Short follow it as well.
			return new Builder<Byte>(name, DiagValue.of(ByteValue.of(dataValue.value().byteValue()),
					dataValue.error()), ParameterType.BYTE);
		}

		@Override
		public final Builder<Byte> create(final String name, final Byte value) {
			return create(name, DiagData.of(value));
		}
	};
	public final static BuilderFactory<Bytefield> ResponseParamBytefield = new BuilderFactory<Bytefield>() {
		@Override
		public final Builder<Bytefield> create(final String name, final DiagData<Bytefield> dataValue) {
			// Bytefield is passed without conversion; the result is typed as
			// ParameterType.BYTEFIELD, separate from BITFIELD.
			return new Builder<Bytefield>(name, DiagValue.of(BytefieldValue.of(dataValue.value()),
					dataValue.error()), ParameterType.BYTEFIELD);
		}

		@Override
		public final Builder<Bytefield> create(final String name, final Bytefield value) {
			return create(name, DiagData.of(value));
		}
	};
	public final static BuilderFactory<Double> ResponseParamDouble = new BuilderFactory<Double>() {
		@Override
		public final Builder<Double> create(final String name, final DiagData<Double> dataValue) {
			// doubleValue() unboxes, so the stored value object holds a primitive copy of the
			// number.
			return new Builder<Double>(name, DiagValue.of(DoubleValue.of(dataValue.value().doubleValue()),
					dataValue.error()), ParameterType.DOUBLE);
		}

		@Override
		public final Builder<Double> create(final String name, final Double value) {
			return create(name, DiagData.of(value));
		}
	};
	public final static BuilderFactory<Float> ResponseParamFloat = new BuilderFactory<Float>() {
		@Override
		public final Builder<Float> create(final String name, final DiagData<Float> dataValue) {
			return new Builder<Float>(name, DiagValue.of(FloatValue.of(dataValue.value().floatValue()),
					dataValue.error()), ParameterType.FLOAT);
		}

		@Override
		public final Builder<Float> create(final String name, final Float value) {
			return create(name, DiagData.of(value));
		}
	};
	public final static BuilderFactory<Integer> ResponseParamInteger = new BuilderFactory<Integer>() {
		@Override
		public final Builder<Integer> create(final String name, final DiagData<Integer> dataValue) {
			return new Builder<Integer>(name, DiagValue.of(IntegerValue.of(dataValue.value().intValue()),
					dataValue.error()), ParameterType.INTEGER);
		}

		@Override
		public final Builder<Integer> create(final String name, final Integer value) {
			return create(name, DiagData.of(value));
		}
	};
	public final static BuilderFactory<Long> ResponseParamLong = new BuilderFactory<Long>() {
		@Override
		public final Builder<Long> create(final String name, final DiagData<Long> dataValue) {
			return new Builder<Long>(name, DiagValue.of(LongValue.of(dataValue.value().longValue()),
					dataValue.error()), ParameterType.LONG);
		}

		@Override
		public final Builder<Long> create(final String name, final Long value) {
			return create(name, DiagData.of(value));
		}
	};
	public final static BuilderFactory<Short> ResponseParamShort = new BuilderFactory<Short>() {
		@Override
		public final Builder<Short> create(final String name, final DiagData<Short> dataValue) {
			return new Builder<Short>(name, DiagValue.of(ShortValue.of(dataValue.value().shortValue()),
					dataValue.error()), ParameterType.SHORT);
		}

		@Override
		public final Builder<Short> create(final String name, final Short value) {
			return create(name, DiagData.of(value));
		}
	};
	public final static BuilderFactory<String> ResponseParamString = new BuilderFactory<String>() {
		@Override
		public final Builder<String> create(final String name, final DiagData<String> dataValue) {
			// String is passed to StringValue.of without unboxing, the same as BigInteger,
			// Bitfield and Bytefield.
			return new Builder<String>(name, DiagValue.of(StringValue.of(dataValue.value()), dataValue.error()),
					ParameterType.STRING);
		}

		@Override
		public final Builder<String> create(final String name, final String value) {
			return create(name, DiagData.of(value));
		}
	};

	/**
	 * Private, so build() is the only way to create an instance; the base constructor takes its
	 * state from the builder.
	 */
	private EcuComDiagResponseParameterSimple(Builder<V> builder) {
		super(builder);
	}

	public BigInteger getBigInteger() {
		// Every typed getter reads from the inherited diagValue's value object; what happens when
		// the requested type differs from the stored one is decided there.
		return diagValue.value().getBigInteger();
	}

	public byte[] getBitfield() {
		// Bitfield content is returned as a byte array rather than as a Bitfield object.
		return diagValue.value().getBitfield();
	}

	/**
	 * Annotated as possibly null, so callers must check before unboxing.
	 */
	@CheckForNull
	public Boolean getBoolean() {
		return diagValue.value().getBoolean();
	}

	public Byte getByte() {
		return diagValue.value().getByte();
	}

	public byte[] getBytefield() {
		return diagValue.value().getBytefield();
	}

	/**
	 * No decimal place count exists for these parameters; an error is logged and 0 is returned on
	 * every call.
	 */
	public int getDecimalPlaces() {
		LOG.error("Anzahl Dezimalstellen nicht vorhanden");
		return 0;
	}

	public Double getDouble() {
		return diagValue.value().getDouble();
	}

	public Float getFloat() {
		return diagValue.value().getFloat();
	}

	public Integer getInteger() {
		return diagValue.value().getInteger();
	}

	public Long getLong() {
		return diagValue.value().getLong();
	}

	/**
	 * Length bounds are not held, so both length getters log and return null; callers must not
	 * unbox the result without a null check.
	 */
	public Integer getMaxLength() {
		LOG.error("Maximale Laengenangabe nicht vorhanden");
		return null;
	}

	public Integer getMinLength() {
		LOG.error("Minimale Laengenangabe nicht vorhanden");
		return null;
	}

	/**
	 * Value bounds are not held either; both bound getters log and return null.
	 */
	public Double getMaxValue() {
		LOG.error("Maximalwert nicht vorhanden");
		return null;
	}

	public Double getMinValue() {
		LOG.error("Minimalwert nicht vorhanden");
		return null;
	}

	/**
	 * Returns 0 after logging, so callers cannot tell a real radix from an absent one by the value
	 * alone.
	 */
	public int getRadix() {
		LOG.error("Numerische Basis nicht vorhanden");
		return 0;
	}

	public Short getShort() {
		return diagValue.value().getShort();
	}

	public String getString() {
		return diagValue.value().getString();
	}

	/**
	 * No unit is stored; logs and returns null.
	 */
	public String getUnit() {
		LOG.error("Einheit nicht vorhanden");
		return null;
	}

	/**
	 * Constant false, matching getUnitTextID, which always logs and returns null.
	 */
	public boolean isUnitTextIdAvailable() {
		return false;
	}

	public String getUnitTextID() {
		LOG.error("TI fuer Einheit nicht vorhanden");
		return null;
	}

	public BigInteger getValueAsBigInteger() {
		// The getValueAs* methods delegate conversion of the stored value to its value object,
		// unlike the getters above, which ask for the stored type itself.
		return diagValue.value().getValueAsBigInteger();
	}

	public Double getValueAsDouble() {
		return diagValue.value().getValueAsDouble();
	}

	public Float getValueAsFloat() {
		return diagValue.value().getValueAsFloat();
	}

	public Integer getValueAsInteger() {
		return diagValue.value().getValueAsInteger();
	}

	public Long getValueAsLong() {
		return diagValue.value().getValueAsLong();
	}

	@Override
	public Object getValueAsObject() {
		// Returns the raw content through getValue() of the value object, not this class's
		// deprecated getValue.
		return diagValue.value().getValue();
	}

	@Override
	public String getValueAsString() {
		return diagValue.value().getValueAsString();
	}

	/**
	 * Kept deprecated and final; it only forwards to the base implementation and can throw
	 * EcuComException.
	 */
	@Override
	@Deprecated
	public final MutableValue<V> getValue() throws EcuComException {
		return super.getValue();
	}

	public int getValueRangeInfo() {
		// Range information comes from the value object as an int code.
		return diagValue.value().getValueRangeInfo();
	}
}
