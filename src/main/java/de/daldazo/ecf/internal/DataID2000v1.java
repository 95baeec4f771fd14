/*
 * Mutable holder for identification data: completeness, part number, flash capability, coding type
 * and value, a fingerprint, a system identification, compound membership and software version.
 * Fields start with placeholder values and are then filled one at a time through setters. Two
 * separate flags record whether a coding and a fingerprint exist; the value fields alone cannot
 * show this, since they start with non-null defaults.
 */
package de.daldazo.ecf.internal;

public class DataID2000v1 {

    /**
     * Starts false; its accessors are isIdComplete and setIdComplete.
     */
    private boolean isIdComplete = false;

    /**
     * Part number, coding value and system identification start as question-mark strings, not null
     * or empty, so reading them before a setter call returns that text.
     */
    private String partNumber = "????????????";

    private boolean flashable = false;

    private int codingType = 0;

    private String codingValue = "?";

    /**
     * Held apart from codingValue: setting one does not update the other, and codingValueMax is
     * just stored, with no bound check against it.
     */
    private int codingValueAsInteger = 0;

    private int codingValueMax = 0;

    /**
     * Starts as a new Fingerprint object, so the getter is non-null until null is passed to the
     * setter; whether one was actually read is told by existsFingerprint.
     */
    private Fingerprint fingerprint = new Fingerprint();

    private String systemIdentification = "? ?";

    private boolean inCompound = false;

    // =================================================================================================================================================
    // Gibt an, ob eine Kodierung bei der ID2000 vorhanden ist.
    private boolean existsCoding = false;

    // =================================================================================================================================================
    // Gibt an, ob ein Fingerprint bei der ID2000 vorhanden ist.
    private boolean existsFingerprint = false;

    // =================================================================================================================================================
    // SW-Version des Steuergeräts
    private String versionSW = "";

    // =================================================================================================================================================

    public boolean isIdComplete()
    {
        return isIdComplete;
    }

    public void setIdComplete( boolean idComplete )
    {
        isIdComplete = idComplete;
    }

    public String getPartNumber()
    {
        return partNumber;
    }

    public void setPartNumber( String partNumber )
    {
        this.partNumber = partNumber;
    }

    public boolean isFlashable()
    {
        return flashable;
    }

    public void setFlashable( boolean flashable )
    {
        this.flashable = flashable;
    }

    public int getCodingType()
    {
        return codingType;
    }

    public void setCodingType( int codingType )
    {
        this.codingType = codingType;
    }

    public String getCodingValue()
    {
        return codingValue;
    }

    public void setCodingValue( String codingValue )
    {
        this.codingValue = codingValue;
    }

    public int getCodingValueAsInteger()
    {
        return codingValueAsInteger;
    }

    public void setCodingValueAsInteger( int codingValueAsInteger )
    {
        this.codingValueAsInteger = codingValueAsInteger;
    }

    public int getCodingValueMax()
    {
        return codingValueMax;
    }

    public void setCodingValueMax( int codingValueMax )
    {
        this.codingValueMax = codingValueMax;
    }

    public String getSystemIdentification()
    {
        return systemIdentification;
    }

    public void setSystemIdentification( String systemIdentification )
    {
        this.systemIdentification = systemIdentification;
    }

    public boolean isInCompound()
    {
        return inCompound;
    }

    public void setInCompound( boolean inCompound )
    {
        this.inCompound = inCompound;
    }

    public boolean isExistsCoding()
    {
        return existsCoding;
    }

    public void setExistsCoding( boolean existsCoding )
    {
        this.existsCoding = existsCoding;
    }

    public boolean isExistsFingerprint()
    {
        return existsFingerprint;
    }

    public void setExistsFingerprint( boolean existsFingerprint )
    {
        this.existsFingerprint = existsFingerprint;
    }

    /**
     * Liefert die SW-Version
     * 
     * @return String
     */
    public String getVersionSW()
    {
        // Returns the empty string until setVersionSW is called, unlike the question-mark defaults
        // of the other strings.
        return versionSW;
    }

    /**
     * Setzt die SW-Version
     * 
     * @param versionSW
     */
    public void setVersionSW( String versionSW )
    {
        this.versionSW = versionSW;
    }

    /**
     * @return the fingerprint
     */
    public Fingerprint getFingerprint()
    {
        return fingerprint;
    }

    /**
     * @param fingerprint
     *            the fingerprint to set
     */
    public void setFingerprint( Fingerprint fingerprint )
    {
        this.fingerprint = fingerprint;
    }
}
