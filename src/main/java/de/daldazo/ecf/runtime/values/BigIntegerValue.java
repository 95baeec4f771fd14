/*
 * Wraps a BigInteger together with a RangeInfo as a typed Value. Static factories make set values
 * and reject a null payload. A single shared EMPTY instance stands for the unset value. The create
 * methods let generic code derive a new instance of the same type from a new payload or a parsed
 * string.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.ecf.runtime.values.impl.ValueImpl;

import java.math.BigInteger;
import java.util.Objects;

public final class BigIntegerValue extends ValueImpl<BigInteger> {

    /**
     * Shared unset instance with a null payload and RangeInfo.defaultUnset(). It is reachable only
     * through empty(), since every of variant rejects null.
     */
    private static final BigIntegerValue EMPTY = new BigIntegerValue(null, RangeInfo.defaultUnset());

    private BigIntegerValue(final BigInteger value, final RangeInfo rangeInfo) {
        super(value, rangeInfo);
    }

    public static BigIntegerValue empty() {
        return EMPTY;
    }

    public static BigIntegerValue of(final BigInteger value) {
        return of(value, RangeInfo.defaultInfo());
    }

    public static BigIntegerValue of(final BigInteger value, final RangeInfo rangeInfo) {
        return new BigIntegerValue(Objects.requireNonNull(value), rangeInfo);
    }

    public static BigIntegerValue valueOf(final String valueString) {
        return valueOf(valueString, RangeInfo.defaultInfo());
    }

    /**
     * Trims, then parses base 10: " 42 " gives 42. null, "" or "0x2A" end as
     * IllegalArgumentException carrying the original exception as cause.
     */
    public static BigIntegerValue valueOf(final String valueString, final RangeInfo rangeInfo) {
        try {
            return of(new BigInteger(valueString.trim()), rangeInfo);
        } catch (NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException(
                    "String \"" + valueString + "\" kann nicht als 'BigInteger' gelesen werden - "
                            + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public final BigIntegerValue create(final BigInteger newValue) {
        // Takes its range info from rangeInfoForCreate, so callers deriving a value need not pass
        // one. A null newValue throws NullPointerException via of.
        return BigIntegerValue.of(newValue, rangeInfoForCreate());
    }

    @Override
    public final BigIntegerValue create(final BigInteger newValue, final RangeInfo rangeInfo) {
        return BigIntegerValue.of(newValue, rangeInfo);
    }

    @Override
    public final BigIntegerValue createFromString(final String valueToParse, final RangeInfo rangeInfo) {
        return BigIntegerValue.valueOf(valueToParse, rangeInfo);
    }

    @Override
    public final BigInteger getValue() {
        return getValueObject();
    }

    @Override
    public final ValueType getType() {
        return ValueType.BIGINTEGER;
    }

    @Override
    public final Class<BigInteger> getValueClass() {
        return BigInteger.class;
    }

    /**
     * Double dispatch: the processor receives both this wrapper and its payload from get(), so it
     * can pick its handling by static type.
     */
    @Override
    public final <R> R processValue(final ValueProcessor<R> p) {
        return p.process(this, get());
    }

}
