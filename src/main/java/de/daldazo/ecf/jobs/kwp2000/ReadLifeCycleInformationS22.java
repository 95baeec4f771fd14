/*
 * Reads one of sixteen life cycle data blocks from a KWP2000 ECU with the ReadDataById service and
 * keeps its payload as text. executeSync checks the index, builds the request, runs the service
 * and checks the declared payload length, setting the job status for each outcome;
 * getLifeCycleData returns the string from a successful run.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadDataById;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadLifeCycleInformationS22;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadLifeCycleInformationS22 extends EcuComJobKWP2000 implements IReadLifeCycleInformationS22 {
	
	private static final Log LOG = LogFactory.getLog(de.daldazo.ecf.jobs.kwp2000.ReadLifeCycleInformationS22.class);
	
	/**
	 * Assigned only when a payload decodes, so it is null until then, and failing runs leave any
	 * earlier value in place.
	 */
	private String lifeCycleData;


	protected ReadLifeCycleInformationS22(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/* (non-Javadoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadLifeCycleInformationS22#executeSync(int)
	 */
	@Override
	public void executeSync(int blockIndex) {
		
		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadLifeCycleInformationS22");
			LOG.info("   Argument 'blockIndex' = " + blockIndex);
		}
		
		byte[] service22Args = new byte[2];
		ReadDataById readDataById;
		int length;
		int index;
		int len;
	
		//request ReadDataById for 1 data

		index = 5;
		service22Args[0] = (byte)4;
		// The second byte is 0x90 plus the block index, so block 3 gives 0x93; the range check
		// follows, so a byte built from a bad index is never sent.
		service22Args[1] = (byte)(0x90 + blockIndex);
		// Only indices 0 to 15 pass, which keeps the byte within 0x90 to 0x9F; any other index
		// ends with status 5 before a service is created.
		if (blockIndex < 0x0 || blockIndex > 0xf) {
			setJobStatusCode(5);
			setJobStatus();
			return;
		}
		
		//create ecu service
		try {
			readDataById = (ReadDataById) getLogicalLink().createEcuComService("ReadDataById");
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + ">" + " Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}
	
		//execute the service
		readDataById.executeSync(service22Args);
		
		setJobStatusCode(readDataById.getServiceStatusCode());
		if (readDataById.getServiceStatusCode() == 0) {
			//obtain the ecu response message
			byte[] respMsgBytes = readDataById.getCollectedResponseMessageBytes();
			if (respMsgBytes == null) {
				setJobStatusCode(0xb);
				setJobStatus();
				return;
			} else {
				//check number of received ecu bytes
				length = respMsgBytes.length;
				// Bytes 3 and 4 carry the payload length and the payload starts at byte 5, so a
				// shorter response gets status 76.
				if (length < 5) {
					setJobStatusCode(76);
				} else {
					len = FrameworkUtils.unsignedByteToInt(respMsgBytes[3]) * 256 + FrameworkUtils.unsignedByteToInt(respMsgBytes[4]);
					// Example: a 10-byte response whose bytes 3 and 4 are 0 and 6 declares 6
					// payload bytes, but only 5 follow byte 5, so the status is 76.
					if (len > (length - index)) {
						setJobStatusCode(76);
					} else {
						byte[] buffer = FrameworkUtils.datacopy(respMsgBytes, index, len);
						buffer = FrameworkUtils.replaceNonAsciiCharsExceptLF(buffer, 63, 0, buffer.length);
						this.lifeCycleData = new String(buffer);
					}
				}

			}//end else

		}//end if
		setJobStatus();
	}//end executeSync

	/* (non-Javadoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadLifeCycleInformationS22#getLifeCycleData()
	 */
	@Override	
	@JobResult
	public String getLifeCycleData() {
		return this.lifeCycleData;
	}//end getLifeCycleData

}
