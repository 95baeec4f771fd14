/*
 * Mutable holder for a part number, a hardware component code, a hardware variety key and a
 * response format, each with a plain getter and setter and no checks between them.
 */
package de.daldazo.ecf.internal;

public class DataECUHardwareNumber {

    /**
     * The three strings start as null, not empty, so callers must handle null for any field never
     * set; responseFormat starts at zero.
     */
    private String partNumber = null;

    private String componentCodeHW = null;

    private String varietyKeyHW = null;

    private int responseFormat = 0;

    // =================================================================================================================================================

    public String getPartNumber()
    {
        return partNumber;
    }

    public void setPartNumber( String partNumber )
    {
        this.partNumber = partNumber;
    }

    public String getComponentCodeHW()
    {
        return componentCodeHW;
    }

    public void setComponentCodeHW( String componentCodeHW )
    {
        this.componentCodeHW = componentCodeHW;
    }

    public String getVarietyKeyHW()
    {
        return varietyKeyHW;
    }

    public void setVarietyKeyHW( String varietyKeyHW )
    {
        this.varietyKeyHW = varietyKeyHW;
    }

    public int getResponseFormat()
    {
        return responseFormat;
    }

    public void setResponseFormat( int responseFormat )
    {
        this.responseFormat = responseFormat;
    }

}
