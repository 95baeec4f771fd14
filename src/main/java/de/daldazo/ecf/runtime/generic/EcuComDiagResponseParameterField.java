package de.daldazo.ecf.runtime.generic;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterField;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A field parameter carries no value of its own. It only collects elements, which are reachable by
 * index but never by name.
 */
public class EcuComDiagResponseParameterField implements IEcuComDiagResponseParameterField {

    private final static Log LOG = LogFactory.getLog(EcuComDiagResponseParameterField.class);

    /**
     * Both constructors replace this null with an empty list, so size() and addParameter never see
     * null.
     */
    private List<IEcuComDiagResponseParameter> field = null;

    private String description = "";
    private String longName = "Ein statischer Field-Parameter.";
    private String shortName = "Param_Field";

    /**
     * Erstellt eine {@link EcuComDiagResponseParameterField}.
     */
    public EcuComDiagResponseParameterField() {
        field = new ArrayList<IEcuComDiagResponseParameter>();
    }

    /**
     * A null argument keeps the default name or description.
     */
    public EcuComDiagResponseParameterField(final String shortName, final String longName, final String description) {

        if (shortName != null) {
            this.shortName = shortName;
        }
        if (longName != null) {
            this.longName = longName;
        }
        if (description != null) {
            this.description = description;
        }

        field = new ArrayList<IEcuComDiagResponseParameter>();
    }

    /**
     * Gibt keine Information zurueck!
     */
    @Override
    @Deprecated
    public IEcuComDiagValue getValue() throws EcuComException {
        // Always throws with code 3021. There is no value here; elements are reached through
        // getParameters() or getParameterByIndex().
        LOG.error("Value-Objekt fuer Parameter konnte nicht ermittelt werden");
        throw new EcuComProgramViolationException("", 3021);
    }

    /**
     * Hat keinerlei Effekt. Gibt immer {@code false} zurueck.
     */
    @Deprecated
    public boolean setValue(final IEcuComDiagValue newValue) {
        // Never stores anything and always returns false.
        LOG.error("Fehler beim Setzen des Werts");
        return false;
    }

    /**
     * Gibt keine Information zurueck!
     */
    public IEcuComDiagValue getDefaultValue() throws EcuComException {
        LOG.error("Value-Objekt fuer Parameter konnte nicht ermittelt werden");
        throw new EcuComProgramViolationException("", 3021);
    }

    /**
     * Liefert den Beschreibungstext zu diesem Parameter.
     *
     * @return die Beschreibung des Parameters
     */
    public String getDescription() {
        return description;
    }

    /**
     * Setzt den Beschreibungstext zu diesem Parameter; {@code null} wird ignoriert.
     *
     * @param description
     *            die neue Beschreibung
     */
    public void setDescription(final String description) {
        // Ignoring null keeps getDescription() from ever returning null. The same holds for the
        // long and short name setters.
        if (description != null) {
            this.description = description;
        }

    }

    /**
     * Liefert immer {@code null}.
     *
     * @return {@code null}
     */
    public IEcuComDiagError getLastError() {
        return null;
    }

    /**
     * Liefert den Langnamen des Diagnoseparameters. Der Langname wird beim Erzeugen
     * gesetzt bzw. ist per Default statisch.
     *
     * @return der Langname des Diagnoseparameters
     */
    public String getLongName() {
        return longName;
    }

    /**
     * Setzt den Langnamen des Parameters; {@code null} wird ignoriert.
     *
     * @param longName
     *            der neue Langname
     */
    public void setLongName(final String longName) {
        if (longName != null) {
            this.longName = longName;
        }
    }

    /**
     * Liefert den Kurznamen des Parameters.
     *
     * @return der Kurzname des Parameters
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Eine TextId ist fuer diesen Parameter nie verfuegbar.
     *
     * @return immer {@code false}
     */
    public boolean isTextIdAvailable() {
        return false;
    }

    /**
     * Liefert immer {@code null}, da keine TextId verfuegbar ist.
     *
     * @return {@code null}
     */
    public String getTextID() {
        return null;
    }

    /**
     * Setzt den Kurznamen des Parameters; {@code null} wird ignoriert.
     *
     * @param shortName
     *            der neue Kurzname
     */
    public void setShortName(final String shortName) {
        if (shortName != null) {
            this.shortName = shortName;
        }
    }

    /**
     * Liefert die Typkennung eines FIELD-Parameters.
     *
     * @return Typ
     */
    public int getType() {
        // A constant that does not depend on the elements held.
        return 15;
    }

    /**
     * Gibt an, ob bei der Bestimmung des Werts etwas schief gelaufen ist.
     *
     * @return {@code false} in jedem Fall.
     */
    public boolean isErrorOccurred() {
        return false;
    }

    public boolean contains(final String name) {
        // Logs and always returns false, even if an element has that name.
        LOG.error("Aufruf fuer Parameter vom Typ FIELD und DYNAMIC_FIELD nicht erlaubt.");
        return false;
    }

    /**
     * Adds a parameter to the "virtual array".
     *
     * @param param
     *            the response parameter to add.
     * @return {@code true}, if the parameter was added to the parameter array
     *         successfully otherwise {@code false}.
     */
    public boolean addParameter(final IEcuComDiagResponseParameter param) {
        // Null is rejected, but duplicates are accepted, unlike in the structure parameter.
        if (param != null) {
            field.add(param);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the parameter array.
     *
     * @return the unmodifiable parameter array
     */
    public List<IEcuComDiagResponseParameter> getParameters() {
        // A live read-only view: later addParameter calls also show up in a list obtained earlier.
        return Collections.unmodifiableList(field);
    }

    /**
     * Not allowed for a FIELD.
     *
     * @return nothing.
     *
     * @throws EcuComException
     *             always.
     */
    public IEcuComDiagResponseParameter getParameterByName(final String name) throws EcuComException {
        LOG.error("Aufruf fuer Parameter vom Typ FIELD nicht erlaubt.");
        // Always throws with code 3020, whatever the name.
        throw new EcuComProgramViolationException("Aufruf fuer Parameter vom Typ FIELD nicht erlaubt.",
                3020);
    }

    /**
     * Returns the object located at position {@code index} of the parameter array.
     *
     * @param index
     *            the position of the parameter that shall be returned. The
     *            {@code index} of an object starts internally with {@code 0}.
     * @return the Parameter at position {@code index}
     * @throws EcuComException
     *             if {@code index} is out of range
     */
    public IEcuComDiagResponseParameter getParameterByIndex(final int index) throws EcuComException {
        // Valid indices are 0..size()-1, so on an empty field every index fails with code 1001.
        final boolean validParam = index >= 0 && index < size();
        if (!validParam) {
            LOG.error("Argument <index> ist ungueltig");
            throw new EcuComArgumentException("Argument <index> ist ungueltig.", 1001);
        }

        return getParameters().get(index);
    }

    /**
     * Returns {@code true} if the underlying parameter array is empty.
     *
     * @return {@code true} if the parameter array is empty, otherwise {@code false}.
     */
    public boolean isEmpty() {
        if (this.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Number of elements in the "virtual array".
     *
     * @return number of elements.
     */
    public int size() {
        return field.size();
    }

    public boolean isConstant() {
        // Returns false because elements can still be added after construction.
        return false;
    }

    public boolean isDataErrorOccurred() {
        return false;
    }

    @Override
    public IEcuComDiagError getDataError() {
        return null;
    }

    public String getSemantic() {
        return "";
    }
}
