package de.daldazo.ecf.runtime.generic;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterSimple;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComScaleConstraint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese Klasse bildet einen Parameter vom Typ SIMPLE des MCD3 Requests ab.
 * 
 */
public class EcuComDiagRequestParameterSimple implements IEcuComDiagRequestParameterSimple {
    private static final Log LOG = LogFactory.getLog(EcuComDiagRequestParameterSimple.class);

    /**
     * Starts as an empty string, so getString returns "" before any setter succeeds. Only
     * setValue(boolean), setValue(String) and setValueAsString ever replace it.
     */
    private Object value = "";                  // Inhalt des Parameters
    /**
     * Stays -1 until setType is called. No value setter changes it.
     */
    private int type = -1;                      // Typ des Wertes
    private String description = "";
    private String longName = "Ein einfacher Parameter.";
    private String shortName = "Param_SimpleDefault";


    /**
     * Default Konstruktor.
     */
    public EcuComDiagRequestParameterSimple() {
    }


    /**
     * Konstruktor.
     */
    public EcuComDiagRequestParameterSimple(String shortName, String longName, String description) {

        // Determine shortName
        if (shortName != null) {
            // Null arguments keep the defaults, so names and description are never null.
            this.shortName = shortName;
        }

        // Determine longName
        if (longName != null) {
            this.longName = longName;
        }

        // Determine the description
        if (description != null) {
            this.description = description;
        }

    }


    /**
     * Liefert den Werte des Parameters vom Typ BIGINTEGER zurueck.
     * 
     * @return Wert als BigInteger, evtl. null.
     */
    public BigInteger getBigInteger() {
        // This getter and the other typed getters that only log never read the stored value. They
        // return null or 0 whatever was set.
        LOG.error("Datentyp ist nicht BIGINTEGER");
        return null;
    }


    /**
     * Liefert den Werte des Parameters vom Typ BITFIELD zurueck.
     * 
     * @return Wert als Bitfield (Array von byte), evtl. null.
     */
    public byte[] getBitfield() {
        LOG.error("Datentyp ist nicht BITFIELD");
        return null;
    }


    /**
     * Liefert den Werte des Parameters vom Typ BOOLEAN zurueck.
     * 
     * @return Wert als boolean, evtl. null.
     */
    @CheckForNull
    public Boolean getBoolean() {
        // The check uses the type from setType, not what was stored. Both setType(3) and
        // setValue(boolean) are needed: setValue alone yields null here, and setType(3) with a
        // String value makes the cast below throw ClassCastException.
        if (getType() != 3) {
            LOG.error("Datentyp ist nicht BOOLEAN");
            return null;
        } else {
            return (Boolean) value;
        }
    }


    /**
     * Liefert den Werte des Parameters vom Typ BYTE zurueck.
     * 
     * @return Wert als byte, evtl. null.
     */
    public Byte getByte() {
        LOG.error("Datentyp ist nicht BYTE");
        return null;
    }


    /**
     * Liefert den Werte des Parameters vom Typ BYTEFIELD zurueck.
     * 
     * @return Wert als Bytefield (Array von byte), evtl. null.
     */
    public byte[] getBytefield() {
        LOG.error("Datentyp ist nicht BYTEFIELD");
        return null;
    }


    /**
     * Liefert die Anzahl der Dezimalstellen des Parameterwerts zurueck.<br>
     * Diese Methode unterstuetzt nur die Parametertypen BIGINTEGER, DOUBLE und FLOAT.
     * 
     * @return Anzahl der Dezimalstellen.
     */
    public int getDecimalPlaces() {
        // Always 0, whatever value or type is set.
        LOG.error("Anzahl Dezimalstellen nicht vorhanden");
        return 0;
    }


    /**
     * Liefert den Werte des Parameters vom Typ DOUBLE zurueck.
     * 
     * @return Wert als Double, evtl. null.
     */
    public Double getDouble() {
        LOG.error("Datentyp ist nicht DOUBLE");
        return null;
    }


    /**
     * Liefert den Werte des Parameters vom Typ FLOAT zurueck.
     * 
     * @return Wert als Float, evtl. null.
     */
    public Float getFloat() {
        LOG.error("Datentyp ist nicht FLOAT");
        return null;
    }


    /**
     * Liefert den Werte des Parameters vom Typ INTEGER zurueck.
     * 
     * @return Wert als Integer, evtl. null.
     */
    public Integer getInteger() {
        LOG.error("Datentyp ist nicht INTEGER");
        return null;
    }


