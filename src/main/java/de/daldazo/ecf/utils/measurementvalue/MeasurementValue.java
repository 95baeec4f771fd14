/*
 * Mutable record for one decoded measurement. It holds the display number and scaling bytes, the
 * raw value bytes and an optional parameter table, with both byte arrays widened to ints. It also
 * carries a unit and an evaluated value, which the setUnitValue methods attach. The evaluated
 * value stays null until one of those three methods is called for this record.
 */
package de.daldazo.ecf.utils.measurementvalue;

import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IEvaluatedMeasurementValue;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;


public class MeasurementValue implements IMeasurementValue {
	
	/**
	 * Both header fields stay -1 until their setter runs.
	 */
	private int displayNumberByte = -1;

    private int scalingValueByte = -1;

    private int[] measurementValueBuffer = null;

    private boolean isMeasurementParameterTableExist = false;
    
	private int[] measurementParameterTableValueBuffer = null;
	    
    private IEvaluatedMeasurementValue evaluatedMeasurementValue;

    private String unit = null;
    
	public MeasurementValue() {
		evaluatedMeasurementValue = null;
	}

	public void setDisplayNumberByte(int displayNumberByte) {
		this.displayNumberByte = displayNumberByte;
	}
	@Override
	public int getDisplayNumberByte() {
		return displayNumberByte;
	}

	public void setScalingValueByte(int scalingValueByte) {
		this.scalingValueByte = scalingValueByte;
	}

	public int getScalingValueByte() {
		return scalingValueByte;
	}

    /**
     * Stores one int per byte through FrameworkUtils.unsignedByteToInt. An empty array sets the
     * buffer to null, so the getter returns null rather than an empty array, and a null argument
     * throws NullPointerException.
     */
    public void setMeasurementValueBytes (byte[] measurementValueBytes)
    {
    	if (measurementValueBytes.length > 0) {
    		measurementValueBuffer = new int[measurementValueBytes.length];
        	for(int i=0;i<measurementValueBytes.length;i++) {
        		measurementValueBuffer[i] = FrameworkUtils.unsignedByteToInt(measurementValueBytes[i]);
        	}
    	} else
    		measurementValueBuffer = null;
    }
    
    public int[] getMeasurementValueBytes(){
    	return measurementValueBuffer;
    }
    
    /**
     * Uses the same conversion as the value bytes. The exist flag stays in step with the buffer
     * and is true only after a non-empty table was given.
     */
    public void setMeasurementParameterTable(byte[] parameterTableValues) {
    	if (parameterTableValues.length > 0) {
    		isMeasurementParameterTableExist = true;
        	measurementParameterTableValueBuffer = new int[parameterTableValues.length];
        	for(int i = 0; i < parameterTableValues.length; i++) {
        		measurementParameterTableValueBuffer[i] = FrameworkUtils.unsignedByteToInt(parameterTableValues[i]);
        	}
    	} else {
    		isMeasurementParameterTableExist = false;
    		measurementParameterTableValueBuffer = null;
    	}
    }

    public int[] getMeasurementParameterTable() {
    	return measurementParameterTableValueBuffer;
    }

    public boolean isMeasurementParameterTableExist() {
    	return isMeasurementParameterTableExist;
    }

    /**
     * Writes to the passed dataSet, not necessarily to this instance. A null or empty unit is
     * stored as null, and the int is widened to long, so the result has type 2.
     */
    public void setUnitValueLong(MeasurementValue dataSet, String myUnit, int value)
    {
        if ((myUnit == null) || myUnit.length() == 0)
        {
        	dataSet.unit = null;
        }
        else
        {
        	dataSet.unit = myUnit;
        }
        dataSet.evaluatedMeasurementValue = new EvaluatedMeasurementValue(value);
    }

    /**
     * Like the long variant, but the result has type 3 and keeps the given count of fractional
     * digits.
     */
    public void setUnitValueReal (MeasurementValue dataSet, String myUnit, double value, int numberOfFractionalDigits)
    {
        if ((myUnit == null) || myUnit.length() == 0)
        {
        	dataSet.unit = null;
        } 
        else 
        {
        	dataSet.unit = myUnit;
        }
        
        dataSet.evaluatedMeasurementValue = new EvaluatedMeasurementValue(value, numberOfFractionalDigits);
    }
    public void setUnitValueString (MeasurementValue dataSet, String myUnit, String value)
    {
        if ((myUnit == null) || myUnit.length() == 0)
        {	
        	dataSet.unit = null;
        } else 
        {
        	dataSet.unit = myUnit;
        }
        dataSet.evaluatedMeasurementValue = new EvaluatedMeasurementValue(value);
    }

    @Override
	public String getUnit() {
		return unit;
	}

    /**
     * Returns the first value byte, or -1 when none is held, the same as
     * MeasurementValues.decodeMeasurmentValueByteA.
     */
    @Deprecated
	public int getMeasurementValueByte() {
		return (measurementValueBuffer != null && measurementValueBuffer.length > 0) ? measurementValueBuffer[0] : -1;
	}
	
    @Override
    public IEvaluatedMeasurementValue getEvaluatedMeasurementValue() {
    	return evaluatedMeasurementValue;
    }

}
