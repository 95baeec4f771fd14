/*
 * Mutable holder for a coding value kept as a byte array, together with its coding type, program
 * version and fingerprint; every field is null or zero until a setter is called.
 */
package de.daldazo.ecf.internal;

import de.daldazo.framework.utils.FrameworkUtils;

public class DataCodingValueLong {

    private Fingerprint fingerprint = null;

    private String programVersion = null;

    private int codingType = 0;

    private byte[] codingValue = null;

    // =================================================================================================================================

    public int getCodingType()
    {
        return codingType;
    }

    public void setCodingType( int codingType )
    {
        this.codingType = codingType;
    }

    public byte[] getCodingValue()
    {
        return codingValue;
    }

    public void setCodingValue( byte[] codingValue )
    {
        // Only the byte array passes through FrameworkUtils.copyArray; the fingerprint and the
        // version string are stored as given.
        this.codingValue = FrameworkUtils.copyArray( codingValue );
    }

    public String getProgramVersion()
    {
        return programVersion;
    }

    public void setProgramVersion( String programVersion )
    {
        this.programVersion = programVersion;
    }

    public Fingerprint getFingerprint()
    {
        return fingerprint;
    }

    public void setFingerprint( Fingerprint fingerprint )
    {
        this.fingerprint = fingerprint;
    }
}
