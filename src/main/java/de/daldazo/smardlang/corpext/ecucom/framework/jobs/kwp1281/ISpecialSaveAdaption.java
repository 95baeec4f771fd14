package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

/**
 * KWP1281 job: saves an adaption value (special variant).
 */
public interface ISpecialSaveAdaption extends ISaveAdaption {
}
