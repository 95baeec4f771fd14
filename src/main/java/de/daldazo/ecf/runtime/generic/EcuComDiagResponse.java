package de.daldazo.ecf.runtime.generic;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.params.DiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameterComplex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Root-Objekt einer Antwort des Diagnoseprogramms.
 *
 */
public class EcuComDiagResponse implements IEcuComDiagResponse {
    private static final Log LOG = LogFactory.getLog(EcuComDiagResponse.class);

    private String description = "Ein Response.";
    private String longName = "Ein Response";
    private String shortName = "Res_Default";
    /**
     * Created in every constructor and never reassigned. It keeps insertion order and allows
     * several parameters with the same short name.
     */
    private final List<IEcuComDiagResponseParameter> diagParameterList;
    /**
     * Stays null until setVariantName is called.
     */
    private String variant;                 // Enthaelt den erkannten DiagnoseVariantenNamen dieser Antwort.
    private boolean acknowleged;
    /**
     * Set by setLastError and cleared by resetLastError. isErrorOccurred is true exactly while
     * this is not null.
     */
    private EcuComDiagError lastError = null; //  enthaelt den aufgetretenen Fehlerfall beim Verarbeiten der EinWicklergestellten Antwort


    /**
     * Standardkonstruktor.
     */
    public EcuComDiagResponse() {
        this.diagParameterList = new ArrayList<IEcuComDiagResponseParameter>();
    }