    /**
     * Liefert den Werte des Parameters vom Typ LONG zurueck.
     * 
     * @return Wert als long, evtl. null.
     */
    @Override
    public Long getLong() {
        LOG.error("Datentyp ist nicht LONG");
        return null;
    }


    /**
     * Liefert die maximale Laengenangabe des Parameterwerts zurueck.<br>
     * Diese Methode unterstuetzt nur die Parametertypen BITFIELD, BYTEFIELD, BLOCK und STRING.
     * 
     * @return Maximale Laengenangabe als Integer oder <i>null</i>, wenn nicht vorhanden.
     */
    public Integer getMaxLength() {
        LOG.error("Minimale Laengenangabe nicht vorhanden");
        return null;
    }


    /**
     * Liefert die minimale Laengenangabe des Parameterwerts zurueck.<br>
     * Diese Methode unterstuetzt nur die Parametertypen BITFIELD, BYTEFIELD, BLOCK und STRING.
     * 
     * @return Minimale Laengenangabe als Integer oder <i>null</i>, wenn nicht vorhanden.
     */
    public Integer getMinLength() {
        LOG.error("Maximale Laengenangabe nicht vorhanden");
        return null;
    }


    /**
     * Liefert den Maximalwert des Parameterwerts zurueck.<br>
     * Diese Methode unterstuetzt nur die Parametertypen BIGINTEGER, BYTE, DOUBLE, FLOAT, INTEGER, LONG und SHORT.
     * 
     * @return Maximalwert als Double oder <i>null</i>, wenn nicht vorhanden.
     */
    public Double getMaxValue() {
        LOG.error("Maximalwert nicht vorhanden");
        return null;
    }


    /**
     * Liefert den Minimalwert des Parameterwerts zurueck.<br>
     * Diese Methode unterstuetzt nur die Parametertypen BIGINTEGER, BYTE, DOUBLE, FLOAT, INTEGER, LONG und SHORT.
     * 
     * @return Minimalwert als Double oder <i>null</i>, wenn nicht vorhanden.
     */
    public Double getMinValue() {
        LOG.error("Minimalwert nicht vorhanden");
        return null;
    }


    /**
     * Liefert die numerische Basis (Radix) des Parameterwerts zurueck.<br>
     * Diese Methode unterstuetzt nur den Parametertypen STRING und SHORT.
     * 
     * @return Radix als Integer [IEcuComDiagRequestParameterSimple.RADIX_DECIMAL, ...]
     */
    public int getRadix() {
        // Always 0, whatever value or type is set.
        LOG.error("Numerische Basis nicht vorhanden");
        return 0;
    }


    /**
     * Liefert den Werte des Parameters vom Typ SHORT zurueck.
     * 
     * @return Wert als Short, evtl. null.
     */
    public Short getShort() {
        LOG.error("Datentyp ist nicht SHORT");
        return null;
    }


    /**
     * Liefert den Werte des Parameters vom Typ STRING zurueck.
     * 
     * @return Wert als String, evtl. null.
     */
    @Override
    public String getString() {
        // ohne if-Abfrage auf korrekten Datentyp, da String am flexibelsten ist und immer funktionieren sollte
        return String.valueOf(value);
    }


    /**
     * Liefert die Einheit als Text.
     * 
     * @return Gibt ein String zurueck.
     */
    public String getUnit() {
        // Always null. isUnitTextIdAvailable and getUnitTextID likewise report no unit text.
        LOG.error("Einheit nicht vorhanden");
        return null;
    }


    /**
     * Liefert true, falls eine TI fuer die Einheit definiert ist, sonst false.
     * 
     * @return Gibt true zurueck, wenn eine TI vorhanden, sonst false.
     */
    public boolean isUnitTextIdAvailable() {
        return false;
    }


    /**
     * Liefert die vorhandene TI der Einheit.
     * 
     * @return Gibt die vorhandene TI zurueck oder null.
     */
    public String getUnitTextID() {
        LOG.error("TI fuer Einheit nicht vorhanden");
        return null;
    }


    /**
     * Liefert den Wert des Parameters als BigInteger.<br>
     * Der Datentyp des enthaltenen Inhalts wird in BigInteger konvertiert.
     * 
     * @return Einen BigInteger mit dem konvertierten Wert des Parameters oder null.
     */
    public BigInteger getValueAsBigInteger() {
        LOG.error("Wert konnte nicht in BigInteger konvertiert werden");
        return null;
    }


