/*
 * Runs a state-dependent job that reads one measurement block and turns the reply into a list of
 * measurement values. executeSync first checks the block number. For control 1, 2 or 4 it then
 * reads the block: block 0 uses the hex read service, and any other block uses the standardised
 * read service followed by an acknowledge service. Control 3 only reports success. Each service is
 * created anew through the logical link on every call. The decoded list is kept in a field that
 * getResultSets and getMeasurementValue read after executeSync returns.
 */
package de.daldazo.ecf.jobs.kwp1281;

import de.daldazo.ecf.jobs.JobLogger;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.ecf.services.kwp1281.ReadMeasurementValueHex;
import de.daldazo.ecf.services.kwp1281.ReadMeasurementValueStandardised;
import de.daldazo.ecf.services.kwp1281.SendAck;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.smardlang.corpext.ecucom.framework.errors.EcuComErrors;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.SpecialDiagnosticState;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp1281.IReadMeasurementValueBlock;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadMeasurementValueBlock extends EcuComJobKWP1281 implements IReadMeasurementValueBlock {

	private static final Log LOG = LogFactory.getLog(ReadMeasurementValueBlock.class);

	/**
	 * Holds the values of the last successful read; a new read replaces the whole list rather than
	 * appending to it.
	 */
	private List<IMeasurementValue> measurementValueList;

	protected ReadMeasurementValueBlock(EcuComDiagLogicalLinkKWP1281 myParent) throws EcuComException {
		super(myParent);
		// Starts empty so getResultSets returns 0 before any read has run.
		measurementValueList = new ArrayList<IMeasurementValue>();
	}
	
	@Override
	public boolean isStateDependend() {
		return true;
	}

	/**
	 * Index 1 selects control, the second argument of executeSync, counting from zero.
	 */
	@Override
	public int getControlParameterIndex() {
		return 1;
	}

	@Override
	public Map<Integer, SpecialDiagnosticState> getSpecialDiagnosticStates() {
		// Maps each control value to its diagnostic state, with 4 reading without binding to a
		// state; a new map is built on each call.
		Map<Integer, SpecialDiagnosticState> map = new HashMap<Integer, SpecialDiagnosticState>();
		
		map.put(1, SpecialDiagnosticState.START);
		map.put(2, SpecialDiagnosticState.INTERMEDIATE);
		map.put(3, SpecialDiagnosticState.STOP);
		map.put(4, SpecialDiagnosticState.NOT_STATE_BOUND);
		return map;
	}

	public void executeSync(int blockNo, int control) {

		if (JobLogger.isActive()) {
			LOG.info("JOB: ReadMeasurementValueBlock");
			LOG.info("   Argument 'blockNo' = " + blockNo);
			LOG.info("   Argument 'control' = " + control);
		}

		// Starts from OKAY so the Stop path reports success unless a later step overwrites the
		// code.
		setJobStatusCode(EcuComErrors.OKAY);

		// Block numbers must fit one byte; for example 256 gives status 5 and returns before any
		// service is created, leaving the earlier list in place.
		if ((blockNo < 0) || (blockNo > 255)) {
			setJobStatusCode(5);
			setJobStatus();
			return;
		}

		// Cases 1 and 2 fall through into 4, so Start, Intermediate and stateless calls all
		// perform the same read.
		switch (control) {
			case 1 : // Start
				// continue
			case 2 : // Intermediate
				// continue
			case 4 : // Ohne Zustandsgültigkeit
				if (blockNo == 0) { // hex-Darstellung
					ReadMeasurementValueHex readMeasValHex;
					try {
						readMeasValHex = (ReadMeasurementValueHex) this.getLogicalLink().createEcuComService("ReadMeasurementValueHex");
					} catch (EcuComException e) {
						LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
						LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
						// Status 3 marks a failed service creation; the status is published before
						// the early return because the final setJobStatus is skipped.
						setJobStatusCode(3);
						setJobStatus();
						return;
					}

					readMeasValHex.executeSync();
					// The job status is taken straight from the service, and the hex buffer is
					// decoded only when that status is OKAY.
					setJobStatusCode(readMeasValHex.getServiceStatusCode());
					if (getJobStatusCode() == EcuComErrors.OKAY) {
						MeasurementValues measurementValues = new MeasurementValues();
						measurementValueList = measurementValues.computeHexMeasurementValue(readMeasValHex.getValueBuffer());
					}

				} else {  // standardisierte Darstellung
					ReadMeasurementValueStandardised readMeasValStd;
					try {
						readMeasValStd = (ReadMeasurementValueStandardised) this.getLogicalLink().createEcuComService("ReadMeasurementValueStandardised");
					} catch (EcuComException e) {
						LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
						LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
						setJobStatusCode(3);
						setJobStatus();
						return;
					}

					readMeasValStd.executeSync(blockNo);
					setJobStatusCode(readMeasValStd.getServiceStatusCode());

					SendAck sendAck;
					try {
						sendAck = (SendAck) this.getLogicalLink().createEcuComService("SendAck");
					} catch (EcuComException e) {
						LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
						LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
						setJobStatusCode(3);
						setJobStatus();
						return;
					}

					// The acknowledge is sent whether or not the read succeeded; its own status is
					// never checked and does not change the job status.
					sendAck.executeSync();

					// Decoding depends on the read service's status; a failure to create SendAck
					// has already returned before this point.
					if (readMeasValStd.getServiceStatusCode() == EcuComErrors.OKAY) {
						MeasurementValues measurementValues = new MeasurementValues();

						// When the reply carried parameter tables they are passed to the decoder
						// too; otherwise only the count and buffer are used.
						if (readMeasValStd.isMeasurementParameterTables()) {
							measurementValueList = measurementValues.computeMeasurementValues(1, readMeasValStd.getMeasurementValueCount(),
									readMeasValStd.getMeasurementValueBuffer(), readMeasValStd.getMeasurementParameterTables());
						} else {
							measurementValueList = measurementValues.computeMeasurementValues(1, readMeasValStd.getMeasurementValueCount(),
									readMeasValStd.getMeasurementValueBuffer());
						}
					}
				}
				break;
			case 3 : // Stop
				setJobStatusCode(EcuComErrors.OKAY);
				break;
			default : // unzulässige Argumente
				// Any control outside 1 to 4 gives status 6 without creating a service.
				setJobStatusCode(6);
				break;
		}
		setJobStatus();

	}

	public int getResultSets() {
		return measurementValueList.size();
	}

	@JobResult
	public IMeasurementValue getMeasurementValue(int index) {
		// Throws IndexOutOfBoundsException unless index is at least 0 and below getResultSets().
		return measurementValueList.get(index);
	}

}
