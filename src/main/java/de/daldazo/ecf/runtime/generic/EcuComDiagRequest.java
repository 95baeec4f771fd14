package de.daldazo.ecf.runtime.generic;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Die Klasse <code>EcuComDiagRequest</code> wird für die Übergabe von Request-Objekten benutzt.
 * </p>
 */
public class EcuComDiagRequest implements IEcuComDiagRequest {

	/**
	 * The logger.
	 */
	private static final Log LOG = LogFactory.getLog(EcuComDiagRequest.class);

	/**
	 * Beschreibung des Requests.
	 */
	private String description = "Ein Request.";
	/**
	 * Langform für den Namen des Requests.
	 */
	private String longName = "Ein Request";
	/**
	 * Kurzform für den Namen des Requests.
	 */
	private String shortName = "Req_Default";

	/**
	 * Das Flag, ob constant Parameter aus einem Request gefiltert werden sollen.
	 */
	private boolean filterConstantParameter = false;
	/**
	 * Liste der Parameter des Requests.
	 */
	private final List<IEcuComDiagRequestParameter> diagParameterList;
	/**
	 * Information über einen aufgetretenen Fehler.
	 */
	private EcuComDiagError diagError = null;

	/**
	 * Der Standardkonstruktor erzeugt eine Instanz von <code>EcuComDiagRequest</code>.<br>
	 * Intern wird ein Standard-Request erzeugt, ohne Objektinformationen und ohne Elemente in der Parameterliste.
	 */
	public EcuComDiagRequest() {
		super();
		diagParameterList = new ArrayList<IEcuComDiagRequestParameter>();
	}

	/**
	 * Der Konstruktor erzeugt eine Instanz von <code>EcuComDiagRequest</code>.<br>
	 * Durch den Parameter <code>_shortName, _longName und _description</code> wird der Inhalt der neuen Instanz festgelegt.
	 * 
	 * @param _shortName
	 *            Kurzform für den Namen des Requests
	 * @param _longName
	 *            Langform für den Namen des Requests
	 * @param _description
	 *            Beschreibung des Requests
	 */
	public EcuComDiagRequest(String _shortName, String _longName, String _description) {
		super();

		// Null arguments keep the defaults "Req_Default", "Ein Request" and "Ein Request.".
		if (_shortName != null) {
			this.shortName = _shortName;
		}

		if (_longName != null) {
			this.longName = _longName;
		}

		if (_description != null) {
			this.description = _description;
		}

		diagParameterList = new ArrayList<IEcuComDiagRequestParameter>();
	}

	/**
	 * Gibt die Beschreibung des Requests zurück.
	 * 
	 * @return Informationstext.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getDescription()
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Setzt die Beschreibung des Requests.
	 * 
	 * @param newDescription
	 *            Informationstext.
	 */
	public void setDescription(final String newDescription) {
		// A null value is ignored and the previous description stays.
		if (newDescription != null) {
			this.description = newDescription;
		}
	}

	/**
	 * Gibt den Klartextnamen (Langversion) des Requests zurück.
	 * 
	 * @return Informationstext.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getLongName()
	 */
	public String getLongName() {
		return this.longName;
	}

	/**
	 * Setzt den Klartextnamen (Langversion) des Requests.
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
	 * Gibt die Kurzversion des Namens des Requests zurück.
	 * 
	 * @return Informationstext.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#getShortName()
	 */
	public String getShortName() {
		return this.shortName;
	}

	/**
	 * Setzt die Kurzversion des Namens des Requests.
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
	 * <b>Die Methode ist nicht implementiert und liefert immer <code>false</code> zurück.</b>
	 * 
	 * @return Boolescher Wert, ob <i>Text-ID</i> vorhanden (<code>true</code>) oder nicht (<code>false</code>).
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation#isTextIdAvailable()
	 */
	public boolean isTextIdAvailable() {
		// The result is always false, matching getTextID, which returns null.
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
		// This returns null, not an empty string, so callers must not dereference it.
		return null;
	}

	/**
	 * Fügt einem Request ein Parameter hinzu.
	 * 
	 * @param param
	 *            Parameter der dem Request hinzugefügt wird
	 * @return <code>true</code>, wenn der Parameter erfolgreich hinzugefügt wurde, sonst <code>false</code>.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest#addParameter(de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter)
	 */
	public boolean addParameter(IEcuComDiagRequestParameter param) {
		// Null is rejected with false. Duplicate short names are accepted, and getParameterByName
		// then returns the first one added.
		if (param != null) {
			diagParameterList.add(param);
			return true;
		}
		return false;
	}

