package de.daldazo.ecf.jobs.lt3;

import asam.d.MCDException;
import asam.d.MCDJob;
import asam.d.MCDResult;
import asam.d.MCDResults;

import de.daldazo.ecf.jobs.EcuComMcdJob;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkLT3;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class implementing the LongTerm3 specific MCD-Job Abstraction
 *
 */
public class EcuComMcdJobLT3 extends EcuComMcdJob {
    private static final Log LOG = LogFactory.getLog(EcuComMcdJobLT3.class);

    
    /**
     * Constructor
     * 
     * @param parentLogicalLink the parent Logical Link to which this Job belongs
     * @param mcdJobReference the MCDJob reference object from the underlying MCD-service
     * @throws EcuComException 
     */
    public EcuComMcdJobLT3(EcuComDiagLogicalLinkLT3 parentLogicalLink, MCDJob mcdJobReference) throws EcuComException {
        super(parentLogicalLink, mcdJobReference);
    }

    public EcuComMcdJobLT3(EcuComDiagLogicalLinkLT3 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    protected EcuComDiagLogicalLinkLT3 getLogicalLinkLT3() {
        return (EcuComDiagLogicalLinkLT3) getParentLogicalLink();
    }

    @Override
    public List<IEcuComDiagResponse> executeJobSync() {
        // Synchronous callers block here until the job has finished. Subclasses such as
        // CheckFlashSessionsLT3 replace this path entirely.
        return executeJobAsync();
    }
    
    
    /**
     * This method executes the MCDJob asynchronously.
     * 
     * The used Algorithm is as follows: <br>
     * <ol>
     * <li>Call the executeAsync() method of the MCDE<br>
     * The MCDE will execute the Job asynchronously returning the control immediately.</li> 
     * 
     * <li>Wait until the MCDJob has finished executing.</li>
     * 
     * <li>Get the intermediate Job results and parse the content of each MCDResult,
     *     storing the responses into the ECUComMCDJob internal structure.</li>
     * </ol>
     */
    public List<IEcuComDiagResponse> executeJobAsync() {
        LOG.info("ExecuteJobAsync MCDJob <" + this.getShortName() + ">");
        
        // Clear MCDJob status before new execution of the MCDJob
        resetLastError();
        // Status 2 remains when the connection check fails, when the job yields no results, or
        // when a result cannot be parsed.
        setJobStatusCode(2);
        
        // Preset all responses / ect.
        ecuComDiagResponses.clear();

        if (!validateConnection())
        {
            LOG.error("No valid connection");
            // Returns before the job is started. No last error is set in this method.
            return Collections.emptyList();
        }

        try {
            // Start the Job Execution & wait till it finishes
            LOG.info("Lets go ->");
            getMcdJob().executeAsync();
            LOG.info("Back from Server !!!");
            
            int jobState = getMcdJob().getState();
            // Polls the state roughly every 100 ms until it equals 25089, logging progress each
            // round. The call blocks for the whole job run.
            while(jobState != 25089){
                LOG.info("Fortschritt = <" + getMcdJob().getProgress() + ">");
                jobState = getMcdJob().getState();
                FrameworkUtils.sleep(100);
            }

            /*
             * MCDJob has finished, now fetch and parse the intermediate results.
             */
            final MCDResults intermediateResults = getMcdJob().fetchResults(0);

            // No results is returned as an empty list, with the status left unchanged.
            if (intermediateResults.getCount() == 0) {
                LOG.debug("No intermediate results available");
                return Collections.emptyList();
            }
            else {
                LOG.debug("Parsing " + intermediateResults.getCount() + " intermediate results...");
                // Status 0 is set before parsing, so a not acknowledged response leaves its 30.
                setJobStatusCode(EcuComErrors.OKAY);
                // Loop through all Job results
                for (long i = 0; i < intermediateResults.getCount(); i++) {
                    final MCDResult mcdResult = intermediateResults.getItemByIndex(i);
                    // A result with an error is still parsed. The error is only recorded and does
                    // not stop the loop by itself.
                    if (mcdResult.hasError()) {
                        LOG.error("Result ist fehlerhaft");
                        setLastError(new EcuComDiagError(mcdResult.getError()));
                    }
                    // A parse failure returns an empty list even if earlier results were already
                    // parsed into ecuComDiagResponses. Those stay there until the next run clears
                    // them.
                    if (!parseMCDResult(mcdResult)) {
                        LOG.debug("Error parsing intermedaite results -> MCDJob KO");
                        setJobStatusCode(2);
                        return Collections.emptyList();
                    }
                    
                    LOG.debug("MCDJob OK");
                }
                return Collections.unmodifiableList(ecuComDiagResponses);
            }
        }
        catch (final MCDException ex) {
            LOG.error("Exception parsing intermedaite results -> MCDJob KO: " + CommonMcd.mkString(ex));
            setLastError(new EcuComDiagError(ex));
            return Collections.emptyList();
        }
    }
}
