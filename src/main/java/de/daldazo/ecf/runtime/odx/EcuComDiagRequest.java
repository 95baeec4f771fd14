package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDValue;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagPrimitive;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterComplex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps one MCD request. Names are loaded lazily, parameter paths are resolved through a
 * per-instance cache, and failures are reported through a last-error slot that each loading call
 * resets.
 */
public class EcuComDiagRequest implements IEcuComDiagRequest {

	private static final Log LOG = LogFactory.getLog(EcuComDiagRequest.class);

	private IEcuComMcdServer mcdServer; // Referenz auf MCD-Server

	private final IEcuComDiagPrimitive parentDiagPrimitive; // Referenz auf Parent

	private final MCDRequest mcdRequestReference; // Referenz auf MCD-Objekt

	private boolean filterConstantParameter = false; // Filtern der Konstanten Parameter

	private EcuComDiagError diagError; // Fehlerinformation bei Rueckgabewerten

	/**
	 * Konfiguriert den internen ShortName-Parser zum Aufbau eines Cache, mit dem Parser-Vorgänge beschleunigt werden.
	 */
	private final boolean isParserCacheEnabled = true;

	/**
	 * Keys are the processed path plus the current segment, each part prefixed by "/". For
	 * "A/B[1]/C" the keys are "/A", "/A/B", "/A/B[1]" and "/A/B[1]/C". Only non-null parameters
	 * are stored, so a miss is always null.
	 */
	private final Hashtable<String, Object> parserCache;

    private String description;

    private String longName;

    private String shortName;

    private String textID;


    /**
	 * Standardkonstruktor.
	 * 
	 * @param parentDiagPrimitive
	 *            uebergeordnetes Diagnoseobjekt
	 * @param mcdRequestReference
	 *            MCD-Request
	 * @throws EcuComException
	 */
	public EcuComDiagRequest(final IEcuComDiagPrimitive parentDiagPrimitive,
			final MCDRequest mcdRequestReference) throws EcuComException {
		this.parentDiagPrimitive = parentDiagPrimitive;
		this.mcdRequestReference = mcdRequestReference;
        this.description = null;
        this.longName = null;
        this.shortName = null;
        this.textID = null;
		diagError = null;
		parserCache = new Hashtable<String, Object>();
		clearParserCache();
	}

	public final IEcuComMcdServer getMcdServer() {
		if (mcdServer == null) {
			// The parent must be an EcuComDiagPrimitive, otherwise the cast fails. The server is
			// fetched once and reused afterwards.
			mcdServer = ((EcuComDiagPrimitive) parentDiagPrimitive).getMcdServer();
		}

		return mcdServer;
	}

	/**
	 * Rueckgabe der Referenz auf das uebergeordnete Diagnoseobjekt.
	 * 
	 * @return
	 */
	public IEcuComDiagPrimitive getParentPrimitive() {
		return parentDiagPrimitive;
	}