	/**
	 * Liefert das Parameters eines Requests anhand des Namens.
	 * 
	 * @param shortName
	 *            Der Name des Parameters.
	 * @return Der zugehörige Parameter.
	 * @throws EcuComException
	 *             wird geworfen, wenn der Parameter nicht vorhanden ist.
	 * @throws EcuComArgumentException
	 *             wird geworfen, wenn der Parameter mit dem ShortName ungueltig ist.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest#getParameterByName(java.lang.String)
	 */
	@Override
	public IEcuComDiagRequestParameter getParameterByName(String shortName) throws EcuComException {
		// Null or empty names fail with argument error 1001 before any search.
		boolean validParam = (shortName != null) && (shortName.length() > 0);

		if (!validParam) {
			/*
			 * EcuFramework: Error-Code: 1001
			 */
			LOG.error("Argument <shortName> ist ungueltig");
			throw new EcuComArgumentException("Argument <shortName> ist ungueltig.", 1001);
		}

		// The search is linear in insertion order and case-sensitive, so the first match wins.
		for (int i = 0; i < diagParameterList.size(); i++) {
			IEcuComDiagRequestParameter requestParam = diagParameterList.get(i);

			String paramName = requestParam.getShortName();

			LOG.fatal("paramName = " + paramName);

			if (paramName.equals(shortName)) {
				return requestParam;
			}
		}
		/*
		 * MCD: Error-Code: 3020
		 */
		LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden");
		// A missing parameter throws EcuComException with 3020, so callers can tell it apart from
		// the argument error 1001.
		throw new EcuComException("Parameter fuer einen MCD-Service/Job nicht vorhanden", 3020);
	}

	/**
	 * Liefert das Parametern eines Requests anhand der Nutzung eines snPATH-Ausdrucks.
	 * 
	 * @param shortNamePath
	 *            Der ShortName-Path für den Parameter.<br>
	 *            Der ShortName-Path kann mittels der <i>shortName</i>-Eigenschaften auf den ersten 1-n Parameter verweisen. Beginnt in der
	 *            ShortName-Path-Deklaration eines Parameter das Teilstück mit dem Protokoll <b>snpath://</b> wird dieses durch die Methode entfernt.<br>
	 *            Beispiel:
	 * 
	 *            <pre>
	 * snpath://P1/P1A/P1AA_REST
	 *            </pre>
	 * 
	 * @return Der zugehörige Parameter, wenn vorhanden.
	 * @throws EcuComArgumentException
	 *             wird geworfen, wenn der Parameter mit dem ShortName ungueltig ist.
	 * @throws EcuComException
	 *             allgemeine Exception, z.B. wenn der Parameter nicht vorhanden ist.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest#getParameterByPath(java.lang.String)
	 */
	@Override
	public IEcuComDiagRequestParameter getParameterByPath(String shortNamePath) throws EcuComException {
		// Null or empty paths fail with 1001. The prefix check below runs only after this check.
		boolean validParam = (shortNamePath != null) && (shortNamePath.length() > 0);
		if (!validParam) {
			LOG.error("Argument <shortNamePath> ist ungueltig");
			throw new EcuComArgumentException("Argument <shortNamePath> ist ungueltig.", 1001);
		}

		String snPath;
		if (shortNamePath.startsWith("snpath://")) {
			snPath = shortNamePath.replace("snpath://", "");
		}
		else {
			snPath = shortNamePath;
		}

		// Path auf gueltige Strings testen: Es muss mindestens ein Teilausdruck
		// zwischen den Trennzeichen "/" vorhanden sein
		StringTokenizer strTokenizer = new StringTokenizer(snPath, "/");
		if (strTokenizer.hasMoreTokens()) {
			// Depth 0 with no parent means the first segment is looked up in this request's own
			// parameter list.
			return searchRequestTree(this, null, 0, "", snPath);
		}

		LOG.error("Der Ausdruck fuer einen ShortName-Path ist fehlerhaft.");
		throw new EcuComArgumentException("Der Ausdruck fuer einen ShortName-Path ist fehlerhaft.", 1011);
	}

