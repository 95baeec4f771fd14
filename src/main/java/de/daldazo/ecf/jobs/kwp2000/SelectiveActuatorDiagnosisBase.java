/*
 * Runs one step of a KWP2000 selective actuator test on the ECU and exposes the resulting actuator
 * code, test status and decoded measurement values. executeSync resets the outputs, picks the
 * routine sub-function from the SAD variant, runs the START, NEXT, STOP or CHECK step, and for a
 * known mode then calls readSADPostProcessing. That method reads the routine state with
 * ActuatorDiagnosisCheck and maps it onto the outputs. In one state it uploads a memory region
 * chunk by chunk, rotates each byte and downloads it again, and it stops the routine whenever the
 * job status ends up nonzero. Afterwards executeSync switches the cyclic tester-present message
 * after a successful START, and evaluateMeasurementValues decodes valueBuffer; routineStarted
 * persists in a field across calls on the same instance.
 */
package de.daldazo.ecf.jobs.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.ecf.services.kwp2000.ActuatorDiagnosisCheck;
import de.daldazo.ecf.services.kwp2000.ActuatorDiagnosisNext;
import de.daldazo.ecf.services.kwp2000.ActuatorDiagnosisStart;
import de.daldazo.ecf.services.kwp2000.ActuatorDiagnosisStop;
import de.daldazo.ecf.services.kwp2000.RequestDownload;
import de.daldazo.ecf.services.kwp2000.RequestTransferExit;
import de.daldazo.ecf.services.kwp2000.RequestUpload;
import de.daldazo.ecf.services.kwp2000.TransferDataDownload;
import de.daldazo.ecf.services.kwp2000.TransferDataUpload;
import de.daldazo.ecf.utils.measurementvalue.MeasurementValues;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.ISupportedFunctions;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.kwp2000.SelectiveActuatorDiagnosisModes2000;
import de.daldazo.smardlang.corpext.ecucom.framework.jobs.registry.JobResult;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job 'SelectiveActuatorDiagnosis' code default implementation.
 *
 */
public class SelectiveActuatorDiagnosisBase extends EcuComJobKWP2000 {

    private static final Log LOG = LogFactory.getLog(SelectiveActuatorDiagnosisBase.class);
    /**
     * Upper bound on the bytes moved per upload/download round, so a region of 2500 bytes is
     * handled as chunks of 1000, 1000 and 500.
     */
    private static final int MAX_NO_OF_CELLS = 1000;
    /**
     * Upload blocks of one chunk are appended here by concatenation, and the rotated copy of this array is what
     * gets written back.
     */
    private byte[] transferedData = null; 
    /**
     * Set only after a successful ActuatorDiagnosisStart and cleared once the stop phase sends
     * ActuatorDiagnosisStop; executeSync does not reset it, so a second START first stops the
     * routine left running by an earlier call.
     */
    private boolean routineStarted = false;
    /**
     * Raised by a successful START and consumed in executeSync to install the actuator-test
     * tester-present message; the end-of-test branches clear it.
     */
    private boolean setTesterPresent;
    private boolean measurementValuesAvailable;
    /**
     * Gates evaluateMeasurementValues together with valueBuffer; the state mapping sets it and the
     * stop phase clears it after any nonzero status.
     */
    private boolean readMeasurementValue;
    /**
     * Holds -1 when the routine reported no actuator code in this call; otherwise the code from
     * the check or the link's end code.
     */
    private int actuatorCode;
    /**
     * Starts at 1 on every call and is overwritten by the routine-state mapping, the transfer
     * phase (4) or the end branches (6 and 3).
     */
    private int actuatorTestStatus;
    private List<IMeasurementValue> measurementValueList;
    /**
     * Raw value bytes of the latest successful check; executeSync nulls it first, so nothing is
     * decoded unless a check succeeded in this call.
     */
    private byte[] valueBuffer = null;
    /**
     * Routine sub-function passed to every ActuatorDiagnosis service; executeSync sets it to 0x07
     * for USE_SAD and 0x11 for USE_SAD_2.
     */
    private int subFunctionPID;
    /**
     * Messages written into CP_TesterPresentMessage; the last byte of each actuator-test variant
     * equals the subFunctionPID it is chosen for, and the single-byte message is installed again
     * by STOP mode.
     */
    private static final byte[] PDU_TESTER_PRESENT_SEL_ACT = {0x31, (byte) 0xBA, 0x01, 0x07};
    private static final byte[] PDU_TESTER_PRESENT_SEL_ACT2 = {0x31, (byte) 0xBA, 0x01, 0x11};
    private static final byte[] PDU_TESTER_PRESENT_NORMAL = {0x3E};

