/*
 * Read-only view of a fingerprint as three integer codes plus a string form.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.fingerprint;

/**
 * Fingerprint (Werkstattcode, Importeursnummer und Geraetenummer).
 */
public interface IFingerprint {

    String getAsString();

    int getDeviceCode();

    int getImporterCode();

    int getWorkshopCode();
}
