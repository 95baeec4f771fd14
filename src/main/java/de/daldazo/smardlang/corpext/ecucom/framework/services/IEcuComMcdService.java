package de.daldazo.smardlang.corpext.ecucom.framework.services;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.List;

/**
 * Ein Dienst des MCD-Servers, erzeugt von einem LogicalLink mit createEcuComMcdService.
 */
public interface IEcuComMcdService {

    /**
     * Fuehrt den Dienst aus.
     *
     * @return die Antworten
     */
    List<IEcuComDiagResponse> executeServiceSync();

    /**
     * @return der Request des Dienstes, dessen Parameter vor der Ausfuehrung gesetzt werden
     * @throws EcuComException wenn der Dienst keinen Request hat
     */
    IEcuComDiagRequest getRequest() throws EcuComException;

    /**
     * @return der Status-Code der letzten Ausfuehrung, 0 bei Erfolg
     */
    int getServiceStatusCode();

    /**
     * @return der letzte Fehler oder <code>null</code>
     */
    IEcuComDiagError getLastError();

    /**
     * @return true, wenn ein Fehler gesetzt ist
     */
    boolean isErrorOccurred();
}
