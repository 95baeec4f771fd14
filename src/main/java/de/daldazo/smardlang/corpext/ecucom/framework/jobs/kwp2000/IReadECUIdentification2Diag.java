package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000;

/**
 * KWP2000 job: reads the ECU identification (second variant, diagnosis).
 */
public interface IReadECUIdentification2Diag extends IReadECUIdentification2 {
}
