package de.daldazo.ecf.runtime.values.impl;

import de.daldazo.ecf.runtime.values.Value;
import de.daldazo.ecf.runtime.values.ValueProcessor;

import java.math.BigInteger;

/**
 * Container für alle {@link ValueProcessor}, die value-types konvertieren.  
 * 
 * <p>
 * Welche Konvertierungen möglich sind, wird in den Methoden der Subklasse bestimmt.
 *
 */
public class ValueTypeConversions {

    /**
     * privater Konstruktor, da nur rein stat. Methoden/Variablen enthaltend
     */
    private ValueTypeConversions() {
        // Also throws when the constructor is called through reflection.
        throw new UnsupportedOperationException(getClass().getName() + " kann nicht instanziiert werden");
    }

    /**
     * ValueProcessor zur Konvertierung nach {@link BigInteger}.
     */
    public final static ValueProcessor<BigInteger> toBigInteger = new BigIntegerConverter();

    /**
     * ValueProcessor zur Konvertierung nach {@link Double}
     */
    public final static ValueProcessor<Double> toDouble = new DoubleConverter();

    /**
     * ValueProcessor zur Konvertierung nach {@link Float}
     */
    public final static ValueProcessor<Float> toFloat = new FloatConverter();

    /**
     * ValueProcessor zur Konvertierung nach {@link Integer}
     */
    public final static ValueProcessor<Integer> toInteger = new IntegerConverter();

    /**
     * ValueProcessor zur Konvertierung nach {@link Long}
     */
    public final static ValueProcessor<Long> toLong = new LongConverter();

    /**
     * {@link AllUnsupported} {@link ValueProcessor} für Konvertierungen nach {@link BigInteger}.
     * <p>
     * Konvertiert aus allen numerischen Basis-Datentypen.
     */
    private final static class BigIntegerConverter extends ValueProcessor.AllUnsupported<BigInteger> {

        /**
         * Konstruktor mit der Operationsbeschreibung ({@code super("Konvertierung nach BigInteger")}).
         */
        private BigIntegerConverter() {
            super("Konvertierung nach BigInteger");
        }

        @Override
        public final BigInteger process(Value<BigInteger> value, BigInteger other) {
            return other;
        }

        @Override
        public final BigInteger process(Value<Byte> value, Byte other) {
            // byte is signed, so a stored byte of -1 gives -1, not 255.
            return BigInteger.valueOf(other.byteValue());
        }

        @Override
        public final BigInteger process(Value<Double> value, Double other) {
            // Math.round rounds half up: 2.5 gives 3, -2.5 gives -2, NaN gives 0, and values
            // beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
            return BigInteger.valueOf(Math.round(other.doubleValue()));
        }

        @Override
        public final BigInteger process(Value<Float> value, Float other) {
            // Rounds half up through double as for Double, so large floats clamp to the long range,
            // not the int range: 3e9f gives 3000000000.
            return BigInteger.valueOf(Math.round(other.doubleValue()));
        }

        @Override
        public final BigInteger process(Value<Integer> value, Integer other) {
            return BigInteger.valueOf(other.intValue());
        }

        @Override
        public final BigInteger process(Value<Long> value, Long other) {
            return BigInteger.valueOf(other);
        }

        @Override
        public final BigInteger process(Value<Short> value, Short other) {
            return BigInteger.valueOf(other.shortValue());
        }
    }

    /**
     * {@link AllUnsupported} {@link ValueProcessor} f&uuml;r Konvertierungen nach {@link Double}.
     * <p>
     * Konvertiert aus allen numerischen Basis-Datentypen.
     */
    private static final class DoubleConverter extends ValueProcessor.AllUnsupported<Double> {

        /**
         * Konstruktor mit der Operationsbeschreibung ({@code super("Konvertierung nach Double")}).
         */
        private DoubleConverter() {
            super("Konvertierung nach Double");
        }

        @Override
        public final Double process(Value<BigInteger> value, BigInteger other) {
            // Values beyond the double range become Infinity.
            return other.doubleValue();
        }

        @Override
        public final Double process(Value<Byte> value, Byte other) {
            return other.doubleValue();
        }

        @Override
        public final Double process(Value<Double> value, Double other) {
            return other;
        }

        @Override
        public final Double process(Value<Float> value, Float other) {
            return other.doubleValue();
        }

        @Override
        public final Double process(Value<Integer> value, Integer other) {
            return other.doubleValue();
        }

        @Override
        public final Double process(Value<Long> value, Long other) {
            // Longs above 2^53 may lose precision when widened to double.
            return other.doubleValue();
        }

