package de.daldazo.ecf.internal;

/**
 * One fault code of a KWP1281 fault memory read: the code and its value byte.
 */
public class DataDTCService {

    private int code = -1;

    private int value = -1;

    // =================================================================================================================================================

    public int getCode()
    {
        return code;
    }

    public void setCode( int code )
    {
        this.code = code;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue( int value )
    {
        this.value = value;
    }
}
