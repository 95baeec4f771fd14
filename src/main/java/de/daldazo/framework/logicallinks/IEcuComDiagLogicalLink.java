package de.daldazo.framework.logicallinks;

import de.daldazo.ecf.utils.Option;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.Service22AvailabilityState;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagSdg;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComService;

import java.util.Date;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Public view of a logical link: opening and closing, job and service creation, and the results of
 * variant selection.
 */
public interface IEcuComDiagLogicalLink {

  void open() throws EcuComException;
 
  /**
   * open-Methode wie {@link #open()}, mit zusätzlichen Startkommunikationsdaten
   * @param startCommData Die Startcommunikationdaten
   */
  void open(@Nonnull final Option<IStartCommData> startCommData) throws EcuComException;

  /**
   *  Open-Methode wie {@link #open()}, mit dem unterschied, dass die Variantenanalyse durchgeführt wird
   */
  void openWithVariantSelection() throws EcuComException;

  /**
   *  Führt die Variantenanalyse in einem gemanageden LL durch
   */
  void doVariantSelection() throws EcuComException;

  /**
   * Gibt zurück, ob die Variantenanalyse bereits durchgeführt wurde
   */
  boolean isVariantSelectionDone();

  /**
   *  Open-Methode wie {@link #open(Option)}, mit dem unterschied, dass die Variantenanalyse durchgeführt wird
   */
  void openWithVariantSelection(@Nonnull Option<IStartCommData> startCommData) throws EcuComException;

  void close() throws EcuComException;

  boolean isCommunicating();
 
  List<String> getEcuComMcdJobNames();
	
  IEcuComDiagObjectInformation getEcuComMcdJobInformation(String mcdJobName);

  IEcuComMcdJob createEcuComMcdJob(String mcdJobName) throws EcuComException;
   
  List<String> getEcuComMcdServiceNames();
   
  IEcuComDiagObjectInformation getEcuComMcdServiceInformation(String mcdServiceName);
   
  IEcuComMcdService createEcuComMcdService(String serviceName) throws EcuComException;
    
  List<String> getEcuComJobNames();
   
  IEcuComJob createEcuComJob(String mcdJobName) throws EcuComException;
    
  List<String> getEcuComServiceNames() throws EcuComException;
  
  IEcuComService createEcuComService(String serviceName) throws EcuComException;
   
  int getFiveBaudAddress();
    
  /**
   * May be null; callers must check.
   */
  @CheckForNull String getLogicalLinkName();
    
  int getLogicalLinkProtocol();
   
  // Results from Variant Selection
  
  @Nonnull List<String> getOdxVariantNames();
   
  /**
   * May be null, for example before any variant has been chosen.
   */
  @CheckForNull String getSgbdVariantName();
  
  @Nonnull List<String> getFlashSessionNames();
  
  @CheckForNull IEcuComDiagObjectInformation getFlashSessionInformation(String mcdFlashSessionName);
  
  /**
   * Null means no error has been recorded; isErrorOccurred reports the same condition as a
   * boolean.
   */
  @Nullable IEcuComDiagError getLastError();
  
  boolean isErrorOccurred();
  
  /**
   * Annotated never null, so callers test for an empty list rather than for null.
   */
  @Nonnull List<IEcuComDiagSdg> getSdgs(long sdgId);
  
  @Nonnull IEcuComHexService createEcuComHexService() throws EcuComException;
  
  /**
   * Never null. An empty Option means no start-communication data was given.
   */
  @Nonnull Option<IStartCommData> getStartCommData();
  
  @CheckForNull IEcuComDiagValueReadOnly getComParamValue(String comParamName);
  
  boolean isFunctional();
  
  /**
   * {@code Service22AvailabilityState} {@code enum} über den Status der Verfügbarkeit von Service 22 
   * @return genaues Verfügbarkeitsstatus von Dienst 22
   */
  @Nonnull Service22AvailabilityState getService22AvailabilityState();
  
  String getOdxFileVersion();
  
  /**
   * Gibt zurück, ob das aktuelle Mehrfach-LogicalLink durch einen Multilink-Job neu ist.
   * @return true, wenn der LL neu ist, sonst false
   */
  boolean isNewLink();
  
  /**
   *  Gibt zurück, ob das aktuelle Mehrfach-LogicalLink reopened ist
   */
  boolean isReOpening();
  
  /**
   * Sets the flag read by isReOpening. clearReopening resets it, so the two calls must be paired.
   */
  void setReopening();
  
  void clearReopening();
  
  /**
   * Gebe die Information zurück, ob für eine Funktionsgruppe bzw. ein Subsystem
   * TesterPresent-Unterdrückung aktiviert ist.
   * 
   * @return Ob die Unterdrückung von TesterPresent aktiv ist
   */
  boolean isSubSystemSupportingCommunicationControlEnabled();

  /**
   * Liefert den Zeitpunkt der ersten Verwendung der Verbinding
   * @return Startzeitpunkt, {@code null} wenn noch nicht gestartet
   */
  @CheckForNull
  Date getOpenLLTimestamp();

  /**
   * Liefert den Zeitpunkt des Schließens der Verbindung
   *
   * @return Ende Zeitpunkt, {@code null} wenn noch nicht gestartet
   */
  @CheckForNull
  Date getCloseLLTimestamp();

  /**
   * Setzt die Lock-Variable der Verbindung auf den neuen Wert
   *
   * @param value neuer Wert
   */
  void setLock(boolean value);

  /**
   * Gibt zurück, ob die Verbindung geblockt ist
   *
   * @return True, wenn geblockt, false wenn frei
   */
  boolean getLock();

  /**
   * Liefert ob die Verbindung nutzbar ist
   *
   * @return True, wenn blockend, false wenn nutzbar
   */
  boolean blocksResource();

  /**
   * Liefert ob die Verbindung ein open-close Verbindung ist
   *
   * @return True, wenn open-close, false wenn keins
   */
  boolean isOpenClose();
}