        @Override
        public final Double process(Value<Short> value, Short other) {
            return other.doubleValue();
        }
    }

    /**
     * {@link AllUnsupported} {@link ValueProcessor} f&uuml;r Konvertierungen nach {@link Float}.
     * <p>
     * Konvertiert aus allen numerischen Basis-Datentypen.
     */
    private static final class FloatConverter extends ValueProcessor.AllUnsupported<Float> {

        /**
         * Konstruktor mit der Operationsbeschreibung ({@code super("Konvertierung nach Float")}).
         */
        private FloatConverter() {
            super("Konvertierung nach Float");
        }

        @Override
        public final Float process(Value<BigInteger> value, BigInteger other) {
            // Values beyond the float range become Infinity.
            return other.floatValue();
        }

        @Override
        public final Float process(Value<Byte> value, Byte other) {
            return other.floatValue();
        }

        @Override
        public final Float process(Value<Double> value, Double other) {
            // Narrows the value: 1e39 becomes Infinity, and most doubles lose digits.
            return other.floatValue();
        }

        @Override
        public final Float process(Value<Float> value, Float other) {
            return other;
        }

        @Override
        public final Float process(Value<Integer> value, Integer other) {
            // Ints above 2^24 may lose precision: 16777217 gives 16777216.0.
            return other.floatValue();
        }

        @Override
        public final Float process(Value<Long> value, Long other) {
            return other.floatValue();
        }

        @Override
        public final Float process(Value<Short> value, Short other) {
            return other.floatValue();
        }
    }

    /**
     * {@link AllUnsupported} {@link ValueProcessor} für Konvertierungen nach {@link Integer}.
     * <p>
     * Konvertiert aus allen numerischen Basis-Datentypen.
     */
    private static final class IntegerConverter extends ValueProcessor.AllUnsupported<Integer> {

        /**
         * Konstruktor mit der Operationsbeschreibung ({@code super("Konvertierung nach Integer")}).
         */
        private IntegerConverter() {
            super("Konvertierung nach Integer");
        }

        @Override
        public final Integer process(Value<BigInteger> value, BigInteger other) {
            // Keeps only the low 32 bits: 2^32 + 5 gives 5.
            return other.intValue();
        }

        @Override
        public final Integer process(Value<Byte> value, Byte other) {
            return other.intValue();
        }

        @Override
        public final Integer process(Value<Double> value, Double other) {
            // Truncates toward zero and saturates, unlike the rounding in LongConverter: 2.9 gives
            // 2, -2.9 gives -2, 1e10 gives 2147483647, NaN gives 0.
            return other.intValue();
        }

        @Override
        public final Integer process(Value<Float> value, Float other) {
            return other.intValue();
        }

        @Override
        public final Integer process(Value<Integer> value, Integer other) {
            return other;
        }

        @Override
        public final Integer process(Value<Long> value, Long other) {
            // Keeps only the low 32 bits: 4294967301L gives 5.
            return other.intValue();
        }

        @Override
        public final Integer process(Value<Short> value, Short other) {
            return other.intValue();
        }
    }

    /**
     * {@link AllUnsupported} {@link ValueProcessor} f&uuml;r Konvertierungen nach {@link Long}.
     * <p>
     * Konvertiert aus allen numerischen Basis-Datentypen.
     */
    private static final class LongConverter extends ValueProcessor.AllUnsupported<Long> {

        /**
         * Konstruktor mit der Operationsbeschreibung ({@code super("Konvertierung nach Long")}).
         */
        private LongConverter() {
            super("Konvertierung nach Long");
        }

        @Override
        public final Long process(Value<BigInteger> value, BigInteger other) {
            // Keeps only the low 64 bits of larger values.
            return other.longValue();
        }

        @Override
        public final Long process(Value<Byte> value, Byte other) {
            return other.longValue();
        }

        @Override
        public final Long process(Value<Double> value, Double other) {
            // Rounds half up rather than truncating: 2.5 gives 3 and 2.4 gives 2.
            return Math.round(other.doubleValue());
        }

        @Override
        public final Long process(Value<Float> value, Float other) {
            // Rounds half up through double, so the result is limited to the long range: 3e9f gives
            // 3000000000.
            return Math.round(other.doubleValue());
        }

        @Override
        public final Long process(Value<Integer> value, Integer other) {
            return other.longValue();
        }

        @Override
        public final Long process(Value<Long> value, Long other) {
            return other;
        }

        @Override
        public final Long process(Value<Short> value, Short other) {
            return other.longValue();
        }
    }
}