	/**
	 * Rueckgabe einer Beschreibung des Requests. Die Implementierung der Methode verzögert die Ermittlung
	 * der Information: Die Daten werden erst bei Bedarf nachgeladen.
	 * 
	 * @return <String> Beschreibung
	 */
	public String getDescription() {
		// Null means not loaded yet. If the lookup fails or yields null, the next call tries
		// again. A cached value is returned without resetting the last error.
		if (description == null) {
			resetLastError();

			try {
				description = mcdRequestReference.getDbObject().getDescription();
			} catch (MCDException ex) {
				LOG.error("Beschreibung fuer Request konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
				setLastError(new EcuComDiagError(ex));
			}
		}

		return description;
	}

	/**
	 * Rueckgabe des LongNames. Die Implementierung der Methode verzögert die Ermittlung der Information:
	 * Die Daten werden erst bei Bedarf nachgeladen.
	 * 
	 * @return <String> LongName
	 */
	public String getLongName() {
		if (longName == null) {
			resetLastError();

			try {
				longName = mcdRequestReference.getDbObject().getLongName();
			} catch (MCDException ex) {
				LOG.error("LongName fuer Request konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
				setLastError(new EcuComDiagError(ex));
			}
		}

		return longName;
	}

	/**
	 * Rueckgabe des ShortName. Die Implementierung der Methode verzögert die Ermittlung der Information:
	 * Die Daten werden erst bei Bedarf nachgeladen.
	 * 
	 * @return <String> ShortName
	 */
	public String getShortName() {
		if (shortName == null) {
			resetLastError();

			try {
				shortName = mcdRequestReference.getDbObject().getShortName();
			} catch (MCDException ex) {
				LOG.error("ShortName fuer Request konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
				setLastError(new EcuComDiagError(ex));
			}
		}

		return shortName;
	}

    /**
     * Rueckgabe der Information, ob ueber TI gearbeitet werden kann. Wenn TI nicht verfuegbar ist,
     * kann keine Uebersetzung durchgefuehrt werden.
     *
     * @return <boolean>
     */
    public boolean isTextIdAvailable() {
        // This loads the text ID as a side effect. An empty string counts as unavailable, the same
        // as null.
        getTextID();
        if(textID != null && textID.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rueckgabe der TextID des LongNames des Requests. Die Daten werden erst bei Bedarf nachgeladen.
     *
     * @return <String> TextID
     */
    public String getTextID() {
        if (textID == null) {
            resetLastError();

            try {
                textID = mcdRequestReference.getDbObject().getLongNameID();
            } catch (MCDException ex) {
                LOG.error("TI fuer Request konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
                setLastError(new EcuComDiagError(ex));
            }
        }

        return textID;
    }


    /**
	 * Rueckgabe der Instanz des MCD-Requests (ODX-Datenhaltungsobjekt).
	 * 
	 * @return <MCDRequest> MCD-Objekt
	 */
	public MCDRequest getMCDRequestParameter() {
		return mcdRequestReference;
	}

	/**
	 * Auslesen des Status der Filtermaskierung fuer konstante Parameter.
	 * 
	 * @return
	 */
	public boolean isFilterConstantParameter() {
		return filterConstantParameter;
	}

	/**
	 * Setzen des Filterstatus fuer konstante Parameter.
	 * 
	 * @param filterConstantParameter
	 */
	public void setFilterConstantParameter(final boolean filterConstantParameter) {
		this.filterConstantParameter = filterConstantParameter;
	}

	/**
	 * Each call builds new parameter wrappers. Both failure paths return an empty list, but only
	 * the EcuComMcdException path sets the last error. After any other EcuComException,
	 * isErrorOccurred stays false.
	 */
	@Override
	public List<IEcuComDiagRequestParameter> getParameters() {
		resetLastError();

		try {
			// Unmodifizierbare Liste der Parameter erzeugen
			List<IEcuComDiagRequestParameter> diagParameterList = createParameterList();
			return Collections.unmodifiableList(diagParameterList);
		} catch (EcuComMcdException ex) {
			LOG.error("Fehler bei Erstellung der Request-Parameter: " + ex.getMessage());
			setLastError(new EcuComDiagError(ex));

			// Liefere leere Liste
			final List<IEcuComDiagRequestParameter> tmp = new ArrayList<IEcuComDiagRequestParameter>();
			tmp.clear();
			return Collections.unmodifiableList(tmp);
		} catch (final EcuComException ex) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			LOG.error("Fehler bei Erstellung der Request-Parameter: " + ex.getMessage());

			// Liefere leere Liste
			final List<IEcuComDiagRequestParameter> tmp = new ArrayList<IEcuComDiagRequestParameter>();
			tmp.clear();
			return Collections.unmodifiableList(tmp);
		}
	}

	/**
	 * Erzeugt die Liste der Parameter des Requests.
	 * 
	 * @return <List> Request-Parameter
	 * @throws EcuComException
	 * 
	 */
	private List<IEcuComDiagRequestParameter> createParameterList() throws EcuComException {
		IEcuComDiagRequestParameter diagRequestParameter;

		final List<IEcuComDiagRequestParameter> diagParameterList = new ArrayList<IEcuComDiagRequestParameter>();

		try {
			final MCDRequestParameters mcdRequestParameters = getMCDRequestParameter().getRequestParameters();
			final long count = mcdRequestParameters.getCount();

			for (int i = 0; i < count; i++) {
				final MCDRequestParameter mcdRequestParameter = mcdRequestParameters.getItemByIndex(i);
				diagRequestParameter = EcuComDiagParameterFactory
						.createRequestParameter(this, mcdRequestParameter);
				diagParameterList.add(diagRequestParameter);
			}

			return diagParameterList;
		} catch (MCDException e) {
			LOG.fatal("Fehler bei Initialisierung der Parameter fuer einen MCD-Service/Job: "
					+ CommonMcd.mkString(e));
			// Any MCD failure while iterating discards the whole list and maps to code 3018.
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e, 3018);
		}
	}

	@Override
	public IEcuComDiagRequestParameter getParameterByName(final String myShortName) throws EcuComException {
		// Null or empty names are rejected with 1001 before any MCD lookup. An unknown name
		// surfaces as an MCDException and maps to 3020.
		final boolean validParam = myShortName != null && myShortName.length() > 0;

		// Argument pruefen
		if (!validParam) {
			LOG.error("Argument <shortName> ist ungueltig");
			throw new EcuComArgumentException("Argument <shortName> ist ungueltig.", 1001);
		}

		try {
			final MCDRequestParameters mcdRequestParameters = getMCDRequestParameter().getRequestParameters();
			final MCDRequestParameter mcdRequestParameter = mcdRequestParameters.getItemByName(myShortName);
			final IEcuComDiagRequestParameter diagRequestParameter = EcuComDiagParameterFactory
					.createRequestParameter(this, mcdRequestParameter);
			return diagRequestParameter;
		} catch (MCDException ex) {
			LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3020);
		}
	}

	@Override
	public IEcuComDiagRequestParameter getParameterByPath(final String shortNamePath) throws EcuComException {
		final boolean validParam = shortNamePath != null && shortNamePath.length() > 0;

		// Argument pruefen
		if (!validParam) {
			LOG.error("Argument <shortNamePath> ist ungueltig");
			throw new EcuComArgumentException("Argument <shortNamePath> ist ungueltig.", 1001);
		}

		// Optionales Praefix entfernen
		final String snPath;
		if (shortNamePath.startsWith("snpath://")) {
			snPath = shortNamePath.replace("snpath://", "");
		} else {
			snPath = shortNamePath;
		}

		final StringTokenizer strTokenizer = new StringTokenizer(snPath, "/");

		// Pfad muss mindestens ein Element enthalten
		if (strTokenizer.hasMoreTokens()) {
			// The search starts at depth 0 with an empty processed path, so every cache key begins
			// with "/".
			return searchRequestTree(mcdRequestReference, null, 0, "", snPath);
		}

		LOG.error("Der Ausdruck fuer einen ShortName-Path ist fehlerhaft.");
		throw new EcuComArgumentException("Der Ausdruck fuer einen ShortName-Path ist fehlerhaft.", 1011);
	}

	/**
	 * <p>
	 * Sucht rekursiv den Parameter zu einem ShortName-Pfad.
	 * </p>
	 * 
	 * <pre>
	 * Aufbau = Hierarchie-Element ('/' Hierarchie-Element)...
	 * 
	 * Hierarchie-Element = shortName | shortName '[' index ']'
	 * </pre>
	 * 
	 * <p>
	 * Der Index ist nullbasiert und bezieht sich auf ein Element eines Parameters vom Typ FIELD oder STRUCTURE.
	 * Erkannte Teilausdruecke werden im Parser-Cache abgelegt, damit sie nicht erneut ausgewertet werden muessen.
	 * </p>
	 * 
	 */
	protected IEcuComDiagRequestParameter searchRequestTree(final MCDRequest mcdRequest,
			final IEcuComDiagRequestParameterComplex requestParameter, final int structureDepth,
			final String processedShortNamePath, final String remainingShortNamePath) throws EcuComException {
		try {
			// Erzeuge Zwischenobjekt (erst auf Request-Ebene)
			final IEcuComDiagRequest request = new EcuComDiagRequest(parentDiagPrimitive, mcdRequest);

			// Ermittle Member-Liste
			List<IEcuComDiagRequestParameter> requestParameters = null;

			// Ermittle Parameter-Knoten
			IEcuComDiagRequestParameter requestParameterFound = null;

			if (structureDepth == 0) {
				// Frage die Parameterliste vom Obj. ab
				requestParameters = request.getParameters();
			} else {
				// Frage die Parameterliste des referenzierten Parameters ab
				requestParameters = requestParameter.getParameters();
			}

			// Tokenizer fuer Pfadanalyse erzeugen
			final StringTokenizer strTokenizer = new StringTokenizer(remainingShortNamePath, "/");

			// Erster (aktueller) Token, welcher geparst werden muss
			final String pathExpression = strTokenizer.nextToken();

			// Versuche den Parser-Status fuer dieses Element aus dem Cache zu laden
			requestParameterFound = (IEcuComDiagRequestParameter) getCachedParserObject(processedShortNamePath
					+ "/" + pathExpression);

			// Der Ausdruck wurde noch nicht geparst - sonst wurde der Parameter aus dem Cache des Parsers heraus
			// gefunden
			if (requestParameterFound == null) {
				String fieldParameterName = null;

				// Index des Feldelements
				int fieldParameterIndex = -1;

				// Wenn keine Indexangabe
				if (!pathExpression.contains("[")) {

					// Iteriere ueber die Parameter
					for (IEcuComDiagRequestParameter param : requestParameters) {

						// Ueber entsprechenden Namen?
						if (param.getShortName().equals(pathExpression)) {
							requestParameterFound = param;
							break;
						}
					}

					// Wenn ich den entspr. Parameter nicht gefunden habe
					if (requestParameterFound == null) {
						throw parameterNotFound(remainingShortNamePath);
					} else {
						if (isParserCacheEnabled) {

							// Speichere den erkannten Parameter-Pfad als Teilausdruck
							cacheParserObject(processedShortNamePath + "/" + pathExpression,
									requestParameterFound);
						}
					}

				} else {

					// Der Ausdruck muss mit ']' enden
					if (!pathExpression.endsWith("]")) {
						LOG
						.error("Syntax-Fehler: Schliessende eckige Klammer muss am Ende des Ausdrucks stehen.");
						throw new EcuComArgumentException(
								"Syntax-Fehler: Schliessende eckige Klammer muss am Ende des Ausdrucks stehen.",
								1011);
					}

					// Compile Ausdruck auf einen Integerwert in eckigen Klammern
					final Pattern p = Pattern.compile("\\[[0-9]+\\]");

					// Erstelle Matcher
					final Matcher m = p.matcher(pathExpression);

					// Finde Muster
					if (!m.find()) {
						LOG.error("Syntax-Fehler: Feldangabe ist fehlerhaft.");
						throw new EcuComArgumentException("Syntax-Fehler: Feldangabe ist fehlerhaft.", 1011);
					}

					// Bestimme den Integerwert (start+1 wg. Klammer, end -1 wg. Klammer und exklusives Ende)
					final String strIndex = pathExpression.substring(m.start() + 1, m.end() - 1);

					// Konvertiere String-Rueckgabe in Integerwert
					try {
						// Digits beyond the int range match the pattern but fail here, for example
						// "[99999999999]", and end in 1011.
						fieldParameterIndex = new Integer(strIndex).intValue();
					} catch (NumberFormatException nfe) {
						LOG
						.error("Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.");
						throw new EcuComArgumentException(
								"Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.",
								1011);
					}

					// Ermittle den Namen des Parameters
					fieldParameterName = pathExpression.substring(0, pathExpression.indexOf('['));

					// Wenn kein ShortName vor der Indexangabe steht
					if (fieldParameterName.length() == 0) {
						LOG.error("Syntax-Fehler: ShortName nicht vorhanden");
						throw new EcuComArgumentException(
								"Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.",
								1011);
					}

					// Versuche den Parser-Status fuer dieses Element aus dem Cache zu laden
					IEcuComDiagRequestParameterComplex fieldParameter = (EcuComDiagRequestParameterComplex) getCachedParserObject(processedShortNamePath
							+ "/" + fieldParameterName);

					if (fieldParameter == null) {

						// Iteriere ueber die Parameter
						for (IEcuComDiagRequestParameter param : requestParameters) {

							// Ueber entsprechenden Namen?
							if (param.getShortName().equals(fieldParameterName)) {
								// A parameter with this name that is not complex is rejected here
								// before the type check below is reached.
								if (!(param instanceof IEcuComDiagRequestParameterComplex)) {
									LOG
									.error("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD.");
									throw new EcuComArgumentException(
											"Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD.",
											1011);
								}
								fieldParameter = (IEcuComDiagRequestParameterComplex) param;
								break;
							}
						}

						if (fieldParameter != null && isParserCacheEnabled) {

							// Speichere den erkannten Parameter-Pfad als Teilausdruck
							cacheParserObject(processedShortNamePath + "/" + fieldParameterName, fieldParameter);
						}
					}

					// If no parameter has this name, a not-found error is raised.
					if (fieldParameter == null) {
						throw parameterNotFound(remainingShortNamePath);
					} else {

						// Parameter-Typ ermitteln
						int paramType = ((EcuComDiagParameter) fieldParameter).getMcdParameter().getType();

						// Wenn kein Feldwert (15) oder Strukturtyp (22)
						if ((paramType != 15) && (paramType != 22)) {
							LOG
							.error("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD.");
							throw new EcuComArgumentException(
									"Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD.",
									1011);
						}

						final List<IEcuComDiagRequestParameter> fieldElements = fieldParameter.getParameters();

						// Wenn der Feldindex ausserhalb des Feldes liegt
						if (fieldParameterIndex >= fieldElements.size()) {

							LOG.error("Syntax-Fehler: Feldindex ausserhalb Wertebereich.");
							throw new EcuComArgumentException(
									"Syntax-Fehler: Feldindex ausserhalb Wertebereich.",
									1011);
						} else {

							// Ermittle das indizierte Element des Feldes
							requestParameterFound = fieldElements.get(fieldParameterIndex);

							if (isParserCacheEnabled) {

								// Speichere den erkannten Parameter-Pfad als Teilausdruck
								cacheParserObject(processedShortNamePath + "/" + pathExpression,
										requestParameterFound);
							}
						}

					}
				} // Ende if
			} // Ende if

			// Wenn keine weiteren Tokens vorhanden
			if (!strTokenizer.hasMoreTokens()) {
				return requestParameterFound;
			}

			// Bau den Parser zusammen
			final String procNamePath = processedShortNamePath + "/" + pathExpression;
			// This cuts the segment and one separator: "A/B[1]/C" leaves "B[1]/C". Extra slashes
			// left over are skipped by the next tokenizer.
			final String remainNamePath = remainingShortNamePath.substring(pathExpression.length() + 1);

			// Rufe rekursiv die Pfadsuche auf
			return searchRequestTree(mcdRequest,
					(IEcuComDiagRequestParameterComplex) requestParameterFound, structureDepth + 1, procNamePath,
					remainNamePath);
		} catch (MCDException ex) {
			LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden <" + remainingShortNamePath
					+ "> :" + CommonMcd.mkString(ex));
			// MCD failures anywhere in the recursion map to code 3020.
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3020);
		}
	}

	/**
	 * Logs that no parameter stands under the given path and gives the not-found error (3020) to
	 * throw.
	 */
	private static EcuComException parameterNotFound(final String shortNamePath) {
		final EcuComException ex = new EcuComException("Parameter "
				+ shortNamePath + " nicht gefunden!", 3020);

		LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden <"
				+ shortNamePath + "> :" + ex.getMessage());
		return ex;
	}