    /**
     * Liefert den Wert des Parameters als Double.<br>
     * Der Datentyp des enthaltenen Inhalts wird in Double konvertiert (bsp. Byte = 0x8F --> 143.0).
     * 
     * @return Einen Double mit dem konvertierten Wert des Parameters oder null.
     */
    public Double getValueAsDouble() {
        LOG.error("Wert konnte nicht in Double konvertiert werden");
        return null;
    }


    /**
     * Liefert den Wert des Parameters als Float.<br>
     * Der Datentyp des enthaltenen Inhalts wird in Float konvertiert.
     * 
     * @return Einen Float mit dem konvertierten Wert des Parameters oder null.
     */
    public Float getValueAsFloat() {
        LOG.error("Wert konnte nicht in Float konvertiert werden");
        return null;
    }


    /**
     * Liefert den Wert des Parameters als Integer.<br>
     * Der Datentyp des enthaltenen Inhalts wird in Integer konvertiert (bsp. Byte = 0x8F --> 143).
     * 
     * @return Einen Integer mit dem konvertierten Wert des Parameters oder null.
     */
    public Integer getValueAsInteger() {
        LOG.error("Wert konnte nicht in Integer konvertiert werden");
        return null;
    }


    /**
     * Liefert den Wert des Parameters als Long.<br>
     * Der Datentyp des enthaltenen Inhalts wird in Long konvertiert (bsp. Byte = 0x8F --> 143).
     * 
     * @return Einen Long mit dem konvertierten Wert des Parameters oder null.
     */
    public Long getValueAsLong() {
        LOG.error("Wert konnte nicht in Long konvertiert werden");
        return null;
    }


    /**
     * Liefert den Wert des Parameters als Objekt.
     * 
     * @return Wert des Parameters als Objekt.
     */
    public Object getValueAsObject() {
        // Returns the stored object unchanged: a Boolean, a String, or the initial "".
        return value;
    }


    /**
     * Liefert den Inhalt des Parameters als String.
     * 
     * @return Wert des Parameters als String.
     */
    @Override
    public String getValueAsString() {
        // ohne if-Abfrage auf korrekten Datentyp, da String am flexibelsten ist und immer funktionieren sollte
        return String.valueOf(value);
    }


    /**
     * Setzt den Wert des Parameters vom Typ BIGINTEGER neu.
     * 
     * @param newValue Wert als BigInteger.
     * @return Bei Erfolg = true;
     */
    public boolean setValue(BigInteger newValue) {
        // This setter and the other numeric setters only log and return false. The stored value
        // and the type stay unchanged.
        LOG.error("Fehler beim Setzen des BIGINTEGER-Werts");
        return false;
    }


    /**
     * Setzt den Wert des Parameters vom Typ BYTE neu.
     * 
     * @param newValue Wert als byte.
     * @return Bei Erfolg = true;
     */
    public boolean setValue(byte newValue) {
        LOG.error("Fehler beim Setzen des BYTE-Werts");
        return false;
    }


    /**
     * Setzt den Wert des Parameters vom Typ BITFIELD/BYTEFIELD neu.
     * 
     * @param newValue Wert als Array aus byte.
     * @return Bei Erfolg = true;
     */
    public boolean setValue(byte[] newValue) {
        LOG.error("Fehler beim Setzen des BITFIELD-Werts");
        return false;
    }


    /**
     * Setzt den Wert des Parameters vom Typ BOOLEAN neu.
     * 
     * @param newValue Wert als boolean.
     * @return Bei Erfolg = true;
     */
    public boolean setValue(boolean newValue) {
        // The primitive is autoboxed to Boolean. The type stays as it was, so setType(3) is needed
        // as well for getBoolean to return it.
        value = newValue;
        return true;
    }


    /**
     * Setzt den Wert des Parameters vom Typ DOUBLE neu.
     * 
     * @param newValue Wert als double.
     * @return Bei Erfolg = true;
     */
    public boolean setValue(double newValue) {
        LOG.error("Fehler beim Setzen des DOUBLE-Werts");
        return false;
    }


