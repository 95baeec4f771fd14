package de.daldazo.smardlang.corpext.ecucom.framework.services;

/**
 * Ein Diagnosedienst eines Protokolls (KWP1281, KWP2000).
 */
public interface IEcuComService {
}