	/**
	 * Unterstützende Methode fuer getParameterByPath.
	 * 
	 * @param diagRequest
	 *            Aktueller Request
	 * @param diagRequestParameter
	 *            Parameter, der dem aktuellen Request zugeordnet ist.
	 * @param structureDepth
	 *            Tiefe der Strukturierung
	 * @param processedShortNamePath
	 *            Bereits abgearbeitete Teile des vollständigen
	 *            ShortName-Path-Ausdrucks (zur Ermittlung des Fehlers).
	 * @param remainingShortNamePath
	 *            Aktueller noch zu bearbeitender ShortName-Path (Teilausdrücke getrennt durch '/').
	 * @return Der zugehörige Parameter, wenn vorhanden.
	 * @throws EcuComException
	 *             wird geworfen, wenn ein Fehler auftritt.
	 */
	private IEcuComDiagRequestParameter searchRequestTree(final IEcuComDiagRequest diagRequest,
			final IEcuComDiagRequestParameter diagRequestParameter, final int structureDepth, final String processedShortNamePath,
			final String remainingShortNamePath) throws EcuComException {

		// Each call consumes one segment of the path. Depth 0 looks the segment up in the request;
		// deeper levels look it up in the parent, which the previous call found and which must be
		// complex.
		IEcuComDiagRequestParameter diagRequestParameterFound = null;

		StringTokenizer strTokenizer = new StringTokenizer(remainingShortNamePath, "/");
		// There is always a token here, because callers only enter when at least one segment
		// remains.
		String pathExpression = strTokenizer.nextToken();

		String fieldParameterName = null;
		int fieldParameterIndex = -1;

		// Es muss geprueft werden, ob der Path-Ausdruck ein Feld oder Strukturfeld-Element zum Ausdruck bringt
		if (pathExpression.contains("[")) {
			// Letztes Zeichen des Ausdrucks muss ein "]" sein.
			if (!pathExpression.endsWith("]")) {
				LOG.error("Syntax-Fehler: Schliessende eckige Klammer muss am Ende des Ausdrucks stehen.");
				throw new EcuComArgumentException("Syntax-Fehler: Schliessende eckige Klammer muss am Ende des Ausdrucks stehen.", 1011);
			}
			// Only decimal digits are accepted, so "[-1]" or "[]" finds no match and fails with
			// 1011.
			Pattern p = Pattern.compile("\\[[0-9]+\\]");
			Matcher m = p.matcher(pathExpression);

			// Nach einer korrekten Index-Syntax suchen.
			if (m.find()) {
				// Index-Wert erzeugen
				String strIndex = pathExpression.substring(m.start() + 1, m.end() - 1);
				try {
					// Digit strings beyond the int range, such as "[99999999999]", throw
					// NumberFormatException and are reported as 1011.
					fieldParameterIndex = new Integer(strIndex).intValue();
				}
				catch (NumberFormatException nfe) {
					LOG.error("Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.");
					throw new EcuComArgumentException("Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.", 1011);
				}
			}
			else {
				LOG.error("Syntax-Fehler: Feldangabe ist fehlerhaft.");
				throw new EcuComArgumentException("Syntax-Fehler: Feldangabe ist fehlerhaft.", 1011);
			}

			// The name is the text before the first '['. "[3]" alone gives an empty name and is
			// rejected below.
			fieldParameterName = pathExpression.substring(0, pathExpression.indexOf('['));

			if (fieldParameterName.length() != 0) {
				IEcuComDiagRequestParameter fieldParameter = null;

				// Es ist auf die richtige Tiefe beim Parameter-Fetch zu achten.
				if (structureDepth == 0) {
					fieldParameter = diagRequest.getParameterByName(fieldParameterName);
				}
				else {
					if (diagRequestParameter instanceof IEcuComDiagRequestParameterComplex) {
						fieldParameter = ((IEcuComDiagRequestParameterComplex) diagRequestParameter).getParameterByName(fieldParameterName);
					}
					else {
						LOG.error("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD bzw. DYNAMIC_FIELD.");
						throw new EcuComArgumentException("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD bzw. DYNAMIC_FIELD.", 1011);
					}
				}

				// Daten für den Feldzugriff der getParameterByIndex-Methode (Typ 15: FIELD, Typ 16: DYNAMIC_FIELD)
				int paramType = fieldParameter.getType();
				// Only FIELD and DYNAMIC_FIELD accept an index. The casts below require parameters
				// of these types to implement IEcuComDiagRequestParameterComplex.
				if ((paramType == 15) || (paramType == 16)) {
					// An index equal to or larger than size() is rejected here with 1011.
					if (fieldParameterIndex < ((IEcuComDiagRequestParameterComplex) fieldParameter).size()) {
						diagRequestParameterFound = ((IEcuComDiagRequestParameterComplex) fieldParameter).getParameterByIndex(fieldParameterIndex);
					}
					else {
						LOG.error("Syntax-Fehler: Feldindex ausserhalb Wertebereich.");
						throw new EcuComArgumentException("Syntax-Fehler: Feldindex ausserhalb Wertebereich.", 1011);
					}
				}
				else {
					LOG.error("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD bzw. DYNAMIC_FIELD.");
					throw new EcuComArgumentException("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD bzw. DYNAMIC_FIELD.", 1011);
				}
			}
			else {
				LOG.error("Syntax-Fehler: ShortName nicht vorhanden");
				throw new EcuComArgumentException("Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.", 1011);
			}
		}
		else {
			// Kein Feldausdruck -> ist der Parameter ein Strukturelement?
			if (structureDepth == 0) {
				// Oberste Ebene. Suche nach ShortName des Parameters.
				diagRequestParameterFound = diagRequest.getParameterByName(pathExpression);
			}
			else {
				// Below depth 0, the parent must be complex to hold named children, otherwise the
				// search stops with 1011.
				if (diagRequestParameter instanceof IEcuComDiagRequestParameterComplex) {
					// Im Strukturelement nach dem Parameter suchen.
					diagRequestParameterFound = ((IEcuComDiagRequestParameterComplex) diagRequestParameter).getParameterByName(pathExpression);
				}
				else {
					LOG.error("Syntax-Fehler: Feldausdruck zeigt nicht auf einen komplexen Parameter.");
					throw new EcuComArgumentException("Syntax-Fehler: Feldausdruck zeigt nicht auf einen komplexen Parameter.", 1011);
				}
			}
		}

		// Ist die Kette noch nicht abgearbeitet -> Aufbauten der Werte fuer die nächste Ebene.
		if (strTokenizer.hasMoreTokens()) {
			// Consumed segments accumulate, for example "" becomes "/P1", then "/P1/P1A".
			String procNamePath = processedShortNamePath + ("/" + pathExpression);
			// This drops the segment and one slash, so "P1/P1A/X" becomes "P1A/X". Because the
			// tokenizer skips empty tokens, "P1//P1A" still resolves.
			String remainNamePath = remainingShortNamePath.substring(pathExpression.length() + 1);
			diagRequestParameterFound = searchRequestTree(diagRequest, diagRequestParameterFound, (structureDepth + 1), procNamePath, remainNamePath);
		}

		return diagRequestParameterFound;
	}

