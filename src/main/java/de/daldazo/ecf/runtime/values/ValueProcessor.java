/*
 * Visitor over the value kinds. Value classes such as ShortValue call process with themselves and
 * their unwrapped content, and Java overload resolution picks the method for that content type, so
 * a processor handles each kind without casts or instanceof checks. AllUnsupported is a base class
 * whose methods all throw. A subclass overrides only the kinds its operation supports, and every
 * other kind fails with a message naming the type.
 */
package de.daldazo.ecf.runtime.values;

import java.math.BigInteger;

import javax.annotation.Nonnull;

public interface ValueProcessor<R> {
    /**
     * Implementations receive the Value and its already unwrapped content; the annotations require
     * both arguments and the result to be non-null.
     */
    @Nonnull R process(final @Nonnull Value<BigInteger> bigIntegerValue, final @Nonnull BigInteger value);
    @Nonnull R process(final @Nonnull Value<Bitfield> bitfieldValue, final @Nonnull Bitfield value);
    @Nonnull R process(final @Nonnull Value<Boolean> booleanValue, final @Nonnull Boolean value);
    @Nonnull R process(final @Nonnull Value<Byte> byteValue, final @Nonnull Byte value);
    @Nonnull R process(final @Nonnull Value<Bytefield> bytefieldValue, final @Nonnull Bytefield value);
    @Nonnull R process(final @Nonnull Value<Double> doubleValue, final @Nonnull Double value);
    @Nonnull R process(final @Nonnull Value<Float> floatValue, final @Nonnull Float value);
    @Nonnull R process(final @Nonnull Value<Integer> integerValue, final @Nonnull Integer value);
    @Nonnull R process(final @Nonnull Value<Long> longValue, final @Nonnull Long value);
    @Nonnull R process(final @Nonnull Value<Short> shortValue, final @Nonnull Short value);
    @Nonnull R process(final @Nonnull Value<String> stringValue, final @Nonnull String value);

    /**
     * Throwing default for every overload; subclasses pass an action description that is appended
     * to each exception message.
     */
    static abstract class AllUnsupported<R> implements ValueProcessor<R> {
        /**
         * Either empty or a suffix starting with ": "; each process method puts its type name in
         * front of it.
         */
        private final String msg;

        protected AllUnsupported(final String actionDesc) {
            if(actionDesc == null) {
                msg = "";
            } else {
                final String action = actionDesc.trim();
                // Blank descriptions count as absent, so the message is just the type name, for
                // example "Short".
                if (action.isEmpty()) {
                    msg = "";
                } else {
                    // Example: "Addition" makes an Integer call fail with "Integer: Addition nicht
                    // unterstützt".
                    msg = ": " + actionDesc + " nicht unterstützt";
                }
            }
        }
        /**
         * Without a description, every exception message is only the bare type name.
         */
        protected AllUnsupported() {
            this(null);
        }

        @Override
        public R process(final Value<BigInteger> bigIntegerValue, final BigInteger value) {
            throw new UnsupportedOperationException("BigInteger" + msg);
        }
        @Override
        public R process(final Value<Bitfield> bitfieldValue, final Bitfield value) {
            throw new UnsupportedOperationException("Bitfield" + msg);
        }
        @Override
        public R process(final Value<Boolean> booleanValue, final Boolean value) {
            throw new UnsupportedOperationException("Boolean" + msg);
        }
        @Override
        public R process(final Value<Byte> byteValue, final Byte value) {
            throw new UnsupportedOperationException("Byte" + msg);
        }
        @Override
        public R process(final Value<Bytefield> bytefieldValue, final Bytefield value) {
            throw new UnsupportedOperationException("Bytefield" + msg);
        }
        @Override
        public R process(final Value<Double> doubleValue, final Double value) {
            throw new UnsupportedOperationException("Double" + msg);
        }
        @Override
        public R process(final Value<Float> floatValue, final Float value) {
            throw new UnsupportedOperationException("Float" + msg);
        }
        @Override
        public R process(final Value<Integer> integerValue, final Integer value) {
            throw new UnsupportedOperationException("Integer" + msg);
        }
        @Override
        public R process(final Value<Long> longValue, final Long value) {
            throw new UnsupportedOperationException("Long" + msg);
        }
        @Override
        public R process(final Value<Short> shortValue, final Short value) {
            throw new UnsupportedOperationException("Short" + msg);
        }
        @Override
        public R process(final Value<String> stringValue, final String value) {
            throw new UnsupportedOperationException("String" + msg);
        }
    }
}