    /**
     * Selective actuator diagnosis variants
     */
    public static final class SADType {
        /**
         * Values accepted for the mySADType argument of executeSync; any other value ends the call
         * with job status 5 before any service is sent.
         */
        public static final int USE_SAD = 1;
        public static final int USE_SAD_2 = 2;	
        private SADType() {};
    }

    /**
     * The list is created once here; executeSync clears it on each call, while the USE_SAD
     * decoding path replaces it with a new list.
     */
    protected SelectiveActuatorDiagnosisBase(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        this.measurementValueList = new ArrayList<IMeasurementValue>();
    }

    /**
     * Stops a routine left running, runs the SupportedFunctions job when the link's SAE error
     * table usage is -1, then starts the routine for the given code. A code outside 0..65535 sets
     * status 6 immediately, and that nonzero status makes the later steps in executeSync skip
     * their service calls.
     */
    private void readSADModeStart(int myActuatorCode) {
       
        if ((myActuatorCode < 0) || (myActuatorCode > 65535) ) {
            setJobStatusCode(6);
            setJobStatus();  
        } else {     
            //
            // Einen laufenden Test stoppen
            //
            ActuatorDiagnosisStop stopDiag;
   
            // The stop's status overwrites the job status, so a failed stop prevents the new start
            // below.
            if (routineStarted == true) {   
                try {
                    stopDiag = (ActuatorDiagnosisStop) getLogicalLink().createEcuComService("ActuatorDiagnosisStop");
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");    
                    return;
                };
                stopDiag.executeSync(subFunctionPID);
                setJobStatusCode(stopDiag.getServiceStatusCode());
            }
    
            //
            // SupportedFunctions ausfuehren
            //
            if ((getJobStatusCode() == 0) && (getLogicalLink().getSaeErrorTableUsage() == -1)) {  
                    ISupportedFunctions supportedFunction;
                    try {
                        // Only the creation failure of SupportedFunctions aborts here; its own
                        // result is not read, so it does not gate the start.
                        supportedFunction = (ISupportedFunctions) getLogicalLink().createEcuComJob("SupportedFunctions");
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                        return;
                    }
                    supportedFunction.executeSync();
            };
    
            //
            // Service ActuatorDiagnosisStart ausfuehren
            //    
            if (getJobStatusCode() == 0) { 
                ActuatorDiagnosisStart startDiag;
                try {
                    startDiag = (ActuatorDiagnosisStart) getLogicalLink().createEcuComService("ActuatorDiagnosisStart");
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                    return;
                }
                startDiag.executeSync(subFunctionPID, myActuatorCode);    
                setJobStatusCode(startDiag.getServiceStatusCode());
                // routineStarted follows the start's own result, which lets the stop phase send
                // ActuatorDiagnosisStop only for a routine that actually started.
                if (startDiag.getServiceStatusCode() == 0) {
                    routineStarted = true;                
                }
            }   
    
            if (getJobStatusCode() == 0) { 
                setTesterPresent = true;
            }
        }
    }

    /**
     * Reads the routine state and, unless it is 1, sends ActuatorDiagnosisNext to advance; a
     * failing check or next leaves its status as the job status. readSADPostProcessing then checks
     * the state again.
     */
    private void readSADModeNext(int myActuatorCode) {
    
        ActuatorDiagnosisCheck check;  
        try {
            check = (ActuatorDiagnosisCheck) getLogicalLink().createEcuComService("ActuatorDiagnosisCheck");
        } catch (EcuComException e) {
            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");      
            return;
        }
        check.executeSync(subFunctionPID);
        setJobStatusCode(check.getServiceStatusCode());
    
        if (check.getServiceStatusCode() == 0) {   
            // In state 1 no Next is sent; the post-processing check that follows maps state 1 to
            // test status 5.
            if (check.getRoutineState() != 1) { 
                ActuatorDiagnosisNext next;
                try {
                    next = (ActuatorDiagnosisNext) getLogicalLink().createEcuComService("ActuatorDiagnosisNext");
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");    
                    return;
                }
                next.executeSync(subFunctionPID);   
                setJobStatusCode(next.getServiceStatusCode());       
            }
        }
    }

