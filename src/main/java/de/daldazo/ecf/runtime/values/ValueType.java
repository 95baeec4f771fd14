/*
 * Enumerates the supported value kinds, pairing each with a numeric EcuComDiagDataType code and
 * the Java class it holds. It offers linear lookups in both directions that throw
 * IllegalArgumentException when nothing matches.
 */
package de.daldazo.ecf.runtime.values;

import de.daldazo.smardlang.corpext.ecucom.framework.runtime.EcuComDiagDataType;

import java.math.BigInteger;

public enum ValueType {
    BIGINTEGER(1, BigInteger.class),
    BITFIELD(2, Bitfield.class),
    BOOLEAN(3, Boolean.class),
    BYTE(4, Byte.class),
    BYTEFIELD(5, Bytefield.class),
    DOUBLE(6, Double.class),
    FLOAT(7, Float.class),
    INTEGER(8, Integer.class),
    LONG(9, Long.class),
    SHORT(10, Short.class),
    STRING(11, String.class);

    /**
     * Codes run from 1 to 11 in declaration order and are distinct, so fromEcuComDiagDataType
     * finds at most one match; for example, 10 gives SHORT.
     */
    protected final int ecuComDiagDataType;
    protected final Class<? extends Comparable<?>> valueClass;

    <T extends Comparable<T>,C extends Value<T>> ValueType(final int ecuComDiagDataType, final Class<T> valueClass) {
        this.ecuComDiagDataType = ecuComDiagDataType;
        this.valueClass = valueClass;
    }

    public final int ecuComDiagDataType() {
        return ecuComDiagDataType;
    }

    public final Class<? extends Comparable<?>> valueClass() {
        return valueClass;
    }

    @Override
    public final String toString() {
        // Example: SHORT prints as "SHORT (0x000A)/java.lang.Short", with the code shown as four
        // hex digits.
        return String.format("%s (0x%04X)/%s", this.name(), this.ecuComDiagDataType(), this.valueClass().getName());
    }

    public static ValueType fromEcuComDiagDataType(final int dataType) {
        for(final ValueType valueType : values()) {
            if(valueType.ecuComDiagDataType() == dataType) {
                return valueType;
            }
        }

        throw new IllegalArgumentException("Nicht unterstützter EcuComDiagDataType '" + EcuComDiagDataType.getDataTypeAsString(dataType) + "'");
    }


    public static ValueType fromJavaType(final Class<?> valueClass) {
        for(final ValueType valueType : values()) {
            // Exact class equality: a subclass of BigInteger matches nothing and leads to the
            // exception below.
            if(valueType.valueClass().equals(valueClass)) {
                return valueType;
            }

        }

        throw new IllegalArgumentException("Nicht unterstützte Javaklasse '" + valueClass.getCanonicalName() + "'");
    }
}
