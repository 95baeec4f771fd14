package de.daldazo.ecf.runtime.generic;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterDynamicField;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese Klasse bildet einen Parameter vom Typ DYNAMIC_FIELD des MCD3 Requests ab.
 */
public class EcuComDiagRequestParameterDynamicField implements IEcuComDiagRequestParameterDynamicField {
    /**
     * The typed accessors and stubs below report through this logger only; none of them records an
     * error, so getLastError stays null.
     */
    private static final Log LOG = LogFactory.getLog(EcuComDiagRequestParameterDynamicField.class);

    /**
     * Created in both constructors and never replaced, so it is never null. getParameters hands
     * out this same list.
     */
    private List<IEcuComDiagRequestParameter> dynamicField = null;   // Enthaelt die Referenzen auf den parameter
    private String description = "";
    private String longName = "Ein Dynamic-Field-Parameter.";
    private String shortName = "Param_DynamicField";
    /**
     * While this is -1, or any value other than 11, addParameter creates no elements.
     */
    private int fieldParamType = -1;


    /**
     * Default Konstruktor.
     */
    public EcuComDiagRequestParameterDynamicField() {
        // Feld-Parametern-Liste erzeugen
        dynamicField = new ArrayList<IEcuComDiagRequestParameter>();
    }


    /**
     * Konstruktor.
     */
    public EcuComDiagRequestParameterDynamicField(String shortName, String longName, String description) {

        // Determine shortName
        if (shortName != null) {
            // A null argument keeps the field default, so names and description are never null.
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

        // Feld-Parametern-Liste erzeugen
        dynamicField = new ArrayList<IEcuComDiagRequestParameter>();
    }


    /**
     * Liefert den Werte des Parameters vom Typ Byte als Objekt zurueck (deprecated).
     * 
     * @return Wert als Objekt.
     * 
     * @throws EcuComException
     */
    @Override
    @Deprecated
    public IEcuComDiagValue getValue() throws EcuComException {
        LOG.error("Value-Objekt fuer Parameter konnte nicht ermittelt werden");
        // Always throws with code 3021 and an empty message. This parameter keeps no single value.
        throw new EcuComProgramViolationException("", 3021);
    }


    /**
     * Setzt den Wert des Parameters neu (deprecated).<br>
     * Es muss ein Objekt vom Typ IEcuComDiagValue uebergeben werden.
     * 
     * @param newValue
     * 
     * @return true = wenn erfolgreich, sonst false.
     */
    @Override
    @Deprecated
    public boolean setValue(IEcuComDiagValue newValue) {
        LOG.error("Fehler beim Setzen des Werts");
        // Always false. The value is never stored.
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
        // A null argument is ignored and the old text stays. The same holds for setLongName and
        // setShortName.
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
     * Liefert den Typ des Parameters (siehe IEcuComDataTypes).
     * 
     * @return Typ als int.
     */
    @Override
    public int getType() {
        // Fixed type code. It does not depend on the element type set through
        // setParameterTypeOfFieldElements.
        return 16;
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
     * Diese Methode wird nicht unterstuetzt!<br>
     * <br>
     * <b>Liefert true, wenn im Objekt ein Parameter mit der uebergebenen Kurzform vorhanden ist.</b>
     * 
     * @param shortName Kurzform des Parameters.
     * 
     * @return true, wenn Parameter vorhanden, sonst false.
     */
    public boolean contains(String shortName) {
        // Lookup by name is not supported here, so this is always false, even for names that exist
        // in the field.
        LOG.error("Aufruf fuer Parameter vom Typ FIELD und DYNAMIC_FIELD nicht erlaubt.");
        return false;
    }


    /**
     * Liefert die im Dynamic-Field vorhandenen Parameter.<br>
     * <b>Achtung:</b><br>
     * Die Methode gibt die Referenzen auf die enthaltenen Feld-Elemente zurueck!
     * 
     * @return Liste der im Objekt vorhandenen Parameter.
     */
    public List<IEcuComDiagRequestParameter> getParameters() {
        // Callers receive the internal list itself. Adding or removing through it changes size()
        // and what getParameterByIndex returns.
        return dynamicField; // ToDo: -> Umbau auf unmodifiable List !!!
    }


    /**
     * Diese Methode wird nicht unterstuetzt!<br>
     * <br>
     * <b> Liefert die vorhandenen Parameter als Objekt ueber die Kurzform zurueck.</b>
     * 
     * @param shortName
     * 
     * @return Parameter-Objekt.
     *         Variante B: Bei unbekannter Kurzform: BCFG_SERVICE = 3020;
     * 
     * @throws EcuComException
     */
    public IEcuComDiagRequestParameter getParameterByName(String shortName) throws EcuComException {
        LOG.error("Aufruf fuer Parameter vom Typ FIELD und DYNAMIC_FIELD nicht erlaubt.");
        // Always throws with code 3020. Elements can only be reached by index.
        throw new EcuComProgramViolationException("Aufruf fuer Parameter vom Typ FIELD und DYNAMIC_FIELD nicht erlaubt.", 3020);
    }


    /**
     * Liefert die im DynamicField vorhandenen Parameter ueber den Index, beginnend bei 0, zurueck.
     * 
     * @param index
     * 
     * @return Parameter als Objekt.
     * 
     * @throws EcuComException
     */
    @Override
    public IEcuComDiagRequestParameter getParameterByIndex(int index) throws EcuComException {
     
        // Validierung der Parameter
        boolean validParam = ((index >= 0) &&
                             (index < size()));
        // Valid indices run from 0 to size()-1. On an empty field every index fails with code
        // 1001.
        if (validParam == false) {
           LOG.error("Argument <index> ist ungueltig");
           throw new EcuComArgumentException("Argument <index> ist ungueltig.", 1001);
        }
     
        return getParameters().get(index);
    }


    /**
     * Liefert true, wenn keine Parameter im Objekt vorhanden sind.
     * 
     * @return true, wenn keine Parameter, sonst false.
     */
    public boolean isEmpty() {
        if (size() == 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Liefert die Anzahl der enthaltenen Elemente im Feld.
     * 
     * @return Anzahl der Namen.
     */
    @Override
    public int size() {
        return dynamicField.size();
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
     * Siehe dazu die Erlaeuterungen im IEcuComDiagRequestParamaterDynamicField.
     * 
     */
    public void setParameterTypeOfFieldElements(int paramType) {

        // Only the first call with a value other than -1 takes effect, and later calls are ignored
        // silently. Passing -1 leaves the type open for a later call.
        if (fieldParamType == -1) {
            // Eine Belegung des Typs fuer Feld-Parameter darf nur einmal vorgenommen werden
            fieldParamType = paramType;
        }
    }


    /**
     * Siehe dazu die Erlaeuterungen im IEcuComDiagRequestParameterDynamicField.
     * 
     */
    public boolean addParameter(long numOfParameters) {

        IEcuComDiagRequestParameter fieldParam = null;

        // size() is widened to long before the addition. Example: size 3 and numOfParameters 2
        // give 5, which is within the limit, so two elements are appended and size() becomes 5.
        if (((long)size() + numOfParameters) <= getMaxSize()) {


            // A zero or negative count skips the loop and still returns true, even when no element
            // type has been set.
            for (int i = 0; i < numOfParameters; i++) {

                // Feld-Parameter erzeugen
                switch (fieldParamType) {
                    // 11 is the only element type that can be created. Each element is a new
                    // EcuComDiagRequestParameterSimple with default names and type -1.
                    case 11: {
                        EcuComDiagRequestParameterSimple simple = new EcuComDiagRequestParameterSimple();
                        if (simple != null) {
                            dynamicField.add(simple);
                        }
                        break;
                    }
                    default: {
                        // This returns during the first pass, before anything is added, so an
                        // unsupported type leaves the list unchanged.
                        LOG.error("Typ wird aktuell noch nicht unterstuetzt = <" + fieldParamType + ">");
                        return false;
                    }
                }
            }
        } else {
            LOG.error("Maximale Laenge des Feldes erreicht");
            return false;
        }
        return true;
    }


    /**
     * Liefert die maximale Anzahl der moeglichen Elemente au dem Feld zurueck.
     * 
     */
    public long getMaxSize() {
        // TODO: Setzton einer eigenen Maximallaenge implementieren oder Konstante bereitstellen!
        return Long.MAX_VALUE;
    }


    /**
     * Liefert die im MCD-3 definierte Semantic zurueck (der Tag <SEMANTIC>).
     * 
     * @return Text der Semantic oder "" (leerer String).
     */
    public String getSemantic() {
        return "";
    }


}
