package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

/**
 * KWP2000 reading of the extended ECU identification of the engine electronics compound, as
 * ready scheduler job.
 */
public interface IReadECUExtendedIdentificationMOV31 {
}