    /**
     * Setzt den Wert des Parameters vom Typ FLOAT neu.
     * 
     * @param newValue Wert als float.
     * @return Bei Erfolg = true;
     */
    public boolean setValue(float newValue) {
        LOG.error("Fehler beim Setzen des FLOAT-Werts");
        return false;
    }


    /**
     * Setzt den Wert des Parameters vom Typ INTEGER neu.
     * 
     * @param newValue Wert als int.
     * @return Bei Erfolg = true;
     */
    public boolean setValue(int newValue) {
        LOG.error("Fehler beim Setzen des INTEGER-Werts");
        return false;
    }


    /**
     * Setzt den Wert des Parameters vom Typ LONG neu.
     * 
     * @param newValue Wert als long.
     * @return Bei Erfolg = true;
     */
    @Override
    public boolean setValue(long newValue) {
        LOG.error("Fehler beim Setzen des LONG-Werts");
        return false;
    }


    /**
     * Setzt den Wert des Parameters vom Typ SHORT neu.
     * 
     * @param newValue Wert als short.
     * @return Bei Erfolg = true;
     */
    public boolean setValue(short newValue) {
        LOG.error("Fehler beim Setzen des STRING-Werts");
        return false;
    }


    /**
     * Setzt den Wert des Parameters vom Typ STRING neu.
     * 
     * @param newValue Wert als String.
     * @return Bei Erfolg = true;
     */
    @Override
    public boolean setValue(String newValue) {
        // Null is rejected and the previous value kept. An empty string is accepted.
        if (newValue != null) {
            value = newValue;
            return true;
        } else {
            LOG.error("Fehler beim Setzen des STRING-Werts");
            return false;
        }
    }


    /**
     * Setzt den Wert des Parameters als String neu.
     * 
     * @param newValue Wert als String.
     * @return Bei Erfolg = true;
     */
    public boolean setValueAsString(String newValue) {
        // ohne if-Abfrage auf korrekten Datentyp, da String am flexibelsten ist und immer funktionieren sollte
        if (newValue != null) {
            // Same storage as setValue(String). The type field is neither checked nor changed.
            value = newValue;
            return true;
        } else {
            LOG.error("Fehler beim Setzen des Werts");
            return false;
        }
    }


    /**
     * Ermittelt, ob es sich um einen konstanten Parameter handelt.
     * 
     * @return true (konstant) oder false.
     */
    public boolean isConstant() {
        return false;   // Fuer diesen Parameter immer false
    }


    /**
     * Liefert den Werte des Parameters vom Typ Byte als Objekt zurueck (deprecated).
     * 
     * @return Wert als Objekt (evtl. null).
     * 
     * @throws EcuComException
     */
    @Deprecated
    public IEcuComDiagValue getValue() throws EcuComException {
        LOG.error("Value-Objekt fuer Parameter konnte nicht ermittelt werden");
        // Always throws with code 3021 and an empty message.
        throw new EcuComProgramViolationException("", 3021);
    }


    /**
     * Setzt den Wert des Parameters neu (deprecated).<br>
     * Es muss ein Objekt vom Typ IEcuComDiagValue uebergeben werden.
     * 
     * @param newValue Wert als Objekt.
     * 
     * @return true = wenn erfolgreich, sonst false.
     */
    @Deprecated
    public boolean setValue(IEcuComDiagValue newValue) {
        LOG.error("Fehler beim Setzen des Werts");
        // Always false. Nothing is stored.
        return false;
    }


    /**
     * Liefert ein IEcuComDiagValue mit dem letzten vom Tester akzeptierten Wert des Parameters zurueck.<br>
     * Das Value-Objekt ist abhaengig von dem Parametertyp.
     * 
     * @return Gibt ein IEcuComDiagValue-Objekt mit dem Wert des Parameters zurueck.
     * 
     * @throws EcuComException
     */
    public IEcuComDiagValue getDefaultValue() throws EcuComException {
        LOG.error("Value-Objekt fuer Parameter konnte nicht ermittelt werden");
        // Throws like getValue, because no default value is kept.
        throw new EcuComProgramViolationException("", 3021);
    }


    /**
     * Liefert die textuelle Bezeichnung des Parameters zurueck.
     * 
     * @return Textuelle Bezeichnung.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Setzt die textuelle Bezeichnung des Parameters neu.
     * 
     * @param description
     */
    public void setDescription(String description) {
        if (description != null) {
            this.description = description;
        }
    }


