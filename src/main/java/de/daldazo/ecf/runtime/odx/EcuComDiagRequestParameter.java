/*
 * Wraps one MCD request parameter of a request as a runtime parameter, reading its metadata from
 * the MCD database object on demand. The parent request is kept in its own field so that
 * getParentRequest returns it without a cast. isConstant and setValue catch MCD failures, record
 * them as the last error and return false, so callers check the last error to tell a failure from
 * a normal false result. getSemantic loads the semantic once and caches it.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDDbRequestParameter;
import asam.d.MCDException;
import asam.d.MCDParameter;
import asam.d.MCDRequestParameter;
import asam.d.MCDValue;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameter;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Klasse fuer Schlüssel-Parameter eines Requests/Service einer ECU.
 */
public class EcuComDiagRequestParameter extends EcuComDiagParameter implements IEcuComDiagRequestParameter {
    private static final Log LOG = LogFactory.getLog(EcuComDiagRequestParameter.class);

    private final IEcuComDiagRequest parentDiagRequest; // Referenz auf Parent

    /**
     * Standardkonstruktor.
     *
     * @throws EcuComException
     */
    protected EcuComDiagRequestParameter(final IEcuComDiagRequest parentDiagRequest,
                                         final MCDParameter mcdParameterReference) throws EcuComException {
        super(parentDiagRequest, mcdParameterReference);

        this.parentDiagRequest = parentDiagRequest;

        // Starts the object with no recorded error, whatever the superclass constructor left
        // behind.
        resetLastError();
    }

    protected EcuComDiagRequestParameter(final IEcuComDiagRequest parentDiagRequest, final MCDParameter myParameter,
                                         String name, String longName, String textID, String description)
            throws EcuComException {
        super(parentDiagRequest, myParameter, name, longName, textID, description);

        this.parentDiagRequest = parentDiagRequest;

        resetLastError();
    }


    public IEcuComDiagRequest getParentRequest() {
        return parentDiagRequest;
    }

    /**
     * Rueckgabe der Instanz des MCD-Parameters (ODX-Datenhaltungsobjekt).
     *
     * @return <MCDRequestParameter>
     */
    public MCDRequestParameter getMCDRequestParameter() {
        // The parameter given to the constructor must be an MCDRequestParameter; any other
        // MCDParameter fails here with a ClassCastException.
        return (MCDRequestParameter) getMcdParameter();
    }

    /**
     * Methode ermittelt, ob der Inhalt des Parameters konstant ist.
     *
     * @return <boolean>
     */
    public boolean isConstant() {
        try {
            return getMCDRequestParameter().getDbObject().isConstant();
        } catch (MCDException ex) {
            LOG.error("Fehler bei Abfrage der Constant-Information fuer Request-Parameter <" + getShortName()
                    + ">: " + CommonMcd.mkString(ex));
            setLastError(new EcuComDiagError(ex));
            // A false result means either "not constant" or "lookup failed"; only the error
            // recorded above tells them apart.
            return false;
        }
    }

    @Override
    public boolean setValue(IEcuComDiagValue value) {
        resetLastError();
        // For null, false is returned and the last error stays cleared by the reset above, so the
        // failure shows up only in the log.
        if (value == null) {

            LOG.error("Ungueltiges Argument <value> uebergeben (null)");
            return false;
        }

        try {
            // Only EcuComDiagValue instances are accepted; another IEcuComDiagValue type throws a
            // ClassCastException, which is not caught here.
            EcuComDiagValue diagValue = (EcuComDiagValue) value;
            MCDValue val = diagValue.getMcdValue();
            getMCDRequestParameter().setValue(val);
            return true;
        } catch (final MCDException ex) {
            LOG.error("Fehler beim Setzen des Werts fuer Request-Parameter <" + getShortName() + ">: "
                    + CommonMcd.mkString(ex));
            setLastError(new EcuComDiagError(ex));
            return false;
        }
    }

    @Override
    public String getSemantic() {
        // null means "not loaded yet". Both paths store a non-null string, so after the first call
        // the database is not queried again. A failure is only logged at debug level and sets no
        // last error.
        if (semantic == null) {
            try {
                MCDDbRequestParameter mcdDbRequestParameter = (MCDDbRequestParameter) mcdParameterReference
                        .getDbObject();
                semantic = mcdDbRequestParameter.getSemantic();
                semantic = semantic == null ? "" : semantic; // Ohne Ergebnis leerer String
            } catch (MCDException ex) {
                LOG.debug("+Ermittlung Semantic fehlgeschlagen!");
                semantic = ""; // Ohne Ergebnis leerer String
            }
        }
        return semantic;
    }
}
