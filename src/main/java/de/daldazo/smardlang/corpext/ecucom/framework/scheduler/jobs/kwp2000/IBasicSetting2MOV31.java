package de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000;

/**
 * KWP2000 basic setting 2 for the engine electronics compound, as ready scheduler job.
 */
public interface IBasicSetting2MOV31 {
}
