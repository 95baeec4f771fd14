/*
 * Runs the ReadECUIdentification job in a single context and exposes system identification,
 * coding, flashability and fingerprint data for the configured variant. setExecuteSyncParameter
 * supplies the control string and the variant name, which work needs before it runs. work creates
 * the job, executes it synchronously with the control string, selects the job's result by variant
 * name and then copies the job's status. jobStatus and jobStatusCode hold either a local code (6,
 * 3 or 19) or the job's status. The data getters delegate to readEcuIdent without a null check, so
 * they require a run in which job creation succeeded.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.fingerprint.IFingerprint;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadECUIdentificationMOV31;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ausfuehrung des ReadECUIdentification-Jobs fuer den Motorelektronikverbund
 *
 */
public class ReadECUIdentificationMOV2000 extends
		EcuComAbstractSchedulerJob<IEcuComFramework, Boolean> implements IReadECUIdentificationMOV31
{
	private final static Log LOG = LogFactory.getLog(ReadECUIdentificationMOV2000.class);
	private String jobStatus;
	private int jobStatusCode = 0;
	/**
	 * Job created by the latest call to work. It is reset to null when creation fails and stays
	 * set after a failed selection.
	 */
	private IReadECUIdentification readEcuIdent;

	// Execute-Sync-Parameter
	private String control;
	/**
	 * Empty by default, so work returns false with code 6 until a name is supplied.
	 */
	private String selectedVariantName;

	/**
	 * Der Standardkonstruktor der Klasse
	 */
	public ReadECUIdentificationMOV2000()
	{
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		readEcuIdent = null;

		// Parameter
		control = "";
		// Empty control string until setExecuteSyncParameter is called; it is passed unchanged to
		// executeSync.
		selectedVariantName = "";
	}

	/**
	 * Gibt die Beschreibung des Jobs zurueck (kurzer Text mit Zweck des Jobs)
	 */
	@Override
	public String getDescription()
	{
		return "KWP2000-Job zum Lesen der Systemidentifikation fuer den Motorelektronikverbund auf der K-Leitung";
	}

	/**
	 * Die Ausfuehrung des Jobs besteht in der Instantiierung des ReadECUIdentification-Jobs und Selektion des
	 * gesuchten Jobergebnisses ueber die eindeutige Variante des Steuergeraets
	 */
	@Override
	public Boolean work(IEcuComJobContext<IEcuComFramework> context)
			throws EcuComSchedulerJobException
	{
		jobStatusCode = 0;
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);

		// A null or empty name stops the run with code 6 before the job is created.
		if (selectedVariantName == null || selectedVariantName.length() == 0)
		{
			LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
			jobStatusCode = 6;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
			return false;
		}

		try
		{
			readEcuIdent = (IReadECUIdentification) context
					.createEcuComJob("ReadECUIdentification");
		}
		catch (EcuComException ex)
		{
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
					+ ex.getEcfErrorCodeDescription() + ">");
			LOG.error("createEcuComJobReadECUIdentificationfailed");
			
			// Discards any job from an earlier run so that getters do not return its data after
			// this failure; they then throw NullPointerException.
			readEcuIdent = null;
			jobStatusCode = 3;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
			return false;
		}
		// The control string is used only for execution, while selectedVariantName is used
		// afterwards to choose the result.
		readEcuIdent.executeSync(control);

		// Auswahl des fuer den aktuellen Kontext gueltigen Jobergebnisses
		if(readEcuIdent.selectEcuComJobResultByName(selectedVariantName)) 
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
		jobStatusCode = readEcuIdent.getJobStatusCode();
		jobStatus = readEcuIdent.getJobStatus();
		
		LOG.info("jobStatus <" + jobStatus + ">");
		return (jobStatusCode == 0);
	}

	public void setExecuteSyncParameter(String myControl, String mySelectedVariantName)
	{
		control = myControl;
		selectedVariantName = mySelectedVariantName;
	}
	
	/**
	 * Before a successful creation readEcuIdent is null, so this getter and the others below throw
	 * NullPointerException.
	 */
	public int getCodingTable(int index)
	{
		return readEcuIdent.getCodingTable(index);
	}

	public String getCodingValue(int index)
	{
		return  readEcuIdent.getCodingValue(index);
	}

	public int getCodingValueMax(int index)
	{
		return  readEcuIdent.getCodingValueMax(index);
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
	 * Delegates to getPartNumberSW, so the part number returned here is the job's software part
	 * number.
	 */
	public String getPartNumber(int index)
	{
		return readEcuIdent.getPartNumberSW(index);
	}

	public int getResultSets() 
	{
		// Count taken from the job; an index passed to the other getters is forwarded without a
		// range check.
		return readEcuIdent.getResultSets();
	}

	public String getSystemIdentification(int index)
	{
		return readEcuIdent.getSystemIdentification(index);
	}

	public boolean isFlashable(int index)
	{
		return readEcuIdent.isFlashable(index);
	}
	
	public boolean isInCompound(int index)
	{
		return readEcuIdent.isInCompound(index);
	}

	public IFingerprint getFingerprint(int index)
	{
		return readEcuIdent.getFingerprint(index);
	}

}
