package de.daldazo.ecf.runtime.generic;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stellt ein Parameter eines Requests vor, welches sich selbst wieder Parameter enthaelt (STRUCT-Parameter).
 */
public class EcuComDiagRequestParameterComplex implements IEcuComDiagRequestParameterComplex {

	/**
	 * The logger.
	 */
	private static final Log LOG = LogFactory.getLog(EcuComDiagRequestParameterComplex.class);

	/**
	 * Liste enthaelt die Parameter des komplexen Parameters.
	 */
	private List<IEcuComDiagRequestParameter> complexParameters = null;
	/**
	 * Beschreibung des komplexen Parameters.
	 */
	private String description = "";
	/**
	 * Langform für den Namen des komplexen Parameters.
	 */
	private String longName = "Ein COMPLEX-Parameter.";
	/**
	 * Kurzform für den Namen des komplexen Parameters.
	 */
	private String shortName = "Param_Complex";

	/**
	 * Der Konstruktor erzeugt eine Instanz von
	 * <code>EcuComDiagRequestParameterComplex</code>.<br>
	 * Es wird ein komplexer Standard-Parameter ohne Beschreibungen und Werte
	 * erzeugt.
	 */
	public EcuComDiagRequestParameterComplex() {
		super();
		// Both constructors create the list, so complexParameters is never null afterwards.
		this.complexParameters = new ArrayList<IEcuComDiagRequestParameter>();
	}

	/**
	 * Der Konstruktor erzeugt eine Instanz von
	 * <code>EcuComDiagRequestParameterComplex</code>.<br>
	 * Durch die Parameter <code>_shortName, _longName und _description</code>
	 * wird der Inhalt der neuen Instanz festgelegt.
	 * 
	 * @param _shortName
	 *            ShortName des Request-Parameters
	 * @param _longName
	 *            LongName des Request-Parameters
	 * @param _description
	 *            Beschreibung des Request-Parameters
	 */
	public EcuComDiagRequestParameterComplex(String _shortName, String _longName, String _description) {
		super();

		// Null arguments keep the defaults "Param_Complex", "Ein COMPLEX-Parameter." and "".
		if (_shortName != null) {
			this.shortName = _shortName;
		}

		if (_longName != null) {
			this.longName = _longName;
		}

		if (_description != null) {
			this.description = _description;
		}

		this.complexParameters = new ArrayList<IEcuComDiagRequestParameter>();
	}

	/**
	 * Gibt den Wert des Huell-Parameters zurueck.<br>
	 * <b>Die Methode ist nicht implementiert, da HUELL-Elemente keinen Wert
	 * bereitstellen.</b>
	 * 
	 * @return Wird nie geliefert.
	 * @throws EcuComProgramViolationException
	 *             Wird immer geworfen.
	 * @deprecated use {@link #getDefaultValue()} instead.
	 */
	@Deprecated
	public IEcuComDiagValue getValue() throws EcuComException {
		LOG.error("Value-Objekt fuer Parameter konnte nicht ermittelt werden");
		// This always throws 3021 with an empty message, because a complex parameter holds only
		// child parameters and no value.
		throw new EcuComProgramViolationException("", 3021);
	}

	/**
	 * Setzt das Wertobjekt des Huell-Parameters.<br>
	 * <b>Die Methode ist nicht implementiert, da HUELL-Elemente keinen Wert
	 * bereitstellen, und liefert immer <code>false</code>.</b>
	 * 
	 * @param newValue
	 *            Wertobjekt des Parameters.
	 * @deprecated
	 */
	@Deprecated
	public boolean setValue(IEcuComDiagValue newValue) {
		LOG.error("Fehler beim Setzen des Werts");
		// The value is discarded and false is always returned.
		return false;
	}

	/**
	 * Gibt das Wertobjekt des Parameters zurück.<br>
	 * <b>Die Methode ist nicht implementiert, da komplexe Parameter keinen
	 * Wert bereitstellen.</b>
	 * 
	 * @return Wird nie geliefert.
	 * @throws EcuComProgramViolationException
	 *             Wird immer geworfen.
	 */
	public IEcuComDiagValue getDefaultValue() throws EcuComException {
		LOG.error("Value-Objekt fuer Parameter konnte nicht ermittelt werden");
		// Like getValue, this always throws 3021.
		throw new EcuComProgramViolationException("", 3021);
	}

