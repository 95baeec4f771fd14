/*
 * Runs a KWP1281 login job. It validates a fingerprint string and derives a login value from the
 * current date, the fingerprint's workshop and importer codes and the caller's login code. It then
 * passes that value to a Login service created from the logical link. The link is marked for
 * reopening around the whole exchange and unmarked in a finally block. The service status becomes
 * the job status: on OKAY the cell content results are copied, and on status 501 the link is
 * reopened.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.internal.Fingerprint1281;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.ISpecialLogin;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpecialLogin extends EcuComJobKWP1281 implements ISpecialLogin
{
	private static final Log LOG = LogFactory.getLog(SpecialLogin.class);

	/**
	 * Set only when Login returns OKAY and never cleared at the start of executeSync, so after a
	 * failed call both result fields still hold the last successful values, or false and null.
	 */
	private boolean containsCellContents;
	private byte[] cellContent;

	/**
	* Konstruktor, Instanzieren des ECOM-Jobs: SpecialLogin
	*
	* @param parentLogicalLink private Link zum logischen Link
	**/
	protected SpecialLogin(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException
	{
		super(parentLogicalLink);
	}

	/**
	* Start des ECOM-Jobs: SpecialLogin
	*
	* @param fingerprintString - FD Erkennung und FDP 
	* @param loginCode - Anpasscode oder Hilfscode
	**/
	public void executeSync(String fingerprintString,
			long loginCode
							)
	{
		if(JobLogger.isActive())
		{
			LOG.info("JOB: SpecialLogin");
			LOG.info("   Argument 'fingerprintString' = " + fingerprintString);
			LOG.info("   Argument 'loginCode' = " + (loginCode + 305402420L));
		}

		Fingerprint1281 fingerprint = new Fingerprint1281(fingerprintString);
		// Status 5 returns before setReopening, so there is nothing to clear yet.
		if (!fingerprint.isValid()) {
			setJobStatusCode(5);
			setJobStatus();
			return;
		}

		byte[] datum = FrameworkUtils.getdate();
		int monat = datum[1];
		int wochentag = datum[4];
		int tagesdatum;

		// tagesdatum packs datum[0]*10000 + monat*100 + datum[2]; for example 24, 5 and 17 give
		// 240517.
		tagesdatum =  datum[0] * 10000;

		EcuComDiagLogicalLinkKWP1281 reopeningLink = getLogicalLink();
		try
		{
			reopeningLink.setReopening();

			//---------------------------------------------------------//
			//    jjjj.mmtt                                            //
			//---------------------------------------------------------//

			tagesdatum += monat * 100;
			tagesdatum += datum[2];
			// Weekday 0 counts as 1 and also takes the extra minus one below, so the factor
			// becomes -monat.
			if (datum[4] == 0)
			{
				wochentag = 1;
			}
			int ergebnis = tagesdatum + fingerprint.getWorkshopCode();

			// (loginCode - (wochentag - monat) * importerCode) / monat,
			// am Wochentag 0 mit einem zusaetzlichen Abzug von 1
			int zwischen = wochentag - monat;
			if (datum[4] == 0)
			{
				zwischen = zwischen - 1;
			}
			zwischen =  zwischen * fingerprint.getImporterCode();

			zwischen = (int)loginCode - zwischen;
			
			
		    // Example: wochentag 3, monat 5, importer code 2 and loginCode 1000 give (3-5)*2 = -4,
		    // then 1004, then 1004/5 = 200 by truncating division, so ergebnis = tagesdatum +
		    // workshop code - 200. A month of 0 throws ArithmeticException, and the finally block
		    // still runs.
		    zwischen /= monat;

		    ergebnis -= zwischen;

			de.daldazo.ecf.services.kwp1281.Login login;
			try
			{
				login = (de.daldazo.ecf.services.kwp1281.Login)(getLogicalLink().createEcuComService("Login"));
			}
			catch (EcuComException e)
			{
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}

			// Execute the Login service
			login.executeSync(fingerprint, ergebnis);

			setJobStatusCode(login.getServiceStatusCode());
			if (login.getServiceStatusCode() == EcuComErrors.OKAY)
			{
				this.containsCellContents = login.isContainsCellContents();
				this.cellContent = login.getCellContent();
			}
			else if (login.getServiceStatusCode() == 501)
			{
				// Bei fehlgeschlagenem Login mit Status 501 den Ecom-Link reopenen.
				try
				{
					getLogicalLink().reopenLogicalLink();
					// A successful reopen turns 501 into status 2; if the reopen throws, the job
					// keeps 501.
					setJobStatusCode(2);
				}
				catch (EcuComException e)
				{
					LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
					LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
					LOG.error("Reopen Connection in SpecialLogin failed !");
					setJobStatusCode(501);
				}
			}
			setJobStatus();
		}
		finally
		{
			reopeningLink.clearReopening();
		}
	}

	/**								JOB Stempling									**/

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
