package de.daldazo.ecf.internal;

/**
 * Mutable holder whose defaults live in init(), so an instance can be reset and reused.
 */
public class DataID1281 {

    private boolean identificationComplete;

    private int class0Participant;

    private String partNumberSW;

    private String partNumberHW;

    private String versionSW;

    private String versionHW;

    private int codingTable;

    private String codingValue;

    private int codingValueMax;

    private String systemIdentification;

    private Fingerprint fingerprint;

    private boolean inCompound;

    private int flashable;

    private int programmingState;

    private String byteCodingType;

    private boolean subSystemsAvailable;

    private String softwareNumber;

    // =================================================================================================================================================

    public DataID1281()
    {
        // The constructor goes through init(), so a new object and a reset one always start from
        // the same values.
        init();
    }

    /** Initialisiert die Datenelemente */
    public void init()
    {
        // Starts as true, unlike DataID2000v1, whose completion flag starts as false.
        identificationComplete = true;
        // -1 for both class0Participant and flashable, so they differ from a value explicitly set
        // to 0.
        class0Participant = -1;
        partNumberSW = "";
        // The HW part number defaults to twelve dashes, while the SW part number and versions
        // default to "".
        partNumberHW = "------------";
        versionSW = "";
        versionHW = "";
        // codingTable starts at 3, not 0.
        codingTable = 3;
        codingValue = "";
        // 0x7FFF = 32767, the largest value that fits in 15 bits.
        codingValueMax = 0x7FFF;
        systemIdentification = "";
        fingerprint = new Fingerprint();
        inCompound = false;
        // An int here, with -1 as the default, whereas DataID2000v1 keeps flashable as a boolean.
        flashable = -1;
        programmingState = 0;
        subSystemsAvailable = false;
        // Default byte coding type string as it stands. The setter accepts any string, and null
        // too.
        byteCodingType = "neu";
        softwareNumber = "";
    }

    /**
     * Liefert true, wenn die ID-Abfrage abgeschlossen ist.
     * 
     * @return boolean
     */
    public boolean isIdentificationComplete()
    {
        return identificationComplete;
    }

    /**
     * Setzt das boolsche Flag, ob die ID-Abfrage abgeschlossen ist.
     * 
     * @param identificationComplete
     */
    public void setIdentificationComplete( boolean identificationComplete )
    {
        this.identificationComplete = identificationComplete;
    }

    /**
     * Liefert die Klasse-0 Beteiligung
     * 
     * @return int
     */
    public int getClass0Participant()
    {
        return class0Participant;
    }

    /**
     * Setzt die Klasse-0 Beteiligung
     * 
     * @param class0Participant
     */
    public void setClass0Participant( int class0Participant )
    {
        this.class0Participant = class0Participant;
    }

    /**
     * Liefert die SW-Teilenummer
     * 
     * @return String
     */
    public String getPartNumberSW()
    {
        return partNumberSW;
    }

    /**
     * Setzt die SW-Teilenummer
     * 
     * @param partNumberSW
     */
    public void setPartNumberSW( String partNumberSW )
    {
        this.partNumberSW = partNumberSW;
    }

    /**
     * Liefert die HW-Teilenummer
     * 
     * @return String
     */
    public String getPartNumberHW()
    {
        return partNumberHW;
    }

    /**
     * Setzt die HW-Teilenummer
     * 
     * @param partNumberHW
     */
    public void setPartNumberHW( String partNumberHW )
    {
        this.partNumberHW = partNumberHW;
    }

    /**
     * Liefert die SW-Version
     * 
     * @return String
     */
    public String getVersionSW()
    {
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
     * Liefert die HW-Version
     * 
     * @return String
     */
    public String getVersionHW()
    {
        return versionHW;
    }

    /**
     * Setzt die HW-Version
     * 
     * @param versionHW
     */
    public void setVersionHW( String versionHW )
    {
        this.versionHW = versionHW;
    }

    /**
     * Liefert die Kodierung-ID
     * 
     * @return int
     */
    public int getCodingTable()
    {
        return codingTable;
    }

    /**
     * Setzt die Kodierung-ID
     * 
     * @param codingTable
     */
    public void setCodingTable( int codingTable )
    {
        this.codingTable = codingTable;
    }

    /**
     * Liefert den codierten Wert
     * 
     * @return String
     */
    public String getCodingValue()
    {
        return codingValue;
    }

    /**
     * Setzt den codierten Wert
     * 
     * @param codingValue
     */
    public void setCodingValue( String codingValue )
    {
        this.codingValue = codingValue;
    }

    /**
     * Liefert den maximalen Kodierungswert
     * 
     * @return int
     */
    public int getCodingValueMax()
    {
        return codingValueMax;
    }

    /**
     * Setzt den max. Kodierungswert
     * 
     * @param codingValueMax
     */
    public void setCodingValueMax( int codingValueMax )
    {
        this.codingValueMax = codingValueMax;
    }

    /**
     * Liefert die Systemkennung
     * 
     * @return String
     */
    public String getSystemIdentification()
    {
        return systemIdentification;
    }

    /**
     * Setzt die Systemkennung
     * 
     * @param systemIdentification
     */
    public void setSystemIdentification( String systemIdentification )
    {
        this.systemIdentification = systemIdentification;
    }

    /**
     * Liefert True, wenn das Steuergerät im Compound ist.
     * 
     * @return boolean
     */
    public boolean isInCompound()
    {
        return inCompound;
    }

    /**
     * Setzt inCompound.
     * 
     * @param inCompound
     */
    public void setInCompound( boolean inCompound )
    {
        this.inCompound = inCompound;
    }

    /**
     * Liefert flashable
     * 
     * @return int
     */
    public int getFlashable()
    {
        return flashable;
    }

    /**
     * Setzt flashable
     * 
     * @param flashable
     */
    public void setFlashable( int flashable )
    {
        this.flashable = flashable;
    }

    /**
     * Liefert den Programmierstatus
     * 
     * @return int
     */
    public int getProgrammingState()
    {
        return programmingState;
    }

    /**
     * Setzt den Programmierstatus
     * 
     * @param programmingState
     */
    public void setProgrammingState( int programmingState )
    {
        this.programmingState = programmingState;
    }

    /**
     * Setzt die Bytekodierungs-Art
     * 
     * @param byteCodingType
     */
    public void setByteCodingType( String byteCodingType )
    {
        this.byteCodingType = byteCodingType;
    }

    /**
     * Liefert die Bytekodierungs-Art
     * 
     * @return String
     */
    public String getByteCodingType()
    {
        return byteCodingType;
    }

    /**
     * Setzt SubSystemsAvailable
     * 
     * @param subSystemsAvailable
     */
    public void setSubSystemsAvailable( boolean subSystemsAvailable )
    {
        this.subSystemsAvailable = subSystemsAvailable;
    }

    /**
     * Liefert SubSystemsAvailable
     * 
     * @return boolean
     */
    public boolean isSubSystemsAvailable()
    {
        return subSystemsAvailable;
    }

    /**
     * Setzt die Softwarenummer
     * 
     * @param softwareNumber
     */
    public void setSoftwareNumber( String softwareNumber )
    {
        this.softwareNumber = softwareNumber;
    }

    /**
     * Liefert die Softwarenummer
     * 
     * @return String
     */
    public String getSoftwareNumber()
    {
        return softwareNumber;
    }

    public Fingerprint getFingerprint()
    {
        return fingerprint;
    }

    /**
     * Replaces the fingerprint by reference. Null is accepted until the next init().
     */
    public void setFingerprint( Fingerprint fingerprint )
    {
        this.fingerprint = fingerprint;
    }

}
