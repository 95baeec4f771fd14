package de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281;

/**
 * KWP1281 job: reads an adaption channel (special variant).
 */
public interface ISpecialReadAdaption extends IReadAdaption {
}
