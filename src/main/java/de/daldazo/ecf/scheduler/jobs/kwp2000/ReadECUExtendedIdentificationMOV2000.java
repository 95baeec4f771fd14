/*
 * Runs the ReadECUExtendedIdentification job in a single context and exposes its identification
 * data for the configured variant. setExecuteSyncParameter must supply the variant name before
 * work is called. work creates the job and executes it synchronously, then asks the job to select
 * its result by that name and, on success, copies the job's status. jobStatus and jobStatusCode
 * hold either a local code (5, 3 or 19) or the job's own status. The result getters delegate to
 * readExtIdent without a null check, so they need a run in which job creation succeeded.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadECUExtendedIdentificationMOV31;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ausfuehrung des ReadECUExtendedIdentification-Jobs fuer den Motorelektronikverbund
 *
 */
public class ReadECUExtendedIdentificationMOV2000 extends
		EcuComAbstractSchedulerJob<IEcuComFramework, Boolean> implements IReadECUExtendedIdentificationMOV31
{
	private final static Log LOG = LogFactory.getLog(ReadECUExtendedIdentificationMOV2000.class);
	private String jobStatus;
	private int jobStatusCode = 0;
	/**
	 * Job created by the latest call to work. It is set back to null when creation fails, but it
	 * stays set after a failed selection, so the getters then still read from it.
	 */
	private IReadECUExtendedIdentification readExtIdent;

	// Execute-Sync-Parameter
	private String selectedVariantName;

	/**
	 * Der Standardkonstruktor der Klasse
	 */
	public ReadECUExtendedIdentificationMOV2000()
	{
		// Sets the status name from code 0 so that getJobStatus returns a value before the first
		// run.
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		readExtIdent = null;

		// Parameter
		selectedVariantName = "";
	}

	/**
	 * Gibt die Beschreibung des Jobs zurueck (kurzer Text mit Zweck des Jobs)
	 */
	@Override
	public String getDescription()
	{
		return "KWP2000-Job zum Lesen der erweiterten Steuerger\u00e4teidentifikation fuer den Motorelektronikverbund auf der K-Leitung";
	}

	/**
	 * Die Ausfuehrung des Jobs besteht in der Instantiierung des ReadECUExtendedIdentification-Jobs und Selektion des
	 * gesuchten Jobergebnisses ueber die eindeutige Variante des Steuergeraets
	 */
	@Override
	public Boolean work(IEcuComJobContext<IEcuComFramework> context)
			throws EcuComSchedulerJobException
	{
		jobStatusCode = 0;
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);

		// A null or empty name aborts with code 5 before the job is created.
		if (selectedVariantName == null || selectedVariantName.length() == 0)
		{
			LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
			jobStatusCode = 5;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
			return false;
		}

		try
		{
			readExtIdent = (IReadECUExtendedIdentification) context
					.createEcuComJob("ReadECUExtendedIdentification");
		}
		catch (EcuComException ex)
		{
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
					+ ex.getEcfErrorCodeDescription() + ">");
			LOG.error("createEcuComJobReadECUExtendedIdentificationfailed");
			
			// Drops any job left from an earlier run, so the getters cannot return that run's data
			// after this failure; they throw NullPointerException instead.
			readExtIdent = null;
			jobStatusCode = 3;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
			return false;
		}
		// Executes without a control parameter; the variant name is used only afterwards to choose
		// among the job's results.
		readExtIdent.executeSync();

		// Auswahl des fuer den aktuellen Kontext gueltigen Jobergebnisses
		if(readExtIdent.selectEcuComJobResultByName(selectedVariantName)) 
		{
			LOG.info("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> erfolgreich");
		}
		else
		{
			LOG.error("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> fehlgeschlagen");
			jobStatusCode = 19;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
			return false;
		}
		// A failed selection ends the run with code 19. Otherwise the result depends on the job's
		// own status code.
		jobStatusCode = readExtIdent.getJobStatusCode();
		jobStatus = readExtIdent.getJobStatus();

		LOG.info("jobStatus <" + jobStatus + ">");
		return (jobStatusCode == 0);
	}

	public void setExecuteSyncParameter(String mySelectedVariantName)
	{
		selectedVariantName = mySelectedVariantName;
	}

	public String getJobStatus()
	{
		return jobStatus;
	}

	public int getJobStatusCode()
	{
		return jobStatusCode;
	}

	/**
	 * Before any successful creation readExtIdent is null, so this call and every indexed getter
	 * below throw NullPointerException.
	 */
	public int getResultSets() 
	{
		return readExtIdent.getResultSets();
	}

	/**
	 * The index is passed on unchecked, so range handling is left to the delegated job.
	 */
	public String getCompanyIdentifier(int index)
	{
		return readExtIdent.getCompanyIdentifier(index);
	}

	public String getComponentCode(int index)
	{
		return readExtIdent.getComponentCode(index);
	}

	public String getFactoryNumber(int index)
	{
		return readExtIdent.getFactoryNumber(index);
	}

	public String getModificationState(int index)
	{
		return readExtIdent.getModificationState(index);
	}

	public String getProductionDate(int index)
	{
		return readExtIdent.getProductionDate(index);
	}

	public int getResponseFormat(int index)
	{
		return readExtIdent.getResponseFormat(index);
	}

	public String getTestBenchNumber(int index)
	{
		return readExtIdent.getTestBenchNumber(index);
	}
}
