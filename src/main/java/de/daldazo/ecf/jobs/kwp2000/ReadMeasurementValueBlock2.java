/*
 * Reads a KWP2000 measurement value block as ReadMeasurementValueBlock does, but runs
 * ReadMeasurementValueBlockGeneric with function type READ_MVB2. In that mode any non-zero scaling
 * table status becomes a rejection (status 30), and the block is decoded as up to four
 * length-prefixed entries instead of one value list. executeSync resets the job, runs the subjob,
 * takes over its variant names and results and selects the first variant, which the getters then
 * read.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock2;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadMeasurementValueBlock2 extends EcuComJobKWP2000Generic<IMeasurementValue> implements IReadMeasurementValueBlock2 {

	private static final Log LOG = LogFactory.getLog(ReadMeasurementValueBlock2.class);
	
	protected ReadMeasurementValueBlock2(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}
	
	public boolean isStateDependend() {
		return true;
	}
	
	public int getControlParameterIndex() {
		return 1;
	}	
	/**
	 * Control values 1, 2 and 3 map to START, INTERMEDIATE and STOP. In the subjob, 1 reads the
	 * scaling table before the block, 2 only checks the block number (1 to 254) and reads the
	 * block, and 3 ends without an ECU request.
	 */
	public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
		HashMap<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
		map.put(0x01, SpecialDiagnosticState.START);
		map.put(0x02, SpecialDiagnosticState.INTERMEDIATE);
		map.put(0x03, SpecialDiagnosticState.STOP);
		return map;
	}		
	
	/* (non-Javadoc)
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.IReadMeasurementValueBlock2#executeSync(int)
	 */
	@Override
	public void executeSync(int blockNo, int control) {
		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadMeasurementValueBlock");
			LOG.info("   Argument 'blockNo' = " + blockNo);
			LOG.info("   Argument 'control' = " + control);
		}
		ReadMeasurementValueBlockGeneric readMVBG;
							
		setJobStatusCode(0);
		
		cleanUpJob();
		
		//create the generic subjob
		try {
			readMVBG = new ReadMeasurementValueBlockGeneric(getLogicalLink());
		} catch (EcuComException e) {
			LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
			LOG.error("Code = <" + e.getEcfErrorCode() + ">" + " Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			setJobStatusCode(3);
			setJobStatus();
			return;
		}
		
		//execute the subjob
		readMVBG.executeSync(ReadMeasurementValueBlockGeneric.FunctionType.READ_MVB2, blockNo, control);
		
		//copy the result to the object members
		setEcuComJobResultVariantNames(readMVBG.getEcuComJobResultVariantNames());
		setEcuComJobResults(readMVBG.getEcuComJobResults());
		
		// If the first variant cannot be selected, the subjob's status code becomes this job's
		// status.
		if (selectEcuComJobResultByIndex(0) != true) {
			setJobStatusCode(readMVBG.getJobStatusCode());
			setJobStatus();
		}//end if	
	}//end executeSync

	@Override
	public int getResultSets() {
		EcuComJobResult<IMeasurementValue> jobResult;
		List<IMeasurementValue> dataSets;

		jobResult = getSelectedJobResult();
		if (jobResult != null) {
			dataSets = jobResult.getJobResults();
			return dataSets.size();
		}			
		return 0;
    }//end getResultSets

	@Override
	@JobResult
	public IMeasurementValue getMeasurementValue(int index) {
		EcuComJobResult<IMeasurementValue> jobResult;
		List<IMeasurementValue> dataSets;

		jobResult = getSelectedJobResult();
		// Throws instead of returning null when no result is selected.
		if (jobResult != null) {
			dataSets = jobResult.getJobResults();
			return dataSets.get(index);
		}				
		throw new IndexOutOfBoundsException( "Datensatz <" + index + "> nicht vorhanden.");
	}//end getMeasurementValue
	
}//end ReadMeasurementValueBlock2