	/**
	 * Gibt die Liste der Parameter, die zum Request gehören, zurück.
	 * 
	 * @return Liste mit Parameter.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest#getParameters()
	 */
	@Override
	public List<IEcuComDiagRequestParameter> getParameters() {
		// The list itself is returned, not a copy, so callers' changes alter this request. Compare
		// EcuComDiagRequestParameterComplex, which returns a read-only view.
		return this.diagParameterList;
	}

	/**
	 * Gibt den aktuellen Request serialisiert im Message-Format zurück.<br>
	 * <b>Die Methode ist nicht implementiert und liefert immer ein leeres Byte-Array zurück.</b>
	 * 
	 * @return Die serialisierte Pdu der aktuellen Nachricht als Bytes.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest#getRequestMessageBytes()
	 */
	public byte[] getRequestMessageBytes() {
		// The result is always an empty array, never null.
		return new byte[0];
	}

	/**
	 * Liefert das Flag, ob constant Parameter aus einem Request gefiltert werden sollen.
	 * 
	 * @return Der boolesche Wert.
	 */
	public boolean isFilterConstantParameter() {
		return this.filterConstantParameter;
	}

	/**
	 * Setzt das Flag, ob constant Parameter aus einem Request gefiltert werden sollen.
	 * 
	 * @param filterJobs
	 *            Der boolesche Wert.
	 */
	public void setFilterConstantParameter(boolean filterJobs) {
		this.filterConstantParameter = filterJobs;
	}

	/**
	 * Setzt den letzten aufgetretenen Fehler.
	 * 
	 * @param error
	 *            Fehlerobjekt
	 */
	protected void setLastError(IEcuComDiagError error) {
		// The argument must be an EcuComDiagError or null; any other implementation throws
		// ClassCastException.
		this.diagError = (EcuComDiagError) error;
	}

	/**
	 * Setzt den letzten aufgetretenen Fehler zurück.
	 */
	protected void resetLastError() {
		this.diagError = null;
	}

	/**
	 * Liefert ein Fehlerobjekt mit der Information über den letzten aufgetretenen Fehler.
	 * 
	 * @return Fehlerobjekt mit der Information über den letzten aufgetretenen Fehler.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest#getLastError()
	 */
	public IEcuComDiagError getLastError() {
		return this.diagError;
	}

	/**
	 * Liefert <code>true</code>, wenn ein Fehler aufgetreten ist.
	 * 
	 * @return Liefert <code>true</code>, wenn ein Fehler aufgetreten ist.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest#isErrorOccurred()
	 */
	public boolean isErrorOccurred() {
		// Only the presence of an error object counts here, so an EcuComDiagError with code 0
		// still reports true.
		if (diagError == null) {
			return false;
		}
		else {
			return true;
		}
	}
}
