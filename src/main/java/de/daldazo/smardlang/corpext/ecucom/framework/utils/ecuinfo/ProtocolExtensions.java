package de.daldazo.smardlang.corpext.ecucom.framework.utils.ecuinfo;

/**
 * Protokollendungen der Namen von LogicalLinks und Basisvarianten, z.B. <code>LL_HW20KWP2000CAN20</code>.
 */
public final class ProtocolExtensions {

    /**
     * Die Endungen. Eine Endung, die mit einer anderen endet, steht vor dieser, denn der erste Treffer
     * gilt (<code>LT3UDS</code> vor <code>UDS</code>).
     */
    public static final String[] EXTENSIONS = { "KWPCOMBIKLINE", "KWP1281KLINE", "KWP1281CAN16", "KWP2000KLINE",
                                                "KWP2000CAN16", "KWP2000CAN20", "KWP2000CANISO", "LT3UDS", "UDS",
                                                "OBDKLINE", "OBDCANISO" };

    private ProtocolExtensions() {
    }
}
