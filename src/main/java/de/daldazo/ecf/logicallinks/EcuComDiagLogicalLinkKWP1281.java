/*
 * Implements a KWP1281 diagnostic logical link for link names ending in KWP1281KLINE or
 * KWP1281CAN16. It offers only the EcuCom services and jobs that it finds by reflection on two
 * producer objects, and every MCD job and MCD service entry point either reports nothing or
 * throws. The constructor collects the public "create" methods of each producer into name lists.
 * createEcuComService and createEcuComJob check a requested name against those lists and then call
 * the matching no-argument producer method. Going online resets the fields taken from the
 * StartCommunication answer, and analyseStartCommResult fills them again for the getters. Variant
 * selection picks a detector by link-name suffix, and the WEG1SCH variant swaps the MCD link for a
 * K-line link while keeping the old name.
 */
package de.daldazo.ecf.logicallinks;

import asam.d.MCDException;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequest;
import asam.d.MCDResponse;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDStartCommunication;
import asam.d.MCDStopCommunication;
import asam.d.MCDValue;

import de.daldazo.ecf.EcuComLLHandler;
import de.daldazo.ecf.jobs.kwp1281.EcuComJobProducerKWP1281;
import de.daldazo.ecf.runtime.odx.EcuComDiagResponse;
import de.daldazo.ecf.services.kwp1281.EcuComServiceProducerKWP1281;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComCommunicationException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComJob;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComMcdService;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LogicalLink-Klasse fuer die LogicalLinks  
 * - LL_*_KWP1281KLINE  
 * - LL_*_KWP1281CAN16
 */
public class EcuComDiagLogicalLinkKWP1281 extends AbstractEcuComDiagLogicalLink {
    
    /**
     * Class-wide logger. Several failures in this class are only logged and not rethrown, so this
     * log is their only trace.
     */
    private static final Log LOG = LogFactory.getLog(EcuComDiagLogicalLinkKWP1281.class);
    
    /** ecfDiagnosticServiceKWP1281Producer */
    private final EcuComServiceProducerKWP1281 diagnosticServiceKWP1281Producer;
    /** Liste mit allen Service-Namen */
    private List<String> ecuComServiceNames;
    
    /** diagnosticJobKWP1281Producer */
    private final EcuComJobProducerKWP1281 diagnosticJobKWP1281Producer;
    /** Liste mit allen Job-Namen */
    private List<String> ecuComJobNames;
    
    /*
    Parameter (KeyBytes, Protokoll, Baudrate, 5-Baud-Adresse, ...), die in der Antwort auf
    StartCommunication uebertragen werden, werden an dieser Stelle abgespeichert.
    */
    /** 5-Baud-Adresse */
    private int fiveBaudAdr = -1;
    /** Baudrate auf K-Leitung */
    private int baudRateOnKLine = -1;
    /** KeyByte1 */
    private int keyByte1 = -1;
    /** KeyByte2 */
    private int keyByte2 = -1;
    /** Keyword-Protokoll, berechnet aus KeyByte1 und KeyByte2 */
    private int keywordProtocol = -1;
    
