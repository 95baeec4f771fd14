package de.daldazo.ecf.runtime.values;

public enum RangeInfo {

    /**
     * Ein Parameter Wert ist gültig.
     */
    VALUE_VALID(0x0602),
    /**
     * Wird verwendet wenn ein Wert noch nicht definiert wird.
     */
    VALUE_NOT_DEFINED(0x0603),
    /**
     * Wird verwendet wenn ein Wert nicht verfügbar ist. Beispiele: Steuergerät
     * antwortet nicht, der Diagnosedienst ist nicht verfügbar u. s. w
     */
    VALUE_NOT_AVAILABLE(0x0604),
    /**
     * Der Wert ist nicht gültig.
     */
    VALUE_NOT_VALID(0x0605),
    /**
     * Wird verwendet wenn der Wert nicht initialisiert ist.
     */
    VALUE_NOT_INITIALIZED(0x0606),
    /**
     * Wird verwendet , wenn der Wert im Coded to Physical Convertion
     * nicht korrekt ist.
     */
    VALUE_CODED_TO_PHYSICAL_FAILED(0x0607);

    /**
     * Each code must be unique, because fromIEcuComRangeInfo returns the first match in
     * declaration order.
     */
    private final int iEcuComRangeInfo;

    private RangeInfo(int rangeInfo) {
        this.iEcuComRangeInfo = rangeInfo;
    }

    public final int getIEcuComRangeInfo() {
        return iEcuComRangeInfo;
    }

    /**
     * returned Default-Wert für nicht gesetzte RangeInfos.
     *
     * @return {@link #VALUE_NOT_AVAILABLE}
     */
    static RangeInfo defaultUnset()
    {
        // Used for the empty instances of the value types, which hold no value. It is
        // package-private, so only this package uses it.
        return VALUE_NOT_AVAILABLE;
    }

    public static RangeInfo defaultInfo()
    {
        // Applied by the value factories that receive no explicit RangeInfo.
        return VALUE_VALID;
    }

    /**
     * Liefert die {@link RangeInfo} für den IEcuComRangeInfo {@code rangeInfo}.
     *
     * @param rangeInfo
     *           IEcuComRangeInfo
     * @return rangeInfo
     *           RangeInfo for IEcuComRangeInfo {@code rangeInfo}
     * @throws
     *           IllegalArgumentException wenn keine {@link RangeInfo} für {@code rangeInfo} gefunden wurde
     */
    public static RangeInfo fromIEcuComRangeInfo(int rangeInfo) throws IllegalArgumentException
    {
        for(RangeInfo value : RangeInfo.values())
        {
            if(value.getIEcuComRangeInfo() == rangeInfo)
            {
                return value;
            }
        }
        // Unknown codes get no fallback. For example, 0x0601 fails with a message containing
        // '0x0601'.
        throw new IllegalArgumentException(String.format("Nicht unterstützter IEcuComRangeInfo '0x%04X'", rangeInfo));
    }


    @Override
    public final String toString() {
        // Example: VALUE_VALID prints as "VALUE_VALID (0x0602)". Code that expects toString() to
        // equal name() gets a different string.
        return String.format("%s (0x%04X)", this.name(), this.getIEcuComRangeInfo());
    }
}