    /**
     * Three phases in order: read the routine state and map it onto the outputs, copy the memory
     * region back when state 8 asked for it, and stop the routine when the job status is nonzero.
     * Status codes 900 and 901 are not errors here; the stop phase turns them into 0 with end
     * results.
     */
    private void readSADPostProcessing(int mySADType) {

        // Becomes true only for routine state 8 and is the sole trigger for the memory transfer
        // phase.
        boolean unlockData = false;
        // Remains null when the status is already nonzero on entry; the transfer phase reads it
        // only after unlockData was set, which requires a successful check.
        ActuatorDiagnosisCheck check = null;
        
        if (getJobStatusCode() == 0) {
            try {
                check = (ActuatorDiagnosisCheck) getLogicalLink().createEcuComService("ActuatorDiagnosisCheck");
            } catch (EcuComException e) {
                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");   
                return;
            }
            check.executeSync(subFunctionPID);
            setJobStatusCode(check.getServiceStatusCode());
        
            //
            // Werte aus Service ActuatorDiagnosisCheck ziehen
            //
            if (check.getServiceStatusCode() == 0) { 
                // Taken before the state switch, so every successful check supplies the buffer
                // that evaluateMeasurementValues may decode.
                valueBuffer = check.getValueBuffer();         
                // States 1, 2 and 5 request measurement values with test status 5, 2 and 4; states
                // 3 and 9 report an actuator code; 4 gives status 71; 8 starts the memory
                // transfer; any other state gives 70.
                switch (check.getRoutineState()) {
                    case 1:
                        readMeasurementValue = true;
                        actuatorCode = -1;
                        actuatorTestStatus = 5;
                        break;
                    case 2:
                        readMeasurementValue = true;
                        actuatorCode = -1;
                        actuatorTestStatus = 2;	            	
                        break;
                    case 3:
                        readMeasurementValue = false;
                        actuatorCode = check.getActuatorCode();
                        // Reaching the link's end code sets 900, which the stop phase converts
                        // into status 0, test status 6 and actuatorCode set to the end code.
                        if (actuatorCode == getLogicalLink().getActuatorEndCode()) {
                            setJobStatusCode(900);
                        } else {
                            actuatorTestStatus = 4;
                        }             
                        break;
                    case 4:	            
                        setJobStatusCode(71);
                        break;
                    case 5:
                        readMeasurementValue = true;
                        actuatorCode = -1;
                        actuatorTestStatus = 4;
                        break;
                    // Measurement values are withheld and the memory transfer below runs instead.
                    case 8:
                        unlockData = true;
                        readMeasurementValue = false;
                        measurementValuesAvailable = false;
                        break;
                    case 9:
                        // As in state 3, the reported code is compared with the end code;
                        // otherwise the routine is advanced and the state and buffer of a second
                        // check replace those of the first.
                        actuatorCode = check.getActuatorCode();
                        if (actuatorCode == getLogicalLink().getActuatorEndCode()) {
                            setJobStatusCode(900);
                        } else {
                            ActuatorDiagnosisNext next;
                            try {
                                next = (ActuatorDiagnosisNext) getLogicalLink().createEcuComService("ActuatorDiagnosisNext");
                            } catch (EcuComException e) {
                                LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                                LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");    
                                return;
                            }
                            next.executeSync(subFunctionPID);
                            setJobStatusCode(next.getServiceStatusCode());     
                    
                            //
                            // Werte erneut aus Service ActuatorDiagnosisCheck ziehen
                            //
                            if (next.getServiceStatusCode() == 0) {     
                                try {
                                    check = (ActuatorDiagnosisCheck) getLogicalLink().createEcuComService("ActuatorDiagnosisCheck");
                                } catch (EcuComException e) {
                                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");      
                                    return;
                                }
                                check.executeSync(subFunctionPID);
                                setJobStatusCode(check.getServiceStatusCode());
                                if (check.getServiceStatusCode() == 0) {
                                    readMeasurementValue = true;
                                    valueBuffer = check.getValueBuffer();
                                    // Same mapping as the outer switch for states 1, 2, 4 and 5;
                                    // any other state, including 3, 8 and 9, gives status 70.
                                    switch (check.getRoutineState()) {
                                        case 1:	            
                                            actuatorTestStatus = 5;
                                            break;
                                        case 2:
                                            actuatorTestStatus = 2;
                                            break;
                                        case 4:                               
                                            setJobStatusCode(71);
                                            break;
                                        case 5:
                                            actuatorTestStatus = 4;
                                            break;
                                        default:                              
                                            setJobStatusCode(70);
                                            break;
                                    }
                                }           
                            }
                        }
                        break;
                    default:     
                        setJobStatusCode(70); 
                        break;
                }
            }
        }
    
        //
        //Aktorik-Daten auslesen in SteuergeraeteFlashspeicher
        //
        if ((getJobStatusCode() == 0) && (unlockData == true)) {
            // check still refers to the state-8 check here, since that case never reassigns it.
            int memoryAddress = check.getMemoryAddress();
            int memorySize = check.getMemorySize();	
            int dataCount = 0;
            
            // Each round runs RequestUpload, TransferDataUpload until noOfCells bytes are counted,
            // RequestTransferExit, RequestDownload to the same address, TransferDataDownload of
            // the rotated bytes and a final RequestTransferExit. dataCount advances only after
            // that last exit succeeds, and any nonzero status ends the loop; a memorySize of 0
            // skips it entirely.
            while ((dataCount < memorySize) && (getJobStatusCode() == 0)) {   
                int address = memoryAddress + dataCount;
                int noOfCells = memorySize - dataCount;
                int bytesPerBlock = 0;
                // Reset per chunk so that each round writes back only the bytes it uploaded
                // itself.
                transferedData = null;

                if (noOfCells > MAX_NO_OF_CELLS) {
                    noOfCells = MAX_NO_OF_CELLS;
                }

                //
                //Service RequestUpload ausfuehren
                // 
                if (getJobStatusCode() == 0) {
                    RequestUpload requestUpload;
                    try {
                        requestUpload = (RequestUpload) getLogicalLink().createEcuComService("RequestUpload");
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                        setJobStatusCode(3); // Laufzeitfehler
                        return;
                    }    
                    requestUpload.executeSync(address, noOfCells);
                    int statusCode = requestUpload.getServiceStatusCode();
        
                    if (statusCode != 0) {
                        // The two-argument form hands the service's own status along with the job
                        // code 5.
                        setJobStatusCode(5, statusCode);
                    } else {
                        bytesPerBlock = (byte) requestUpload.getBytesPerBlock();
                    }
                }
        
                //
                //Service TransferDataUpload ausfuehren
                //        
                if (getJobStatusCode() == 0) {
                    int recvCount = 0;
                    // Each block counts at most the cells still missing: with noOfCells 1000 and
                    // 254-byte blocks, recvCount goes 254, 508, 762 and then 1000, the fourth
                    // block counting as 238.
                    while ((recvCount < noOfCells) && (getJobStatusCode() == 0)) {   
                        byte[] transferedDataBlock = null;   
                        TransferDataUpload upload;
                        try {
                            upload = (TransferDataUpload) getLogicalLink().createEcuComService("TransferDataUpload");
                        } catch (EcuComException e) {
                            LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                            LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");  
                            return;
                        }    
                        upload.executeSync(noOfCells);
                        int statusCode = upload.getServiceStatusCode();
            
                        if (statusCode != 0) {
                            setJobStatusCode(6, statusCode); 
                            // continue returns to the loop test, which sees the nonzero status and
                            // leaves the loop.
                            continue;   
                        } else {
                            transferedDataBlock = upload.getTransferedData();
                            int toCopy = transferedDataBlock.length;
                            if ((noOfCells - recvCount) < toCopy) {
                                toCopy = noOfCells - recvCount;
                            }
                            if (transferedData == null) {
                               transferedData = transferedDataBlock;
                            } else {
                                transferedData = FrameworkUtils.concatByteArray(transferedData, transferedDataBlock);
                            }
                            recvCount = recvCount + toCopy;		
                        }    
                    }    
                } 
  
                //
                //Service RequestTransferExit ausfuehren
                //
                if (getJobStatusCode() == 0) {
                    RequestTransferExit requestTransferExit;
                    try {
                        requestTransferExit = (RequestTransferExit) getLogicalLink().createEcuComService("RequestTransferExit");
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                        return;
                    }
                    requestTransferExit.executeSync();
                    int statusCode = requestTransferExit.getServiceStatusCode();
                    
                    if (statusCode != 0) {
                        setJobStatusCode(7, statusCode);
                    } 
                }
     
                //
                //Service RequestDownload ausfuehren
                //
                if (getJobStatusCode() == 0) {
                    RequestDownload requestDownload;
                    try {
                        requestDownload = (RequestDownload) getLogicalLink().createEcuComService("RequestDownload");
                    } 
                    catch (EcuComException e) {     
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			            return;
                    }	    
                    // The download targets the same address and length as the upload just
                    // completed, so the chunk is written back in place.
                    requestDownload.executeSync(address, 0, noOfCells);
                    int statusCode = requestDownload.getServiceStatusCode();
                    if (statusCode != 0) {
                        setJobStatusCode(8, statusCode);
                    } else {
                        bytesPerBlock = requestDownload.getBytesPerBlock();            
                        // Caps the write block size at 62 bytes even when the ECU accepts more.
                        if (bytesPerBlock > 62) {
                            bytesPerBlock = 62;
                        }
                    }
                }

                //
                //Service TransferDataDownload ausfuehren
                //
                if (getJobStatusCode() == 0) {
                    // Each byte is rotated left by one bit before it is written back
                    byte[] dataToWrite = new byte[this.transferedData.length]; 
                 
                    // Worked example: 0x81 has bit 7 set, giving 0x01 from the shift right and
                    // 0x02 from the shift left, so 0x03 is written; 0x40 becomes 0x80.
                    for (int dataPos = 0; dataPos < this.transferedData.length; ++dataPos) { 
                        int dataByteBit0 = ((FrameworkUtils.unsignedByteToInt(this.transferedData[dataPos]) >> 7) & (0x01)); 
                        int dataByteBit1bis7 = ((FrameworkUtils.unsignedByteToInt(this.transferedData[dataPos]) << (1)) & (0xFE)); 
                        dataToWrite[dataPos] = (byte) (dataByteBit0 | dataByteBit1bis7); 
                    } 
                    
                    TransferDataDownload download;
                    try {
                        download = (TransferDataDownload) getLogicalLink().createEcuComService("TransferDataDownload");
                    } 
                    catch (EcuComException e) {     
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
			            return;
                    }
                    download.executeSync(dataToWrite, noOfCells, bytesPerBlock);
                    int statusCode = download.getServiceStatusCode();
                    if (statusCode != 0) {    
                        setJobStatusCode(3, statusCode);
                    }
                }                             

                //
                //Service RequestTransferExit ausfuehren
                //
                if (getJobStatusCode() == 0) {
                    RequestTransferExit requestTransferExit;
                    try {
                        requestTransferExit = (RequestTransferExit) getLogicalLink().createEcuComService("RequestTransferExit");
                    } catch (EcuComException e) {
                        LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                        LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                        return;
                    }
                    requestTransferExit.executeSync();
                    int statusCode = requestTransferExit.getServiceStatusCode();
                
                    if (statusCode != 0) {
                        setJobStatusCode(4, statusCode);
                        // dataCount is not advanced and the loop test ends the transfer because
                        // the status is nonzero.
                        continue;
                    } else { 
                        dataCount = dataCount + noOfCells;
                    } 
                }
            } 
            // Set once the loop ends; if a step failed, the nonzero status still sends the routine
            // through the stop phase below.
            actuatorTestStatus = 4;
        }
    
        //
        //Aktorik-Test stoppen
        //
        if (getJobStatusCode() != 0) {
            // No measurement values are decoded after a failure or after the end codes 900 and
            // 901.
            readMeasurementValue = false;
            ActuatorDiagnosisStop stop;
            // routineStarted is cleared once the stop is sent, whatever status the stop returns.
            if (routineStarted == true) {
                try {
                    stop = (ActuatorDiagnosisStop) getLogicalLink().createEcuComService("ActuatorDiagnosisStop");
                } catch (EcuComException e) {
                    LOG.error("ECF-Laufzeitfehler (Exception) erkannt: " + e.getMessage());
                    LOG.error("Code = <" + e.getEcfErrorCode() + "> Beschreibung = <" + e.getEcfErrorCodeDescription() + ">");
                    return;
                }     
                stop.executeSync(subFunctionPID);
                routineStarted = false;
                // For 900 and 901 the stop's status is ignored; for any other code a failing stop
                // replaces the original error code with its own.
                if ((getJobStatusCode() != 900) && (getJobStatusCode() != 901)) {
                    if (stop.getServiceStatusCode() != 0) {
                        setJobStatusCode(stop.getServiceStatusCode());
                    }
                }
            }
            // 900 comes from reaching the actuator end code; the test ends normally with job
            // status 0, test status 6 and the end code reported.
            if(getJobStatusCode() == 900) {
                setTesterPresent = false;
                setJobStatusCode(0);
                measurementValuesAvailable = false;
                actuatorCode = getLogicalLink().getActuatorEndCode();
                actuatorTestStatus = 6;
            }
            // 901 is set by STOP mode in executeSync; it ends with job status 0, test status 3 and
            // no actuator code.
            if(getJobStatusCode() == 901) {
                setTesterPresent = false;
                setJobStatusCode(0);
                measurementValuesAvailable = false;
                actuatorCode = -1;
                actuatorTestStatus = 3;
            }        
        }                                    
    }                             
    
