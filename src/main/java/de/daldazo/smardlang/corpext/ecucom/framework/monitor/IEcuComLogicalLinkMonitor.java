package de.daldazo.smardlang.corpext.ecucom.framework.monitor;

/**
 * Monitor eines Busses, der den Verkehr in eine Trace-Datei schreibt.
 */
public interface IEcuComLogicalLinkMonitor {
}
