package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

/**
 * KWP2000 reading of the vehicle manufacturer's ECU hardware number of the engine electronics
 * compound, as ready scheduler job.
 */
public interface IReadVehicleManufacturerECUHardwareNumberMOV31 {
}
