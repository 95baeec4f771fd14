/*
 * Splits a response buffer into MeasurementValue entries and has an MwbParser evaluate each one.
 * Each compute method first clears the shared result list. It then reads each entry's header
 * bytes, lets setMeasurementValue cut out the value bytes and return the next offset, and lets
 * calculateUnit hand the entry to the parser before adding it. Every call returns the same list
 * instance, so a list a caller kept is cleared and refilled by the next compute call.
 */
package de.daldazo.ecf.utils.measurementvalue;

import de.daldazo.ecf.utils.mwbparser.MwbParser;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IEvaluatedMeasurementValue;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MeasurementValues {
    private static final Log LOG = LogFactory.getLog(MeasurementValues.class);
    /**
     * These fixed value-byte counts belong to display numbers handled in setMeasurementValue;
     * where each run starts differs per case.
     */
    private static final int NA_6C_STANDARD_FREEZE_FRAME_LENGTH = 13;
    private static final int NA_6E_WORKSHOP_CODE_LENGTH = 6;
    private static final int NA_6F_MILAGE_LENGTH = 3;
    private static final int NA_A0_VARIABLE_MEASUREMENT_OUTPUT_LENGTH = 4;

    private final MwbParser mwbParser = new MwbParser();
    private final List<IMeasurementValue> measurementValueList = new ArrayList<IMeasurementValue>();

    public MeasurementValues() {
    }

    /**
     * Treats every byte as a separate one-byte value with display number and scaling 0. Each is
     * evaluated as protocol 1, with the byte's index as its offset. A null or empty buffer gives
     * an empty list.
     */
    public List<IMeasurementValue> computeHexMeasurementValue(byte[] valueBuffer) {
        this.measurementValueList.clear();

        if (valueBuffer == null) {
            return this.measurementValueList;
        }

        for (int index = 0; index < valueBuffer.length; index++) {
            MeasurementValue dataSet = new MeasurementValue();

            byte[] valueByte = new byte[1];
            valueByte[0] = valueBuffer[index];
            dataSet.setMeasurementValueBytes(valueByte);


            dataSet.setScalingValueByte(0);
            dataSet.setDisplayNumberByte(0);
            calculateUnit(1, dataSet, valueBuffer, index);
            this.measurementValueList.add(dataSet);
        }
        return this.measurementValueList;
    }

    /**
     * Parses up to valueCount entries, each starting with a display number byte and a scaling
     * byte. The display number chooses the rest of the layout, and fewer entries come back when
     * the buffer runs out first.
     */
    public List<IMeasurementValue> computeMeasurementValues(int protocol, int valueCount, byte[] valueBuffer) {


        this.measurementValueList.clear();

        if (valueBuffer == null || valueCount == 0) {
            return this.measurementValueList;
        }

        int count = 0;
        int offset = 0;

        while (count < valueCount) {
            // At least three bytes must remain: the header plus one value byte. With a 9-byte
            // buffer of one-byte entries, offsets 0, 3 and 6 are parsed, and offset 9 stops the
            // loop.
            if (offset + 2 >= valueBuffer.length) {
                break;
            }

            MeasurementValue dataSet = new MeasurementValue();

            int displayNumberByte = FrameworkUtils.unsignedByteToInt(valueBuffer[offset]);
            dataSet.setDisplayNumberByte(displayNumberByte);

            int scalingValueByte = FrameworkUtils.unsignedByteToInt(valueBuffer[offset + 1]);
            dataSet.setScalingValueByte(scalingValueByte);

            // The value bytes must be stored before calculateUnit reads the first of them. offset
            // still points at this entry's header when passed on.
            int nextOffset = setMeasurementValue(protocol, dataSet, valueBuffer, offset);

            calculateUnit(protocol, dataSet, valueBuffer, offset);
            this.measurementValueList.add(dataSet);

            offset = nextOffset;
            count++;
        }

        return this.measurementValueList;
    }

    /**
     * Walks the buffer like the three-argument overload and attaches
     * measurementParameterTables.get(count) to each entry. The list needs an element for every
     * entry parsed. A null element throws in setMeasurementParameterTable, while an empty one
     * leaves the entry without a table.
     */
    public List<IMeasurementValue> computeMeasurementValues(int protocol, int valueCount, byte[] valueBuffer,
    		List<byte[]> measurementParameterTables) {


        this.measurementValueList.clear();

        if (valueBuffer == null || valueCount == 0) {
            return this.measurementValueList;
        }

        int count = 0;
        int offset = 0;
        while (count < valueCount) {
            if (offset + 2 >= valueBuffer.length) {
                break;
            }

            MeasurementValue dataSet = new MeasurementValue();

            int displayNumberByte = FrameworkUtils.unsignedByteToInt(valueBuffer[offset]);
            dataSet.setDisplayNumberByte(displayNumberByte);

            int scalingValueByte = FrameworkUtils.unsignedByteToInt(valueBuffer[offset + 1]);
            dataSet.setScalingValueByte(scalingValueByte);

            int nextOffset = setMeasurementValue(protocol, dataSet, valueBuffer, offset);

            // The table is set before calculateUnit, so it is already on dataSet when the parser
            // receives it.
            dataSet.setMeasurementParameterTable(measurementParameterTables.get(count));
            
            calculateUnit(protocol, dataSet, valueBuffer, offset);
            this.measurementValueList.add(dataSet);

            offset = nextOffset;
            count++;
        }

        return this.measurementValueList;
    }

    /**
     * Chooses where the value bytes start and how many there are, stores them on dataSet and
     * returns the offset of the next entry's header.
     */
    private int setMeasurementValue(int protocol, MeasurementValue dataSet, byte[] valueBuffer, int offset) {
    	byte[] measurementValueBytes = null;
    	int nextOffset = 0;
    	
        switch (dataSet.getDisplayNumberByte()) {
        case 0x6C:
        	measurementValueBytes = FrameworkUtils.datacopy(valueBuffer, offset + 2, NA_6C_STANDARD_FREEZE_FRAME_LENGTH);
        	nextOffset = offset + 2 + NA_6C_STANDARD_FREEZE_FRAME_LENGTH;
        	break;
        // For 0x6E and 0x6F the value starts at offset + 1, so the byte stored as the scaling
        // value is also the first value byte.
        case 0x6E:
        	measurementValueBytes = FrameworkUtils.datacopy(valueBuffer, offset + 1, NA_6E_WORKSHOP_CODE_LENGTH);
        	nextOffset = offset + 1 + NA_6E_WORKSHOP_CODE_LENGTH;
        	break;
		case 0x6F:
			measurementValueBytes = FrameworkUtils.datacopy(valueBuffer, offset + 1, NA_6F_MILAGE_LENGTH);
			nextOffset = offset + 1 + NA_6F_MILAGE_LENGTH;
			break;
        case 0xA0:
        	measurementValueBytes = FrameworkUtils.datacopy(valueBuffer, offset + 2, NA_A0_VARIABLE_MEASUREMENT_OUTPUT_LENGTH);
        	nextOffset = offset + 2 + NA_A0_VARIABLE_MEASUREMENT_OUTPUT_LENGTH;
        	break;
        // The scaling byte doubles as the length. With a scaling byte of 4, bytes offset + 2 to
        // offset + 5 are copied, and the next entry starts at offset + 6.
        case 0x76:
            int myMesLength = FrameworkUtils.unsignedByteToInt(valueBuffer[offset + 1]);
        	measurementValueBytes = FrameworkUtils.datacopy(valueBuffer, offset + 2, myMesLength);
        	nextOffset = offset + 2 + myMesLength;
        	break;
        case 0x5F:
            int myMLength = FrameworkUtils.unsignedByteToInt(valueBuffer[offset + 1]);
        	measurementValueBytes = FrameworkUtils.datacopy(valueBuffer, offset + 2, myMLength);
        	nextOffset = offset + 2 + myMLength;
        	break;
        case 0x3F:
            // For protocols 1 and 2, every byte after the display number is taken. nextOffset then
            // lies at or past the buffer end, so the caller's loop stops after this entry.
            if ((protocol == 1) || (protocol == 2)) {
            	measurementValueBytes = FrameworkUtils.datacopy(valueBuffer, offset + 1, valueBuffer.length - offset - 1);
            	nextOffset = offset + valueBuffer.length;
            } else {
            	measurementValueBytes = FrameworkUtils.datacopy(valueBuffer, offset + 2, 1);
            	nextOffset = offset + 2 + 1;
            }
            break;
        default:
        	measurementValueBytes = FrameworkUtils.datacopy(valueBuffer, offset + 2, 1);
        	nextOffset = offset + 2 + 1;

        	break;
        }
        
        dataSet.setMeasurementValueBytes(measurementValueBytes);
        
        return nextOffset;
    }
    
    /**
     * Evaluates one entry through the MwbParser, passing the first value byte (or -1 when there is
     * none) together with the header values.
     */
    private void calculateUnit(int protocol, MeasurementValue dataSet, byte[] valueBuffer, int offset) {
        int myDisplayNumberByte = dataSet.getDisplayNumberByte();
        int myScalingValueByte = dataSet.getScalingValueByte();
        int myMeasurementValueByte = decodeMeasurmentValueByteA(dataSet.getMeasurementValueBytes());

        // Display numbers 63 and 95 are only valid for specific protocols
        if(myDisplayNumberByte == 0x3F && protocol != 1 && protocol != 2 ||
           myDisplayNumberByte == 0x5F && protocol != 5 && protocol != 4 && protocol != 6 && protocol != 3)
        {

            // Only the local copy is reset, so the parser evaluates display number 0 while dataSet
            // keeps the byte received.
            myDisplayNumberByte = 0x00;
            LOG.warn("Messwerte lesen: Fehlerhafte Antwort des ECU -> Normanzeige 63 bzw. 95 bei falschem Protokoll");
        }

        int result = mwbParser.calculatePhysicalValue(dataSet, myDisplayNumberByte, myScalingValueByte, myMeasurementValueByte, valueBuffer, offset);
        // A non-zero parser result skips the 0x1D remap below.
        if (result != 0) {
        	return;
        }

        // After a zero result, display number 0x1D is stored on the entry as 0x25. The protocol
        // check above never changes 0x1D, so this reads the received value.
        if (myDisplayNumberByte == 0x1D) {
            dataSet.setDisplayNumberByte(0x25);
        }
    }

    /**
     * Static, so a caller can read the first value byte without an instance; null and empty
     * buffers both give -1.
     */
    public static int decodeMeasurmentValueByteA(int[] measurementValueBuffer) {
        return (measurementValueBuffer != null && measurementValueBuffer.length > 0) ? measurementValueBuffer[0] : -1;
    }

    /**
     * Parses a fixed sample buffer with protocol 3 and logs each result by its type code. The
     * codes match the constructors of EvaluatedMeasurementValue.
     */
    public void testIt() {
        byte[] testBytes = new byte[]{
                (byte) 0x6D,
                (byte) 0x56,
                (byte) 0x53,
                (byte) 0x53,
                (byte) 0x5A,
                (byte) 0x5A,
                (byte) 0x5A,
                (byte) 0x31,
                (byte) 0x4D,
                (byte) 0x5A,
                (byte) 0x33,
                (byte) 0x52,
                (byte) 0x30,
                (byte) 0x30,
                (byte) 0x33,
                (byte) 0x32,
                (byte) 0x39,
                (byte) 0x37,
                (byte) 0x20,
                (byte) 0x53,
                (byte) 0x45,
                (byte) 0x5A,
                (byte) 0x37,
                (byte) 0x5A,
                (byte) 0x30,
                (byte) 0x42,
                (byte) 0x31,
                (byte) 0x36,
                (byte) 0x30,
                (byte) 0x30,
                (byte) 0x34,
                (byte) 0x31,
                (byte) 0x35,
                (byte) 0x20,
                (byte) 0x20,
                (byte) 0x20,
                (byte) 0x15,
                (byte) 0x6C,
                (byte) 0x01,
                (byte) 0x6E,
                (byte) 0x01,
                (byte) 0xFE,
                (byte) 0x00,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF,
                (byte) 0xFF};


        int length = testBytes.length;

        // length / 3 uses the smallest entry size as an upper bound on the count; longer entries
        // use up the buffer sooner, and the length check ends the loop.
        List<IMeasurementValue> values = computeMeasurementValues(3, length / 3, testBytes);

        for (int index = 0; index < values.size(); index++) {
        	IMeasurementValue measurementValue = values.get(index);
        	IEvaluatedMeasurementValue evaluatedValue = measurementValue.getEvaluatedMeasurementValue();
        	switch (evaluatedValue.getType()) {
        	case 1:
        		LOG.info("MW" + index + " STRING " + evaluatedValue.getStringValue() + " " + measurementValue.getUnit());
        		break;
        	case 2:
        		LOG.info("MW" + index + " INTEGER " + evaluatedValue.getLongValue() + " " + measurementValue.getUnit());
        		break;
        	case 3:
        		LOG.info("MW" + index + " DOUBLE " + evaluatedValue.getDoubleValue() + " " + measurementValue.getUnit() + " " + evaluatedValue.getNumberOfFractionalDigits());
        		break;
        	default:
        		LOG.info("Unbekannter Typ");
        		break;
        	}
        }
        
        LOG.info("Fertig!");
    }

}
