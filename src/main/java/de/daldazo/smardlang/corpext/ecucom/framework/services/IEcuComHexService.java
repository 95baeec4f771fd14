package de.daldazo.smardlang.corpext.ecucom.framework.services;

import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.List;

/**
 * Ein Dienst, der eine als Bytes gegebene Request-PDU sendet.
 */
public interface IEcuComHexService extends IEcuComMcdService {

    /**
     * Sendet die Request-PDU und wartet auf die Antworten.
     */
    List<IEcuComDiagResponse> executeServiceSync(byte[] requestPdu);

    /**
     * Sendet die Request-PDU, ohne auf die Antworten zu warten.
     */
    void executeServiceAsync(byte[] requestPdu);

    /**
     * Bricht die Ausfuehrung ab.
     */
    void cancel();
}
