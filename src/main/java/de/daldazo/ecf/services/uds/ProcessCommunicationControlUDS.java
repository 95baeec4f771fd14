package de.daldazo.ecf.services.uds;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkUDS;
import de.daldazo.framework.IEcuComFrameworkIntern;
import de.daldazo.framework.logicallinks.IManagedLogicalLink;
import de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterTexttable;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Die Klasse liefert Methoden zur Wahrnehmung des Dienstes "ProcessCommunicationControl".
 * <p>
 * Inhalt:
 * <ul>
 * <li>Public Methoden
 * <ul>
 * <li>{@link #performServicesForCommContr}</li>
 * </ul>
 * </li>
 * <li>Konstanten</li>
 * </ul>
 */
public class ProcessCommunicationControlUDS
{
   /**
    * Logger
    */

   private static final Log LOG = LogFactory.getLog(ProcessCommunicationControlUDS.class);

   //Framework
   private final IEcuComFrameworkIntern framework = (IEcuComFrameworkIntern) EcuComFrameworkFactory
         .createEcuComFrameworkInstance();
   /**
    * communicationControl creates its services on this link, and performServicesForCommContr
    * switches its CP_RequestAddrMode. It is not the link opened as LL_AllUDSSyste.
    */
   private final IManagedLogicalLink parentLogicalLink;
   
   /*
    * Konstanten/Identifier für ODX
    */
   public static final String COMMUNICATION_CONTROL = "DiagnServi_CommuContr";
   /**
    * These short names and the text values below are passed verbatim to getParameterByName and to
    * texttable setValue, so they must match the ODX data exactly, including spaces and case.
    */
   public static final String CONTROL_TYPE = "Param_ContrType";
   public static final String COMMUNICATION_TYPE = "Param_CommuTypeBits0To1";
   public static final String SUBNET_NUMBER = "Param_CommuTypeBits4To7";
   public static final String SUPPRESS_POSITIVE_RESPONSE_MESSAGE_INDICATION_BIT = "Param_SupprPositRespoMessaIndicBit";
   public static final String REQUEST_ADDRESSING_MODE = "CP_RequestAddrMode";
   public static final String PHYSICAL = "Physical";
   public static final String FUNCTIONAL = "Functional";
   public static final String ENABLE_SUBNET_ROUTING = "Enable Subnet Routing";
   public static final String DISABLE_SUBNET_ROUTING = "Disable Subnet Routing";
   public static final String ENABLE_RX_AND_DISABLE_TX_WITH_ENHANCED_ADDRESS_INFO = "Enable Rx And Disable Tx With Enhanced Address Information";
   public static final String ENABLE_RX_AND_TX_WITH_ENHANCED_ADDRESS_INFO = "Enable Rx And Tx With Enhanced Address Information";  
   public static final String NORMAL_COMMUNICATION_MESSAGES = "Normal Communication Messages";
   public static final String MAIN_NETWORK = "Main Network";         
   /**
    * Name of the extra logical link. performServicesForCommContr opens it, then closes and removes
    * it, on each call.
    */
   public static final String LL_ALLUDSSYSTE = "LL_AllUDSSyste";   
   
   /**
    * 
    * @param parentLogicalLink Logisches Objekt, dem dieser Auftrag zugeordnet ist.
    * @throws EcuComException
    */
   public ProcessCommunicationControlUDS(@Nonnull final IManagedLogicalLink parentLogicalLink) throws EcuComException
   {
      this.parentLogicalLink = parentLogicalLink;
   }

   /**
    * Diese Methode fuehrt DiagnServi_CommuContr auf dem Parent-Link aus.
    * <p>
    * Es werden 2 Einzelservices nacheinander ausgefuehrt.
    * 
    * @param enable - Enable=True; Disable=False;
    * @return - boolean - true wenn mindestens einer der beiden Services erfolgreich ausgefuehrt wurde; sonst false.
    */
   protected boolean communicationControl(boolean enable)
   {
      // Sends two CommunicationControl requests in a fixed order, each on a newly created service:
      // first subnet routing, then the enhanced-address variant. The second request runs even if
      // the first failed. The result is true if either request passed. A failure to create the
      // second service returns the result of the first request. EcuComException is
      // unchecked here, so an exception from execution leaves this method.
      LOG.info("Start");
      String nameOfService = COMMUNICATION_CONTROL;
      IEcuComMcdService service = null;
      
      // Checked before any service is created; when this is null, no request is sent at all.
      if (parentLogicalLink.getLogicalLink() == null)
      {
         LOG.error("getAbstractLogicalLink() lieferte null.");
         return false;
      }
      
      try
      {           
         service = parentLogicalLink.getLogicalLink().createEcuComMcdService(nameOfService);
         LOG.info("Service <" + COMMUNICATION_CONTROL + "> angelegt.");            
      }
      catch (EcuComException e)
      {
         LOG.error("Service <" + nameOfService + "> konnte nicht angelegt werden: " + e.getMessage());
         return false;
      }
       
      boolean ret1 = false;
      boolean ret2 = false;
      
      if (service == null)
      {
         LOG.error("createEcuComMcdService lieferte null.");
         return false;
      }
      else
      {
         // 1. Block: Param_ContrType Enable/Disable Subnet Routing
         String valueOfControlType = enable ? ENABLE_SUBNET_ROUTING : DISABLE_SUBNET_ROUTING;
         
         // The first result does not gate the second block; both blocks are attempted once the
         // first service exists.
         ret1 = executeAndValidateCommControlService(nameOfService, valueOfControlType, service);
         
         LOG.info("1. Ergebnis executeAndValidateCommControlService: " + ret1);                  
         
         // 2. Block: Param_ContrType mit Enhanced Address Information, dazu neuer Service
         try
         {
            // Each request gets its own service object; the one used for block 1 is not reused.
            service = parentLogicalLink.getLogicalLink().createEcuComMcdService(nameOfService);
            LOG.info("Service <" + COMMUNICATION_CONTROL + "> angelegt.");            
         }
         catch (EcuComException e)
         {
            LOG.error("Service <" + nameOfService + "> konnte nicht angelegt werden: " + e.getMessage());
            return ret1;
         }
            
         if (service == null)
         {
            LOG.error("createEcuComMcdService lieferte null.");
            return ret1;
         }
         
         // enable=true pairs Enable Subnet Routing with Enable Rx And Disable Tx With Enhanced
         // Address Information. enable=false pairs Disable Subnet Routing with Enable Rx And Tx
         // With Enhanced Address Information.
         valueOfControlType = enable ? ENABLE_RX_AND_DISABLE_TX_WITH_ENHANCED_ADDRESS_INFO : ENABLE_RX_AND_TX_WITH_ENHANCED_ADDRESS_INFO;
         
         ret2 = executeAndValidateCommControlService(nameOfService, valueOfControlType, service);
         
         LOG.info("2. Ergebnis executeAndValidateCommControlService: " + ret2);         
         
      }
      
      // True if at least one request passed validation; for example, ret1=false and ret2=true
      // gives true.
      return ret1 || ret2;
   }
   
   /**
    * Setzt die Requestparameter und fuehrt den uebergebenen Service aus.
    * 
    * @param nameOfService Servicename
    * @param valueOfControlType Parameterwert
    * @param service McdService
    * @return true, wenn Service ausgefuehrt und Response positiv oder keine Response vorhanden. Wenn irgendwas nicht stimmt, false
    * @throws EcuComException
    */
   protected boolean executeAndValidateCommControlService(String nameOfService, String valueOfControlType, IEcuComMcdService service) throws EcuComException
   {
      // Returns false when a parameter cannot be set, when execution throws EcuComException, or
      // when the status code is not 0. If there are responses, only the first is judged: it must
      // be acknowledged and free of errors. A null or empty list counts as success. With the
      // suppress-positive-response bit set, a UDS server sends no positive response.
      LOG.info("executeAndValidateCommControlService gestartet f\u00fcr: " + valueOfControlType);
      
      // setRequestParameters auf den neuen Service anwenden
      if (!setRequestParameters(nameOfService, valueOfControlType, service))
      {
         LOG.error("Fehler beim Setzen von Requestparametern f\u00fcr Service <" + nameOfService + "> : ");
         return false;
      }
      
      // Service ausfuehren
      List<IEcuComDiagResponse> rsps;
      try
      {
         rsps = service.executeServiceSync();
      }
      catch (EcuComException e)
      {
         LOG.error("Fehler bei Ausf\u00fchren von Service <" + nameOfService +"> : " + e.getMessage());
         return false;
      }
      
      // Service status pruefen
      if (service.getServiceStatusCode() != 0)
      {
         LOG.error("ServicestatusCode des Service <" + nameOfService +"> ist " + service.getServiceStatusCode());
         return false;
      }
      
      // Antwort pruefen
      if (rsps != null && rsps.size() > 0)
      {
         // Entries after index 0 are not evaluated.
         IEcuComDiagResponse rsp = rsps.get(0);
         if (rsp == null)
         {
            LOG.error("Kein Response in Service <" + nameOfService +"> gefunden.");
            return false;
         }       
         return rsp.isAcknowledged() && !rsp.isErrorOccurred();
      }
      
      return true;
   }
   
   /**
    * 
    * @param nameOfService
    * @param valueOfControlType
    * @param service
    * @throws EcuComException
    * @return true, wenn alle Requestparameter gesetzt wurden, sonst false
    */
   protected boolean setRequestParameters(String nameOfService, String valueOfControlType, IEcuComMcdService service) throws EcuComException
   {
      // The four parameters are set in this order, and && stops at the first failure, so later
      // parameters keep whatever value the request already had. The suppress bit gets "TRUE"
      // (Boolean.TRUE.toString() upper-cased). Communication type and subnet number are fixed, so
      // only the control type varies between calls.
      LOG.info("setRequestParameters gestartet f\u00fcr: " + valueOfControlType);
      
      IEcuComDiagRequest request = service.getRequest();
      
      if (request == null)
      {
         LOG.error("Kein Request in Service <" + nameOfService +"> gefunden.");
         return false;
      }
      
      boolean ret = false;
      
      if(setRequestParameter(nameOfService, SUPPRESS_POSITIVE_RESPONSE_MESSAGE_INDICATION_BIT, Boolean.TRUE.toString().toUpperCase(), request) &&
            setRequestParameter(nameOfService, CONTROL_TYPE, valueOfControlType, request) &&
            setRequestParameter(nameOfService, COMMUNICATION_TYPE, NORMAL_COMMUNICATION_MESSAGES, request) && 
            setRequestParameter(nameOfService, SUBNET_NUMBER, MAIN_NETWORK, request))
      {
         ret = true;
      }
      
      if (!ret)
      {
         LOG.error("Das Setzen mindestens eines der Requestparameter in Service <" + nameOfService +"> ist fehlgeschlagen.");
      }
      
      return ret;  
   }   
   
   /**
    * 
    * @param nameOfService
    * @param paramName
    * @param paramValue
    * @param request
    * @return true wenn Parameter erfolgreich gesetzt wurde, sonst false
    * @throws EcuComException
    */
   protected boolean setRequestParameter(String nameOfService, String paramName, String paramValue, IEcuComDiagRequest request) throws EcuComException
   {   
      // The parameter is cast to a texttable parameter, so a parameter of another kind raises
      // ClassCastException instead of returning false. A missing name or a rejected value returns
      // false with a log entry.
      LOG.info("setRequestParameter gestartet f\u00fcr Parameter: " + paramName);
      
      IEcuComDiagRequestParameterTexttable parameterByName =
         (IEcuComDiagRequestParameterTexttable) request.getParameterByName(paramName);
      
      if(parameterByName == null)
      {
         LOG.error("Kein Parameter <" + paramName + "> in Service <" + nameOfService +"> gefunden.");
         return false;
      }         
      
      if (!parameterByName.setValue(paramValue))
      {
         LOG.error("Setzen des Parameters <" + paramName + "> "
            + " in Service <" + nameOfService +"> fehlgeschlagen.");
         return false;
      }
      
      return true;       
   }
   
   /**
    * Diese Methode setzt die DiagnSessiContr auf dem uebergebenen logischen Link auf Extended Diagnostic Session
    * 
    * @param iEcuComDiagLogicalLink logischer Link, auf dem der Sessionwechsel ausgefuehrt wird
    * @return - boolean - true wenn Sessionwechsel erfolgreich ausgefuehrt wurde; sonst false.
    */
   public boolean switchToExtendedSession(IManagedLogicalLink iEcuComDiagLogicalLink)
   {
      // Works on the link passed in, not on parentLogicalLink. getLogicalLink() must return an
      // EcuComDiagLogicalLinkUDS; otherwise the cast throws ClassCastException to the caller.
      String nameOfService = "DiagnServi_DiagnSessiContr";      
      String paramName = "Param_DiagnSessiType";      
      String paramValue = "Extended Diagnostic Session";
      IEcuComMcdService service = null;
      
      EcuComDiagLogicalLinkUDS ecuComDiagLogicalLinkUDS = (EcuComDiagLogicalLinkUDS)iEcuComDiagLogicalLink.getLogicalLink();
      
      if (ecuComDiagLogicalLinkUDS == null)
      {
         LOG.error("getAbstractLogicalLink() lieferte null. Abbruch der Sonderbehandlung");
         return false;
      }

      try
      {           
         service = ecuComDiagLogicalLinkUDS.createEcuComMcdService(nameOfService);
         LOG.info("Service <" + nameOfService + "> angelegt.");            
      }
      catch (EcuComException e)
      {
         LOG.error("Service <" + nameOfService + "> konnte nicht angelegt werden: " + e.getMessage());
         return false;
      }
      
      if (service == null)
      {
         LOG.error("createEcuComMcdService lieferte null. Abbruch der Sonderbehandlung");
         return false;
      }
      
      IEcuComDiagRequest request = service.getRequest();
      if (request == null)
      {
         LOG.error("Kein Request in Service <" + nameOfService +"> gefunden.");
         return false;
      }
      
      IEcuComDiagRequestParameterTexttable parameterByName = (IEcuComDiagRequestParameterTexttable) request.getParameterByName(paramName);
      
      if(parameterByName == null)
      {
         LOG.error("Kein Parameter in Service <" + nameOfService +"> gefunden.");
         return false;
      }         
      
      if (!parameterByName.setValue(paramValue))
      {
         LOG.error("Setzen des Parameters in Service <" + nameOfService +"> fehlgeschlagen.");
         return false;
      }
      
      List<IEcuComDiagResponse> rsps;
      try
      {
         rsps = service.executeServiceSync();
      }
      catch (EcuComException e)
      {
         LOG.error("Fehler bei Ausf\u00fchren von Service <" + nameOfService +"> : " + e.getMessage());
         return false;
      }
      
      if (service.getServiceStatusCode() != 0)
      {
         LOG.error("ServicestatusCode des Service <" + nameOfService +"> ist " + service.getServiceStatusCode());
         return false;
      }
      
      if (rsps != null && rsps.size() > 0)
      {
         IEcuComDiagResponse rsp = rsps.get(0);
         if (rsp == null)
         {
            LOG.error("Kein Response in Service <" + nameOfService +"> gefunden.");
            return false;
         }        
         return (rsp.isAcknowledged() && !rsp.isErrorOccurred());
      } 
            
      // Unlike executeAndValidateCommControlService, a null or empty response list is a failure
      // here. The session switch counts only when an acknowledged, error-free response was
      // received.
      return false;
   }
   
   /**
    * Schaltet den Parent-Link auf funktionale Adressierung, oeffnet den logischen Link <code>LL_AllUDSSyste</code>,
    * wechselt dort in die Extended Diagnostic Session und fuehrt Communication Control aus. Danach wird wieder auf
    * physikalische Adressierung geschaltet und der geoeffnete Link geschlossen.
    * 
    * @param enableCommContr boolean true = enable
    * @return boolean true, wenn Sessionwechsel und Communication Control erfolgreich ausgefuehrt wurden
    */
   public boolean performServicesForCommContr(boolean enableCommContr)
   {
      // ret becomes false only in the catch, and the early returns inside try give false directly.
      // On every exit the finally block still resets the addressing mode and closes the opened
      // link.
      boolean ret = true;
      IManagedLogicalLink iEcuComDiagLogicalLink = null;
      
      try
      {
         if(!parentLogicalLink.getLogicalLink().isSubSystemSupportingCommunicationControlEnabled())
         {
            LOG.info("isSubSystemSupportingCommunicationControl ist false");
         }

         // Functional addressing is set before the link is opened and before both steps. The
         // finally block sets it back to Physical on every exit, including exceptions.
         parentLogicalLink.getLogicalLink().getComParams().setComParam(REQUEST_ADDRESSING_MODE, FUNCTIONAL);
         
         // The session switch runs on this link and must succeed before any CommunicationControl
         // request is sent. If opening throws, the variable stays null and the finally block has
         // nothing to close.
         iEcuComDiagLogicalLink = framework.getLLHandler().openLogicalLink(LL_ALLUDSSYSTE);

         //Sessionwechsel
         if (!switchToExtendedSession(iEcuComDiagLogicalLink))
         {
            LOG.error("Sessionwechsel ist fehlgeschlagen!");
            return false;
         }
         
         //Communication Control
         if (!communicationControl(enableCommContr))
         {
            LOG.error("communicationControl ist fehlgeschlagen!");
            return false;
         }
      }
      catch (Throwable th)
      {
         // Throwable also covers unchecked EcuComException and errors; any of them turns the
         // result into false.
         th.printStackTrace();
         LOG.error("Abbruch mit Fehler: " + th.getMessage());
         ret = false;
      }
      finally
      {
         parentLogicalLink.getLogicalLink().getComParams().setComParam(REQUEST_ADDRESSING_MODE, PHYSICAL);
         if(iEcuComDiagLogicalLink != null)
         {
            // The link is closed first and then removed from the handler, so the handler no longer
            // holds it after this call.
            iEcuComDiagLogicalLink.close();
            framework.getLLHandler().removeLogicalLink(iEcuComDiagLogicalLink);
         }
      }         
       
      return ret;
   }   
}
