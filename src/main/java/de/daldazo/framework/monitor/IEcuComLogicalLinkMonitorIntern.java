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
   * isDefault marks whether the trace file is the default one.
   */
  void openTraceFileIntern(String fullQuallyfiedTraceFileName, boolean isDefault) throws EcuComException;

  void closeTraceFileIntern() throws EcuComException;

  void startTraceFileIntern() throws EcuComException;

  void stopTraceFileIntern() throws EcuComException;
  
  MCDMonitoringLink getMcdMonitoringLink();
  
  Writer getWriter();
}