	/**
	 * Gibt die Beschreibung des Objekts zurück.
	 * 
	 * @return Informationstext.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getDescription()
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Setzt die Beschreibung des Objekts.
	 * 
	 * @param newDescription
	 *            Informationstext.
	 */
	public void setDescription(final String newDescription) {
		if (newDescription != null) {
			this.description = newDescription;
		}
	}

	/**
	 * Gibt das Fehlerobjekt mit der Information über den letzten aufgetretenen Fehler zurück.<br>
	 * <b>Die Methode ist nicht implementiert und liefert immer <code>null</code>.</b>
	 * 
	 * @return <code>null</code>.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter#getLastError()
	 */
	public IEcuComDiagError getLastError() {
		// The result is always null, consistent with isErrorOccurred returning false.
		return null;
	}

	/**
	 * Gibt den Klartextnamen (Langversion) des Objekts zurück.
	 * 
	 * @return Informationstext.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getLongName()
	 */
	public String getLongName() {
		return this.longName;
	}

	/**
	 * Setzt den Klartextnamen (Langversion) des Objekts.
	 * 
	 * @param newLongName
	 *            Informationstext.
	 */
	public void setLongName(final String newLongName) {
		if (newLongName != null) {
			this.longName = newLongName;
		}
	}

	/**
	 * Gibt die Kurzversion des Namens des Objekts zurück.
	 * 
	 * @return Informationstext.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getShortName()
	 */
	public String getShortName() {
		return this.shortName;
	}

	/**
	 * Setzt die Kurzversion des Namens des Objekts.
	 * 
	 * @param newShortName
	 *            Informationstext.
	 */
	public void setShortName(final String newShortName) {
		if (newShortName != null) {
			this.shortName = newShortName;
		}
	}

	/**
	 * Liefert <code>true</code> wenn eine <i>Text-ID</i> vorhanden ist.<br>
	 * <b>Die Methode ist nicht implementiert und liefert immer
	 * <code>false</code> zurück.</b>
	 * 
	 * @return Boolescher Wert, ob <i>Text-ID</i> vorhanden (<code>true</code>)
	 *         oder nicht (<code>false</code>).
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#isTextIdAvailable()
	 */
	public boolean isTextIdAvailable() {
		return false;
	}

	/**
	 * Liefert <code>null</code> als Referenz auf einen Text-Baustein.<br>
	 * <b>Die Methode ist nicht implementiert!</b>
	 * 
	 * @return Textkonstante.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getTextID()
	 */
	public String getTextID() {
		// This returns null, not an empty string, so callers must check isTextIdAvailable or test
		// for null.
		return null;
	}

	/**
	 * Liefert den Typ des Elements (komplexer Parameter).
	 * 
	 * @return Typ des Elements.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter#getType()
	 */
	public int getType() {
		// The fixed type 14 is neither 15 nor 16, so an index segment such as "Name[0]" in
		// EcuComDiagRequest's path search rejects it.
		return 14;
	}

	/**
	 * Prueft auf das Fehlerflag des Parameters.<br>
	 * <b>Die Methode ist nicht implementiert und liefert immer
	 * <code>false</code>.</b>
	 * 
	 * @return <code>false</code>.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter#isErrorOccurred()
	 */
	public boolean isErrorOccurred() {
		return false;
	}

