/*
 * Sends a four-byte check request for a sub-function and decodes the reply into fields read
 * through the getters. It always yields a 16-bit reference number and a routine state, and that
 * state selects a raw measurement buffer, a 24-bit memory address and size, or a 16-bit actuator
 * code. executeSync clears every result field first, so after a failed or short reply the getters
 * return defaults (actuatorCode -1, numbers 0, buffer null). Each call overwrites the previous
 * results.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * Actuator Diagnosis Check 
 **/
public class ActuatorDiagnosisCheck extends EcuComServiceKWP2000 {


    // values extracted from the service response
    private int referenceNumber = 0;
    /**
     * Reply byte 4; also chooses which of the following fields the reply fills.
     */
    private int routineState = 0;
    /**
     * After any executeSync it stays -1 unless the routine state falls into the default branch;
     * before the first call it is 0.
     */
    private int actuatorCode = 0;
    private int memoryAddress;
    private int memorySize;
    private boolean existsMeasurementValue = false;
    /**
     * Filled only for routine states 1, 2 and 5.
     */
    private byte[] valueBuffer = null;

    protected ActuatorDiagnosisCheck(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        this.memoryAddress = 0;
        this.memorySize = 0;
    }

    public void executeSync(int subFunctionPID) {

        // clear current service execution values
        this.referenceNumber = 0;
        this.routineState = 0;
        // -1 rather than 0, so "no code reported" can be told apart from a reported code of 0.
        this.actuatorCode = -1;
        this.valueBuffer = null;
        this.existsMeasurementValue = false;
        this.memoryAddress = 0;
        this.memorySize = 0;

        // build service execute message bytes
        byte[] myPdu = new byte[4];
        myPdu[0] = (byte) 0x31;
        myPdu[1] = (byte) 0xBA;
        myPdu[2] = 0x01;
        // Only the low 8 bits are sent: 0x1A5 goes out as 0xA5.
        myPdu[3] = (byte) subFunctionPID;

        // execute service
        executeServiceSync(myPdu);
        if (getServiceStatusCode() != 0) {
            return; // error is already set
        }

        // check respose message length
        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        if (respMsgBytes.length >= 4) {
            // Bytes 2-3 big-endian: 0x12 0x34 gives 0x1234 (4660).
            this.referenceNumber = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 8) + FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
        }
        if (respMsgBytes.length >= 5) {
            this.routineState = FrameworkUtils.unsignedByteToInt(respMsgBytes[4]);
        }

        // check result buffer
        if (respMsgBytes.length >= 8) {

            // check routine states for buffer existence or fill actuator code
            switch (this.routineState) {
                case 0x01:
                case 0x02:
                case 0x05:
                    // states with result buffer
                    this.valueBuffer = FrameworkUtils.datacopy(respMsgBytes, 5, respMsgBytes.length - 5);
                    this.existsMeasurementValue = true;
                    break;
                case 0x08:
                    // memory address and size, 24 bit each
                    if (respMsgBytes.length < 13) {
                        break; // short reply leaves defaults
                    }
                    // Address from bytes 6-8 and size from bytes 10-12, each high byte first: 00
                    // 10 00 gives 0x1000.
                    this.memoryAddress = FrameworkUtils.unsignedByteToInt(respMsgBytes[6]);
                    this.memoryAddress <<= 8;
                    this.memoryAddress |= FrameworkUtils.unsignedByteToInt(respMsgBytes[7]);
                    this.memoryAddress <<= 8;
                    this.memoryAddress |= FrameworkUtils.unsignedByteToInt(respMsgBytes[8]);
                    this.memorySize = FrameworkUtils.unsignedByteToInt(respMsgBytes[10]);
                    this.memorySize <<= 8;
                    this.memorySize |= FrameworkUtils.unsignedByteToInt(respMsgBytes[11]);
                    this.memorySize <<= 8;
                    this.memorySize |= FrameworkUtils.unsignedByteToInt(respMsgBytes[12]);
                    break;
                default:
                    // Every other state takes the code from bytes 6-7 big-endian: 0x01 0x2C gives
                    // 300.
                    this.actuatorCode = FrameworkUtils.unsignedByteToInt(respMsgBytes[6]);
                    this.actuatorCode <<= 8;
                    this.actuatorCode |= FrameworkUtils.unsignedByteToInt(respMsgBytes[7]);
            }
        }

    }

    public int getActuatorCode() {
        return actuatorCode;
    }

    public int getReferenceNumber() {
        return referenceNumber;
    }

    public int getRoutineState() {
        return routineState;
    }

    public boolean isExistsMeasurementValue() {
        return existsMeasurementValue;
    }

    public byte[] getValueBuffer() {
        return valueBuffer;
    }

    public int getMemoryAddress() {
        return memoryAddress;
    }

    public int getMemorySize() {
        return memorySize;
    }
}
