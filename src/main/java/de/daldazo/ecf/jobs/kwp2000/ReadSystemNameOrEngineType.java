/*
 * Reads the ECU system name or engine type with the KWP2000 ReadSystemNameOrEngineType service and
 * keeps one entry for each result set it returns. executeSync empties the list, creates and runs
 * the service, copies the job status from the service status, and fills the list only when that
 * status is 0. getResultSets and getSystemNameOrEngineType then read that list, so they return
 * results only after executeSync has run.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadSystemNameOrEngineType;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <br>
 * Job to read the SystemNameOrEngineType.
 * 
 * 
 */
public class ReadSystemNameOrEngineType extends EcuComJobKWP2000 implements IReadSystemNameOrEngineType
{
	private static final Log LOG = LogFactory.getLog(ReadSystemNameOrEngineType.class);

	/**
	 * List of data sets
	 */
	private final class DataECUIdentSystemNameOrEngineType
	{
		/**
		 * System name or Engine Type
		 */
		private String SystemNameOrEngineType = null;
	}

	/**
	 * All data sets
	 */
	private List<DataECUIdentSystemNameOrEngineType> dataSystemNameOrEngineType = new ArrayList<DataECUIdentSystemNameOrEngineType>();


	/**
	 * Constructor
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */
	protected ReadSystemNameOrEngineType( EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException
	{
		super(parentLogicalLink);
	}

	/**
	 * Implements execute of the job 'ReadSystemNameOrEngineType'.
	 */
	@Override
	public void executeSync()
	{
		if (JobLogger.isActive())
		{
			LOG.info("JOB: ReadSystemNameOrEngineType");
			LOG.info("   No Arguments");
		}
		
		// The list is emptied on every run, so results never pile up across calls and a failed run
		// leaves none.
		dataSystemNameOrEngineType.clear();

		// Create the service 'ReadSystemNameOrEngineType'
		de.daldazo.ecf.services.kwp2000.ReadSystemNameOrEngineType readSystemNameOrEngineType = null;
		try
		{
			readSystemNameOrEngineType = (de.daldazo.ecf.services.kwp2000.ReadSystemNameOrEngineType)getLogicalLink().createEcuComService("ReadSystemNameOrEngineType");
		}
		catch (EcuComException ecuComException)
		{
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ecuComException.getMessage());
			LOG.error("Code = <" + ecuComException.getEcfErrorCode() + "> Beschreibung = <" + ecuComException.getEcfErrorCodeDescription() + ">");
			// A service that cannot be created ends the job with code 3 before anything is
			// executed.
			setJobStatusCode(3);
			setJobStatus();
			return;
		}
		
		// Execute service
		readSystemNameOrEngineType.executeSync();		
		setJobStatusCode(readSystemNameOrEngineType.getServiceStatusCode());		
		if (readSystemNameOrEngineType.getServiceStatusCode() == 0)
		{					
			int nrows = readSystemNameOrEngineType.getResultSets();		
			for (int t = 0; t < nrows; t++)
			{
				DataECUIdentSystemNameOrEngineType data = new DataECUIdentSystemNameOrEngineType();
				// The strings are stored exactly as the service returns them, with no character
				// replacement.
				data.SystemNameOrEngineType = readSystemNameOrEngineType.getSystemNameOrEngineType(t);				
				dataSystemNameOrEngineType.add(data);
			}
		}
		setJobStatus();
	}


	/**
	 * Get the number of available result sets.
	 */
	@Override
	public int getResultSets()
	{
		return dataSystemNameOrEngineType.size();
	}



	/**
	 * Interface method Get 'SystemNameOrEngineType' of the job 'ReadSystemNameOrEngineType'.
	 */
	@Override
	@JobResult
	public String getSystemNameOrEngineType( int resultSet )
	{
		// Valid indices run from 0 to getResultSets() - 1, and any other index makes ArrayList.get
		// throw IndexOutOfBoundsException.
		return dataSystemNameOrEngineType.get(resultSet).SystemNameOrEngineType;
	}	
}