    /**
     * Decodes valueBuffer into measurementValueList, only when the state mapping asked for values
     * and a check supplied a buffer. USE_SAD_2 splits the buffer into length-prefixed records and
     * appends each one; the other variant decodes the whole buffer in one call.
     */
    private void evaluateMeasurementValues(int mySADType) {
        //
        //Messwerte auswerten
        //
        if ((readMeasurementValue == true) && (valueBuffer != null)) {
            byte[] tmpValueBuffer = null;
    
            if (mySADType == SADType.USE_SAD_2) {
                // USE_SAD_2 layout: each record starts with a length byte that counts itself. For
                // example, [4,a,b,c,3,d,e,0] gives records {a,b,c} and {d,e}. A length of 0 or
                // 255, one running past the buffer end, or the buffer end itself, ends the walk.
                int pos = 0;
                // valueBuffer is not checked for length here, so the walk starts from its first
                // byte.
                int scalingOffset = FrameworkUtils.unsignedByteToInt(valueBuffer[pos]);
      
                while ((scalingOffset != 255) && (scalingOffset != 0) && (pos + scalingOffset <= valueBuffer.length)) {
                    measurementValuesAvailable = true;
                    // The record's bytes after its length byte, scalingOffset - 1 of them, are
                    // decoded as a single value and appended to the list.
                    tmpValueBuffer = FrameworkUtils.datacopy(valueBuffer, pos + 1, scalingOffset - 1);
                    int valueCount = 1;
                    List<IMeasurementValue> myMeasurementValueList = null;
                    MeasurementValues measurementValues = new MeasurementValues();
                    myMeasurementValueList = measurementValues.computeMeasurementValues(3, valueCount, tmpValueBuffer);
                    for (int n = 0; n < myMeasurementValueList.size(); n++) {
                        measurementValueList.add(myMeasurementValueList.get(n));
                    }
                    pos = pos + scalingOffset;
                    // Reaching the buffer end yields 0, which ends the loop test.
                    scalingOffset = (pos < valueBuffer.length) ? FrameworkUtils.unsignedByteToInt(valueBuffer[pos]) : 0;
                }
            } else {
                int valueCount = 0;
        		// A buffer starting with one of these four bytes is decoded as a single value;
        		// otherwise one value is expected per three bytes, so a 10-byte buffer gives
        		// valueCount 3.
        		if((valueBuffer[0] == (byte) 0x5F) || (valueBuffer[0] == (byte) 0x6E) || (valueBuffer[0] == (byte) 0x6F) || (valueBuffer[0] == (byte) 0x76)) {
                    valueCount = 1;
        		} else {
                    valueCount = valueBuffer.length/3;
        		}
                MeasurementValues measurementValues = new MeasurementValues();
                // Replaces the list object instead of filling it, so a list obtained earlier from
                // getMeasurementValueList no longer reflects this result.
                measurementValueList = measurementValues.computeMeasurementValues(3, valueCount, valueBuffer);
            }
            // The flag follows the list contents, so an empty decode result reports no values even
            // if the walk above had set it.
            measurementValuesAvailable = (measurementValueList.size() > 0);
        }
    }
    