    /**
     * Liefert den letzten aufgetretenen Fehler zurueck.
     * 
     * @return IEcuComDiagError oder null.
     */
    public IEcuComDiagError getLastError() {
        // Always null, and isErrorOccurred is always false, even after the typed accessors have
        // logged errors.
        return null;
    }


    /**
     * Liefert die textuelle Langform des Parameters zurueck.
     * 
     * @return Langform.
     */
    public String getLongName() {
        return longName;
    }


    /**
     * Setzt die textuelle Langform des Parameters neu.
     * 
     * @param longName
     */
    public void setLongName(String longName) {
        if (longName != null) {
            this.longName = longName;
        }
    }


    /**
     * Liefert die textuelle Kurzform des Parameters zurueck.
     * 
     * @return Kurzform.
     */
    @Override
    public String getShortName() {
        return shortName;
    }


    /**
     * Setzt die textuelle Kurzform des Parameters neu.
     * 
     * @param shortName
     */
    public void setShortName(String shortName) {
        if (shortName != null) {
            this.shortName = shortName;
        }
    }


    /**
     * Liefert true, falls eine TI definiert ist, sonst false.
     * 
     * @return TI definiert evtl. true oder false.
     */
    public boolean isTextIdAvailable() {
        return false;
    }


    /**
     * Liefert die vorhandene TI. (Bsp. "TI_ABC").
     * 
     * @return Gibt die vorhandene TI zurueck oder null.
     */
    public String getTextID() {
        return null;
    }


    /**
     * Liefert den Typ des Parameters (siehe IEcuComDiagRequestParameterSimple).
     * 
     * @return Typ als int.
     */
    public int getType() {
        // Returns whatever setType stored last, or -1 if it was never called.
        return type;
    }


    /**
     * Setzt den Typ des Parameters.
     * 
     * @param newValue Typ (z.B: SIMPLE_BOOLEAN_PARAMETER_TYPE) als int.
     */
    public void setType(int newValue) {
        // No range check is made. Any int is stored, including -1.
        type = newValue;
    }


    /**
     * Liefert true, wenn vorher ein fehler aufgetreten ist.
     * 
     * @return Evtl. true (bei Fehler) oder false.
     */
    public boolean isErrorOccurred() {
        return false;
    }


    /**
     * Liefert zu den Minimum-/Maximum-Werten die Info, ob sie den erlaubten Wertebereich begrenzen oder nicht.<br>
     * Im Allgemeinen ergeben sich 4 Faelle:
     * <ul>
     * <li>Wertebereich geschlossen = Minimum-/Maximum-Wert werden ausgeschlossen --> short f = (short) (value > min && value < max)</li>
     * <li>Minimum-Wert geoeffnet = Minimum-Wert wird eingeschlossen --> short f = (short) (value >= min && value < max)</li>
     * <li>Maximum-Wert geoeffnet = Maximum-Wert wird eingeschlossen --> short f = (short) (value > min && value <= max)</li>
     * <li>Wertebereich geoeffnet = Minimum-/Maximum-Werte werden eingeschlossen --> short f = (short) (value >= min && value <= max)</li>
     * </ul>
     * 
     * @return IEcuComDiagRequestParameterSimple.VALUE_GEOEFFNET, IEcuComDiagRequestParameterSimple.MIN_VALUE_GEOEFFNET,
     *         IEcuComDiagRequestParameterSimple.MAX_VALUE_GEOEFFNET oder IEcuComDiagRequestParameterSimple.CONSTANT_UND_VARIABLE_GEOEFFNET
     */
    public int getValueRangeInfo() {
        // The same constant for every instance and every stored value. No minimum or maximum is
        // kept to derive it from.
        return 1538;
    }


    /**
     * Liefert die im MCD-3 definierte Semantic zurueck (der Tag <SEMANTIC>).
     * 
     * @return Text der Semantic oder "" (leerer String).
     */
    public String getSemantic() {
        return "";
    }


    /**
     * Liefert eine Liste von ScaleConstraints des Parameters zurueck.
     * 
     * @return Liste mit ScaleConstraint-Eintraegen, niemals null.
     */
    public List<IEcuComScaleConstraint> getScaleConstraints() {
        LOG.error("ScaleConstraints nicht vorhanden.");
        // A new empty list on each call. It is never null, and changes to it do not affect later
        // calls.
        return new ArrayList<IEcuComScaleConstraint>();
    }
}
