/*
 * Holds one named communication parameter whose value is a string, a long integer or a byte array,
 * with the kind fixed by the constructor used and returned by getType. Only the field for that
 * kind is set; the other two keep their Java defaults, null or zero.
 */
package de.daldazo.ecf.internal;

import de.daldazo.framework.utils.FrameworkUtils;

public class ComParam {

    /** Konstanten für unterschiedliche Com-Parametertypen */
    public static final int UNDEFINED = 0;

    /**
     * The three kinds below are the only ones any constructor assigns; no constructor assigns
     * UNDEFINED.
     */
    public static final int STRING = 1;

    public static final int INTEGER = 2;

    public static final int BYTEFIELD = 3;

    // =================================================================================================================

    private final String name;

    /**
     * Final, so calling a setter for another kind fills that value field but leaves the reported
     * kind as it was.
     */
    private final int type;

    private String stringValue;

    private long intValue;

    private byte[] byteFieldValue;

    // =================================================================================================================

    public ComParam( String name, String value )
    {
        this.name = name;
        this.type = STRING;
        this.stringValue = value;
    }

    public ComParam( String name, long value )
    {
        this.name = name;
        this.type = INTEGER;
        this.intValue = value;
    }

    public ComParam( String name, byte[] value )
    {
        this.name = name;
        this.type = BYTEFIELD;
        // The array passes through FrameworkUtils.copyArray here and in setByteFieldValue.
        this.byteFieldValue = FrameworkUtils.copyArray( value );
    }

    // =================================================================================================================

    public byte[] getByteFieldValue()
    {
        return byteFieldValue;
    }

    public long getIntValue()
    {
        return intValue;
    }

    public String getStringValue()
    {
        return stringValue;
    }

    public int getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public void setByteFieldValue( byte[] byteFieldValue )
    {
        this.byteFieldValue = FrameworkUtils.copyArray( byteFieldValue );
    }

    public void setIntValue( long intValue )
    {
        this.intValue = intValue;
    }

    public void setStringValue( String stringValue )
    {
        this.stringValue = stringValue;
    }
}