    /**
     * Entry point: mySADType selects the sub-function, mode selects the step, and myActuatorCode
     * is used only by START. Outputs are read afterwards through the getters, and setJobStatus is
     * called at the end except for an unknown mode or SAD variant.
     */
    public void executeSync(int mySADType, int mode, int myActuatorCode) {    
        // Cleared first so that a call where no check succeeds leaves nothing to decode.
        valueBuffer = null;    
    
        //
        //Ausgabeparameter initialisieren
        //    
        setTesterPresent = false;	      
        measurementValueList.clear();
        actuatorCode = -1;
        actuatorTestStatus = 1;
        measurementValuesAvailable = false;
        setJobStatusCode(0);
        
        switch (mySADType) {
            case SADType.USE_SAD:
                subFunctionPID = 0x07;
                break;
            case SADType.USE_SAD_2:	            	
                subFunctionPID = 0x11;
                break;
            default:
                // An unknown variant ends the call before any ECU service is sent.
                setJobStatusCode(5);
                setJobStatus(); 
                return;
        }
        
        switch (mode) {
            case SelectiveActuatorDiagnosisModes2000.START:
                readSADModeStart(myActuatorCode);
                break;
            case SelectiveActuatorDiagnosisModes2000.NEXT:
                readSADModeNext(myActuatorCode);
                break;
            case SelectiveActuatorDiagnosisModes2000.STOP:
                //
                // Modus "STOP"
                //
                setJobStatusCode(901);

                // Status 901 makes post-processing skip the check and go straight to the stop
                // phase; for link protocols 3 and 4 the single-byte tester-present message is
                // installed again.
                switch (getLogicalLink().getLogicalLinkProtocol()) {
                    case 3:
                    case 4: 
		                getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_NORMAL);
                        break;
                    default:
                        break;
                }
                break;
            // CHECK sends nothing of its own; the post-processing check alone reports the current
            // state.
            case SelectiveActuatorDiagnosisModes2000.CHECK:
                break;
            default:
                // An unknown mode returns with the job status left at 0 from the reset above and
                // without calling setJobStatus.
                return;
        }