	/**
	 * Speichere den erkannten Parameter-Pfad als Teilausdruck
	 */
	private void cacheParserObject(final String key, final Object value) {

		// Wenn Cache-Mechanismus nicht aktiviert
		if (!isParserCacheEnabled) {
			return;
		}

		// Speichere den Wert mit einem Key im Hashtable
		parserCache.put(key, value);
	}

	/**
	 * Versuche eine Referenz auf ein bereits geparstes Element fuer diesen Parser-Ausdruck vom "Parameter-Path" aus dem
	 * Cache heraus abzurufen
	 */
	private Object getCachedParserObject(final String key) {

		// Wenn Cache-Mechanismus nicht unterstuetzt wird
		if (!isParserCacheEnabled) {
			return null;
		}

		final Object ob = parserCache.get(key);

		if (ob != null) {
			return ob;
		}

		return null;
	}

	private void clearParserCache() {

		// Wenn Cache-Mechanismus nicht aktiviert
		if (!isParserCacheEnabled) {
			return;
		}

		// Loesche den Parser-Cache
		parserCache.clear();
	}

	protected void setLastError(final IEcuComDiagError error) {
		// Only EcuComDiagError instances can be stored. Any other IEcuComDiagError fails this
		// cast.
		this.diagError = (EcuComDiagError) error;
	}

	protected void resetLastError() {
		this.diagError = null;
	}

	/* (non-Javadoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest#getRequestMessageBytes()
	 */
	public byte[] getRequestMessageBytes() {
		// Starting with an empty array means a failed PDU lookup returns zero bytes, never null.
		byte[] pdu = new byte[0];
		resetLastError();

		try {
			final MCDValue mcdValue = getMCDRequestParameter().getPDU();
			pdu = mcdValue.getBytefield();
		} catch (final MCDException ex) {
			LOG.error("Request-PDU konnte nicht ermittelt werden: "
					+ CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
		}

		return pdu;
	}

	public IEcuComDiagError getLastError() {
		return diagError;
	}

	public boolean isErrorOccurred() {
		// This reflects only the most recent loading call, because each one resets the slot first.
		if (diagError == null) {
			return false;
		}

		return true;
	}
}
