/*
 * Defines the status codes of the flash-file parser and maps them to error strings. Error codes 10
 * to 19 fall into three groups in getDatabaseErrorFromKwpError. Success and unmapped codes give an
 * empty string.
 */
package de.daldazo.ecf.utils.flashfileparser;

public final class FlashFileConstants {

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Konstanten
    // //////////////////////////////////////////////////////////////////////////////////////////////

    public static final int KWP_ERR_NO_ERROR = 1;

    public static final int KWP_ERR_GENERAL_ERROR = 10;

    public static final int KWP_ERR_XMLFILE_NOT_FOUND = 11;

    public static final int KWP_ERR_NO_FILENAME = 12;

    public static final int KWP_ERR_NO_XMLROOT = 13;

    public static final int KWP_ERR_NO_SEQUENCE = 14;

    public static final int KWP_ERR_NO_DATABLOCK = 15;

    public static final int KWP_ERR_OUT_OF_RANGE = 16;

    public static final int KWP_ERR_NO_REFERENCE = 17;

    public static final int KWP_ERR_UNKNOWN_FORMAT = 18;

    public static final int KWP_ERR_NO_SGML_FILE = 19;

    public static final int KWP_ERR_CONVERSION = 20;

    /**
     * KWP_OK has the same value as KWP_ERR_NO_ERROR, so a check against either constant matches
     * the same result.
     */
    public static final int KWP_OK = 1;

    public static final int KWP_NOK = 0;

    /**
     * Private, so the class is never instantiated and serves only as a holder of constants and the
     * mapping method.
     */
    private FlashFileConstants() {
    }

    public static final String getDatabaseErrorFromKwpError(int kwpError) {
        switch (kwpError) {
        // This label also covers KWP_ERR_NO_ERROR, which shares the value 1.
        case KWP_OK:
            return "";
        case KWP_ERR_GENERAL_ERROR:
            return "0x80030035";
        case KWP_ERR_XMLFILE_NOT_FOUND:
        case KWP_ERR_NO_FILENAME:
        case KWP_ERR_NO_SGML_FILE:
            return "0x80030038";
        case KWP_ERR_NO_XMLROOT:
        case KWP_ERR_NO_SEQUENCE:
        case KWP_ERR_NO_DATABLOCK:
        case KWP_ERR_OUT_OF_RANGE:
        case KWP_ERR_NO_REFERENCE:
        case KWP_ERR_UNKNOWN_FORMAT:
            return "0x80030036";
        // KWP_NOK (0), KWP_ERR_CONVERSION (20) and every other value land here and, like success,
        // return an empty string.
        default:
            return "";
        }
    }
}