        // Runs after START, NEXT, STOP and CHECK alike, so every known mode ends with a state
        // check or the stop phase.
        readSADPostProcessing(mySADType);
          
        //
        // zyklisch senden (TesterPresent ueber Testerpresent-Thread)
        //
        if ((getJobStatusCode() == 0) && (setTesterPresent == true)) {
            // The flag is consumed so the message is installed once per successful START; only
            // protocols 3 and 4 change it.
            setTesterPresent = false;
            switch (getLogicalLink().getLogicalLinkProtocol()) {
                case 3:
                case 4:                	
                    if (subFunctionPID == 0x07) {
		                getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_SEL_ACT);
                    } else {
		                getLogicalLink().getComParams().setBytefieldComParamX("CP_TesterPresentMessage", PDU_TESTER_PRESENT_SEL_ACT2);                      		
                    }
                    break;
                default:
                    break;
            }
        }
   
        //
        //Messwerte auslesen
        //    
        evaluateMeasurementValues(mySADType);

        // Publishes the final status code, including the 0 left after the 900 and 901 end
        // branches.
        setJobStatus();
    }
 
    public int getActuatorCode() {
        return this.actuatorCode;
    }

    public int getActuatorTestStatus() {
        return this.actuatorTestStatus;
    }

    /**
     * Returns the live list, which the next executeSync clears or replaces.
     */
    public List<IMeasurementValue> getMeasurementValueList() {
        return this.measurementValueList;
    }

    public boolean isMeasurementValuesAvailable() {
        return this.measurementValuesAvailable;
    }

    /**
     * Number of decoded measurement values, valid as indices 0 to size - 1 for
     * getMeasurementValue.
     */
    public int getResultSets() {
        return measurementValueList.size();
    }

    @JobResult
    public IMeasurementValue getMeasurementValue(int index) {
        // An index outside the list range throws IndexOutOfBoundsException from List.get.
        return this.measurementValueList.get(index);
    }
 
}
