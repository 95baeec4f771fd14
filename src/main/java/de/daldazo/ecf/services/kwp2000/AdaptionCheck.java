/*
 * Sends a fixed check request and parses the reply into a reference number, a routine state and a
 * 16-bit adaption value. It also builds a list of value records, one per length-prefixed block
 * found from reply byte 8 onward. Each record keeps the block's payload and a value count derived
 * from the block length or its first character, and the indexed getters read that list. Only the
 * list is cleared per call, so the scalar fields keep earlier values when a reply is too short.
 */
package de.daldazo.ecf.services.kwp2000;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP2000;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adaption Check 
 **/
public class AdaptionCheck extends EcuComServiceKWP2000 {
    private static final Log LOG = LogFactory.getLog(AdaptionCheck.class);


    // values extracted from the service response
    private int referenceNumber = 0;
    /**
     * Like referenceNumber and adaptionValue, not reset in executeSync, so a short reply leaves
     * the previous value.
     */
    private int routineState = 0;
    private int adaptionValue = 0;

    /**
     * Final and reused: cleared at the start of each executeSync and refilled from the reply.
     */
    private final List<ValueBuffer> valueBuffer;

    /**
     * One block of the reply: its payload bytes and how many values it holds.
     */
    private class ValueBuffer {
        private byte[] valueBuffer = null;
        private int valueCount = 0;
    }

    protected AdaptionCheck(EcuComDiagLogicalLinkKWP2000 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
        this.valueBuffer = new ArrayList<>();
        this.routineState = 0;
    }


    public void executeSync() {

        // clear value buffers
        this.valueBuffer.clear();

        // build service execute message bytes
        byte[] myPdu = new byte[4];
        myPdu[0] = (byte) 0x31;
        myPdu[1] = (byte) 0xBA;
        myPdu[2] = 0x01;
        myPdu[3] = 0x03;

        LOG.info("AdaptionCheck");

        // execute service
        executeServiceSync(myPdu);
        if (getServiceStatusCode() != 0) {
            return; // error is already set
        }

        // check respose message length
        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        if (respMsgBytes.length >= 4) {
            this.referenceNumber = (FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) << 8) + FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
        }
        if (respMsgBytes.length >= 5) {
            this.routineState = FrameworkUtils.unsignedByteToInt(respMsgBytes[4]);
        }

        // get adaption value
        if (respMsgBytes.length >= 8) {
            // Bytes 6-7 big-endian; byte 5 is not read.
            this.adaptionValue = (FrameworkUtils.unsignedByteToInt(respMsgBytes[6]) << 8) + FrameworkUtils.unsignedByteToInt(respMsgBytes[7]);
        }

        // setup value buffer
        if (respMsgBytes.length >= 9) {
            // Each block starts with a length byte that counts itself plus its payload, and pos
            // always points at such a length byte.
            int pos = 8;
            int scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[pos]);
            // Stops at a 0xFF or 0 length byte, or at a block that would reach the end of the
            // reply. Example: a 20-byte reply with 4 at index 8 yields payload 9-11, then pos 12;
            // if byte 12 is 0xFF, the loop ends with one record.
            while ((scalingOffset != 0xFF) && ((scalingOffset != 0)) && (pos + scalingOffset < respMsgBytes.length)) {
                final ValueBuffer myValueBuffer = new ValueBuffer();
                // Payload length is the block length minus the length byte, so a length of 1 gives
                // an empty payload and a count of 0.
                myValueBuffer.valueBuffer = FrameworkUtils.datacopy(respMsgBytes, pos + 1, scalingOffset - 1);

                // check adaption values
                if (myValueBuffer.valueBuffer.length == 0) {
                    myValueBuffer.valueCount = 0;
                } else {
                    // A first payload character of '_' or 'v' forces a count of 1, whatever the
                    // length.
                    if ((FrameworkUtils.unsignedByteToInt(myValueBuffer.valueBuffer[0]) == '_') || (FrameworkUtils.unsignedByteToInt(myValueBuffer.valueBuffer[0]) == 'v')) {
                        myValueBuffer.valueCount = 1;
                    } else {
                        // Lengths 4, 7, 10 and 13 mean 3, 6, 9 and 12 payload bytes, i.e. three
                        // bytes per value, giving 1 to 4 values. Any other length counts as one
                        // value.
                        switch (scalingOffset) {
                            case 4:
                                myValueBuffer.valueCount = 1;
                                break;
                            case 7:
                                myValueBuffer.valueCount = 2;
                                break;
                            case 10:
                                myValueBuffer.valueCount = 3;
                                break;
                            case 13:
                                myValueBuffer.valueCount = 4;
                                break;
                            default:
                                myValueBuffer.valueCount = 1;
                                break;
                        }
                    }
                }
                this.valueBuffer.add(myValueBuffer);
                pos += scalingOffset;
                // The loop condition already ensured pos is below the reply length, so this read
                // stays in the array.
                scalingOffset = FrameworkUtils.unsignedByteToInt(respMsgBytes[pos]);
            }
        }

    }

    public int getReferenceNumber() {
        return referenceNumber;
    }

    public int getRoutineState() {
        return routineState;
    }

    public int getAdaptionValue() {
        return adaptionValue;
    }

    public int getResultSets() {
        return this.valueBuffer.size();
    }

    /**
     * Valid indices are 0 to getResultSets()-1; any other index makes List.get throw
     * IndexOutOfBoundsException.
     */
    public byte[] getValueBuffer(final int index) {
        return this.valueBuffer.get(index).valueBuffer;
    }

    public int getValueCount(final int index) {
        return this.valueBuffer.get(index).valueCount;
    }
}