    /** Liste mit der KWP1281-ID */
    private List<IEcuComDiagResponse> id;
    /** Wert ist true, nachdem die Indentifikation des KWP1281-Steuergeraetes durchgefuehrt worden ist */
    private boolean idRead = false;
    /** Flag to identify a weird radio device */
    private boolean weirdRadio = false;

    
    /**
     * Standard-Konstruktor
     * @param mcdServer Instanz des EcuCom McdServerRemote
     * @param logicalLinkName Name des LogicalLinks fuer diesen Handler
     * @param llHandler Instanz des Handler, der die LogicalLinks verwaltet 
     * @throws EcuComException Im Falle eines unerwarteten Fehlers
     */
    public EcuComDiagLogicalLinkKWP1281(
            @Nonnull IEcuComMcdServer mcdServer, @Nonnull String logicalLinkName, 
            @Nonnull EcuComLLHandler llHandler) throws EcuComException {
        
        // super must run first. The producers below then receive this link, and both name lists
        // are built from the producers' classes, so these four steps must keep this order.
        super(mcdServer, logicalLinkName, Option.none(), llHandler);
        
        // Producer und alle Diagnose-Services initialisieren
        diagnosticServiceKWP1281Producer = new EcuComServiceProducerKWP1281(this);
        diagnosticJobKWP1281Producer = new EcuComJobProducerKWP1281(this, llHandler);
        // A null producer would make getClass throw inside the helper's try block, and the
        // resulting list would silently end up empty rather than failing the constructor.
        createEcuComServicesNameList();
        createEcuComJobsNameList();
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>Diese LogicalLink-Klasse bietet keine MCD-Jobs an. Also derartige Objekte exisiteren nicht.</p>
     */
    @Override
    public List<String> getEcuComMcdJobNames() {
        
        // Always an empty, read-only list, so callers can iterate over it without a null check but
        // cannot add names to it.
        List<String> emptyList = new ArrayList<String>();
        emptyList.clear();
        return Collections.unmodifiableList(emptyList);
    }

    /**
     * {@inheritDoc}
     * 
     * <p>Diese LogicalLink-Klasse bietet keine MCD-Jobs an. Also derartige Objekte exisiteren nicht.</p>
     */
    @Override
    public IEcuComDiagObjectInformation getEcuComMcdJobInformation(String jobName) {

        // Returns null for every name, in line with the empty list from getEcuComMcdJobNames.
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * <p>Diese LogicalLink-Klasse bietet keine MCD-Jobs an. Also derartige Objekte exisiteren nicht.</p>
     */
    @Override
    public IEcuComMcdJob createEcuComMcdJob(String jobName) throws EcuComException {
        
        // Every call fails with a program-violation exception, code 1008, whatever name is passed.
        throw new EcuComProgramViolationException("MCD-Jobs sind fuer KWP1281 nicht verfuegbar.",
            1008);
    }
    
    /**
     * {@inheritDoc}
     * 
     * <p>Diese LogicalLink-Klasse bietet keine MCD-Services an. Also derartige Objekte exisiteren nicht.</p>
     */
    @Override
    public List<String> getEcuComMcdServiceNames() {
        
        // Always an empty, read-only list, matching the null information and the exception of the
        // two MCD service methods below.
        List<String> emptyList = new ArrayList<String>();
        emptyList.clear();
        return Collections.unmodifiableList(emptyList);
    }

    /**
     * {@inheritDoc}
     * 
     * <p>Diese LogicalLink-Klasse bietet keine MCD-Services an. Also derartige Objekte exisiteren nicht.</p>
     */
    @Override
    public IEcuComDiagObjectInformation getEcuComMcdServiceInformation(String serviceName) {
        
        // Returns null for every service name, in line with the empty list above.
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * <p>Diese LogicalLink-Klasse bietet keine MCD-Services an. Also derartige Objekte exisiteren nicht.</p>
     */
    @Override
    public IEcuComMcdService createEcuComMcdService(String serviceName) throws EcuComException {
        
        // Every call fails with code 1008, whatever name is passed.
        throw new EcuComProgramViolationException("MCD-Services sind fuer KWP1281 nicht verfuegbar.",
            1008);
    }
    
    /**
     * {@inheritDoc}
     * @return Vollstaendige Liste mit allen Job-Namen
     */
    @Override
    public List<String> getEcuComJobNames() {

        // Returns a read-only view of the list built in the constructor. The list is not copied,
        // and it is empty if the reflection scan failed.
        return Collections.unmodifiableList(ecuComJobNames);
    }

    /**
     * Hilfsmethode zur Erstellung der Liste mit allen Job-Namen fuer diese Instanz
     */
    private void createEcuComJobsNameList() {

        // A fresh list replaces any earlier one, so calling the helper again does not append
        // duplicate names.
        ecuComJobNames = new ArrayList<String>();
        ecuComJobNames.clear();
        try {
            // Alle Methoden holen und analysieren
            Method[] methods = diagnosticJobKWP1281Producer.getClass().getMethods();
            // getMethods returns every public method, inherited ones included. Any public method
            // whose name begins with create therefore becomes a job name, whatever parameters it
            // takes.
            for (int i = 0; i < methods.length; i++) {
                
                String methodsName = methods[i].getName();
                
                // "create" ist die Methoden für die Job-Erzeugung 
                if (methodsName.startsWith("create")) {
            
                    // Drops the six characters of the create prefix, so createXyz gives Xyz. A
                    // method named just create would give an empty name, which createEcuComJob
                    // rejects.
                    String serviceName = methodsName.substring(6);   // remove "create"
                    ecuComJobNames.add(serviceName);
                }
            }
        } catch (Exception ex) {
            // A failure during the scan leaves no partial list behind: the error is logged without
            // the exception, and the list is emptied, so every later job request fails the name
            // check.
            LOG.error(
                    "Fehler bei der Erstellung der EcuCom-Job-Liste fuer LogicalLink '" +
                    getLogicalLinkName() + "'");
            ecuComJobNames.clear();
        }
    }
     
    /**
     * {@inheritDoc}
     */
    @Override
    public IEcuComJob createEcuComJob(String jobName) throws EcuComException {
        
        // Precondition
        boolean validParam = (jobName != null) && (jobName.length() > 0);
        
        // Null and the empty string are both rejected with code 1001 before any list lookup or
        // reflection happens.
        if (!validParam) {
            
            LOG.error("Argument <jobName> ist ungueltig fuer LogicalLink '" + getLogicalLinkName() + "'");
            
            throw new EcuComArgumentException("Argument <jobName> ist ungueltig.",
                1001);
        }
        
        // Exception werfen, wenn Job in Liste nicht vorkommt
        List<String> ecuComJobs = getEcuComJobNames();
        // Only names collected at construction pass. The check is case-sensitive, because
        // List.contains compares with String.equals.
        if (!ecuComJobs.contains(jobName)) {
        
            LOG.error("EcuCom-Job nicht vorhanden <" + jobName + "> fuer LogicalLink '" +
                getLogicalLinkName() + "'");
            
            throw new EcuComArgumentException("EcuCom-Job nicht vorhanden <" + jobName + ">.",
                1001);
        }
        
        // Methodennamen erzeugen
        String createMethodName = "create" + jobName;
        
        LOG.info("Aufruf Producer-Methode <" + createMethodName + ">");
        
        // Generierte Methode mit dem Namen von "createMethodName" suchen und aufrufen
        // Parameter werden nicht benoetigt
        Object args[] = {  };
        // Empty argument and parameter arrays select only the no-argument overload. A listed name
        // whose create method takes parameters therefore fails the lookup with
        // NoSuchMethodException.
        Class<?> paramTypes[] = {  };
        Method createMethod = null;
        
        try {
        
            createMethod = diagnosticJobKWP1281Producer.getClass().getMethod(createMethodName,
                paramTypes);
        } catch (SecurityException ex) {
        
            LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" + getLogicalLinkName() + "': "
                + ex.getMessage());
            // Both lookup failures map to the same program-violation code 1008, and the original
            // reflection exception is passed along.
            throw new EcuComProgramViolationException(ex,
                1008);
            
        } catch (NoSuchMethodException ex) {
            
            LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" + getLogicalLinkName() + "': "
                + ex.getMessage());
            throw new EcuComProgramViolationException(ex,
                1008);
        }

        // Methode ausfuehren
        try {
        
            // Instanz des Objekts zurueckliefern
            return (IEcuComJob) createMethod.invoke(diagnosticJobKWP1281Producer, args);
        } catch (IllegalArgumentException ex) {
        
            LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
                getLogicalLinkName() + "': " + ex.getMessage());
            // Argument and access problems during the call also become code 1008, so callers
            // cannot tell them apart from a missing method by the code alone.
            throw new EcuComProgramViolationException(ex,
                1008);
            
        } catch (IllegalAccessException ex) {
        
            LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
                getLogicalLinkName() + "': " + ex.getMessage());
            throw new EcuComProgramViolationException(ex,
                1008);
            
        } catch (InvocationTargetException ex) {
        
            LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLinkn '" +
                getLogicalLinkName() + "': " + ex.getMessage());
            // The exception thrown inside the producer method is only reachable through getCause.
            // It is logged separately because the wrapper carries it only as its cause.
            LOG.error("Ursache der InvocationTargetException : " + ex.getCause());
                        
