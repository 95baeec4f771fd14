/*
 * Runs the ReadDTCSAE job on every gateway context given to work and exposes the fault memory
 * result of the one context whose first ODX variant name equals the configured variant. Callers
 * supply the control string and the variant name through setExecuteSyncParameter before calling
 * work. work resets its state, then creates one job per context and executes it synchronously with
 * the control string, keeping the matching job in selectedReadDtcJob. jobStatus and jobStatusCode
 * end up holding either a local code (6, 3 or 19) or the selected job's own status. The result
 * getters delegate to the selected job, so they only return data after a run that selected one.
 */
package de.daldazo.ecf.scheduler.jobs.kwp2000;

import de.daldazo.smardlang.corpext.ecucom.framework.IEcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComSchedulerJobException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadDTCBase;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.EcuComAbstractMultipleSchedulerJob;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.IEcuComJobContext;
import de.daldazo.smardlang.corpext.ecucom.framework.scheduler.jobs.kwp2000.IReadDTCSAEMOV31;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Aggregation von SAE-Fehlerspeicherauslesejobs auf allen Gateway-Kontexten fuer den Motorelektronikverbund
 *
 */
public class ReadDTCSAEMOV6000 extends EcuComAbstractMultipleSchedulerJob<IEcuComFramework, Boolean> implements
		IReadDTCSAEMOV31
{
	private final static Log LOG = LogFactory.getLog(ReadDTCSAEMOV6000.class);
	/**
	 * Readable name for jobStatusCode, either taken from EcuComErrors.getErrorName or copied from
	 * the selected job, so the two fields always change together.
	 */
	private String jobStatus;
	private int jobStatusCode = 0;
	/**
	 * Job of the context whose first variant name matched in the current run; it is null until
	 * such a match occurs.
	 */
	private IReadDTCBase selectedReadDtcJob;

	// Execute-Sync-Parameter
	private String control;
	/**
	 * Empty by default, so work fails with code 6 until setExecuteSyncParameter supplies a name.
	 */
	private String selectedVariantName;

	/**
	 * Der Standardkonstruktor der Klasse
	 */
	public ReadDTCSAEMOV6000()
	{
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		selectedReadDtcJob = null;

		// Parameter
		control = "";
		selectedVariantName = "";
	}

	/**
	 * Gibt die Beschreibung des Jobs zurueck (kurzer Text mit Zweck des Jobs)
	 */
	public String getDescription()
	{
		return "KWP2000-Job zum Auslesen des Fehlerspeicherinhalts SAE fuer den Motorelektronikverbund auf TP2.0 (CAN)";
	}

	/**
	 * Die Ausfuehrung des Jobs besteht in der Instantiierung der ReadDTCSAE-Jobs fuer alle Gateways, Ausfuehrung der
	 * Jobs in den jeweiligen Gateway-Kontexten und Selektion des gesuchten Jobergebnisses ueber die eindeutige Variante
	 * des Gatewaysteuergeraets
	 */
	@Override
	public Boolean work(List<IEcuComJobContext<IEcuComFramework>> contextList) throws EcuComSchedulerJobException
	{
		// Reset at the start of every run so that a previous run's status and selected job do not
		// carry over into this one.
		jobStatusCode = 0;
		jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		selectedReadDtcJob = null;

		// Null and empty both count as missing, and the check runs before any context is touched.
		if (selectedVariantName == null || selectedVariantName.length() == 0)
		{
			LOG.error("Aufrufparameter zur Jobergebnisauswahl ist nicht gesetzt");
			jobStatusCode = 6;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
			return false;
		}

		for (IEcuComJobContext<IEcuComFramework> context : contextList)
		{

			IReadDTCBase readDtcJob = null;

			try
			{
				// A new job instance is created for each context, so each context executes and
				// keeps its own result.
				readDtcJob = (IReadDTCBase) context.createEcuComJob("ReadDTCSAE");
			}
			catch (EcuComException ex)
			{
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
				LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription()
						+ ">");
				LOG.error("createEcuComJobReadDTCSAEfailed");

				// A creation failure in any context aborts the whole run at once with code 3, and
				// later contexts are not processed.
				jobStatusCode = 3;
				jobStatus = EcuComErrors.getErrorName(jobStatusCode);
				return false;
			}
			// Every context's job executes whether or not it matches, because the selection is
			// made only after execution.
			readDtcJob.executeSync(control);

			// Auswahl des fuer den aktuellen Kontext gueltigen Jobergebnisses
			if (context.getOdxVariantNames().get(0).equals(selectedVariantName))
				selectedReadDtcJob = readDtcJob;
		}

		// Ends with code 19 when no context matched, which includes an empty context list. If
		// several contexts match, the last one in list order is kept, because each later match
		// overwrites the field.
		if (selectedReadDtcJob == null)
		{
			LOG.error("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> fehlgeschlagen");
			jobStatusCode = 19;
			jobStatus = EcuComErrors.getErrorName(jobStatusCode);
		}
		else
		{
			LOG.info("Ergebnisauswahl fuer Variante <" + selectedVariantName + "> erfolgreich");
			// On a match the selected job's own status is adopted, so work returns true only when
			// that job reported code 0.
			jobStatusCode = selectedReadDtcJob.getJobStatusCode();
			jobStatus = selectedReadDtcJob.getJobStatus();
		}
		LOG.info("jobStatus <" + jobStatus + ">");
		return (jobStatusCode == 0);
	}

	public void setExecuteSyncParameter(String myControl, String mySelectedVariantName)
	{
		control = myControl;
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
	 * Returns 0 instead of throwing when nothing is selected, so a caller's loop over the result
	 * sets runs zero times.
	 */
	public int getResultSets()
	{
		if (selectedReadDtcJob != null)
		{
			return selectedReadDtcJob.getResultSets();
		}
		return 0;
	}

	public int getCode(int index)
	{
		if (selectedReadDtcJob != null)
		{
			return selectedReadDtcJob.getCode(index);
		}
		else
		{
			// Without a selected job every index counts as missing; for example, getCode(0) after
			// a run that ended with code 19 throws.
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public int getType1Value(int index)
	{
		if (selectedReadDtcJob != null)
		{
			return selectedReadDtcJob.getType1Value(index);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public int getType2Value(int index)
	{
		if (selectedReadDtcJob != null)
		{
			return selectedReadDtcJob.getType2Value(index);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public List<IMeasurementValue> getMeasurementValueList(int index)
	{
		if (selectedReadDtcJob != null)
		{
			return selectedReadDtcJob.getMeasurementValueList(index);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	/**
	 * Returns the per-record count from the selected job; unlike getResultSets(), it throws
	 * instead of returning 0 when nothing is selected.
	 */
	public int getResultSets(int index)
	{
		if (selectedReadDtcJob != null)
		{
			return selectedReadDtcJob.getResultSets(index);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + index + "> nicht vorhanden.");
		}
	}

	public IMeasurementValue getMeasurementValue(int indexDTC, int indexMeasurementValue)
	{
		if (selectedReadDtcJob != null)
		{
			return selectedReadDtcJob.getMeasurementValue(indexDTC, indexMeasurementValue);
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <" + indexDTC + "> nicht vorhanden.");
		}
	}
}
