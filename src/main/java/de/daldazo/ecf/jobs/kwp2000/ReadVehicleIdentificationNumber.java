/*
 * Reads the vehicle identification number by one of two paths, chosen by the availability flag
 * that CheckService22Availability leaves on the logical link. With flag 0 it runs the dedicated
 * KWP2000 ReadVehicleIdentificationNumber service and copies every result set. With flag 1 it
 * sends ReadDataById with identifier bytes 0xF1 0x90 and turns the response into one text entry.
 * The job status follows whichever read service ran, and the collected entries are read back
 * through getResultSets and getVehicleIdentificationNumber.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.CheckService22Availability;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVehicleIdentificationNumber;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <br>
 * Job to read the vehicle identification number.
 * 
 *  
 */
public class ReadVehicleIdentificationNumber  extends EcuComJobKWP2000 implements IReadVehicleIdentificationNumber
{
	private static final Log LOG = LogFactory.getLog(ReadVehicleIdentificationNumber.class);

	/**
	 * List of data sets
	 */
	private final class DataVehicleIdentificationNumber
	{
		/**
		 * Vehicle Identification Number
		 */
		private String vehicleIdentificationNumber = null;
	}

	/**
	 * All data sets
	 */
	private final List<DataVehicleIdentificationNumber> dataVehicleIdentificationNumber = new ArrayList<DataVehicleIdentificationNumber>();

	/**
	 * Constructor
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */
	protected ReadVehicleIdentificationNumber(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException
	{
		super(parentLogicalLink);
	}


	/**
	 * Implements execute of the job 'ReadVehicleIdentificationNumber'.
	 */
	@Override
	public void executeSync()
	{
		if (JobLogger.isActive())
		{
			LOG.info("JOB: ReadVehicleIdentificationNumber");
			LOG.info("   No Arguments");
		}

		// The status and the results are reset together, so a run that reads nothing ends with
		// code 0 and no result sets.
		setJobStatusCode(0);
		dataVehicleIdentificationNumber.clear();
		
		CheckService22Availability checkService22 = null;
		try
		{
			checkService22 = (CheckService22Availability)getLogicalLink().createEcuComService("CheckService22Availability");
		}
		catch (EcuComException ex)
		{
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
			LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}
		
		// The check runs only for its effect on the link's flag, and its own status code is not
		// copied to the job.
		checkService22.executeSync();
		// The flag is read after the check has executed; for any value other than 0 or 1, neither
		// read runs and the job ends with code 0 and an empty list.
		if (getLogicalLink().getS22().getService22x114() == 0)
		{			
			de.daldazo.ecf.services.kwp2000.ReadVehicleIdentificationNumber readVehicleIdentityNumber = null;
			try
			{
			 readVehicleIdentityNumber = (de.daldazo.ecf.services.kwp2000.ReadVehicleIdentificationNumber)getLogicalLink().createEcuComService("ReadVehicleIdentificationNumber");
			}
			catch (EcuComException e1)
			{
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e1.getMessage());
				LOG.error("Code = <" + e1.getEcfErrorCode() + "> Beschreibung = <" + e1.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			
			readVehicleIdentityNumber.executeSync();
			setJobStatusCode(readVehicleIdentityNumber.getServiceStatusCode());			
			if (readVehicleIdentityNumber.getServiceStatusCode() == 0)
			{				
				int nrows = readVehicleIdentityNumber.getResultSets();		
				// Each result set of the dedicated service becomes one entry, stored unchanged.
				for (int t = 0; t < nrows; t++)
				{
					DataVehicleIdentificationNumber data = new DataVehicleIdentificationNumber();
					data.vehicleIdentificationNumber = readVehicleIdentityNumber.getVehicleIdentificationNumber(t);
					dataVehicleIdentificationNumber.add(data);
				}
			}
		}
		else if (getLogicalLink().getS22().getService22x114() == 1)
		{
			// This is the identifier passed to ReadDataById, and this path always produces a
			// single entry rather than several result sets.
			byte [] s22id = {(byte)0xF1, (byte)0x90};
			// Create the service
			ReadDataById readDataById = null;
			try
			{
				readDataById = (de.daldazo.ecf.services.kwp2000.ReadDataById)getLogicalLink().createEcuComService("ReadDataById");
			}
			catch (EcuComException ecuComException)
			{
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ecuComException.getMessage());
				LOG.error("Code = <" + ecuComException.getEcfErrorCode() + "> Beschreibung = <" + ecuComException.getEcfErrorCodeDescription() + ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}

			// Execute service.
			readDataById.executeSync( s22id);
			setJobStatusCode(readDataById.getServiceStatusCode());		
			if (readDataById.getServiceStatusCode() == 0)
			{
				byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();
				if(respMsgBytes == null)
				{
					// A missing collected response despite a service code of 0 is reported as job
					// code 11, and no entry is added.
					setJobStatusCode(11);
				}
				else
				{
					DataVehicleIdentificationNumber dataResultSet = new DataVehicleIdentificationNumber();
					// The bytes left after dataerase with offset 0 and count 3 become the VIN
					// text, with non-ASCII bytes over their whole length replaced using the code
					// 0x3F.
					byte[] databuff = FrameworkUtils.dataerase(respMsgBytes, 0, 3);
                    int length = databuff.length;
                    databuff = FrameworkUtils.replaceNonAsciiChars(databuff, 0x3F, 0, length);
	                // new String decodes the bytes with the platform default charset.
	                dataResultSet.vehicleIdentificationNumber = new String(databuff);
	                dataVehicleIdentificationNumber.add(dataResultSet);
				}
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
		return dataVehicleIdentificationNumber.size();
	}


	/**
	 * Interface method Get 'VehicleIdentificationNumber' of the job 'ReadVehicleIdentificationNumber'.
	 */
	@Override
	@JobResult
	public String getVehicleIdentificationNumber( int resultSet )
	{
		// Indices from 0 to getResultSets() - 1 are valid; the ReadDataById path yields at most
		// one entry, so only index 0 works there.
		return dataVehicleIdentificationNumber.get(resultSet).vehicleIdentificationNumber;
	}
}
