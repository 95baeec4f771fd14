package de.daldazo.framework.monitor;

import asam.d.MCDMonitoringLink;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.monitor.IEcuComLogicalLinkMonitor;

import java.io.Writer;

/**
 * Internal monitor extension that exposes the underlying MCDMonitoringLink and the trace Writer.
 */
public interface IEcuComLogicalLinkMonitorIntern extends IEcuComLogicalLinkMonitor {

  /**
   * overwriteExistingFile closes a trace file that is still open first; without it the call
   * leaves an open trace file as it is.
   */
  void openTraceFileIntern(String filename, boolean overwriteExistingFile) throws EcuComException;

  void closeTraceFileIntern() throws EcuComException;

  void startTraceFileIntern() throws EcuComException;

  void stopTraceFileIntern() throws EcuComException;
  
  MCDMonitoringLink getMcdMonitoringLink();
  
  Writer getWriter();
}
