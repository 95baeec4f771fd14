/*
 * Fills the inherited component-list results by running the ReadGatewayComponentList service.
 * executeSync resets the job status, clears the component list, creates the service by name from
 * the logical link and runs it synchronously. On status 0 it copies the table flag, table number,
 * coding values and every result set into the base class.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadGatewayComponentList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gateway component list (Kwp: GetGWCL), including codings and tables
 */
public class ReadGatewayComponentListDID6000 extends ReadGatewayComponentList implements IReadGatewayComponentList {
    private static final Log LOG = LogFactory.getLog(ReadGatewayComponentListDID6000.class);

    protected ReadGatewayComponentListDID6000(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    /**
     * Ausführung des Jobs
     */
    @Override
    public void executeSync() {

        if (JobLogger.isActive()) {
            LOG.info("JOB: ReadGatewayComponentListDID6000");
            LOG.info("   No Arguments");
        }

        // Both are reset before the service call, so a failed run reports an empty list rather
        // than one from an earlier run.
        this.setJobStatusCode(0);
        this.clearGatewayComponentList();

        // Instanz Service erzeugen
        de.daldazo.ecf.services.kwp2000.ReadGatewayComponentList readGWCL;
        try {
            // The service name must resolve to the KWP2000 ReadGatewayComponentList service class.
            // If creation fails, job status 3 is set and the list stays empty.
            readGWCL = (de.daldazo.ecf.services.kwp2000.ReadGatewayComponentList) this.getLogicalLink()
                .createEcuComService("ReadGatewayComponentList");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
            this.setJobStatusCode(3);
            this.setJobStatus();
            return;
        }

        // Aufruf sync
        readGWCL.executeSync();

        // Fehlerbehandlung
        this.setJobStatusCode(readGWCL.getServiceStatusCode());

        // Job-Status setzen
        if (readGWCL.getServiceStatusCode() == 0) {

            // These scalar results are replaced only on success; a failed run does not reset them.
            this.setCodingTable(readGWCL.isCodingTable());
            this.setTableNumber(readGWCL.getTableNumber());
            this.setCodingValues(readGWCL.getCodingValues());

            // Each service result set becomes one list entry at the same index. For example, 3
            // result sets give indexes 0 to 2 and isComponentListAvailable returns true.
            for (int i = 0; i < readGWCL.getResultSets(); i++) {
                this.addGatewayComponent(readGWCL.getResult(i));
            }
        }

        // JobStatus setzen
        this.setJobStatus();
    }

}
