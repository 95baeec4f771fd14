/*
 * Runs the ReadECUExtendedIdentification job on every gateway context given to work and exposes
 * the identification data of the context whose first ODX variant name equals the configured
 * variant. setExecuteSyncParameter must supply that name before work is called. work resets its
 * state, then creates one job per context and executes it synchronously without parameters,
 * keeping the matching job in selectedReadExtIdent. jobStatus and jobStatusCode end up holding
 * either a local code (6, 3 or 19) or the selected job's own status. The indexed getters delegate
 * to the selected job and throw IndexOutOfBoundsException when none is selected, while
 * getResultSets returns 0 in that case.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadECUExtendedIdentificationMOV31;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Aggregation von ReadECUExtendedIdentification-Jobs auf allen Gateway-Kontexten fuer den Motorelektronikverbund
 *
 */
public class ReadECUExtendedIdentificationMOV6000 extends
		EcuComAbstractMultipleSchedulerJob<IEcuComFramework, Boolean> implements
		IReadECUExtendedIdentificationMOV31
{
	private final static Log LOG = LogFactory.getLog(ReadECUExtendedIdentificationMOV6000.class);
	/**
	 * Readable name for jobStatusCode, either produced by EcuComErrors.getErrorName or copied from
	 * the selected job.
	 */
	private String jobStatus;
	private int jobStatusCode = 0;
	/**
	 * Job whose context matched during the current run; it is null until a match occurs.
	 */
	private IReadECUExtendedIdentification selectedReadExtIdent;

	// Execute-Sync-Parameter
	private String selectedVariantName;

	/**
	 * Der Standardkonstruktor der Klasse
	 */
	public ReadECUExtendedIdentificationMOV6000()
	{
		// Sets the status name from code 0 so that getJobStatus returns a value before the first
		// run.
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		selectedReadExtIdent = null;

		// Parameter
		selectedVariantName = "";
	}

	/**
	 * Gibt die Beschreibung des Jobs zurueck (kurzer Text mit Zweck des Jobs)
	 */
	public String getDescription()
	{
		return "KWP2000-Job zum Lesen der erweiterten Steuerger\u00e4teidentifikation fuer den Motorelektronikverbund auf TP2.0 (CAN)";
	}

	/**
	 * Die Ausfuehrung des Jobs besteht in der Instantiierung der ReadECUExtendedIdentification-Jobs fuer alle 
	 * Gateways, Ausfuehrung der Jobs in den jeweiligen Gateway-Kontexten und Selektion des gesuchten Jobergebnisses ueber
	 * die eindeutige Variante des Gatewaysteuergeraets
	 */
	@Override
	public Boolean work(List<IEcuComJobContext<IEcuComFramework>> contextList)
			throws EcuComSchedulerJobException
	{
		jobStatusCode = 0;
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		// Cleared on each run so that a result from an earlier run is not returned if this run
		// finds no match.
		selectedReadExtIdent = null;
		
		// A null or empty name aborts with code 6 before any job is created.
		if (selectedVariantName == null || selectedVariantName.length() == 0)
		{
			LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
			jobStatusCode = 6;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
			return false;
		}

		for (IEcuComJobContext<IEcuComFramework> context : contextList)
		{
			IReadECUExtendedIdentification readExtIdent = null;
	
			try
			{
				// Each context gets its own job instance, so the results of different gateways
				// stay apart.
				readExtIdent = (IReadECUExtendedIdentification) context
						.createEcuComJob("ReadECUExtendedIdentification");
			}
			catch (EcuComException ex)
			{
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
				LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
						+ ex.getEcfErrorCodeDescription() + ">");
				LOG.error("createEcuComJobReadECUExtendedIdentificationfailed");
				
				// A creation failure in any context stops the loop at once with code 3, and the
				// remaining contexts are skipped.
				jobStatusCode = 3;
				jobStatus = EcuComErrors.getErrorName(jobStatusCode);
				return false;
			}
			// Every job executes before the match test, so non-matching contexts are queried as
			// well.
			readExtIdent.executeSync();
		
			// Auswahl des fuer den aktuellen Kontext gueltigen Jobergebnisses
			if(context.getOdxVariantNames().get(0).equals(selectedVariantName)) 
			{
				selectedReadExtIdent = readExtIdent;
			}
		}
		
		// Code 19 covers both an empty context list and a list in which no context's first variant
		// name matched. When more than one context matches, the last one wins.
		if(selectedReadExtIdent == null)
		{
			LOG.error("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> fehlgeschlagen");
			jobStatusCode = 19;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		}
		else
		{
			LOG.info("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> erfolgreich");
			// Adopts the selected job's status, so work returns true only when that job itself
			// ended with code 0.
			jobStatusCode = selectedReadExtIdent.getJobStatusCode();
			jobStatus = selectedReadExtIdent.getJobStatus();
		}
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
	 * Returns 0 when nothing is selected, so callers can check for results without catching an
	 * exception.
	 */
	public int getResultSets() 
	{
		if(selectedReadExtIdent != null)
		{
			return selectedReadExtIdent.getResultSets();
		}
		return 0;
	}

	public String getCompanyIdentifier(int index)
	{
		if(selectedReadExtIdent != null)
		{
			return selectedReadExtIdent.getCompanyIdentifier(index);
		}
		else
		{
			// Thrown for any index when nothing is selected; for example, getCompanyIdentifier(0)
			// after a code 19 run throws. The same rule applies to each getter below.
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getComponentCode(int index)
	{
		if(selectedReadExtIdent != null)
		{
			return selectedReadExtIdent.getComponentCode(index);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getFactoryNumber(int index)
	{
		if(selectedReadExtIdent != null)
		{
			return selectedReadExtIdent.getFactoryNumber(index);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getModificationState(int index)
	{
		if(selectedReadExtIdent != null)
		{
			return selectedReadExtIdent.getModificationState(index);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getProductionDate(int index)
	{
		if(selectedReadExtIdent != null)
		{
			return selectedReadExtIdent.getProductionDate(index);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public int getResponseFormat(int index)
	{
		if(selectedReadExtIdent != null)
		{
			return selectedReadExtIdent.getResponseFormat(index);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public String getTestBenchNumber(int index)
	{
		if(selectedReadExtIdent != null)
		{
			return selectedReadExtIdent.getTestBenchNumber(index);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}
}
