package de.daldazo.smardlang.corpext.ecucom.framework.runtime;

/**
 * Ausführbares Diagnoseobjekt (Dienst oder Job), zu dem Requests und Responses gehören.
 */
public interface IEcuComDiagPrimitive extends IEcuComDiagObjectInformation {
}
