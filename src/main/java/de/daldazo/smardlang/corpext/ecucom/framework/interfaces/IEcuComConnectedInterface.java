package de.daldazo.smardlang.corpext.ecucom.framework.interfaces;

import javax.annotation.Nonnull;

/**
 * Die mit dem Fahrzeug verbundene Schnittstelle (VCI).
 */
public interface IEcuComConnectedInterface {

    /**
     * @return der Software-Name der PDU-API
     */
    @Nonnull
    String getPDUApiSoftwareName();

    /**
     * @return die API-Version der PDU-API
     */
    @Nonnull
    String getPDUApiAPIVersion();

    /**
     * Schaltet die Programmierspannung ein bzw. aus.
     *
     * @param state true = einschalten
     * @return true bei Erfolg
     */
    boolean setProgrammingVoltage(boolean state);

    /**
     * Startet die Ueberwachung der Schnittstelle, die die Interface-Events ausloest.
     */
    void startInterfaceEventEmitter();
}