    /**
     *
     * Konstruktor.
     *
     * @param shortName
     * @param longName
     * @param description
     */
    public EcuComDiagResponse(String shortName, String longName, String description) {

        // Determine shortName
        if (shortName != null) {
            // A null argument keeps the default text, so names and description are never null.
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

        this.diagParameterList = new ArrayList<IEcuComDiagResponseParameter>();
    }


    /**
     * Liefert die textuelle Bezeichnung des Ergebnisses zurueck.
     *
     * @return Textuelle Bezeichnung.
     */
    public String getDescription() {
        return description;
    }


    /**
     * Setzt die textuelle Bezeichnung des Ergebnisses neu.
     *
     * @param description Beschreibung des Inhalts des Tags.
     */
    public void setDescription(final String description) {
        if (description != null) {
            this.description = description;
        }
    }


    /**
     * Liefert die textuelle Langform des Ergebnisses zurueck.
     *
     * @return Langform.
     */
    public String getLongName() {
        return longName;
    }


    /**
     * Setzt die textuelle Langform des Ergebnisses neu.
     *
     * @param longName Langform des Tags.
     */
    public void setLongName(final String longName) {
        if (longName != null) {
            this.longName = longName;
        }
    }


    /**
     * Liefert die textuelle Kurzform des Ergebnisses zurueck.
     *
     * @return Kurzform.
     */
    @Override
    public String getShortName() {
        return shortName;
    }


    /**
     * Setzt die textuelle Kurzform des Ergebnisses neu.
     *
     * @param shortName Kurzform des Tags.
     */
    public void setShortName(final String shortName) {
        if (shortName != null) {
            this.shortName = shortName;
        }
    }


    /**
     * Always false, and getTextID correspondingly returns null.
     */
    public boolean isTextIdAvailable() {
        return false;
    }


    public String getTextID() {
        return null;
    }


    /**
     * Setzt den Parameter in das Responseobjekt.
     *
     * @param parameter Haengt das Parameterinterface an die Parameterliste an.
     * @return Gibt bei Erfolg true zurueck, sonst false.
     */
    public boolean addParameter(final IEcuComDiagResponseParameter parameter) {
        // Null is rejected with false. Duplicates are accepted.
        if (parameter != null) {
            diagParameterList.add(parameter);
            return true;
        }
        return  false;
    }


    /**
     * Setzt den Parameter in das Responseobjekt.
     *
     * @param parameterBuilder Haengt das Parameterinterface an die Parameterliste an.
     * @return Gibt bei Erfolg true zurueck, sonst false.
     */
    public boolean addParameter(final DiagResponseParameter.Builder<?, ?, ?>  parameterBuilder) {
        // Only a null builder is rejected. The built parameter is appended as returned.
        if (parameterBuilder != null) {
            final IEcuComDiagResponseParameter parameter = parameterBuilder.build();
            diagParameterList.add(parameter);
            return true;
        }
        return  false;
    }


    /**
     * Liefert den ersten Response-Parameter, dessen short name mit
     * dem uebergebenen Parametername <code>shortName</code> uebereinstimmt.
     *
     * @return Parameter zum mitgegebenen ShortName.
     * @throws EcuComException Wenn das Argument <code>shortName</code> ungueltig ist,
     *                         oder einen Parameter in der Parameterliste nicht vorhanden ist.
     */
    @Override
    public IEcuComDiagResponseParameter getParameterByName(String shortName) throws EcuComException {
        String paramShortName;

        //Validierung der Parameter
        final boolean validParam = ((shortName != null) &&
                                    (shortName.length() > 0));
        // Null or empty names fail with code 1001 before any search.
        if (!validParam) {
            LOG.error("Argument <shortName> ist ungueltig");
            throw new EcuComArgumentException("Argument <shortName> ist ungueltig.", 1001);
        }

        //Suchen des gewuenschten Parameters in der Parameterliste
        for (int i  =  0; i < diagParameterList.size(); i++) {
            IEcuComDiagResponseParameter responseParam = diagParameterList.get(i);
            paramShortName = responseParam.getShortName();
            // Linear search in insertion order. With duplicate short names the first one added
            // wins, and the comparison is exact and case-sensitive.
            if (paramShortName.equals(shortName)) {
                return responseParam;
            }
        }
        LOG.error("Parameter fuer einen MCD-Service/Job nicht vorhanden");
        // A missing name is reported as a plain EcuComException with code 3020, not as an argument
        // exception, so callers can tell the two cases apart by type.
        throw new EcuComException("Parameter fuer einen MCD-Service/Job nicht vorhanden", 3020);
    }


    /**
     * Liefert die im Diagnosedatensatz vorhandenen Parameter ueber den ShortNamePath zurueck.<br>
     * <b>Nur fuer MCD3</b><br>
     * <br>
     * Ein ShortNamePath kann z.B. folgendermasen aussehen: <br>
     * MCD3 Syntax: AAA/BBB[3]/CCC.<br>
     * Implementierungshinweis: Ein "/" ist ein Trennzeichen und im Namen nicht erlaubt.<br>
     * Ein einfuehrendes "snpath://" wird ignoriert.<br>
     * Innerhalb einer MCD3-Schreibweise darf nur bei einem Parameter vom Typ FIELD der Feld-Index so angegeben werden
     * wie im Beispiel dargestellt (erlaubt sind nur Positive-Integer-Werte). Der erste Wert ist der Index 0.<br>
     * Fuer alle anderen Parameterangaben beim Path-Namen wird der ShortName genutzt.
     *
     * @param shortNamePath
     *
     * @return Parameter als Objekt
     *
     * @throws EcuComException
     */
    public IEcuComDiagResponseParameter getParameterByPath(final String shortNamePath) throws EcuComException {

        //Validierung der Parameter
        boolean validParam = ((shortNamePath != null) &&
                             (shortNamePath.length() > 0));
        if (!validParam) {
            LOG.error("Argument <shortNamePath> ist ungueltig");
            throw new EcuComArgumentException("Argument <shortNamePath> ist ungueltig.", 1001);
        }

        // Path nach snpath:// durchsuchen
        String snPath;
        if (shortNamePath.startsWith("snpath://"))
           {snPath = shortNamePath.replace("snpath://", "");}
        else
           {snPath = shortNamePath;}

        // String-Parsen um Path aufzuloesen
        StringTokenizer strTokenizer = new StringTokenizer (snPath, "/");

        // A path made only of slashes, such as "///", has no token and is rejected with code 1011.
        if (strTokenizer.hasMoreTokens()) {
           // Strukturbaum nach Kindknoten mit Namen durchsuchen
           return searchResponseTree(this, null, 0, "", snPath);
        } else {
           LOG.error("Der Ausdruck fuer einen ShortName-Path ist fehlerhaft.");
           throw new EcuComArgumentException("Der Ausdruck fuer einen ShortName-Path ist fehlerhaft.", 1011);
        }
    }


    /**
     * Sucht die Kind-Knoten nach zutreffendem ShortName ab.
     *
     * >>> ToDo: Funktionsauslagerung in EcuComHelper fuer gemeinsame Nutzung mit EcuComAnFWData erfolgen!
     *
     * @param diagResponse = Response
     * @param diagResponseParameter = Parameter
     * @param structureDepth = Tiefe der Strukturebene ab 0. Also erster Level gleich 0
     * @param processedShortNamePath = Bearbeiteter Teil des Pfad-Ausdrucks
     * @param remainingShortNamePath = Noch nicht bearbeiteter Teil des Pfad-Ausdrucks
     *
     * @throws EcuComException
     */
    private IEcuComDiagResponseParameter searchResponseTree (IEcuComDiagResponse diagResponse, IEcuComDiagResponseParameter diagResponseParameter,
                                                             int structureDepth, String processedShortNamePath, String remainingShortNamePath) throws EcuComException {

        // Each call resolves one path token and recurses for the rest. At structureDepth 0 the
        // response itself is searched; deeper levels search the complex parameter found one level
        // up.
        IEcuComDiagResponseParameter diagResponseParameterFound = null;
        String fieldParameterName = null, strIndex, pathExpression;
        int fieldParameterIndex = -1, paramType;

        // String-Parsen um naechsten Pfad-Ausdruck aufzuloesen
        StringTokenizer strTokenizer = new StringTokenizer (remainingShortNamePath, "/");

        // Naechsten Pfad-Ausdruck holen
        pathExpression = strTokenizer.nextToken();

        // Pfad-Ausdruck-Syntax:
        //    - Normaler ShortName des Response-Parameters oder auch
        //    - ShortName des Response-Parameter-Feldes <nnn[x]> mit Feldindex = x.

        // Pruefen, ob der Pfad-Ausdruck der Form nnn[x] ist
        if (pathExpression.contains("[")) {
           // A '[' without a closing ']' at the very end fails with code 1011, for example "BBB[3"
           // or "BBB[3]x".
           if (pathExpression.endsWith("]")) {

              // Fuer die Ermittlung der Indexzahl das RegEx-Pattern "\[[0-9]+\]" verwenden
              // Syntax:
              // \ = Fuer das Escape-Zeichen der entsprechenden eckigen Klammer.
              // [0-9] = Es sind nur Zahlen von 0-9 erlaubt.
              // + = Es werden 1 bis n Ziffern erfasst.
              Pattern p = Pattern.compile("\\[[0-9]+\\]");
              // The pattern needs at least one digit, so "BBB[]" and "BBB[-1]" find no match and
              // fail with code 1011. find() takes the first bracketed number in the token.
              Matcher m = p.matcher(pathExpression);

              if (m.find()) {
                 // String-Syntax:
                 // [0] = [ Klammer AUF an Stelle 0
                 // [1] = 0 Ziffer beginnend an Stelle 1
                 // [3] = n Ziffer m-1
                 // [4] = ] Klammer ZU an Stelle 4 / in einem String der Laenge 5 (Laenge darf NICHT verwendet werden !)

                 strIndex = pathExpression.substring(m.start()+1, m.end()-1);
                 // For "BBB[3]" the match spans 3 to 6, so the digits are taken from 4 to 5,
                 // giving "3". Digit runs beyond int range, such as "BBB[99999999999]", pass the
                 // pattern but fail here with code 1011.
                 try {
                    fieldParameterIndex = Integer.valueOf(strIndex).intValue();
                 } catch (NumberFormatException nfe) {
                    LOG.error("Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.");
                    throw new EcuComArgumentException("Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.", 1011);
                 }

                 // ShortName des Feldparameters
                 fieldParameterName = pathExpression.substring(0, pathExpression.indexOf('['));
                 // A token that starts with '[', such as "[3]", has no name and fails with code
                 // 1011.
                 if (fieldParameterName.length() == 0) {
                    LOG.error("Syntax-Fehler: ShortName nicht vorhanden");
                    throw new EcuComArgumentException("Syntax-Fehler: Syntax-Fehler: Konvertierung der Indexangabe fehlgeschlagen.", 1011);
                 }

                 // Element-Parameter lesen
                 IEcuComDiagResponseParameter fieldParameter = null;
                 // At depth 0 a name that is not present propagates the 3020 exception from
                 // getParameterByName.
                 if (structureDepth == 0) {
                    // Erster Level = Response
                    fieldParameter = diagResponse.getParameterByName(fieldParameterName);
                 } else {
                    // n-ter Level = Element-Parameter
                    if (diagResponseParameter instanceof IEcuComDiagResponseParameterComplex) {
                       fieldParameter = ((IEcuComDiagResponseParameterComplex)diagResponseParameter).getParameterByName(fieldParameterName);
                    } else {
                       LOG.error("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD.");
                       throw new EcuComArgumentException("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD.", 1011);
                    }
                 }

                 // Pruefen, ob es ein Parameter vom Typ FIELD ist
                 paramType = fieldParameter.getType();
                 // Only type 15 may carry an index. The casts to
                 // IEcuComDiagResponseParameterComplex below rely on every such parameter
                 // implementing that interface.
                 if (paramType != 15) {
                    LOG.error("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD.");
                    throw new EcuComArgumentException("Syntax-Fehler: Feldausdruck zeigt nicht auf einen Parameter vom Typ FIELD.", 1011);
                 }

                 // Pruefen, ob der Feldindex innerhalb des Wertebereichs liegt
                 if (fieldParameterIndex >= ((IEcuComDiagResponseParameterComplex)fieldParameter).size()) {
                    LOG.error("Syntax-Fehler: Feldindex ausserhalb Wertebereich.");
                    throw new EcuComArgumentException("Syntax-Fehler: Feldindex ausserhalb Wertebereich.", 1011);
                 }

                 // Feldelement lokalisieren (z.B. <IEcuComDiagResponseParameterComplex> XYZ[0]) Element-Parameter-Level auf Basis der Indexnummer
                 diagResponseParameterFound = ((IEcuComDiagResponseParameterComplex)fieldParameter).getParameterByIndex(fieldParameterIndex);

              } else {
                 LOG.error("Syntax-Fehler: Feldangabe ist fehlerhaft.");
                 throw new EcuComArgumentException("Syntax-Fehler: Feldangabe ist fehlerhaft.", 1011);
              }

           } else {
              LOG.error("Syntax-Fehler: Schliessende eckige Klammer muss am Ende des Ausdrucks stehen.");
              throw new EcuComArgumentException("Syntax-Fehler: Schliessende eckige Klammer muss am Ende des Ausdrucks stehen.", 1011);
           }

        } else {
           // Pfad-Ausdruck-Syntax ohne Index (normales Objekt)

           // Lese Parameter vom Type "FIELD bzw. DYNAMIC_FIELD / TABLE / NRC" ueber den ShortName
           if (structureDepth == 0) {
              // Response-Level
              diagResponseParameterFound = diagResponse.getParameterByName(pathExpression);
           } else {
              // n-ter Level
              if (diagResponseParameter instanceof IEcuComDiagResponseParameterComplex) {
                 // A parameter that is not complex, met before the last token, stops the walk with
                 // code 1011.
                 diagResponseParameterFound = ((IEcuComDiagResponseParameterComplex)diagResponseParameter).getParameterByName(pathExpression);
              } else {
                 // Es ist kein komplexer Parameter
                 LOG.error("Syntax-Fehler: Ausdruck zeigt nicht auf einen komplexen Parameter (pathExpression = <" + pathExpression + ">.");
                 throw new EcuComArgumentException("Syntax-Fehler: Ausdruck zeigt nicht auf einen komplexen Parameter.", 1011);
              }
           }
        }

        // Gibt es noch einen weiteren Path?
        if (!strTokenizer.hasMoreTokens()) {
           // Return Parameter
           return diagResponseParameterFound;
        } else {
           // Folgeaufruf der Methode...
           String procNamePath = processedShortNamePath + "/" + pathExpression;
           // Drops the token and the '/' after it. Example: "AAA/BBB[3]/CCC" with token "AAA"
           // leaves "BBB[3]/CCC" for the next level.
           String remainNamePath = remainingShortNamePath.substring(pathExpression.length() + 1);
           return searchResponseTree (diagResponse, diagResponseParameterFound, structureDepth + 1, procNamePath, remainNamePath);
        }
    }


    /**
     * Liefert die Liste der Response-Parameter zurueck.
     *
     * @return Unmodifiable View derParameter.
     */
    @Override
    public List<IEcuComDiagResponseParameter> getParameters() {
        // A read-only view over the live list. Callers see later additions but cannot add or
        // remove.
        return Collections.unmodifiableList(diagParameterList);
    }


    /**
     * Liefert die Zusammegestellte UDS-PDU des ECU-Responses zurueck.<br>
     * <br>
     * <b>Implementierungshinweis: Liefert aktuell immer ein leeres Byte-Array.</b>
     *
     * @return UDS-PDU.
     */
    @Override
    public byte[] getCollectedResponseMessageBytes() {
       // A new empty array on each call, never null.
       byte[] pdu = new byte[0]; // Leeres Byte-Array erzeugen
       return pdu;
    }


    /**
     * Setzt den erkannten DiagnoseVariantenNamen.
     *
     * @param variantName
     */
    public void setVariantName(final String variantName) {
        // Stored as given, null included.
        variant = variantName;
    }


    /**
     * Liefert den erkannten DiagnoseVariantenNamen.
     *
     * @return Variantenname oder null.
     */
    @Override
    public String getVariantName() {
        return variant;
    }


    /**
     * Setzt das Acknowledge-Flag.
     *
     * @param isAcknowleged
     */
    public void setAcknowledged(boolean isAcknowleged) {
        acknowleged = isAcknowleged;
    }


    @Override
    public boolean isAcknowledged() {
        return acknowleged;
    }


    /**
     * Setzt den letzten aufgetretenen Fehler
     *
     */
    protected void setLastError(final IEcuComDiagError error) {
       // The argument must be an EcuComDiagError or null. Any other IEcuComDiagError
       // implementation fails the cast with ClassCastException.
       lastError = (EcuComDiagError) error;
    }


    /**
     * Setzt den letzten Fehler auf null, z.B. nach dem Zugriff auf den
     * Error bei der Eignewickelten-Antwort-Verarbeitung
     *
     */
    protected void resetLastError( ) {
        lastError = null;
    }


    /**
     * Liefert den letzten aufgetretenen Fehler zurueck.
     *
     * @return IEcuComDiagError oder null.
     */
    @Override
    public IEcuComDiagError getLastError() {
        return lastError;
    }


    /**
     * Liefert true, wenn vorher ein Fehler aufgetreten ist.
     *
     * @return Evtl. true (bei Fehler) oder false.
     */
    @Override
    public boolean isErrorOccurred() {

        //Pruefen ob ein Fehler aufgetreten ist
        if (lastError  ==  null) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Liefert true, wenn vorher ein Datenfehler aufgetreten ist.
     *
     * @return Evtl. true (bei Fehler) oder false.
     */
    public boolean isDataErrorOccurred() {
        // Always false, and getDataError is always null, whatever lastError holds.
        return false;
    }


    /**
     * Liefert den Fehler der bei der Verarbeitung des Eingepackten Antwort
     * aufgetreten ist.
     *
     * @return IEcuComDiagError oder null.
     */
    @Override
    public IEcuComDiagError getDataError() {
        return null;
    }
}
