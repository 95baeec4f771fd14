/*
 * Reads the ECU software version number by running the KWP2000 ReadSoftwareVersionNumber service
 * and copying each of its result sets into a local list. The job status takes the service status
 * code, and the result sets are copied only when that code is 0. The getters then read from that
 * list by index, so they show the outcome of the most recent executeSync call.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadSoftwareVersionNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <br>
 * The Job reads the software version number of the ECU.
 * 
 */

public class ReadSoftwareVersionNumber extends EcuComJobKWP2000 implements IReadSoftwareVersionNumber
{
	private static final Log LOG = LogFactory.getLog(ReadSoftwareVersionNumber.class);

	/**
	 * List of data sets
	 */
	private final class DataSoftwareVersionNumber
	{
		/** 
		 * Software version number
		 */
		private String softwareVersionNumber = null;		
	}

	/**
	 * All data sets
	 */
	private List<DataSoftwareVersionNumber> dataSoftwareVersionNumber = new ArrayList<DataSoftwareVersionNumber>();


	/**
	 * Constructor
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */
	protected ReadSoftwareVersionNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException
	{
		super(parentLogicalLink);
	}

	/**
	 * Implements execute of the job 'ReadSoftwareVersionNumber'.
	 */
	@Override
	public void executeSync()
	{
		if (JobLogger.isActive())
		{
			LOG.info("JOB: ReadSoftwareVersionNumber");
			LOG.info("   No Arguments");
		}
		
		// The list is cleared first so that a failed run leaves no result sets from an earlier
		// run.
		dataSoftwareVersionNumber.clear();

		// Create  the service 'ReadSoftwareVersionNumber'
		de.daldazo.ecf.services.kwp2000.ReadSoftwareVersionNumber readSoftwareVersionNumber = null;
		try
		{
			readSoftwareVersionNumber = (de.daldazo.ecf.services.kwp2000.ReadSoftwareVersionNumber)getLogicalLink().createEcuComService("ReadSoftwareVersionNumber");
		}
		catch (EcuComException ecuComException)
		{
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ecuComException.getMessage());
			LOG.error("Code = <" + ecuComException.getEcfErrorCode() + "> Beschreibung = <" + ecuComException.getEcfErrorCodeDescription() + ">");
			// Code 3 marks a service that could not be created, and the result list stays empty.
			setJobStatusCode(3);
			setJobStatus();
			return;
		}
		
		// Execute service
		readSoftwareVersionNumber.executeSync();		
		setJobStatusCode(readSoftwareVersionNumber.getServiceStatusCode());		
		if (readSoftwareVersionNumber.getServiceStatusCode() == 0)
		{					
			int nrows = readSoftwareVersionNumber.getResultSets();		
			for (int t = 0; t < nrows; t++)
			{
				DataSoftwareVersionNumber data = new DataSoftwareVersionNumber();
				// Before each version string is stored, its non-ASCII characters are replaced
				// using the code 0x3F.
				data.softwareVersionNumber = FrameworkUtils.replaceNonAsciiChars(readSoftwareVersionNumber.getSoftwareVersionNumber(t), 0x3F);
				dataSoftwareVersionNumber.add(data);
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
		return dataSoftwareVersionNumber.size();
	}



	/**
	 * Interface method Get 'SoftwareVersionNumber' of the job 'ReadSoftwareVersionNumber'.
	 */
	@JobResult
	public String getSoftwareVersionNumber( int resultSet )
	{
		// resultSet must lie between 0 and getResultSets() - 1, because ArrayList.get throws
		// IndexOutOfBoundsException for any other index.
		return dataSoftwareVersionNumber.get(resultSet).softwareVersionNumber;
	}
	
	/**
	 * Get true, if one or more data sets are available.
	 */
	@JobResult
	public int isAvailable()
	{
		// Returns 1 when at least one result set was stored and 0 otherwise, which includes the
		// case after a failed run.
		if (null == dataSoftwareVersionNumber || dataSoftwareVersionNumber.size() <= 0)
		{
			return 0;
		}
		else
		{
			return 1;
		}
	}

}
