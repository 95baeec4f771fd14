package de.daldazo.ecf.runtime;

import asam.d.MCDDbObject;
import asam.d.MCDException;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Die Klasse <code>EcuComDiagObjectInformation</code> wird für die Speicherung und Übergabe der MCD-Objektinformationen benutzt.
 * </p>
 */
public class EcuComDiagObjectInformation implements IEcuComDiagObjectInformation {

	/**
	 * The logger.
	 */
	private static final Log LOG = LogFactory.getLog(EcuComDiagObjectInformation.class);

	/**
	 * Beschreibung des MCD-Objekts.
	 */
	private final String description;
	/**
	 * Langform für den Namen des MCD-Objekts.
	 */
	private final String longName;
	/**
	 * Kurzform für den Namen des MCD-Objekts.
	 */
	private final String shortName;
	/**
	 * Referenz des MCD-Objekts auf einen Textbaustein.
	 */
	private String textID;

	/**
	 * Der Konstruktor erzeugt eine Instanz von <code>EcuComDiagObjectInformation</code>.
	 * 
	 * @param mcdDbObject
	 *            ADT-Diagnoseobjekt
	 */
	public EcuComDiagObjectInformation(MCDDbObject mcdDbObject) {
		// A null object yields empty strings in all four fields. Otherwise description and long
		// name are stored as returned, with no null replacement.
		super();

		if (mcdDbObject != null) {
			this.description = mcdDbObject.getDescription();
			this.longName = mcdDbObject.getLongName();
			String shortNameTmp;
			// Short name and text ID are read separately. A failure in one is logged and replaced
			// by an empty string, and the other is still read.
			try {
				shortNameTmp = mcdDbObject.getShortName();
			}
			catch (MCDException e) {
				LOG.error(CommonMcd.mkString(e));
				shortNameTmp = "";
			}
			this.shortName = shortNameTmp;
			String textIDTmp;
			try {
				// The text ID comes from the long-name ID. An empty value makes isTextIdAvailable
				// return false.
				textIDTmp = mcdDbObject.getLongNameID();
			}
			catch (MCDException e) {
				LOG.error(CommonMcd.mkString(e));
				textIDTmp = "";
			}
			this.textID = textIDTmp;
		}
		else {
			this.description = "";
			this.longName = "";
			this.shortName = "";
			this.textID = "";
		}
	}

	/**
	 * Der Konstruktor erzeugt eine Instanz von <code>EcuComDiagObjectInformation</code>.<br>
	 * Durch den Parameter <code>_shortName, _longName, _description</code> wird der Inhalt der neuen Instanz festgelegt.
	 * 
	 * @param _shortName
	 *            Kurzform für den Namen des MCD-Objekts
	 * @param _longName
	 *            Langform für den Namen des MCD-Objekts
	 * @param _description
	 *            Beschreibung des MCD-Objekts
	 */
	public EcuComDiagObjectInformation(String _shortName, String _longName, String _description) {
		super();

		// Null arguments become empty strings, so every getter except getTextID returns non-null
		// here.
		if (_shortName != null) {
			this.shortName = _shortName;
		}
		else {
			this.shortName = "";
		}

		if (_longName != null) {
			this.longName = _longName;
		}
		else {
			this.longName = "";
		}

		if (_description != null) {
			this.description = _description;
		}
		else {
			this.description = "";
		}

		// This constructor never has a text ID, so isTextIdAvailable always returns false for such
		// instances.
		this.textID = "";
	}

	/**
	 * Gibt die Beschreibung des MCD-Objekts zurück.
	 * 
	 * @return Informationstext.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getDescription()
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Gibt den Klartextnamen (Langversion) der Funktion zurück.
	 * 
	 * @return Informationstext.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getLongName()
	 */
	public String getLongName() {
		return this.longName;
	}

	/**
	 * Gibt die Kurzversion des Namens der Funktion zurück.
	 * 
	 * @return Informationstext.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getShortName()
	 */
	public String getShortName() {
		return this.shortName;
	}

	/**
	 * Ermittelt, ob eine <i>Text-ID</i> vorhanden ist oder nicht.
	 * 
	 * @return Boolescher Wert, ob <i>Text-ID</i> vorhanden (<code>true</code>) oder nicht (<code>false</code>).
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#isTextIdAvailable()
	 */
	public boolean isTextIdAvailable() {
		// Null and empty both count as no text ID, because the MCD constructor stores
		// getLongNameID's result without checking it.
		if ((this.textID != null) && (this.textID.length() > 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Gibt die <i>Text-ID</i> zurück.
	 * 
	 * @return Textkonstante.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getTextID()
	 */
	public String getTextID() {
		return this.textID;
	}
}
