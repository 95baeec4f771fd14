package de.daldazo.smardlang.corpext.ecucom.framework.utils.ecuinfo;

import javax.annotation.Nonnull;

/**
 * Protokollsymbole eines LogicalLinks (siehe getLogicalLinkProtocol()).
 */
public final class ProtocolSymbols {

    private ProtocolSymbols() {
    }

    /**
     * Liefert den Namen eines Protokollsymbols: 1 KWP1281KLINE, 2 KWP1281CAN16, 3 KWP2000KLINE,
     * 4 KWP2000CAN16, 5 KWP2000CAN20, 6 KWP2000CANISO, 7 UDS, 8 OBDKLINE, 9 funktionale Links
     * (FUNCTIONAL); jedes andere Symbol ist UNKNOWN.
     *
     * @param protocolSymbol das Protokollsymbol
     * @return der Name des Protokolls
     */
    @Nonnull
    public static String convertSymbolToString(final int protocolSymbol) {
        switch (protocolSymbol) {
        case 1:
            return "KWP1281KLINE";
        case 2:
            return "KWP1281CAN16";
        case 3:
            return "KWP2000KLINE";
        case 4:
            return "KWP2000CAN16";
        case 5:
            return "KWP2000CAN20";
        case 6:
            return "KWP2000CANISO";
        case 7:
            return "UDS";
        case 8:
            return "OBDKLINE";
        case 9:
            return "FUNCTIONAL";
        default:
            return "UNKNOWN";
        }
    }
}
