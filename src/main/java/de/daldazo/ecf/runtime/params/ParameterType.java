/*
 * Maps each parameter kind to its numeric EcuComDiagDataType code and marks which kinds are
 * containers. Static lookups convert a raw code or a runtime Value's ValueType back into a
 * constant. DiagResponseParameter stores one of these and reports its code through getType.
 */
package de.daldazo.ecf.runtime.params;

import de.daldazo.ecf.runtime.values.Value;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.EcuComDiagDataType;

public enum ParameterType {

    BIGINTEGER(1, false),
    BITFIELD(2, false),
    BOOLEAN(3, false),
    BYTE(4, false),
    BYTEFIELD(5, false),
    DOUBLE(6, false),
    FLOAT(7, false),
    INTEGER(8, false),
    LONG(9, false),
    SHORT(10, false),
    STRING(11, false),
    TEXTTABLE(12, false),
    DTC(13, false),
    STRUCTURE(14, true),
    FIELD(15, true),
    DYNAMIC_FIELD(16, true),
    RESERVED(17, false),
    LENGTHKEY(18, false);

    private final int ecuComDiagDataType;

    /**
     * True only for STRUCTURE, FIELD and DYNAMIC_FIELD, the constants built with true.
     */
    private final boolean structureType;

    private ParameterType(final int ecuComDiagDataType, final boolean isStructureType) {
        this.ecuComDiagDataType = ecuComDiagDataType;
        this.structureType = isStructureType;
    }

    public final int getEcuComDiagDataType() {
        return ecuComDiagDataType;
    }

    public final boolean isStructureType() {
        return structureType;
    }

    @Override
    public final String toString() {
        // Prints the name with the code as four hex digits, e.g. DTC becomes "DTC (0x000D)".
        return String.format("%s (0x%04X)", this.name(), getEcuComDiagDataType());
    }

    /**
     * Linear search over values(). A code with no constant, such as 0 or 19, throws
     * IllegalArgumentException whose message renders the code through
     * EcuComDiagDataType.getDataTypeAsString.
     */
    public static ParameterType fromEcuComDiagDataType(final int dataType) {
        for (final ParameterType parameterType : values() ) {
            if (parameterType.getEcuComDiagDataType() == dataType) {
                return parameterType;
            }
        }
        throw new IllegalArgumentException(
                "Nicht unterstützter EcuComDiagDataType '" + EcuComDiagDataType.getDataTypeAsString(dataType) + "'");
    }

    @SuppressWarnings("boxing")
    public static ParameterType fromValueType(final Value<?> value) {
        switch (value.getType()) {
            case BIGINTEGER:
                return BIGINTEGER;
            case BITFIELD:
                return BITFIELD;
            case BOOLEAN:
                return BOOLEAN;
            case BYTE:
                return BYTE;
            case BYTEFIELD:
                return BYTEFIELD;
            case DOUBLE:
                return DOUBLE;
            case FLOAT:
                return FLOAT;
            case INTEGER:
                return INTEGER;
            case LONG:
                return LONG;
            case SHORT:
                return SHORT;
            // Every ValueType without its own case falls back to STRING, so this method never
            // returns TEXTTABLE, DTC, the container kinds, RESERVED or LENGTHKEY.
            default:
                return STRING;
        }
    }
}
