/*
 * Runs the KWP1281 login service on the job's logical link and exposes its cell-content results.
 * executeSync builds a Fingerprint1281 from the string and creates the Login service from the
 * link. It runs the service with the fingerprint and login code, then copies the service status
 * into the job status. The two getters return what the last successful login stored.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.internal.Fingerprint1281;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ILogin;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Login extends EcuComJobKWP1281 implements ILogin
{
    private static final Log LOG = LogFactory.getLog(Login.class);

    /**
     * Both results are written only when the service returns OKAY. A failed call therefore leaves
     * the values of the previous successful call, or false and null if there was none.
     */
    private boolean containsCellContents;
    private byte[] cellContent;

    protected Login(EcuComDiagLogicalLinkKWP1281 parentLogicalLink)
            throws EcuComException
    {
        super(parentLogicalLink);
    }

    public void executeSync(String fingerprintString, long loginCode)
    {
        if (JobLogger.isActive())
        {
            LOG.info("JOB: Login");
            LOG.info("   Argument 'fingerprintString' = "
                    + fingerprintString);
            // Only a placeholder is logged for the login code, never its value.
            LOG
                    .info("   Argument 'loginCode' = <hidden>");
        }
        de.daldazo.ecf.services.kwp1281.Login login;
        Fingerprint1281 fingerprint;

        fingerprint = new Fingerprint1281(fingerprintString);

        try
        {
            login = (de.daldazo.ecf.services.kwp1281.Login) this.getLogicalLink().createEcuComService("Login");
        }
        catch (EcuComException e)
        {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: "
                    + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode()
                    + "> Beschreibung = <" + e.getEcfErrorCodeDescription()
                    + ">");

            // If the service cannot be created, status 3 is set and published, and the previous
            // results stay untouched.
            setJobStatusCode(3);
            setJobStatus();
            return;
        }
        login.executeSync(fingerprint, loginCode);
        setJobStatusCode(login.getServiceStatusCode());

        if (login.getServiceStatusCode() == EcuComErrors.OKAY)
        {
            containsCellContents = login.isContainsCellContents();
            cellContent = login.getCellContent();
        }
        setJobStatus();
    }

    @JobResult
    public byte[] getCellContent()
    {
        return cellContent;
    }

    @JobResult
    public boolean isContainsCellContents()
    {
        return containsCellContents;
    }
}
