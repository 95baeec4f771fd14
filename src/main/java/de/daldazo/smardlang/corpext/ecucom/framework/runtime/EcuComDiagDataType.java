package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Datentypen der Parameter und Werte. Die Typen werden als int-Code übergeben (z.B. von
 * {@link IEcuComDiagValueReadOnly#getValueType()}); 1 bis 11 sind Werttypen, 12 bis 18 Parametertypen.
 */
public final class EcuComDiagDataType {

	/**
	 * Namen der Codes 1 bis 18 (Index = Code - 1).
	 */
	private static final String[] NAMES = { "BIGINTEGER", "BITFIELD", "BOOLEAN", "BYTE", "BYTEFIELD", "DOUBLE", "FLOAT",
			"INTEGER", "LONG", "SHORT", "STRING", "TEXTTABLE", "DTC", "STRUCTURE", "FIELD", "DYNAMIC_FIELD", "RESERVED",
			"LENGTHKEY" };

	private EcuComDiagDataType() {
	}

	/**
	 * Liefert den Namen eines Datentyp-Codes.
	 * 
	 * @param dataType
	 *            Datentyp-Code
	 * @return der Name, z.B. <code>INTEGER</code> für 8, oder <code>UNKNOWN (code)</code> für einen unbekannten Code
	 */
	public static String getDataTypeAsString(final int dataType) {
		if ((dataType >= 1) && (dataType <= NAMES.length)) {
			return NAMES[dataType - 1];
		}
		return "UNKNOWN (" + dataType + ")";
	}
}