            throw new EcuComProgramViolationException(ex,
                1008);
        }
    }
    
    /**
     * {@inheritDoc}
     * @return Vollstaendige Liste mit allen Service-Namen
     */
    @Override
    public List<String> getEcuComServiceNames() {
        
        // Read-only view of the service list from the constructor. It is empty if the scan failed,
        // and then every createEcuComService call is rejected.
        return Collections.unmodifiableList(ecuComServiceNames);
    }

    /**
     * Hilfsmethode zur Erstellung der Liste mit allen Service-Namen fuer diese Instanz
     */
    private void createEcuComServicesNameList() {
        
        // Built the same way as the job list: a fresh list is filled from the service producer's
        // public create methods.
        ecuComServiceNames = new ArrayList<String>();
        ecuComServiceNames.clear();
        try {
            // Alle Methoden holen und analysieren
            Method[] methods = diagnosticServiceKWP1281Producer.getClass().getMethods();
            // Every public method is scanned, inherited ones included. Each name starting with
            // create adds an entry, even for overloads that take parameters.
            for (int i = 0; i < methods.length; i++) {
                
                String methodsName = methods[i].getName();
                
                // "create" ist die Methoden für die Service-Erzeugung 
                if (methodsName.startsWith("create")) {
            
                    String serviceName = methodsName.substring(6);   // remove "create"
                    ecuComServiceNames.add(serviceName);
                }
            }
        } catch (Exception ex) {
            // On any scan failure the list is emptied, so no service can be created on this link
            // afterwards.
            LOG.error(
                    "Fehler bei der Erstellung der EcuCom-Service-Liste fuer LogicalLink '" +
                    getLogicalLinkName() + "'");
            ecuComServiceNames.clear();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IEcuComService createEcuComService(String serviceName) throws EcuComException {
        
        // Precondition
        boolean validParam = (serviceName != null) && (serviceName.length() > 0);
        // Null or empty names are rejected with code 1001 before the name list is consulted.
        if (!validParam) {
            
            LOG.error("Argument <serviceName> ist ungueltig fuer LogicalLink '" + getLogicalLinkName() + "'");
            
            throw new EcuComArgumentException("Argument <serviceName> ist ungueltig.",
                1001);
        }   // if
        
        // Exception werfen, wenn Service in Liste nicht vorkommt
        List<String> ecuComServices = getEcuComServiceNames();
        // An unknown service name gets the same message and code 1001 as a null or empty argument,
        // so the log does not show which case occurred.
        if (!ecuComServices.contains(serviceName)) {
            
            LOG.error("Argument <serviceName> ist ungueltig fuer LogicalLink '" + getLogicalLinkName() + "'");
            
            throw new EcuComArgumentException("Argument <serviceName> ist ungueltig.",
                1001);
            
        }   // if
        
        // Methodennamen erzeugen
        String createMethodName = "create" + serviceName;
        
        // Generierte Methode mit dem Namen von "createMethodName" suchen und
        // aufrufen
        // Parameter werden nicht benoetigt
        Object args[] = {  };
        // Only the no-argument create method is looked up. A listed name whose method needs
        // parameters fails here.
        Class<?> paramTypes[] = {  };
        Method createMethod = null;
        
        try {
        
            createMethod = diagnosticServiceKWP1281Producer.getClass().getMethod(createMethodName,
                paramTypes);
            
        } catch (SecurityException ex) {
            
            LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" + getLogicalLinkName() + "': "
                + ex.getMessage());
            // SecurityException and NoSuchMethodException both end as program-violation code 1008,
            // with the reflection exception passed along.
            throw new EcuComProgramViolationException(ex,
                1008);
            
        } catch (NoSuchMethodException ex) {
            
            LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" + getLogicalLinkName() + "': "
                + ex.getMessage());
            throw new EcuComProgramViolationException(ex,
                1008);
        }   // catch
        
        try {
        
            // Instanz des Objekts zurueckliefern
            return (IEcuComService) createMethod.invoke(diagnosticServiceKWP1281Producer, args);
        } catch (IllegalArgumentException ex) {
            
            LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
                getLogicalLinkName() + "': " + ex.getMessage());
            LOG.error("IllegalArgumentException!");
            
            // Each call failure is logged twice, once with its message and once with the exception
            // kind, before becoming code 1008.
            throw new EcuComProgramViolationException(ex,
                1008);
        } catch (IllegalAccessException ex) {
            
            LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
                getLogicalLinkName() + "': " + ex.getMessage());
            LOG.error("IllegalAccessException!");
            
            throw new EcuComProgramViolationException(ex,
                1008);
        } catch (InvocationTargetException ex) {
            
            LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" +
                getLogicalLinkName() + "': " + ex.getMessage());
            LOG.error("InvocationTargetException!");
            // The actual exception from the producer's create method is only available as the
            // cause, so it is logged on its own line.
            LOG.error("Ursache der InvocationTargetException : " + ex.getCause());
            
            throw new EcuComProgramViolationException(ex,
                1008);
        }
    }
     
    /**
     * {@inheritDoc} 
     */
    @Override
    protected void preGotoOnline(String myLogicalLinkName) {
        
        // Clears every value parsed from a previous StartCommunication answer back to -1 before
        // going online. The getters cannot report data from an earlier session until
        // analyseStartCommResult has run again.
        fiveBaudAdr = -1;
        baudRateOnKLine = -1;
        keyByte1 = -1;
        keyByte2 = -1;
        keywordProtocol = -1;
        
        // id becomes null rather than an empty list, so getId returns null until an answer of at
        // least 17 bytes is parsed. weirdRadio is not touched here and keeps its last value.
        id = null;
        idRead = false; 
        
        // Only CAN16 links apply the communication-parameter settings for their own name here.
        // K-line links skip this step.
        if (myLogicalLinkName.endsWith("KWP1281CAN16")) {
            comParams.processComParamSetting(myLogicalLinkName);
        }   
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean postGotoOnline(String myLogicalLinkName) {
        
        // Always reports success. No KWP1281-specific check follows going online.
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void preStopComm(String myLogicalLinkName) {
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void doVariantSelection() throws EcuComException {

        // Variantenauswahl ohne Grundvariantenerkennung durchfuehren
        doVariantSelection(false);
    }
     
    /** {@inheritDoc} */
    @Override
    protected void doVariantSelection(boolean initBaseVariant) throws EcuComException {
        
        // Stays null if the link name ends with neither suffix, and the null is then replaced by
        // the placeholder below.
        String variant = null;
        
        try {
            // Only a base-variant run rebuilds the variant list. An MCD failure there aborts
            // selection with code 3015 before any detector is called.
            if (initBaseVariant) {
                initVariantList();
            }
        } catch (MCDException ex) {
            
            LOG.error("Fehler bei Variantenerkennung KWP1281 fuer LogicalLink '" +
                getLogicalLinkName() + "': " + CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(ex,
                3015);
        }
        
        // The name suffix decides which detector runs. Both detectors receive this link and the
        // base-variant flag unchanged.
        if (getLogicalLinkName().endsWith("KWP1281KLINE")) {
            variant = KWP1281VariantDetection.variantSelectionKWP1281KLINE(this, initBaseVariant);
        } else if (getLogicalLinkName().endsWith("KWP1281CAN16")) {
            variant = KWP1281VariantDetection.variantSelectionKWP1281CAN16(this, initBaseVariant);
        }
        setVariant(variant);
        
        // A null from the detector, or a name matching neither suffix, is stored as "??????".
        // After a normal return getVariant is therefore never null.
        if (getVariant() == null) {
            setVariant("??????");
        }
        
        // Only a full selection marks detection as done. A base-variant run leaves
        // variantSelectionDone as it was.
        if (!initBaseVariant) {
            // Mark this 'Variant Detection' as done.
            this.variantSelectionDone = true;
        }
        
        LOG.info("doVariantSelection: VARIANT = <" + getVariant() + "> fuer LogicalLink '" +
            getLogicalLinkName() + "'");
    }
    
    /** {@inheritDoc} */
    @Override
    protected void doSpecialVariantHandling() throws EcuComException {
        
        // Sonderbehandlung fuer die detektierte Variante WEG1SCH
        if ("WEG1SCH".equals(getVariant())) {

            // Kept because setMcdLogicalLink switches the name to the dashboard link, and the
            // original name has to be put back after open.
            String oldLogicalLinkName = getLogicalLinkName();
            
            LOG.info("WEG1SCH-Sonderbehandlung");

            // The reopening flag is set before close and cleared in the finally block, even when
            // creating or opening the new link throws.
            setReopening();    // WEG1SCH: Verb. schliessen
            
            try {
                LOG.info("Bestehende KWP 1281 Verbindung schliessen ...");
                close();
            
                // Pauses 750 ms between closing the old connection and building the new K-line
                // link.
                FrameworkUtils.sleep(750);
                
                // Neuen LogicalLink ueber K-Leitung aufbauen
                try {
                    String newLogicalLinkName = "LL_DashBoardKWP1281KLINE";
                    
                    // The new MCD link is created before the old one is removed. If creation
                    // fails, the removal below never runs, and the failure surfaces as code 3009.
                    MCDLogicalLink newMcdLogicalLink =
                        mcdServer.createLogicalLinkByNameAndInterface(newLogicalLinkName, getMcdProject());
                    
                    try {
                        // Resetting the protocol parameter set and removing the old link are best
                        // effort. An MCDException there is logged at debug level, and the switch
                        // continues.
                        comParams.resetMCDProtocolParameterSet();
                        getMcdProject().removeLogicalLink(getMcdLogicalLink());
                    } catch (MCDException ex) {
                        // Evtl Exception ignorieren
                        LOG.debug(CommonMcd.mkString(ex));
                    }

                    setMcdLogicalLink(newMcdLogicalLink, newLogicalLinkName);
                    
                    // open runs on the new K-line link. The name and the variant are then set
                    // back, so callers still see the original link name and WEG1SCH whatever open
                    // leaves behind.
                    open();
                    
                    // alten LogicalLink-Namen wieder herstellen
                    setLogicalLinkName(oldLogicalLinkName);
                    // und wieder Variante WEG1SCH setzen
                    setVariant("WEG1SCH");
                    
                    LOG.info("Melde WEG1SCH als <" + getLogicalLinkName() + ">");
                } catch (MCDException ex) {
                    LOG.error(
                            "Fehler bei Erstellung des LogicalLinks '" + getLogicalLinkName() + "' fuer KWP1281 " +
                            CommonMcd.mkString(ex));
                    
                    throw EcuComMcdExceptionFactory.createEcuComMcdException(ex,
                        3009);
                }
            } finally {
                clearReopening();    // WEG1SCH: Verb. schon wieder aktiv ...
            }   
        }   // if
    }
     
    /**
     * {@inheritDoc}
     */
    @Override
    protected void doStopCom(MCDStopCommunication stopCom) {
        
        try {
            // Replaces the stop request's PDU with a single byte of value 6 before the primitive
            // is executed by the caller.
            MCDRequest request = stopCom.getRequest();
            MCDValue requestValue = request.getPDU();
            byte[] stopComByte = new byte[1];
            stopComByte[0] = (byte) 6;
            requestValue.setBytefield(stopComByte);
            request.enterPDU(requestValue);
        } catch (MCDException e) {
            // A failure is only logged. The caller is not told, and enterPDU is never reached, so
            // the new byte field is not entered into the request.
            LOG.error("Setting stopCom failed for LogicalLink '" + getLogicalLinkName() + "'");
        }
    }

    /**
     * Oeffnet den LogicalLink erneut, ohne Wartezeit.
     * @throws EcuComException Im Falle eines Fehlers beim erneuten Oeffnen
     */
    public void reopenLogicalLink() throws EcuComException {
        
                // Zero means no pause between closing and reopening.
                reopenLogicalLink(0);
    }
    
    /**
     * Beendet die Kommunikation, schliesst den LogicalLink und oeffnet ihn erneut.
     * @param timeToSleepInMs Wartezeit in ms zwischen Schliessen und Oeffnen
     * @throws EcuComException Im Falle eines Fehlers beim erneuten Oeffnen
     */
    public void reopenLogicalLink(int timeToSleepInMs) throws EcuComException {
        
        MCDResult mcdResult;
        LOG.info("==================== RE-OPEN LOGICAL LINK ====================");
        LOG.info("reopenLogicalLink '" + getLogicalLinkName() + "'...");
        try {
            try {
                // StopCommunication is sent only while the link is communicating. The primitive is
                // removed after executing so it does not stay attached to the link.
                if (isCommunicating()) {
                    MCDStopCommunication stopCom;
                    LOG.info("createDiagComPrimitiveByType eMCDSTOPCOMMUNICATION");
                    stopCom =
                    (MCDStopCommunication) getMcdLogicalLink().createDiagComPrimitiveByType(
                        1202);
                    LOG.info("stopCom.executeSync");
                    stopCom.executeSync();
                    getMcdLogicalLink().removeDiagComPrimitive(stopCom);
                }   // if
            } catch (MCDException ex) {
                // Failures of the stop and of the close are logged and ignored, so a reopen still
                // goes ahead from a link that may be half closed.
                LOG.error("eMCDSTOPCOMMUNICATION failed for LogicalLink '" + getLogicalLinkName() + "'");
            }
            LOG.info("mcdLogicalLink.close");
            try {
                closeMcdLogicalLink();
            } catch (MCDException ex) {
                LOG.error("LogicalLink '" + getLogicalLinkName() + "' konnte nicht geschlossen werden.");
            }
            // Zero or negative values skip the pause entirely.
            if (timeToSleepInMs > 0) {
                FrameworkUtils.sleep(timeToSleepInMs);
            }
            
            LOG.info("mcdLogicalLink.open");
            // Open, going online and StartCommunication must run in this order. Any MCDException
            // among them ends in an EcuCom exception with code 3014.
            getMcdLogicalLink().open();
            getMcdLogicalLink().gotoOnline();

            MCDStartCommunication startCom =
            (MCDStartCommunication) getMcdLogicalLink().createDiagComPrimitiveByType(
                1201);
            mcdResult = startCom.executeSync();
            // The start primitive is removed right after executing, while its result object is
            // still used by the checks and the parsing below.
            getMcdLogicalLink().removeDiagComPrimitive(startCom);
            
            // On an error result the link is closed again before code 2001 is thrown, so a failed
            // restart does not leave the link open.
            if (mcdResult.hasError()) {
                LOG.error("Fehler beim Starten der Kommunikation fuer LogicalLink '" + getLogicalLinkName() +
                    "'");
                closeMcdLogicalLink();
                throw new EcuComCommunicationException("eMCDSTARTCOMMUNICATION gescheitert",
                    2001);
            }   // if
        
            /*
             * Nach einem erfolgreichen gotoOnline() und StartCommunication muss sich das
             * MCD LogicalLink im Zustand COMMUNICATING befinden.
             */
            if (getMcdStateOfLL() != 772) {   // 0x304
                // Any state other than 772 closes the link again and fails with code 2003.
                LOG.error(
                        "Wechsel in LogicalLink-Zustand COMMUNICATION ist fehlgeschlagen fuer '" +
                        getLogicalLinkName() + "'");
                closeMcdLogicalLink();
                throw new EcuComCommunicationException(
                        "LogicalLink '" + getLogicalLinkName() + "' ist nicht im Zustand COMMUNICATION",
                        2003);
            }
            
            // The stored start parameters and ID are refreshed only after both checks pass.
            // Reopening does not call preGotoOnline, so any field the new answer does not supply
            // keeps its old value.
            analyseStartCommResult(mcdResult);
            LOG.info("==================== LOGICAL LINK communicating ====================");
        } catch (MCDException ex) {
            LOG.error("Fehler bei Re-Initialisierung eines LogicalLinks '" +
                getLogicalLinkName() + "': " + CommonMcd.mkString(ex));
            throw EcuComMcdExceptionFactory.createEcuComMcdException(
                ex, 3014);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected byte[] analyseStartCommResult(MCDResult mcdResult) {
        
        // Stays null if there are no responses. Otherwise it ends up as the byte field of the last
        // response read, which is what callers get back.
        byte[] resp = null;
        
        // PDUs enthalten Byte-Felder, die bei KWP1281-Diagnose 
        // ausgewertet werden muessen
        try {
            // receive response messages
            MCDResponses mcdResponses = mcdResult.getResponses();
            MCDValue mcdValueResponse;
            MCDResponse mcdResponse;
            
            // An MCDException ends the loop and is logged. Fields parsed before it keep their new
            // values, and the last byte field read is returned.
            long numberOfResponses = mcdResponses.getCount();
            LOG.info("Number of StartCommResponses = " + numberOfResponses);
            // Each response is parsed in turn. When several carry these fields, the last one
            // overwrites the earlier values.
            for (int i = 0; i < numberOfResponses; i++) {
                mcdResponse = mcdResponses.getItemByIndex(i);
                mcdValueResponse = mcdResponse.getResponseMessage();

                LOG.info("PDU:" + mcdValueResponse.getValueAsString());
                
                // A null byte field is skipped entirely, including the logging below.
                resp = mcdValueResponse.getBytefield();
                if (resp != null) {
                    if (resp.length >= 5) {
                        // resp[0] beinhaltet 5-Baud-Adresse inkl. Paritaetsbit
                        fiveBaudAdr = FrameworkUtils.unsignedByteToInt(resp[0]);
                        // The baud rate is a big-endian 16-bit value from bytes 1 and 2. For
                        // example, 0x25 and 0x80 give 37*256 + 128 = 9600.
                        baudRateOnKLine = 
                                (FrameworkUtils.unsignedByteToInt(resp[1]) * 256) +
                                 FrameworkUtils.unsignedByteToInt(resp[2]);
                        // For the keyword protocol, the top bit of KeyByte2 is masked off and the
                        // rest is used as the high 7-bit digit. KeyByte1 0x01 with KeyByte2 0x8A
                        // gives (0x8A & 0x7F)*128 + 1 = 10*128 + 1 = 1281.
                        keyByte1 = FrameworkUtils.unsignedByteToInt(resp[3]);
                        keyByte2 = FrameworkUtils.unsignedByteToInt(resp[4]);
                        // KeywordProtokoll auffduseln
                        keywordProtocol = (keyByte2 & 0x7f) * 128 + keyByte1;
                    }   // if
                    // These lines log for any non-null field. With fewer than five bytes they show
                    // the values left from an earlier answer, or -1.
                    LOG.info("5-Baud-Adr (inkl. Par-Bit) = " + Integer.toHexString(fiveBaudAdr));
                    LOG.info("Baudrate                   = " + baudRateOnKLine + " Bit/s");
                    LOG.info("KeyByte 1                  = " + Integer.toHexString(keyByte1));
                    LOG.info("KeyByte 2                  = " + Integer.toHexString(keyByte2));
                    LOG.info("KeyWord-Protokoll          = " + keywordProtocol);
                    // With 17 bytes or more, everything from index 16 onward is the ID, and bytes
                    // 5 to 15 are not read here. A 20-byte field, for example, yields a 4-byte ID.
                    if (resp.length >= 17) {
                        byte[] responseAsByteArray = FrameworkUtils.datacopy(resp, 16, resp.length - 16);
                        // Each such response replaces the ID list and clears idRead, so
                        // identification has to be marked again through setIdRead.
                        idRead = false;
                        id = new ArrayList<IEcuComDiagResponse>();
                        LOG.info(
                                "Store KWP1281-ID = " + FrameworkUtils.byteArrayToHexString(responseAsByteArray));
                        // Workaround fuer seltsames Radio, erkennbar an der KWP1281-ID
                        if (FrameworkUtils.byteArrayToHexString(responseAsByteArray)
                                .startsWith("F634423030333531383644202020526164696F2020202020202020202020202020443035") ||
                            FrameworkUtils.byteArrayToHexString(responseAsByteArray)
                                    .startsWith("F634423030333531383642202020526164696F2020202020202020202020202020443032") ) {
                            
                            // Either of the two fixed hex prefixes of the ID sets the radio flag,
                            // and any other ID clears it. The flag therefore follows the most
                            // recent ID parsed.
                            setWeiredRadio(true);
                            LOG.info("Seltsames Radio erkannt!!!");
                        } else {
                            setWeiredRadio(false);
                        }
                        // The ID has at least one byte whenever this point is reached, because the
                        // field had 17 or more bytes.
                        if (responseAsByteArray.length > 0) {
                            // The ID bytes are copied into a diag response built on the current
                            // MCD response and marked acknowledged. The list then holds exactly
                            // this one entry.
                            EcuComDiagResponse ecuComDiagResponse =
                                new EcuComDiagResponse(null, mcdResponse);
                            ecuComDiagResponse.setResponseMessageBytes(
                                FrameworkUtils.datacopy(responseAsByteArray, 0, responseAsByteArray.length));
                            ecuComDiagResponse.setAcknowledged(true);
                            id.add(ecuComDiagResponse);
                        }
                    }   // if
                }   // if
            }   // for
        } catch (MCDException ex) {
            LOG.error("Fehler bei Auswertung der StartCommunication-Antwort fuer LogicalLink '" +
                getLogicalLinkName() + "': " + CommonMcd.mkString(ex));
        } catch (EcuComException ex) {
            // EcuCom errors inside the loop are likewise only logged, with their error code and
            // description. The method never throws, and callers get whatever byte field was read
            // last.
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
            LOG.error("Code = <" + ex.getEcfErrorCode() +
                "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
        }
        
        return resp;
    }

    /**
     * @return 5-Baud-Adresse, ermittelt aus startComResult.
     */
    public int getFiveBaudAdr() {
        
        // -1 until an answer of at least five bytes has been parsed since going online.
        return fiveBaudAdr;
    }
    
    /**
     * @return Keybyte1, ermittelt aus startComResult.
     */
    public int getKeyByte1() {
        
        // -1 until parsed. It is set together with KeyByte2 and the keyword protocol, so all three
        // change at once.
        return keyByte1;
    }

    /**
     * @return Keybyte2, ermittelt aus startComResult.
     */
    public int getKeyByte2() {
        
        // -1 until parsed. Only its low seven bits enter the keyword protocol.
        return keyByte2;
    }
    
    /**
     * @return Keywordprotokoll, ermittelt aus startComResult.
     */
    public int getKeywordProtocol() {
        
        // Computed in the same step as the key bytes, so it is -1 exactly when they are.
        return keywordProtocol;
    }
    
    /**
     * @return KWP1281-ID, ermittelt aus startComResult
     */
    public List<IEcuComDiagResponse> getId() {
        
        // Returns the stored list itself, not a copy. It is null after going online until an ID
        // has been parsed, and it holds at most one entry.
        return id;
    }
    
    /**
     * @see #idRead
     * @return Wert der Variablen idRead
     */
    public boolean isIdRead() {
        
        // Cleared on going online and whenever a new ID is parsed. Within this class only
        // setIdRead sets it to true.
        return idRead;
    }
    
    /**
     * Setzt den Wert der Variable idRead
     * @param idRead
     */
    public void setIdRead(boolean idRead) {
        
        // No check against id is made, so identification can be marked done even while getId
        // returns null.
        this.idRead = idRead;
    }

    /** {@inheritDoc} */
    @Override
    public String getOdxFileVersion() {
        
        // Returns an empty string on every call, never null.
        return "";
    }
    
    /**
     * @return Flag to identify a weird radio device
     */
    public boolean isWeirdRadio() {
        
        // Reflects the last ID parsed and is not reset on going online, so it can outlive a
        // session.
        return weirdRadio;
    }
    
    /**
     * analyseStartCommResult also calls this for every ID it parses, which overwrites any value
     * set here from outside.
     */
    public void setWeiredRadio(boolean weiredRadio) {
        
        this.weirdRadio = weiredRadio;
    }
    
}
