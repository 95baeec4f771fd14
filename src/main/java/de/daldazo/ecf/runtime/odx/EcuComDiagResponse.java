/*
 * Wraps one MCD diagnostic response and exposes its names, text ID, variant name, response bytes
 * and parameters through the IEcuComDiagResponse interface. Names and the parameter list are read
 * from the MCDResponse on first use and kept in fields, so later calls do not go back to the MCD
 * server. Decoding errors that the MCD response already carries are stored once as the data error,
 * while failures of later getters only set the last error and do not throw. Parameters are found
 * by top-level name, or by a slash-separated short-name path that a recursive parser walks level
 * by level, caching each resolved MCD parameter under its path prefix.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDAccessKey;
import asam.d.MCDException;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagPrimitive;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComDiagResponse implements IEcuComDiagResponse {

    private static final Log LOG = LogFactory.getLog(EcuComDiagResponse.class);
    private IEcuComDiagPrimitive parentDiagPrimitive;
    private IEcuComMcdServer mcdServer;
    /**
     * Underlying MCD response; every getter and the path parser read from it, so it must not be
     * null (the constructor calls hasError() on it at once).
     */
    private MCDResponse mcdResponseReference;
    private List<IEcuComDiagResponseParameter> diagParameterList;
    /**
     * Set only after a complete pass over the MCD parameters, so a failed build is tried again on
     * the next getParameters() call.
     */
    private boolean isDiagParameterListInitialized = false;
    private byte[] responseMessageBytes;
    private String variant;
    private boolean acknowleged;
    /**
     * Error of the most recent failing operation; getters that query MCD clear it first, so it
     * describes only the last such call, while dataError keeps the decoding error.
     */
    private EcuComDiagError lastError;
    private EcuComDiagError dataError;
    /**
     * Constant true, so cacheParserObject and getCachedParserObject always use parserCache.
     */
    private final boolean isParserCacheEnabled = true;
    /**
     * Maps processed path prefixes such as "/A" or "/A/B[2]" to the MCDResponseParameter already
     * resolved for them; it lives as long as this response.
     */
    private Hashtable<String, Object> parserCache;
    // Diese Werte werden bei Bedarf ermittelt und zwischengespeichert:
    private String description;
    private String longName;
    private String shortName;
    private String textID;

    /**
     * The parent primitive may be null (then no MCD server is known), but when set it must be an
     * EcuComDiagPrimitive because of the cast below.
     */
    public EcuComDiagResponse(IEcuComDiagPrimitive parentDiagPrimitive, MCDResponse mcdResponseReference) throws
            EcuComException {
        try {
            this.parentDiagPrimitive = parentDiagPrimitive;
            this.mcdResponseReference = mcdResponseReference;
            this.diagParameterList = new ArrayList<IEcuComDiagResponseParameter>();

            // The server is taken from the parent primitive; without a parent getMcdServer()
            // returns null.
            if (parentDiagPrimitive != null) {
                this.mcdServer = ((EcuComDiagPrimitive) (parentDiagPrimitive)).
                        getMcdServer();
            } else {
                this.mcdServer = null;
            }

            // "Cached" Daten loeschen, bei Bedarf werden diese Werte dynamisch ermittelt:
            this.description = null;
            this.longName = null;
            this.shortName = null;
            this.textID = null;

            this.lastError = null;
            this.dataError = null;

            // A decoding error already present on the MCD response becomes both the data error and
            // the initial last error, so isErrorOccurred() is true right after construction.
            if ( this.mcdResponseReference.hasError() ) {
                // Interpretationsfehler wurden fuer dieses Response gesetzt.
                LOG.warn("Interpretationsfehler fuer Response gesetzt");
                this.dataError = new EcuComDiagError(this.mcdResponseReference.getError());
                this.lastError = this.dataError;  // auch an "lastError" koppeln
            }

            // fuer dieses Response das genutzte Variante ermitteln:
            MCDAccessKey accessKeyOfLocation = this.mcdResponseReference.getAccessKeyOfLocation();
            // A missing access key gives an empty variant name, not null.
            this.variant = this.getVariantNameByAccessKey(accessKeyOfLocation);

            this.acknowleged = false;

            // Cache fuer den Parser dieser Response erstellen:
            this.parserCache = new Hashtable<String, Object>();
            // The table is new here, so clearing it only states that the parser starts with no
            // cached paths.
            this.clearParserCache();  // Cache ist initial leer

        } catch (MCDException ex) {
            LOG.error("Fehler bei Initialisierung eines Response-Objekts: " + CommonMcd.mkString(ex));
            // Any MCD failure during setup is rethrown as an EcuComMcdException with code 3032, so
            // a half-built object is never returned.
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3032);
        }
    }

    public final IEcuComMcdServer getMcdServer() {
        return this.mcdServer;
    }

    public IEcuComDiagPrimitive getParent() {
        return this.parentDiagPrimitive;
    }

    /**
     * A null result is not remembered, so the MCD response is asked again on each call until it
     * returns a value.
     */
    public String getDescription() {
        if (this.description == null) {
            this.description = this.mcdResponseReference.getDescription();
        }
        return description;
    }

    public String getLongName() {
        if (this.longName == null) {
            this.longName = this.mcdResponseReference.getLongName();
        }
        return this.longName;
    }

    /**
     * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse#
     * getShortName()
     */
    @Override
    public String getShortName() {
        // The last error is reset only when the name must be fetched; once cached, the call leaves
        // lastError untouched. On failure null is returned and the next call retries.
        if (this.shortName == null) {
            this.resetLastError();
            try {
                this.shortName = this.mcdResponseReference.getShortName();
            } catch (MCDException ex) {
                LOG.error("ShortName fuer Response konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
                this.setLastError(new EcuComDiagError(ex));
            }
        }
        return this.shortName;
    }

    /**
     * An empty text ID counts as not available; if fetching failed, textID stays null and false is
     * returned.
     */
    public boolean isTextIdAvailable() {
        this.getTextID();  // Uebernahme nach "this.textID" erzwingen, falls noch nicht erfolgt
        if ((this.textID != null) && (this.textID.length() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The text ID is the long-name ID of the database object behind the response, not of the
     * runtime response itself.
     */
    public String getTextID() {
        if (this.textID == null) {
            this.resetLastError();
            try {
                // TI wird am Datenbank-Element ermittelt:
                this.textID = this.mcdResponseReference.getDbObject().getLongNameID();
            } catch (MCDException ex) {
                // Exceptions in diesem Level nicht nach ganz oben reichen, sondern "lastError"
                // des Objektes setzen:
                LOG.error("TI fuer Response konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
                this.setLastError(new EcuComDiagError(ex));
            }
        }
        return this.textID;
    }

    /**
     * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse#
     * getParameters()
     */
    @Override
    public List<IEcuComDiagResponseParameter> getParameters() {
        // The caller gets a read-only view of the shared list, so it cannot add or remove
        // parameters behind the cache.
        try {
            this.initializeParameterList();
            return (Collections.unmodifiableList(this.diagParameterList));

        } catch (EcuComMcdException ex) {
            LOG.error("Fehler bei Erstellung der Response-Parameter: " + ex.getMessage());
            this.setLastError(new EcuComDiagError(ex));
            // Leere Liste zurueckgeben:
            List<IEcuComDiagResponseParameter> emptyList = new ArrayList<IEcuComDiagResponseParameter>();
            emptyList.clear();
            return (Collections.unmodifiableList(emptyList));
        } catch (de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException ex) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
            LOG.error("Fehler bei Erstellung der Response-Parameter");
            // Leere Liste zurueckgeben:
            List<IEcuComDiagResponseParameter> emptyList = new ArrayList<IEcuComDiagResponseParameter>();
            emptyList.clear();
            return (Collections.unmodifiableList(emptyList));
        }
    }

    /**
     * Initialisierung der Parameter-Liste des Service/Jobs mit den Single-Parametern.
     *
     * @throws EcuComException
     */
    private void initializeParameterList() throws EcuComException {
        // Runs the MCD lookup at most once per response after it has succeeded.
        if (!this.isDiagParameterListInitialized) {
            // Clearing first removes entries left by an earlier pass that failed part way, so a
            // retry does not duplicate parameters.
            this.diagParameterList.clear();
            try {
                MCDResponseParameters mcdResponseParameters = this.mcdResponseReference.getResponseParameters();
                long count = mcdResponseParameters.getCount();
                // Indices run from 0 to count-1; a count of 0 leaves the list empty but still
                // marks it initialized.
                for (int i = 0; i < count; i++) {
                    MCDResponseParameter mcdResponseParameter = mcdResponseParameters.getItemByIndex(i);
                    try {
                        IEcuComDiagResponseParameter diagResponseParameter = EcuComDiagParameterFactory.
                                createResponseParameter(this, mcdResponseParameter);
                        this.diagParameterList.add(diagResponseParameter);
                    } catch (EcuComMcdException eme) {
                        LOG.error("Fehlerhaften Parameter " + mcdResponseParameter.getShortName() + " ignorieren.");
                    }
                }

            } catch (MCDException ex) {
                LOG.fatal("Fehler bei Initialisierung der Parameter fuer einen MCD-Service/Job: " + CommonMcd.mkString(ex));
                throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3018);
            }
            // Reached only when no MCDException escaped the loop above.
            this.isDiagParameterListInitialized = true;
        }
    }

    /**
     * Das bezeichnete Response-Parameter-Objekt unterhalb des Services/Jobs ermitteln - wenn vorhanden.
     * - Nur wirksam auf Top-Level-Parameter
     *
     * @throws EcuComException
     * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse#
     * getParameterByName(java.lang.String)
     */
    @Override
    public IEcuComDiagResponseParameter getParameterByName(String myShortName) throws EcuComException {
        // Null or empty names are rejected with argument error 1001 before MCD is asked.
        boolean validParam = (myShortName != null)
                && (myShortName.length() > 0);
        if (!validParam) {
            LOG.error("Argument <shortName> ist ungueltig");
            throw new EcuComArgumentException("Argument <shortName> ist ungueltig.",
                    1001);
        }
        // Only direct children of the response are searched; each call builds a fresh wrapper
        // through the factory and neither uses nor fills diagParameterList or the parser cache.
        try {
            MCDResponseParameters mcdResponseParameters = this.mcdResponseReference.getResponseParameters();
            MCDResponseParameter mcdResponseParameter = mcdResponseParameters.getItemByName(myShortName);
            IEcuComDiagResponseParameter diagResponseParameter = EcuComDiagParameterFactory.
                    createResponseParameter(this, mcdResponseParameter);

            new EcuComDiagResponseParameter(this, mcdResponseParameter);
            return diagResponseParameter;

        } catch (MCDException ex) {
            LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden: " + CommonMcd.mkString(ex));
            // An unknown name surfaces as an MCDException from getItemByName and is rethrown with
            // code 3020.
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3020);
        }
    }

    /**
     * Parser fuer ShortName-Pfade (ohne Syntax von ASAM oder VW-Code-Analyzer):
     * - Vollstaendigen Pfad (von Hand "geparst") linear abarbeiten
     * - MCD-Server kapseln
     * - Parameter-Hierarchie in DiagObjekte umsetzen
     *
     * @throws EcuComException
     */
    public IEcuComDiagResponseParameter getParameterByPath(String shortNamePath) throws EcuComException {
        boolean validParam = (shortNamePath != null)
                && (shortNamePath.length() > 0);
        if (!validParam) {
            LOG.error("Argument <shortNamePath> ist ungueltig");
            throw new EcuComArgumentException("Argument <shortNamePath> ist ungueltig.",
                    1001);
        }

        String snPath;
        if (shortNamePath.startsWith("snpath://")) {
            snPath = shortNamePath.replace("snpath://", "");
        } else {
            snPath = shortNamePath;
        }
        // This tokenizer only checks that at least one segment exists; a path made only of
        // slashes, such as "/", is rejected with code 1011.
        StringTokenizer strTokenizer = new StringTokenizer(snPath, "/");

        // Wenn keine Pfad-Token enthalten sind: Argument-Fehler melden!
        if (strTokenizer.hasMoreTokens() == false) {
            LOG.error("Der Ausdruck fuer einen ShortName-Path ist fehlerhaft.");
            throw new EcuComArgumentException("Der Ausdruck fuer einen ShortName-Path ist fehlerhaft.",
                    1011);
        }

        // Parsing starts at depth 0 with no parent parameter and an empty processed path, so the
        // first cache key becomes "/" plus the first segment.
        return (this.searchResponseTree(this.mcdResponseReference, null, 0, "", snPath));
    }

    /**
     * Rekursive Methode zum "Parsen" eines Parameter-Pfads. Nur von "getParameterByPath()" innerhalb des Objekts zu starten!
     *
     * @param mcdResponse            Dieses Response
     * @param mcdResponseParameter   null, wenn auf Top-Level dieses Responses gestartet wird
     * @param structureDepth         Aktuelle Tiefe in der Parameter-Hierarchie (0 = Top-Level)
     * @param processedShortNamePath Bereits verarbeiteter Pfad-Anteil
     * @param remainingShortNamePath Verbleibender Pfad-Expression
     * @return Der gefundene Response-Parameter
     * @throws EcuComException Syntax-Fehler oder Parameter nicht enthalten
     */
    private IEcuComDiagResponseParameter searchResponseTree(MCDResponse mcdResponse, MCDResponseParameter mcdResponseParameter,
            int structureDepth, String processedShortNamePath, String remainingShortNamePath) throws EcuComException {
        // Each call resolves one segment and recurses on the rest. Example for "A/B[2]/C": depth 0
        // looks up "A" in the response (key "/A"); depth 1 finds field "B" below A, takes element
        // 2 (key "/A/B[2]"); depth 2 looks up "C" below that element and returns it wrapped.
        try {
            MCDResponseParameters mcdResponseParameters = null;
            MCDResponseParameter mcdResponseParameterFound = null;

            // At depth 0 the children come from the response itself, deeper they come from the
            // parameter found one level up, which therefore must not be null there.
            if (structureDepth == 0) {
                mcdResponseParameters = mcdResponse.getResponseParameters();
            } else {
                mcdResponseParameters = mcdResponseParameter.getParameters();
            }

            // aktuelles Parser-Token aus dem Pfad-Ausdruck '<remainingShortNamePath>' ermitteln, Feldangabe ggf. ermitteln
            // components contains the tokens in '<remainingShortNamePath>' separated by '/'.
            StringTokenizer strTokenizer = new StringTokenizer(remainingShortNamePath, "/");
            // Only the first segment of the remaining path is handled here; the tokenizer is kept
            // to test for further segments afterwards.
            String pathExpression = strTokenizer.nextToken();

            // Verwendeten Parameter aus dem Parameter-Cache ermitteln:
            mcdResponseParameterFound = (MCDResponseParameter) this.getCachedParserObject(processedShortNamePath + "/" + pathExpression);

            // A cache hit skips all MCD lookups and syntax checks for this segment.
            if (mcdResponseParameterFound == null) {
                // Dieser Parameter wurde noch nicht angefragt. Erfragen:

                String fieldParameterName = null;
                long fieldParameterIndex = -1L;

                // A segment such as "B[2]" selects element 2 of field parameter "B"; it must end
                // with "]" and contain a bracketed run of digits.
                if (pathExpression.contains("[")) {
                    // Feldausdruck in Form: <Parametername>[<Indexnummer>]
                    // Diesen Ausdruck in Bestandteile auflösen:
                    if (pathExpression.endsWith("]") == false) {
                        LOG.error("Syntax-Fehler: Schliessende eckige Klammer muss am Ende des Ausdrucks stehen.");
                        throw new EcuComArgumentException("Syntax-Fehler: Schliessende eckige Klammer muss am Ende des Ausdrucks stehen.",
                                1011);
                    }
                    // The regex accepts digits only, so "B[-1]" or "B[x]" fails with argument
                    // error 1011.
                    Pattern p = Pattern.compile("\\[[0-9]+\\]");
                    Matcher m = p.matcher(pathExpression);
                    boolean fieldAccessTokenValid = m.find();
                    if (fieldAccessTokenValid == false) {
                        LOG.error("Syntax-Fehler: Feldangabe ist fehlerhaft.");
                        throw new EcuComArgumentException("Syntax-Fehler: Feldangabe ist fehlerhaft.",
                                1011);
                    }
                    // Cuts off the brackets of the first match, e.g. "[12]" gives "12".
                    String strIndex = pathExpression.substring(m.start() + 1, m.end() - 1);
                    try {
                        // A digit run too large for an int throws NumberFormatException and is
                        // reported as argument error 1011 instead of overflowing.
                        fieldParameterIndex = new Integer(strIndex);
                    } catch (NumberFormatException nfe) {
                        LOG.error("Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.");
                        throw new EcuComArgumentException("Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.",
                                1011);
                    }
                    fieldParameterName = pathExpression.substring(0, pathExpression.indexOf('['));
                    if (fieldParameterName.length() == 0) {
                        LOG.error("Syntax-Fehler: ShortName nicht vorhanden");
                        throw new EcuComArgumentException("Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.",
                                1011);
                    }

                    // The field parameter itself is cached under its bare name ("/A/B"), so
                    // several indices on the same field share one lookup.
                    MCDResponseParameter fieldParameter = (MCDResponseParameter) this.getCachedParserObject(processedShortNamePath + "/" + fieldParameterName);
                    if (fieldParameter == null) {
                        fieldParameter = mcdResponseParameters.getItemByName(fieldParameterName);
                        this.cacheParserObject(processedShortNamePath + "/" + fieldParameterName, fieldParameter);
                    }

                    // Uebereinstimmung geforderter Typ (FIELD)?
                    int paramType = fieldParameter.getType();
                    // Only MCD parameter types 15 and 22 are accepted as field containers; any
                    // other type is rejected as not a FIELD.
                    if ((paramType != 15)
                            && (paramType != 22)) {
                        LOG.error("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD.");
                        throw new EcuComArgumentException("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD.",
                                1011);
                    }

                    MCDResponseParameters fieldElements = fieldParameter.getParameters();
                    // der geforderte Parameter muss noch gefunden werden:
                    if (fieldParameterIndex >= fieldElements.getCount()) {
                        LOG.error("Syntax-Fehler: Feldindex ausserhalb Wertebereich.");
                        throw new EcuComArgumentException("Syntax-Fehler: Feldindex ausserhalb Wertebereich.", 1011);
                    }
                    mcdResponseParameterFound = fieldElements.getItemByIndex(fieldParameterIndex);
                    // Parameter und abschliessenden "Path-Erfolg" in Cache merken (Ausdruck ist vollstaendig):
                    this.cacheParserObject(processedShortNamePath + "/" + pathExpression, mcdResponseParameterFound);

                } else {
                    // Kein Feldausdruck in Form: <Parametername>[<Indexnummer>]
                    // Sondern "gewoehnlicher" Name.
                    mcdResponseParameterFound = mcdResponseParameters.getItemByName(pathExpression);
                    // Plain names are cached under the processed prefix plus the segment, e.g.
                    // "/A".
                    this.cacheParserObject(processedShortNamePath + "/" + pathExpression, mcdResponseParameterFound);
                }
            }

            // The last segment ends the recursion, and only this result is wrapped by the factory;
            // intermediate levels stay raw MCD parameters.
            if (strTokenizer.hasMoreTokens() == false) {
                // Kein weiterer Token vorhanden?
                // - Das in mcdResponseParameterFound referenzierte Objekt ist/wird geliefert

                // Dieses Response-Parameter ist der das Ergebnis, mit dem der "clientseitige" Parser aufhört:
                return EcuComDiagParameterFactory.createResponseParameter(this, mcdResponseParameterFound);

            } else {
                // Es stehen weitere Path-Segmente bereit. Mit diesen weiter machen:
                String procNamePath = processedShortNamePath + "/" + pathExpression;
                // Drops the handled segment and its slash: remaining "B[2]/C" with segment "B[2]"
                // leaves "C".
                String remainNamePath = remainingShortNamePath.substring(pathExpression.length() + 1);
                // Rekursionsaufruf mit Methode, weiter entlang der MCD-Parameter-Hierarchie vortasten:
                return (this.searchResponseTree(mcdResponse, mcdResponseParameterFound, structureDepth + 1, procNamePath, remainNamePath));
            }
        } catch (MCDException ex) {
            // A missing name or index at any depth ends the whole search with code 3020, logged
            // with the part of the path still unresolved.
            LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden <" + remainingShortNamePath + ">: " + CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3020);
        }
    }

    /**
     * Stores a resolved MCD object under its path key; it has effect only while the cache is
     * enabled.
     */
    private void cacheParserObject(String key, Object value) {
        if (this.isParserCacheEnabled) {
            this.parserCache.put(key, value);
        }
    }

    /**
     * Returns null both for an unknown key and when caching is off, so callers treat null as "look
     * it up in MCD".
     */
    private Object getCachedParserObject(String key) {
        if (this.isParserCacheEnabled) {
            Object ob = this.parserCache.get(key);
            if (ob != null) {
                return ob;
            } else {
                return null;
            }
        } else {
            return null;  // NULL wird geliefert, wenn Cache nicht aktiv
        }
    }

    /**
     * Empties all cached path entries of this response.
     */
    private void clearParserCache() {
        this.parserCache.clear();
    }

    public void setResponseMessageBytes(byte[] responseMessageBytes) {
        this.responseMessageBytes = FrameworkUtils.copyArray(responseMessageBytes);
    }

    /**
     * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse#
     * getCollectedResponseMessageBytes()
     */
    @Override
    public byte[] getCollectedResponseMessageBytes() {
        return this.responseMessageBytes;
    }

    /**
     * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse#
     * getVariantName()
     */
    @Override
    public String getVariantName() {
        return this.variant;
    }

    /**
     * The flag starts false in the constructor and changes only through this setter.
     */
    public void setAcknowledged(boolean isAcknowleged) {
        this.acknowleged = isAcknowleged;
    }

    @Override
    public boolean isAcknowledged() {
        return this.acknowleged;
    }

    /**
     * The argument must be an EcuComDiagError, otherwise the cast throws ClassCastException.
     */
    protected void setLastError(IEcuComDiagError error) {
        this.lastError = (EcuComDiagError) error;
    }

    /**
     * Clears only lastError; a decoding error remains visible through getDataError().
     */
    protected void resetLastError() {
        this.lastError = null;
    }

    @Override
    public IEcuComDiagError getLastError() {
        return this.lastError;
    }

    /**
     * Reflects lastError only, so a decoding error stops being reported here once a later getter
     * resets lastError, while isDataErrorOccurred() still returns true.
     */
    @Override
    public boolean isErrorOccurred() {
        if (this.lastError == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Liefert <b>true</b>, wenn ein Decodierfehler fuer diese Response aufgetreten ist.
     */
    public boolean isDataErrorOccurred() {
        if (this.dataError == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Liefert diagnostische Informationen zum letzten aufgetretenen Decodierfehler zu diesem
     * Response - bzw. <b>null</b>, wenn kein Fehler aufgetreten ist.
     *
     * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError
     */
    @Override
    public IEcuComDiagError getDataError() {
        return this.dataError;
    }

    /**
     * Bestimmt den Variantennamen anhand des AccessKeys
     *
     * @param mcdAccessKey
     * @return Variantenname, leer wenn kein AccessKey vorhanden
     * @throws MCDException
     */
    private String getVariantNameByAccessKey(MCDAccessKey mcdAccessKey) throws MCDException {
        // A null access key gives an empty string. Location types 257, 258 and 259 select the base
        // variant, the ECU variant and the functional group; any other type is logged and the
        // key's string form is used instead.
        String variantName = "";
        if (mcdAccessKey != null) {
            int locationType = mcdAccessKey.getLocationType();
            switch (locationType) {
                case 257:
                    variantName = mcdAccessKey.getEcuBaseVariant();
                    break;
                case 258:
                    variantName = mcdAccessKey.getEcuVariant();
                    break;
                case 259:
                    variantName = mcdAccessKey.getFunctionalGroup();
                    break;
                default:
                    LOG.warn("Location type = <" + locationType + ">");
                    variantName = mcdAccessKey.getString();
                    break;
            }
        }
        return variantName;
    }

}
