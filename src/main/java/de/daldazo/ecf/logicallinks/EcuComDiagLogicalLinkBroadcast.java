/*
 * Provides a broadcast logical link whose diagnostic jobs come from EcuComJobProducerBroadcast
 * through reflection. Each public producer method whose name starts with "create" becomes a job
 * name with that prefix removed, and creating a job calls that method with no arguments. The name
 * list is built lazily, cached in diagnosticJobNames and read by getEcuComMcdJobInformation and
 * createEcuComMcdJob, so it must be filled first by getEcuComMcdJobNames or
 * createEcuComMcdJobsNameList. The link name is switched to LL_ISO11898RAW under XS_D_PDU_API* PDU
 * APIs, the online hooks do nothing, and variant selection sets a fixed variant.
 */
package de.daldazo.ecf.logicallinks;

import de.daldazo.ecf.EcuComLLHandler;
import de.daldazo.ecf.jobs.broadcast.EcuComJobProducerBroadcast;
import de.daldazo.ecf.runtime.EcuComDiagObjectInformation;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComProgramViolationException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.IEcuComMcdJob;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComDiagLogicalLinkBroadcast extends EcuComDiagLogicalLinkODX {

    private static final Log LOG = LogFactory.getLog(EcuComDiagLogicalLinkBroadcast.class);

    /**
     * The public create* methods of this producer define the complete set of jobs the link offers.
     */
    private final EcuComJobProducerBroadcast diagnosticJobBCProducer;
    /**
     * Stays null until the first list build; after that the same list object is cleared and
     * refilled.
     */
    private List<String> diagnosticJobNames = null;
    private IEcuComHexService muteService;

    public EcuComDiagLogicalLinkBroadcast(@Nonnull final IEcuComMcdServer mcdServer, @Nonnull final String logicalLinkName, @Nonnull final EcuComLLHandler llHandler)
            throws EcuComException {
        // getInternalName must be static because it is evaluated as an argument to super, before
        // the instance exists.
        super(mcdServer, logicalLinkName, Option.some(getInternalName(mcdServer, logicalLinkName)), llHandler);
        
        this.diagnosticJobBCProducer = new EcuComJobProducerBroadcast(this, mcdServer);
    }

    private static final String getInternalName(@Nonnull final IEcuComMcdServer mcdServer, @Nonnull final String logicalLinkName) {
    	String pduApiName = mcdServer.getCurrentPduApi();
    	LOG.info("Aktuelle PDU-API = " + pduApiName);
    	// For example, an API name starting with "XS_D_PDU_API" maps any requested link to
    	// LL_ISO11898RAW, while any other API keeps the requested name unchanged.
    	if (pduApiName.startsWith("XS_D_PDU_API")) { 
    		// XS_D_PDU_API* uses LL_ISO11898RAW instead of the requested link
	    	LOG.info("Interne Umschaltung auf LL_ISO11898RAW (anstatt angefragtem LL_CANRAW f\u00fcr XS_D_PDU_API*)");
    		return "LL_ISO11898RAW"; 
    	} else {
    		return logicalLinkName;
    	}
    }
    
    @Override
    public List<String> getEcuComMcdJobNames() {
        createEcuComMcdJobsNameList(false);
        // The unmodifiable view wraps the cached list, so a later rebuild with reInit is visible
        // through views handed out earlier.
        return Collections.unmodifiableList(diagnosticJobNames);
    }

    @Override
    protected void createEcuComMcdJobsNameList(boolean reInit) {
        // declare variables
        String methodsName;
        String serviceName;
        String createKey = "create";
        // The prefix length is 6, so "createFoo" becomes the job name "Foo".
        int createKeyLength = createKey.length();

        // prevent from multiple list generation
        if (diagnosticJobNames != null && !reInit)
            return;
        if (diagnosticJobNames == null)
            diagnosticJobNames = new ArrayList<String>();
        diagnosticJobNames.clear();

        // start to create the EcuComMcdJob list...
        try {
            // first we have to get all methods of the producer class
            Method[] methods = this.diagnosticJobBCProducer.getClass().getMethods();
            for (int i = 0; i < methods.length; i++) {
                methodsName = methods[i].getName();
                // look only for create functions (and shorten them)
                if (methodsName.startsWith(createKey)) {
                    serviceName = methodsName.substring(createKeyLength);
                    // add the EcuComMcdJob to the list
                    diagnosticJobNames.add(serviceName);
                }
            }
        } catch (Exception e) {
            LOG.error("Fehler bei der Erstellung der EcuCom-Job-Liste fuer LogicalLink '" + this.getLogicalLinkName() + "': " + e.getMessage());
            // After a failure the list is left empty, so the link offers no jobs rather than a
            // partial set.
            diagnosticJobNames.clear();
        }
    }

    @Override
    public IEcuComDiagObjectInformation getEcuComMcdJobInformation(String jobName) {
        IEcuComDiagObjectInformation objectInfo = null;
        // A null or empty name is logged and answered with null, whereas createEcuComMcdJob throws
        // for the same input.
        boolean validParam = (jobName != null && jobName.length() > 0);

        // check for valid arguments
        if (!validParam) {
            LOG.error("Ungueltiges Argument <jobName> uebergeben fuer LogicalLink '" + this.getLogicalLinkName() + "'");
            return null;
        }
        // build objectInfo from the job created for jobName
        if (diagnosticJobNames.contains(jobName)) {
            // Getting the information builds a full job instance through the producer, and
            // producer failures propagate as EcuComProgramViolationException.
            IEcuComMcdJob job = createEcuComMcdJobViaProducer(jobName);
            objectInfo = new EcuComDiagObjectInformation(job.getShortName(), job.getLongName(), job.getDescription());
        }
        return objectInfo;
    }

    @Override
    public IEcuComMcdJob createEcuComMcdJob(String jobName) throws EcuComException {

        LOG.info("Erstelle Job <" + jobName + ">");

        boolean validParam = (jobName != null && jobName.length() > 0);
        // check for valid arguments
        if (!validParam) {
            LOG.error("Argument <jobName> ist ungueltig fuer LogicalLink '" + this.getLogicalLinkName() + "'");
            // An invalid name is reported with argument error code 1001.
            throw new EcuComArgumentException("Argument <jobName> ist ungueltig.", 1001);
        }

        // create job via producer
        if (diagnosticJobNames.contains(jobName))
            return createEcuComMcdJobViaProducer(jobName);
        else
            return null;
    }

    /**
     * Only a public zero-argument method named "create" + jobName can be called. If a listed name
     * exists only as an overload with parameters, the lookup fails. Every lookup or invocation
     * failure is logged and rethrown as EcuComProgramViolationException with code 1008.
     */
    private IEcuComMcdJob createEcuComMcdJobViaProducer(String jobName) throws EcuComException {

        // get method via reflection
        String createMethodName = "create" + jobName;
        LOG.info("Aufruf Producer-Methode <" + createMethodName + ">");
        Object[] args = {};
        Class<?>[] paramTypes = {};
        Method createMethod = null;
        try {
            createMethod = this.diagnosticJobBCProducer.getClass().getMethod(createMethodName, paramTypes);
        } catch (SecurityException ex) {
            LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" + this.getLogicalLinkName() + "': " + ex.getMessage());
            throw new EcuComProgramViolationException(ex, 1008);
        } catch (NoSuchMethodException ex) {
            LOG.error("Producer-Methode nicht vorhanden fuer LogicalLink '" + this.getLogicalLinkName() + "': " + ex.getMessage());
            throw new EcuComProgramViolationException(ex, 1008);
        }

        // start Producer method
        try {
            // The result is cast to IEcuComMcdJob, and a create method returning another type
            // would throw ClassCastException, which none of these catch blocks handles.
            return (IEcuComMcdJob) createMethod.invoke(this.diagnosticJobBCProducer, args);
        } catch (IllegalArgumentException ex) {
            LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" + this.getLogicalLinkName() + "': " + ex.getMessage());
            throw new EcuComProgramViolationException(ex, 1008);
        } catch (IllegalAccessException ex) {
            LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" + this.getLogicalLinkName() + "': " + ex.getMessage());
            throw new EcuComProgramViolationException(ex, 1008);
        } catch (InvocationTargetException ex) {
            LOG.error("Fehler bei Ausfuehrung der Producer-Methode fuer LogicalLink '" + this.getLogicalLinkName() + "': " + ex.getMessage());
            // The producer's own exception is carried as the cause, so it is logged separately
            // from the wrapper's message.
            LOG.error("Ursache der InvocationTargetException : " + ex.getCause());
            throw new EcuComProgramViolationException(ex, 1008);
        }
    }

    /**
     * @param muteService the muteService to set
     */
    public void setMuteService(IEcuComHexService muteService) {
        // The service is only stored here; within this class nothing but the getter reads it.
        this.muteService = muteService;
    }

    /**
     * @return the muteService
     */
    public IEcuComHexService getMuteService() {
        return muteService;
    }

	@Override
	protected void preGotoOnline(String myLogicalLinkName) {
	}

	@Override
	protected boolean postGotoOnline(String myLogicalLinkName) {
		// Going online always reports success, since there is no post-online step for this link.
		return true;
	}

	@Override
	protected void preStopComm(String myLogicalLinkName) {
	}
	
	@Override
	public void doVariantSelection() throws EcuComException {
		// The same literal variant is set no matter which ECU is connected.
		setVariant("??????");
	}

	
}
