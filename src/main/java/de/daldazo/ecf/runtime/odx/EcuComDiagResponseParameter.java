package de.daldazo.ecf.runtime.odx;

import asam.d.MCDDbResponseParameter;
import asam.d.MCDException;
import asam.d.MCDParameter;
import asam.d.MCDResponseParameter;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponseParameter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ========================================================================<br>
 * Die Klasse <b>EcuComDiagResponseParameter</b> realisiert das Interface
 * <IEcuComDiagResponseParameter>
 * ( de.daldazo.smardlang.corpext.ecucom.framework.runtime ).<br>
 * ========================================================================<br>
 * <b>Faehigkeiten:</b> <br>
 * <ul>
 * <li>Physikalisches Interpretieren von MCD-Responseparametern und zur
 * Speicherung des uebernommen Roh- und physikalischen Wertes (Objekt-Baum).</li>
 * </ul>
 * <p>
 * <b>Bemerkungen:</b><br>
 * <ul>
 * <li>Basisklasse: {@link EcuComDiagParameter}<br>
 * <br></li>
 * </ul>
 * </p>
 */
public class EcuComDiagResponseParameter extends EcuComDiagParameter implements IEcuComDiagResponseParameter {

    private static final Log LOG = LogFactory.getLog(EcuComDiagResponseParameter.class);
    private EcuComDiagError dataError;
    private final IEcuComDiagResponse parentDiagResponse;

    /**
     * Konstruktor.<br>
     * <br>
     * Benutzung durch
     * {@link EcuComDiagParameterFactory}.
     *
     * @param parentDiagResponse IEcuComDiagResponse
     * @param mcdParameterReference MCDParameter
     * @throws EcuComException
     */
    public EcuComDiagResponseParameter(IEcuComDiagResponse parentDiagResponse, MCDParameter mcdParameterReference)
            throws EcuComException {
        // The base class must be initialized first, because getMCDResponseParameter below reads
        // the reference it stores.
        super(parentDiagResponse, mcdParameterReference);
        try {
            this.parentDiagResponse = parentDiagResponse;

            // Errors are cleared before the decode check, so a fresh object reports an error only
            // when MCD flagged one.
            this.resetLastError();
            this.dataError = null;

            if ( this.getMCDResponseParameter().hasError() ) {
                // Interpretationsfehler wurden fuer dieses Response-Parameter gesetzt.
                LOG.warn("Interpretationsfehler fuer Response-Parameter gesetzt");
                this.dataError = new EcuComDiagError(this.getMCDResponseParameter().getError());
                // The decode error goes into both fields. Resetting lastError later leaves
                // dataError intact.
                this.setLastError(this.dataError);
            }

        } catch (MCDException ex) {
            LOG.error("Fehler bei Initialisierung eines Response-Parameterobjekts: " + CommonMcd.mkString(ex));
            // MCD failures while checking the decode state surface as 3033.
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3033);
        }
    }

    public IEcuComDiagResponse getParentResponse() {
        return this.parentDiagResponse;
    }

    public MCDResponseParameter getMCDResponseParameter() {
        // Assumes the stored reference is a response parameter, even though the constructor
        // accepts any MCDParameter.
        return (MCDResponseParameter) super.getMcdParameter();
    }

    /**
     * Liefert <b>true</b>, wenn ein Decodierfehler fuer dieses Response-Parameter aufgetreten ist.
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
     * Response-Parameter - bzw. <b>null</b>, wenn kein Fehler aufgetreten ist.
     *
     * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError
     */
    @Override
    public IEcuComDiagError getDataError() {
        return this.dataError;
    }

    /**
     * Tag-Attribut "SEMANTIC" liefern (leer, wenn nicht ermittelbar).
     */
    @Override
    public String getSemantic() {
        if (this.semantic == null) {
            try {
                // The database object must be a response parameter, otherwise the cast fails.
                MCDDbResponseParameter mcdDbResponseParameter = (MCDDbResponseParameter) this.mcdParameterReference.getDbObject();
                this.semantic = mcdDbResponseParameter.getSemantic();
                // Null becomes "", so a missing semantic is not looked up again.
                this.semantic = (this.semantic == null) ? "" : this.semantic;
            } catch (MCDException ex) {
                LOG.debug("Ermittlung Semantic fehlgeschlagen!");
                // A failed lookup is also cached as "", so it is never retried for this object.
                this.semantic = "";
            }
        }
        return this.semantic;
    }

}