	/**
	 * Fuehrt fuer eine ermittelte Parameter-Liste die Abgleichung mit dem
	 * uebergebenen Parameter durch.
	 * 
	 * @param name
	 *            Name des Parameters, der geprueft wird.
	 * @return <code>true</code> wenn der Parameter/Feld existiert, sonst
	 *         <code>false</code>.
	 */
	public boolean contains(String name) {
		// The search is linear and case-sensitive. A null name returns false because equals(null)
		// is false.
		List<IEcuComDiagRequestParameter> parameters = getParameters();

		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.get(i).getShortName().equals(name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gibt die Liste der Parameter eines komplexen Parameters zurück.
	 * 
	 * @return Die nicht veränderbare Liste mit den Parametern des komplexen Parameters.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex#getParameters()
	 */
	@Override
	public List<IEcuComDiagRequestParameter> getParameters() {
		// This is a read-only view, so additions must go through addParameter. The view reflects
		// later additions.
		return Collections.unmodifiableList(complexParameters);
	}

	/**
	 * Liefert das Parameters eines komplexen Parameters anhand des Namens.
	 * 
	 * @param shortName
	 *            Der Name des Parameters.
	 * @return Der zugehörige Parameter.
	 * @throws EcuComArgumentException
	 *             wird geworfen, wenn der ShortName ungueltig oder der Parameter nicht vorhanden ist.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex#getParameterByName(java.lang.String)
	 */
	@Override
	public IEcuComDiagRequestParameter getParameterByName(String shortName) throws EcuComException {
		// Null or empty names fail with 1001.
		boolean validParam = (shortName != null) && (shortName.length() > 0);
		if (!validParam) {
			LOG.error("Argument <shortName> ist ungueltig");
			throw new EcuComArgumentException("Argument <shortName> ist ungueltig.", 1001);
		}

		List<IEcuComDiagRequestParameter> parameters = getParameters();
		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.get(i).getShortName().equals(shortName)) {
				return parameters.get(i);
			}
		}
		LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden: " + shortName);
		// Unlike EcuComDiagRequest, a missing parameter here is an argument error 1001, not 3020.
		throw new EcuComArgumentException("Parameter fuer einen MCD-Service/Job nicht vorhanden: " + shortName, 1001);
	}

	/**
	 * Liefert den Parameter an der angegebenen Position der Parameter-Liste.
	 * 
	 * @param index
	 *            Position des Parameters.
	 * @return Der Parameter an der Position.
	 * @throws EcuComException
	 *             wird geworfen, wenn der Index ausserhalb der Liste liegt.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex#getParameterByIndex(int)
	 */
	@Override
	public IEcuComDiagRequestParameter getParameterByIndex(int index) throws EcuComException {
		// The valid range is 0 to size()-1, so with three parameters index 3 is rejected.
		boolean validParam = (index >= 0) && (index < size());
		if (!validParam) {
			LOG.error("Argument <" + index + "> ist ungueltig");
			throw new EcuComArgumentException("Argument <" + index + "> ist ungueltig.", 1001);
		}
		return getParameters().get(index);
	}

	/**
	 * Prueft ob die Liste der Parameter leer ist.
	 * 
	 * @return true wenn die Liste leer ist, sonst false.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex#isEmpty()
	 */
	public boolean isEmpty() {
		return (size() == 0);
	}

	/**
	 * Liefert die Anzahl der Parameter.
	 * 
	 * @return Die Anzahl der Parameter in der Parameterliste.
	 */
	@Override
	public int size() {
		return this.complexParameters.size();
	}

	/**
	 * Liefert immer <i>false</i>.
	 * 
	 * @return <i>false</i>.<br>
	 *         <b>Bei den Eingabeparameter von EcuCom kann es sich niemals um feste/unveränderliche Eingabeparameter handeln.</b>
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex#isConstant()
	 */
	public boolean isConstant() {
		return false;
	}

	/**
	 * Fügt dem komplexen Parameter einen Parameter hinzu.
	 * 
	 * @param parameter
	 *            hinzuzufügender Parameter
	 * @return immer <code>true</code>.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex#addParameter(de.daldazo.smardlang.corpext.ecucom.framework.runtime
	 *      .IEcuComDiagRequestParameter)
	 */
	public boolean addParameter(final IEcuComDiagRequestParameter parameter) {
		// Null and duplicate entries are accepted without checks. A null entry makes later name
		// searches throw NullPointerException when they reach it.
		this.complexParameters.add(parameter);
		return true;
	}

	/**
	 * Gibt die Semantik des Parameters zurück.
	 * 
	 * @return Semantik des Parameters (immer eine leere Zeichenkette).
	 */
	public String getSemantic() {
		// The result is always an empty string, never null.
		return "";
	}
}
