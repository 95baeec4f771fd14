/*
 * Reads the extended identification of a KWP2000 ECU and keeps the decoded fields for each ECU
 * variant. executeSyncInternal resets the job and, unless told to skip it, first runs the
 * CheckService22Availability service. It then reads getS22().getService22x114() on the logical
 * link: 0 runs service 1A, 1 runs three ReadDataById requests, and any other value runs neither.
 * Both paths build a map from variant name to EcuComJobResult, hand it to the base class and
 * select index 0. The getters then read data sets from the selected result, so they only return
 * data after a run.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.internal.DataReadExtendedECUIdent;
import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.CheckService22Availability;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadECUExtendedIdentification extends EcuComJobKWP2000Generic<DataReadExtendedECUIdent> implements IReadECUExtendedIdentification
{

	/**
	 * Commons Logging logger shared by all instances; used for the job trace and for exceptions
	 * raised while creating services.
	 */
	private static final Log LOG = LogFactory.getLog(ReadECUExtendedIdentification.class);

	/*
	 * reference to the service 1A used by this job
	 */
	private de.daldazo.ecf.services.kwp2000.ReadECUExtendedIdentification readECUExtIdent;
	
	/*
	 * constructor of this job
	 */
	protected ReadECUExtendedIdentification(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException
	{
		// Only passes the link to the base class; getLogicalLink later supplies the service
		// factory and the S22 flag.
		super(parentLogicalLink);
	}

	/*
	 * converts an integer into a two byte array used to send request id's to ecu
	 */
	private byte[] getByteArray(int value)
	{
		// Splits the low 16 bits big-endian, so 0xf18c gives {0xF1, 0x8C}; bits above 16 are
		// dropped by the byte casts.
		byte[] result = new byte[2];

		result[0] = (byte) (value >> 8);
		result[1] = (byte) value;

		return result;
	}

	/*
	 * using Service 22 to read the ecu
	 */
	private void doService22()
	{
		ReadDataById readDataById;
		try
		{
			// If the service cannot be created, status 3 is set and the method returns before any
			// request, so no job results are stored.
			readDataById = (ReadDataById) getLogicalLink().createEcuComService("ReadDataById");
		} catch (EcuComException e)
		{
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		/* read Component Code */
		readDataById.executeSync(getByteArray(0xf18c));

		// Built in the first pass only; the later passes look up and update these same entries by
		// variant name instead of creating new ones.
		HashMap<String, EcuComJobResult<DataReadExtendedECUIdent>> ecuComJobResults = new HashMap<String, EcuComJobResult<DataReadExtendedECUIdent>>();
		// Registered before the loop because the loop bound comes from getEcuComJobResultCount,
		// which is read right after this call.
		setEcuComJobResultVariantNames(readDataById.getEcuComServiceResultVariantNames());

		for (int i = 0; i < this.getEcuComJobResultCount(); i++)
		{
			EcuComJobResult<DataReadExtendedECUIdent> ecuComJobResult = new EcuComJobResult<DataReadExtendedECUIdent>();
			readDataById.selectEcuComServiceResultByIndex(i);

			/* select result*/
			String selectedVariant = readDataById.getSelectedVariantName();
			ecuComJobResult.setVariantName(selectedVariant);
			// Each variant starts with its own service status, and only status 0 leads to parsing
			// of the response.
			ecuComJobResult.setJobStatusCode(readDataById.getServiceStatusCode());

			List<DataReadExtendedECUIdent> dataReadExtendedECUIdent = new ArrayList<DataReadExtendedECUIdent>();
			
			/* process result if status is OK */
			if (ecuComJobResult.getJobStatusCode() == 0)
			{
				byte[] respMsgBytes = readDataById.getSelectedEcuResponseMessageBytes();
				// A null response despite status 0 is marked 11 here, 12 in the second pass and 13
				// in the third, so the code shows which request lacked data.
				if (respMsgBytes == null)
				{
					ecuComJobResult.setJobStatusCode(11);
				} else
				{
					DataReadExtendedECUIdent dataSet = new DataReadExtendedECUIdent();
										
					/* extract data */
					byte[] databuff = FrameworkUtils.dataerase(respMsgBytes,0,3);
					// The bytes that dataerase leaves are cleaned over their whole length, so any
					// non-ASCII byte becomes '?' before the String is built.
					int length = databuff.length;
					databuff = FrameworkUtils.replaceNonAsciiChars(databuff,'?', 0, length);
										
					// Format 1 marks a data set that so far holds only the component code; the
					// later passes raise it to 2.
					dataSet.setResponseFormat(1);
					dataSet.setComponentCode(new String(databuff));
						
					// A variant with usable data gets exactly one data set; a failed variant keeps
					// an empty list, which the later passes use to skip it.
					dataReadExtendedECUIdent.add(dataSet);
				}
			}
			ecuComJobResult.setJobResults(dataReadExtendedECUIdent);
			ecuComJobResults.put(selectedVariant, ecuComJobResult);
		} 
		// The map goes to the base class before selection; if index 0 cannot be selected, the job
		// status falls back to the service status.
		setEcuComJobResults(ecuComJobResults);	

		/* select first node */
		if (!this.selectEcuComJobResultByIndex(0))
		{
			setJobStatusCode(readDataById.getServiceStatusCode());
			setJobStatus();
		}

		// The second request is sent only while the job status is still 0, so a failure at
		// creation or selection stops the chain here.
		if (getJobStatusCode() == 0)
		{
			/* read Modification Status */
			readDataById.executeSync(getByteArray(0xf17e));

			for (int i = 0; i < this.getEcuComJobResultCount(); i++)
			{
				readDataById.selectEcuComServiceResultByIndex(i);

				/* select result*/				
				String selectedVariant = readDataById.getSelectedVariantName();
				// The entry comes from the first pass, matched by the variant name this request
				// reports.
				EcuComJobResult<DataReadExtendedECUIdent> ecuComJobResult = ecuComJobResults.get(selectedVariant);
				// Variants that got no component code are skipped, so they keep their first-pass
				// status and empty list.
				if (ecuComJobResult.getJobResults().isEmpty())
				{
					continue;
				}
				// Overwrites the first-pass status: a variant whose component code was read but
				// whose modification read fails ends non-zero while keeping its format 1 data set.
				ecuComJobResult.setJobStatusCode(readDataById.getServiceStatusCode());
				
				List<DataReadExtendedECUIdent> dataReadExtendedECUIdent = ecuComJobResult.getJobResults();
				// The single data set created in the first pass is filled in place, so fields from
				// earlier passes are kept.
				DataReadExtendedECUIdent dataSet = dataReadExtendedECUIdent.get(0);
				
				/* process result if status is OK */				
				if (ecuComJobResult.getJobStatusCode() == 0)
				{
					byte[] respMsgBytes = readDataById.getSelectedEcuResponseMessageBytes();
					
					if (respMsgBytes == null)
					{
						ecuComJobResult.setJobStatusCode(12);
					} else
					{
						/* extract data */
						byte[] databuff = FrameworkUtils.dataerase(respMsgBytes,0,3);
						int length = databuff.length;
						databuff = FrameworkUtils.replaceNonAsciiChars(databuff,'?', 0, length);
						
						// Format 2 marks a data set that now holds more than the component code.
						dataSet.setResponseFormat(2);
						dataSet.setModificationState(new String(databuff));
						
						dataReadExtendedECUIdent.set(0,dataSet);
					}
				}
				ecuComJobResult.setJobResults(dataReadExtendedECUIdent);
				ecuComJobResults.put(selectedVariant, ecuComJobResult);				
			}
			// Stored again and re-selected, so the third pass starts from the updated map and the
			// status check below sees any selection failure.
			setEcuComJobResults(ecuComJobResults);	
						
			/* select first node */
			if (!this.selectEcuComJobResultByIndex(0))
			{
				setJobStatusCode(readDataById.getServiceStatusCode());
				setJobStatus();
			}
		}

		// The third request also depends on status 0 after the second pass.
		if (getJobStatusCode() == 0)
		{
			/* read Company Identifier, Production Date, Test Bench Number and Factory Number */
			readDataById.executeSync(getByteArray(0xf17c));

			for (int i = 0; i < this.getEcuComJobResultCount(); i++)
			{
				readDataById.selectEcuComServiceResultByIndex(i);

				/* select result*/				
				String selectedVariant = readDataById.getSelectedVariantName();
				EcuComJobResult<DataReadExtendedECUIdent> ecuComJobResult = ecuComJobResults.get(selectedVariant);
				if (ecuComJobResult.getJobResults().isEmpty())
				{
					continue;
				}
				ecuComJobResult.setJobStatusCode(readDataById.getServiceStatusCode());
				
				List<DataReadExtendedECUIdent> dataReadExtendedECUIdent = ecuComJobResult.getJobResults();
				DataReadExtendedECUIdent dataSet = dataReadExtendedECUIdent.get(0);
				
				/* process result if status is OK */				
				if (ecuComJobResult.getJobStatusCode() == 0)
				{
					byte[] respMsgBytes = readDataById.getSelectedEcuResponseMessageBytes();
					
					if (respMsgBytes == null)
					{
						ecuComJobResult.setJobStatusCode(13);
					} else
					{
						/* extract data */
						byte[] databuff = FrameworkUtils.dataerase(respMsgBytes,0,3);
						
						dataSet.setResponseFormat(2);
						// Offsets: bytes 0 to 6 give the company (7 bytes), 7 to 14 the production
						// date (8), 15 to 18 the test bench (4), and 19 to 22 the factory number
						// (4), 23 bytes in all.
						String s = new String(FrameworkUtils.datacopy(databuff,0,7));
						dataSet.setCompanyIdentifier(s);
						
						s = new String(FrameworkUtils.datacopy(databuff,7,8));
						dataSet.setProductionDate(s);
						
						s = new String(FrameworkUtils.datacopy(databuff,15,4));
						dataSet.setTestBenchNumber(s);
						
						s = new String(FrameworkUtils.datacopy(databuff,19,4));				
						dataSet.setFactoryNumber(s);
						
						dataReadExtendedECUIdent.set(0,dataSet);
					}
				}
				ecuComJobResult.setJobResults(dataReadExtendedECUIdent);
				ecuComJobResults.put(selectedVariant, ecuComJobResult);				
			}
			setEcuComJobResults(ecuComJobResults);	
		}
		
		// This last selection runs even when the second or third pass was skipped, so a selection
		// failure still updates the job status.
		if (!this.selectEcuComJobResultByIndex(0))
		{
			setJobStatusCode(readDataById.getServiceStatusCode());
			setJobStatus();
		}
	}

	/*
	 * using Service 1A to read the ecu
	 */
	private void doService1A()
	{
		try
		{
			// The created service is kept in the field because processEcuResponses1A reads its
			// results after executeSync.
			readECUExtIdent = (de.daldazo.ecf.services.kwp2000.ReadECUExtendedIdentification) getLogicalLink()
					.createEcuComService("ReadECUExtendedIdentification");
		} catch (EcuComException e)
		{
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			// Same failure handling as in the service 22 path: status 3 and no results.
			setJobStatusCode(3);
			setJobStatus();
			return;
		}

		readECUExtIdent.executeSync();

		// Processing must follow executeSync, since it reads variant names and result sets from
		// the service.
		processEcuResponses1A();

		// Selecting index 0 makes the first variant's result the one the getters read.
		if (!this.selectEcuComJobResultByIndex(0))
		{
			setJobStatusCode(readECUExtIdent.getServiceStatusCode());
			setJobStatus();
		}
	}

	/*
	 * processing ecu responses of Service 1A
	 */
	private void processEcuResponses1A()
	{
		// Unlike the service 22 path, every field comes from one response, so the map is built in
		// a single pass.
		HashMap<String, EcuComJobResult<DataReadExtendedECUIdent>> ecuComJobResults = new HashMap<String, EcuComJobResult<DataReadExtendedECUIdent>>();
		setEcuComJobResultVariantNames(readECUExtIdent.getEcuComServiceResultVariantNames());

		for (int i = 0; i < this.getEcuComJobResultCount(); i++)
		{
			EcuComJobResult<DataReadExtendedECUIdent> ecuComJobResult = new EcuComJobResult<DataReadExtendedECUIdent>();
			readECUExtIdent.selectEcuComServiceResultByIndex(i);

			/*
			 * job result for this subnode (ecom)
			 */
			String selectedVariant = readECUExtIdent.getSelectedVariantName();
			ecuComJobResult.setVariantName(selectedVariant);
			// A non-zero service status leaves this variant with an empty data set list.
			ecuComJobResult.setJobStatusCode(readECUExtIdent.getServiceStatusCode());
			List<DataReadExtendedECUIdent> dataReadExtendedECUIdent = new ArrayList<DataReadExtendedECUIdent>();

			/*
			 * process result if status is OK
			 */
			if (ecuComJobResult.getJobStatusCode() == 0)
			{
				// One data set per result set reported for the selected variant, so a variant here
				// may hold several entries, not just one.
				for (int t = 0; t < readECUExtIdent.getResultSets(); t++)
				{
					DataReadExtendedECUIdent dataSet = new DataReadExtendedECUIdent();
					dataSet.setComponentCode(FrameworkUtils.replaceNonAsciiChars(readECUExtIdent.getComponentCode(t),'?'));
					dataSet.setCompanyIdentifier(FrameworkUtils.replaceNonAsciiChars(readECUExtIdent.getCompanyIdentifier(t),'?'));
					dataSet.setProductionDate(FrameworkUtils.replaceNonAsciiChars(readECUExtIdent.getProductionDate(t),'?'));
					dataSet.setModificationState(FrameworkUtils.replaceNonAsciiChars(readECUExtIdent.getModificationState(t),'?'));
					dataSet.setTestBenchNumber(FrameworkUtils.replaceNonAsciiChars(readECUExtIdent.getTestBenchNumber(t),'?'));
					dataSet.setFactoryNumber(FrameworkUtils.replaceNonAsciiChars(readECUExtIdent.getFactoryNumber(t),'?'));
					// The response format comes from the service, not fixed at 1 or 2 as in the
					// ReadDataById path.
					dataSet.setResponseFormat(readECUExtIdent.getResponseFormat(t));
					dataReadExtendedECUIdent.add(dataSet);
				}
			}
			ecuComJobResult.setJobResults(dataReadExtendedECUIdent);
			ecuComJobResults.put(selectedVariant, ecuComJobResult);
		}
		// Stored here, but selection is left to doService1A.
		setEcuComJobResults(ecuComJobResults);
	}
	
	@Override
	public void executeSync()
	{
		// Public entry point; it always runs the availability check before choosing the path.
		executeSyncInternal(false);
	}
	
	/**
	 * Run the job in synchronous mode.
	 * Between job invokation and receiving the job results the caller has to wait.  
	 */
	@Override
	public void executeSyncInternal(boolean skipService22Check)
	{		
		if (JobLogger.isActive())
		{
			LOG.info("JOB: ReadECUExtendedIdentification");
			LOG.info("   No Arguments");
		}

		// Status and earlier job state are reset first, so results from a previous run cannot leak
		// into this one.
		setJobStatusCode(0);
		cleanUpJob();

		// When the check is skipped, the path depends on whatever value the link's S22 object
		// already holds.
		if (!skipService22Check)
		{
			/* first check if service 22 is available */
			try
			{
				CheckService22Availability checkService22 = (CheckService22Availability) getLogicalLink()
						.createEcuComService("CheckService22Availability");
				checkService22.executeSync();
			} catch (EcuComException ex)
			{
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage());
				LOG.error("Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <" + ex.getEcfErrorCodeDescription()
						+ ">");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
		}

		// Values other than 0 or 1 run neither path, so the job ends with no results and only
		// setJobStatus is applied.
		if (getLogicalLink().getS22().getService22x114() == 0)
		{
			doService1A();
		} else if (getLogicalLink().getS22().getService22x114() == 1)
		{
			doService22();
		}

		/*
		 * set final status of job
		 */
		setJobStatus();
		
	}
	
	/**
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification#getResultSets()
	 */
	@Override
	public int getResultSets()
	{
		// With no selected result this returns 0 instead of throwing, unlike the field getters
		// below.
		EcuComJobResult<DataReadExtendedECUIdent> jobResult = getSelectedJobResult();
		if (jobResult != null)
		{
			List<DataReadExtendedECUIdent> dataSets = jobResult.getJobResults();
			return dataSets.size();
		}

		return 0;
	}

	/**
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification#getComponentCode(int)
	 */
	@Override
	@JobResult
	public String getComponentCode(int index)
	{
		// Reads from the result picked by the last selection, so it covers only the current
		// variant.
		EcuComJobResult<DataReadExtendedECUIdent> jobResult = getSelectedJobResult();
		if (jobResult != null)
		{
			List<DataReadExtendedECUIdent> dataSets = jobResult.getJobResults();
			
			return FrameworkUtils.nullString(dataSets.get(index).getComponentCode());
		}
		else
		{
			// Thrown when no result is selected; an index outside the list also throws, from
			// List.get.
			throw new IndexOutOfBoundsException("Datensatz <"+index+"> nicht vorhanden.");
		}
	}

	/**
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification#getCompanyIdentifier(int)
	 */
	@Override
	@JobResult
	public String getCompanyIdentifier(int index)
	{
		EcuComJobResult<DataReadExtendedECUIdent> jobResult = getSelectedJobResult();
		if (jobResult != null)
		{
			List<DataReadExtendedECUIdent> dataSets = jobResult.getJobResults();
			return FrameworkUtils.nullString(dataSets.get(index).getCompanyIdentifier());
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <"+index+"> nicht vorhanden.");
		}
	}

	/**
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification#getProductionDate(int)
	 */
	@Override
	@JobResult
	public String getProductionDate(int index)
	{
		EcuComJobResult<DataReadExtendedECUIdent> jobResult = getSelectedJobResult();
		if (jobResult != null)
		{
			List<DataReadExtendedECUIdent> dataSets = jobResult.getJobResults();
			return FrameworkUtils.nullString(dataSets.get(index).getProductionDate());
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <"+index+"> nicht vorhanden.");
		}
	}

	/**
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification#getModificationState(int)
	 */
	@Override
	@JobResult
	public String getModificationState(int index)
	{
		EcuComJobResult<DataReadExtendedECUIdent> jobResult = getSelectedJobResult();
		if (jobResult != null)
		{
			List<DataReadExtendedECUIdent> dataSets = jobResult.getJobResults();
			return FrameworkUtils.nullString(dataSets.get(index).getModificationState());
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <"+index+"> nicht vorhanden.");
		}
	}

	/**
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification#getTestBenchNumber(int)
	 */
	@Override
	@JobResult
	public String getTestBenchNumber(int index)
	{
		EcuComJobResult<DataReadExtendedECUIdent> jobResult = getSelectedJobResult();
		if (jobResult != null)
		{
			List<DataReadExtendedECUIdent> dataSets = jobResult.getJobResults();
			return FrameworkUtils.nullString(dataSets.get(index).getTestBenchNumber());
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <"+index+"> nicht vorhanden.");
		}
	}

	/**
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification#getFactoryNumber(int)
	 */
	@Override
	@JobResult
	public String getFactoryNumber(int index)
	{
		EcuComJobResult<DataReadExtendedECUIdent> jobResult = getSelectedJobResult();
		if (jobResult != null)
		{
			List<DataReadExtendedECUIdent> dataSets = jobResult.getJobResults();
			return FrameworkUtils.nullString(dataSets.get(index).getFactoryNumber());
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <"+index+"> nicht vorhanden.");
		}
	}

	/**
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadECUExtendedIdentification#getResponseFormat(int)
	 */
	@Override
	@JobResult
	public int getResponseFormat(int index)
	{
		EcuComJobResult<DataReadExtendedECUIdent> jobResult = getSelectedJobResult();
		if (jobResult != null)
		{
			List<DataReadExtendedECUIdent> dataSets = jobResult.getJobResults();
			// Returns the raw format: 1 or 2 on the service 22 path, or the service's value on the
			// 1A path.
			return dataSets.get(index).getResponseFormat();
		}
		else
		{
			throw new IndexOutOfBoundsException("Datensatz <"+index+"> nicht vorhanden.");
		}
	}

}
