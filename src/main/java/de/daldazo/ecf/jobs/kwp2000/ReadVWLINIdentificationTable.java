package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadVWLINIdentificationTable;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <br>
 * Job to read the VW LIN identification table.
 * 
 *  
 */
public class ReadVWLINIdentificationTable extends EcuComJobKWP2000 implements IReadVWLINIdentificationTable
{
	private static final Log LOG = LogFactory.getLog(ReadVWLINIdentificationTable.class);
		
	/**
	 * LIN Identification
	 *
	 */
	private static class LinIdentification
	{
		/**
		 * One entry per table record. The state is 1 for a parsed 7-byte record and 0x1E for the
		 * single placeholder written when the response holds no full record.
		 */
		private String resultValue = "";
		private int resultState = 0;
		
		public LinIdentification()
		{	
		}
		
		/**
		 * @return the resultState
		 */
		public int getResultState()
		{
			return resultState;
		}
		
		/**
		 * @param resultState the resultState to set
		 */
		public void setResultState(int resultState)
		{
			this.resultState = resultState;
		}
		
		/**
		 * @return the resultValue
		 */
		public String getResultValue()
		{
			return resultValue;
		}
		/**
		 * @param result1Value the resultValue to set
		 */
		public void setResultValue(String result1Value)
		{
			this.resultValue = result1Value;
		}
	}
		//list for collecting table
	 private List<LinIdentification> linIds = new ArrayList<LinIdentification>();	
	/**
	 * Constructor
	 * @param parentLogicalLink
	 * @throws EcuComException
	 */
	protected ReadVWLINIdentificationTable(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException
	{
		super(parentLogicalLink);
	}

	/**
	 * Implements execute of the job 'ReadVWLINIdentificationTable'.
	 */
	@Override
	public void executeSync()
	{
		if (JobLogger.isActive())
		{
			LOG.info("JOB: ReadVWLINIdentificationTable");
			LOG.info("   No Arguments");
		}

		setJobStatusCode(0);
		
		// The identifier bytes passed to ReadDataById.
		byte [] service22ArgumentsSend = {(byte)0x07, (byte)0x60};
		linIds.clear();
		
		ReadDataById readDataById = null;
		// Create service and execute it
		try
		{
			readDataById = (ReadDataById)getLogicalLink().createEcuComService("ReadDataById");
		}
		catch (EcuComException ecuComException)
		{
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + ecuComException.getMessage());
			LOG.error("Code = <" + ecuComException.getEcfErrorCode() + "> Beschreibung = <" + ecuComException.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}
		//Execute the service
		readDataById.executeSync(service22ArgumentsSend);
		setJobStatusCode(readDataById.getServiceStatusCode());
		
		if (readDataById.getServiceStatusCode() == 0)
		{

			byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();			
			// The first three bytes of the collected response are removed before the records are
			// split.
			respMsgBytes = FrameworkUtils.dataerase(respMsgBytes, 0, 3);
		
		 // With fewer than 7 bytes left, one placeholder entry is added, so getResultSets()
		 // returns 1 even though no record was read.
		 if(respMsgBytes == null || respMsgBytes.length < 7)
		 {
			 LinIdentification linId = new LinIdentification();
			 linId.setResultState(0x1E);
			 linId.setResultValue("");
			 linIds.add(linId);
		 }
		 else
		 {		 
			 // Integer division ignores trailing bytes. For example, 17 bytes give 2 records, and
			 // the last 3 bytes are dropped.
			 int maxIndex = (respMsgBytes.length)/7;
			 
			 for(int i=0; i<maxIndex; i++){
				 
				 byte[] buffer = FrameworkUtils.datacopy(respMsgBytes,i*7, 7);
				 				 
				 String  tmpResult;	 
				 String tmpString = null;
				 //1st part of som, 2nd, 3rd part later
				 tmpString = FrameworkUtils.hex2ascii(buffer, 0, 5);
				 tmpResult = tmpString;
				 //2nd part of som
				 tmpString = FrameworkUtils.hex2ascii(buffer, 5, 1);
				 tmpResult = tmpResult + " " + tmpString;
				 // 3rd part
				 tmpString = FrameworkUtils.hex2ascii(buffer, 6, 1);
				 tmpResult = tmpResult + " " + tmpString;
				 
				LinIdentification linId = new LinIdentification();
				linId.setResultState(1);
				linId.setResultValue(tmpResult);
				linIds.add(linId);
			 }		 
		 }
	  }	
		// If the service failed, the list stays empty and only the status code is set.
		setJobStatus();
	}

	/**
	 * Get the number of available result sets.
	 */
	@Override
	public int getResultSets()
	{
		return linIds.size();
	}
	
	/**
	 * Interface method Get 'ResultState' of the job 'ReadVWLINIdentificationTable'.
	 */
	@Override
	@JobResult
	public int getResultState( int lin_Identification )
	{
		// lin_Identification must lie in 0 to getResultSets()-1. Any other index throws
		// IndexOutOfBoundsException.
		return linIds.get(lin_Identification).getResultState();		
	}
	
	/**
	 * Interface method Get 'ResultValue' of the job 'ReadVWLINIdentificationTable'.
	 */
	@Override
	@JobResult
	public String getResultValue( int lin_Identification )
	{
		return linIds.get(lin_Identification).getResultValue();
	}
}
