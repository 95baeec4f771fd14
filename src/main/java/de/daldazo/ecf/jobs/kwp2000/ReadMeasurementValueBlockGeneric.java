package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.jobs.EcuComJobResult;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ReadDataByLocalIdentifier;
import de.daldazo.ecf.services.kwp2000.ReadECUScalingTable;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IEvaluatedMeasurementValue;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadMeasurementValueBlockGeneric extends EcuComJobKWP2000Generic<IMeasurementValue> {	
	
	/**
	 * Holds the function type constants only. The private constructor keeps it from being
	 * instantiated.
	 */
	public abstract class FunctionType {
		public static final int READ_MVB  = 1;
		public static final int READ_MVB2 = 2;

		private FunctionType() {}
	}
	
	
	private static final Log LOG = LogFactory.getLog(ReadMeasurementValueBlockGeneric.class);
	
	//EcuComServices
	private ReadDataByLocalIdentifier readDataByLocalIdentifier;
	private ReadECUScalingTable readECUScalingTable;
	
	protected ReadMeasurementValueBlockGeneric(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
		super(parentLogicalLink);
	}

	/**
	 * Logs one value. Types 1, 2 and 3 are string, long and double; any other type logs a
	 * placeholder.
	 */
	private void dumpMeasurementValue(int index, IMeasurementValue value) {
		IEvaluatedMeasurementValue evalue;
		
		evalue = value.getEvaluatedMeasurementValue();
		LOG.info("MessWert [" + index + "]");
		switch(evalue.getType()) {
			case 1: //string value
				LOG.info("\tSValue = <" + evalue.getStringValue() + ">");
				break;
				
			case 2: //long value
				LOG.info("\tLValue = <" + evalue.getLongValue() + ">");
				break;
			
			case 3: //double value
				LOG.info("\tDValue = <" + evalue.getDoubleValue() + ">");
				break;
				
			default:
				LOG.info("\t?Value = <????>");
				break;
		}//end switch
		
		LOG.info("\tUnit = <" + value.getUnit() + ">");
		LOG.info("\tNA   = <" + value.getDisplayNumberByte() + ">");
	}//end dump
	

	
	/**
	 * Mode 1 reads the scaling table and then the data, mode 2 reads the data only, and mode 3
	 * ends without a request. Any other mode gives status 6. Modes 1 and 2 need a block number in
	 * 1..254; out of range gives status 5.
	 */
	public void executeSync(int functionType, int myBlockNo, int mode) {

		setJobStatusCode(0);
		
		cleanUpJob();
		
		switch (mode) {	
		case 1:
			//check the block number and read the ECU scaling table
			if ((myBlockNo < 0x1) || (myBlockNo > 0xfe)) { 
				LOG.error("Messwertblocknummer ausserhalb Wertebereich = <" + myBlockNo + ">");
				setJobStatusCode(5);
				setJobStatus();
				return;
			}//end if
			//create ecu service
			try {
				readECUScalingTable = (ReadECUScalingTable) getLogicalLink().createEcuComService("ReadECUScalingTable");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + ">" + " Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				LOG.error("createEcuComService ReadECUScalingTable failed");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			//execute the service
			readECUScalingTable.executeSync();
			//process the ecu responses of the service
			processEcuResponsesReadECUScalingTable(functionType, myBlockNo);	
			//select the first result
			if (selectEcuComJobResultByIndex(0) != true) {
				setJobStatusCode(readECUScalingTable.getServiceStatusCode());
				setJobStatus();
			}//end if

			break;
		case 2:
			//check the block number only
			if ((myBlockNo < 0x1) || (myBlockNo > 0xfe)) { 
				LOG.error("Messwertblocknummer ausserhalb Wertebereich = <" + myBlockNo + ">");
				setJobStatusCode(5);
				setJobStatus();
				return;
			}//end if			
			break;
		case 3:
			setJobStatus();
			return;
		default:
			LOG.error("Mode = <" + mode + ">");
			setJobStatusCode(6);
			setJobStatus();
			return;
		}//end switch

		//check the status of this and other jobs
		if (isAllJobStatusOkay()) {
			//create ecu service
			try {
				readDataByLocalIdentifier = (ReadDataByLocalIdentifier) getLogicalLink().createEcuComService("ReadDataByLocalIdentifier");
			} catch (EcuComException e) {
				LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
				LOG.error("Code = <" + e.getEcfErrorCode() + ">" + " Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
				LOG.error("createEcuComService ReadDataByLocalIdentifier failed");
				setJobStatusCode(3);
				setJobStatus();
				return;
			}
			//execute the service
			readDataByLocalIdentifier.executeSync(functionType, myBlockNo);
			//process the ecu responses of the service
			processEcuResponsesReadDataByLocalIdentifier(functionType, myBlockNo);
			//select the first result
			if (selectEcuComJobResultByIndex(0) != true) {
				setJobStatusCode(readDataByLocalIdentifier.getServiceStatusCode());
				setJobStatus();
			}//end if
		}//end if
		
	}//end executeSync
	
	/******************************************************************************/
	/* private method to evaluate the ecu responses of ReadECUScalingTable        */
	/* Parameter:  - function type                                                */
	/*             - measurement value block number                               */
	/******************************************************************************/
	private void processEcuResponsesReadECUScalingTable(int functionType, final int myBlockNo) {
		
		// Keyed by variant name, so a repeated name replaces the earlier entry.
		HashMap<String, EcuComJobResult<IMeasurementValue>> ecuComJobResults = new HashMap<String, EcuComJobResult<IMeasurementValue>>();
		
		//get the possible variant names
		setEcuComJobResultVariantNames(readECUScalingTable.getEcuComServiceResultVariantNames());
	
		//for each variant name
		for (int i=0; i<getEcuComJobResultCount(); i++) {
			EcuComJobResult<IMeasurementValue> ecuComJobResult = new EcuComJobResult<IMeasurementValue>();
			
			//select the ecu response
			readECUScalingTable.selectEcuComServiceResultByIndex(i);
			String selectedVariant = readECUScalingTable.getSelectedVariantName();
			ecuComJobResult.setVariantName(selectedVariant);
			
			//get the execution status code
			ecuComJobResult.setJobStatusCode(readECUScalingTable.getServiceStatusCode());
			
			//check for negative servicestatus
			List<IMeasurementValue> dataMeasurementValues = new ArrayList<IMeasurementValue>();
			// For function type 2, any failed scaling table request rejects the variant with
			// status 30. For type 1 the response bytes are still inspected.
			if ((readECUScalingTable.getServiceStatusCode() != 0) && (functionType == 2)) {
				//lokal variable jobstatus = notok
				ecuComJobResult.setJobStatusCode(30);
			} else {
				// Status 11 is passed on unchanged.
				if (readECUScalingTable.getServiceStatusCode()==11) {
					ecuComJobResult.setJobStatusCode(11);
				} else {
					//check for response is positive or negative
					byte[] respMesgBytes = readECUScalingTable.getSelectedEcuResponseMessageBytes();
					// A null response or one shorter than 3 bytes gives status 79.
					if ((respMesgBytes != null) && (respMesgBytes.length >= 3)) {
						// 0x7f is the KWP2000 negative response, with its response code at byte 2.
						switch (respMesgBytes[0]) {
						case 0x7f:
							// Codes 0x91, 0x11 and 0x12 count as status 0, and any other code
							// gives 30. 0x91 needs the cast because Java bytes are signed; 0x11
							// and 0x12 fit as they are.
							if ((respMesgBytes[2] == (byte) 0x91) || (respMesgBytes[2] == 0x11) || (respMesgBytes[2] == 0x12) ){
								ecuComJobResult.setJobStatusCode(0);
							} else {
								// job status abgewiesen
								ecuComJobResult.setJobStatusCode(30);
							}							
							break;						
						case 0x5a:
							ecuComJobResult.setJobStatusCode(79);
							break;
						default:
							// job status Fehlerhafte Antwort des Steuergeraets (0x33)
							ecuComJobResult.setJobStatusCode(51);		
							break;
						}//end switch
					} else {
						//job status not ok
						ecuComJobResult.setJobStatusCode(79);
					}//end if
				}//end if
			}//end if
			// The scaling table yields no measurement values, only a status per variant, so this
			// list is always empty.
			ecuComJobResult.setJobResults(dataMeasurementValues);

			//store into the hash map
			ecuComJobResults.put(selectedVariant, ecuComJobResult);
		}//end for
	    //store the hash map
		setEcuComJobResults(ecuComJobResults);
		
	}//end processEcuResponses		
	
	/******************************************************************************/
	/* private method to evaluate the ecu responses of ReadDataByLocalIdentifier  */
	/* Parameter:  - function type                                                */
	/*             - measurement value block number                               */
	/******************************************************************************/
	private void processEcuResponsesReadDataByLocalIdentifier(int functionType, final int myBlockNo) {
		
		HashMap<String, EcuComJobResult<IMeasurementValue>> ecuComJobResults = new HashMap<String, EcuComJobResult<IMeasurementValue>>();
		
		//get the possible variant names
		setEcuComJobResultVariantNames(readDataByLocalIdentifier.getEcuComServiceResultVariantNames());
	
		//for each variant name
		for (int i=0; i<getEcuComJobResultCount(); i++) {
			EcuComJobResult<IMeasurementValue> ecuComJobResult = new EcuComJobResult<IMeasurementValue>();
			//select the ecu response
			readDataByLocalIdentifier.selectEcuComServiceResultByIndex(i);
			String selectedVariant = readDataByLocalIdentifier.getSelectedVariantName();
			ecuComJobResult.setVariantName(selectedVariant);
			
			//get the execution status code
			ecuComJobResult.setJobStatusCode(readDataByLocalIdentifier.getServiceStatusCode());
			
			//check the results
			List<IMeasurementValue> dataMeasurementValues = new ArrayList<IMeasurementValue>();
			// Values are decoded only for status 0. Otherwise the variant keeps an empty list.
			if (ecuComJobResult.getJobStatusCode() == 0) {
				if (functionType == 2){
					int k, j, pos, scalingOffset; 
					byte [] valueBuffer;
					MeasurementValues measurementValues;
					List<IMeasurementValue> myMeasurementValueList;
					
					byte[] myMeasurementValueBuffer = readDataByLocalIdentifier.getValueBuffer();
					//each entry starts with its length byte
					pos = 0;
					// In the type 2 buffer, each entry starts with a length byte that counts
					// itself. For example, 05 a b c d 03 e f gives a first entry with 4 value
					// bytes, and the next entry starts at offset 5.
					scalingOffset = FrameworkUtils.unsignedByteToInt(myMeasurementValueBuffer[pos]);
					// Blocks above 127 take their entries after the first four, so up to four
					// entries are skipped first.
					if (myBlockNo > 127) {
						j = 0;
						//skip the first 4 entries
						while ( (scalingOffset != 0xff) && (scalingOffset != 0x00) && (scalingOffset < myMeasurementValueBuffer.length) && (j < 4)) {
							pos += scalingOffset;
							if (pos < myMeasurementValueBuffer.length) {
								scalingOffset = FrameworkUtils.unsignedByteToInt(myMeasurementValueBuffer[pos]);
							} else {
								scalingOffset = 0xff;
							}//end if
							j++;
						}//end while
					}//end if
					//decode up to 4 entries, a length byte of 0xff or 0x00 ends the list
					j = 0;
					// At most four entries are decoded. A length of 0x00 or 0xff, or one not
					// smaller than the buffer length, stops the loop.
					while ( (scalingOffset != 0xff) && (scalingOffset != 0x00) && (scalingOffset < myMeasurementValueBuffer.length) && (j < 4)) {
					
							//skip the length byte
							valueBuffer = FrameworkUtils.datacopy(myMeasurementValueBuffer, pos+1, scalingOffset-1);

							measurementValues = new MeasurementValues();
							// Each entry is decoded as a single value.
							myMeasurementValueList = measurementValues.computeMeasurementValues(3, 1, valueBuffer);

							LOG.info("Messwertblock <" + myBlockNo + ">");
							for (k = 0; k < myMeasurementValueList.size(); k++) {
								dataMeasurementValues.add(myMeasurementValueList.get(k));
								//print values and informations
								this.dumpMeasurementValue(k,myMeasurementValueList.get(k));
							}//end for
							
							// Step over the whole entry, length byte included.
							pos += scalingOffset;
							if (pos < myMeasurementValueBuffer.length) {
								scalingOffset = FrameworkUtils.unsignedByteToInt(myMeasurementValueBuffer[pos]);
							} else {
								// Past the end of the buffer, 0xff is used so the loop stops.
								scalingOffset = 0xff;
							}//end if
							
					j++;
					
					}//end while
				} else {
					MeasurementValues measurementValues = new MeasurementValues();
					// Type 1 decodes the whole buffer with the value count the service reports.
					List<IMeasurementValue> myMeasurementValueList = measurementValues.computeMeasurementValues(3, readDataByLocalIdentifier.getValueCount() , readDataByLocalIdentifier.getValueBuffer());
					LOG.info("Messwertblock <" + myBlockNo + ">");
					for (int k = 0; k < myMeasurementValueList.size(); k++) {
						dataMeasurementValues.add(myMeasurementValueList.get(k));
						//print values and informations
						this.dumpMeasurementValue(k,myMeasurementValueList.get(k));
					}//end for
				}//end if				
			}//end
			//store the measurement values
			ecuComJobResult.setJobResults(dataMeasurementValues);

			//store into the hash map
			ecuComJobResults.put(selectedVariant, ecuComJobResult);
		}//end for
		//store the hash map
		setEcuComJobResults(ecuComJobResults);
		
	}//end processEcuResponses		
	
	
	public int getResultSets() {
		// Needs a selected result; unlike the wrapper jobs there is no null check here.
		List<IMeasurementValue> measurementValueList = getSelectedJobResult().getJobResults();
		return measurementValueList.size();
	}//end getResultSets 

	@JobResult
	public IMeasurementValue getMeasurementValue(int index) {
		List<IMeasurementValue> measurementValueList = getSelectedJobResult().getJobResults();
		return measurementValueList.get(index);
	}//end getMeasurementValue

}
