package de.daldazo.ecf.kdrt.ecuinfo;

import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;

/**
 * Hilfsklasse, um fuer ein SGBD Dateinamen sinnvolle Informationen bestimmen
 * zu koennen.
 */
public class EcuInformation implements IEcuInformation {

    /**
     * All fields can be changed through the setters below. The setters check nothing, so null
     * strings and any int value are accepted.
     */
    private int fiveBaudAddress;
    private String textid;
    private String groupFilename;
    private String shortName;
    private String longName;
    private boolean useSgbdParams;
    private boolean useBaseVariant;

    /** Konstruktor
        * @param aFiveBaudAddress 5-Baud-Addresse
        * @param aGroupFilename JobGroupFilename
        * @param aTextId Textid
        * @param aShortName Shortname
        * @param aLongName Longname
        * @param aUseSgbdParams SGBD-Parameter verwenden
        * @param aUseBaseVariant Variante vom Basistyp
    */
    public EcuInformation(int aFiveBaudAddress, String aGroupFilename,
            String aTextId, String aShortName, String aLongName,
            boolean aUseSgbdParams, boolean aUseBaseVariant) {
        // The parameter order differs from the field order: the group filename comes before the
        // text id. EcuInformations passes the row's Symbol cell in that slot.
        fiveBaudAddress = aFiveBaudAddress;
        groupFilename = aGroupFilename;
        textid = aTextId;
        shortName = aShortName;
        longName = aLongName;
        useSgbdParams = aUseSgbdParams;
        useBaseVariant = aUseBaseVariant;
    }

    /** Gibt die 5-Baud-Addresse dieses SGBD-Steuergeraetes zurueck. Bsp: 0x13
        * @return Int: 5-Baud-Addresse des Steuergeraets.
    */
    @Override
    public int getFiveBaudAddress() {
        // The value is returned as stored. Entries built from the 5-baud table are already masked,
        // so "FF13" arrives here as 0x13.
        return fiveBaudAddress;
    }

    /** Setzt die 5-Baud-Addresse dieses SGBD-Steuergeraets.
        * @param aFiveBaudAddress Addresse
    */
    public void setFiveBaudAddress(int aFiveBaudAddress) {
        fiveBaudAddress = aFiveBaudAddress;
    }

    /** Gibt Informationen zum benutzten JobGroupFilenamen zurueck
        * @return String JobGroupFilename
    */
    @Override
    public String getGroupFilename() {
        return groupFilename;
    }

    /** Setzt Informationen zum benutzten JobGroupFilenamen
    * @param aGroupFilename
    */
    public void setGroupFilename(String aGroupFilename) {
        groupFilename = aGroupFilename;
    }

    /** Gibt den Kurznamen der SGBD zurueck, ohne 5-Baud-Addresse
        * aber ohne Suffix.
        * @return String Shortname, z.B.: "BCM"
    */
    @Override
    public String getShortName() {
        return shortName;
    }

    /** Setzt den Kurznamen der SGBD zurueck, ohne 5-Baud-Addresse
    * aber ohne Suffix.
    * @param aShortName Shortname
    */
    public void setShortName(String aShortName) {
        // Changing the short name of an entry that EcuInformations already holds changes which
        // lookups by short name, LL name or BV name find it.
        shortName = aShortName;
    }

    /** Gibt den funktionalen Namen des SNA's zurueck.
        * @return String Name, z.B.: "Body Computer Modul"
    */
    @Override
    public String getLongName() {
        return longName;
    }

    /** Setzt den funktionalen Namen des SNA's 
     * @param aLongName Name, z.B.: "Body Computer Modul"
     */
    public void setLongName(String aLongName) {
        longName = aLongName;
    }

    /** liefert den Logical Link String des Steuergeraetes zurueck
    *   z.B.: LL_BCM1_VW_SGBD
    *   @param protocol Protocol String, Standard: "_VW_SGBD"
    *   @return String Logical Link String des Steuergeraetes
    */
    public String getLLName(String protocol) {
        // Plain concatenation with no separator added. Short name "BCM1" and protocol "_VW_SGBD"
        // give "LL_BCM1_VW_SGBD". A null short name gives "LL_null" followed by the protocol.
        return "LL_" + shortName + protocol;
    }

    /** Gibt zurueck, ob Parameter dieser SGBD verwendet werden sollen
        * @return boolean SGBD-Parameter verwenden
    */
    @Override
    public boolean getUseSgbdParams() {
        return useSgbdParams;
    }

    /** Bestimmt, ob Parameter dieser SGBD verwendet werden sollen.
        * @param aUseSgbdParams SGBD-Parameter verwenden
    */
    public void setUseSgbdParams(boolean aUseSgbdParams) {
        useSgbdParams = aUseSgbdParams;
    }

    /** Gibt zueuck, ob Basisvariante verwendet werden soll
        * @return Variante vom Basistyp
    */
    @Override
    public boolean getUseBaseVariant() {
        return useBaseVariant;
    }

    /** Bestimmt, ob eine Basisvariante verwendet werden soll.
        * @param aUseBaseVariant Variante vom Basistyp
    */
    public void setUseBaseVariant(boolean aUseBaseVariant) {
        useBaseVariant = aUseBaseVariant;
    }

    /** Gibt die Textid zurueck
    * @return Textid
    */
    @Override
    public String getTextid() {
        return textid;
    }

    /** Setzt die Textid
    * @param aTextId
    */
    public void setTextid(String aTextId) {
        textid = aTextId;
    }
}
