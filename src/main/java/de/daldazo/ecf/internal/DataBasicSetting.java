/*
 * Mutable holder for the result of one basic-setting read: a routine state, a reference number, a
 * value count, a raw value buffer and a list of measurement values. Each field is read and written
 * only through its own getter and setter; nothing here checks one field or derives it from
 * another.
 */
package de.daldazo.ecf.internal;

import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.List;

public class DataBasicSetting {

    /**
     * Starts at -1, while state starts at 1 and the counters at zero.
     */
    private int routineState = -1;

    private int referenceNumber = 0;

    /**
     * Kept apart from valueBuffer; its length is never compared with this count.
     */
    private int valueCount = 0;

    private byte[] valueBuffer = null;

    /**
     * Set independently of the list below; adding to or replacing the list leaves this flag
     * unchanged.
     */
    private boolean existsMeasurementValue = false;

    /**
     * Starts as an empty list, so the getter returns a list callers can add to directly until the
     * setter swaps in another reference.
     */
    private List<IMeasurementValue> measurementValueList = new ArrayList<IMeasurementValue>();

    private int state = 1;

    // =================================================================================================================================================

    public int getRoutineState()
    {
        return routineState;
    }

    public void setRoutineState( int routineState )
    {
        this.routineState = routineState;
    }

    public int getReferenceNumber()
    {
        return referenceNumber;
    }

    public void setReferenceNumber( int referenceNumber )
    {
        this.referenceNumber = referenceNumber;
    }

    public int getValueCount()
    {
        return valueCount;
    }

    public void setValueCount( int valueCount )
    {
        this.valueCount = valueCount;
    }

    public byte[] getValueBuffer()
    {
        return valueBuffer;
    }

    public void setValueBuffer( byte[] valueBuffer )
    {
        this.valueBuffer = valueBuffer;
    }

    public boolean isExistsMeasurementValue()
    {
        return existsMeasurementValue;
    }

    public void setExistsMeasurementValue( boolean existsMeasurementValue )
    {
        this.existsMeasurementValue = existsMeasurementValue;
    }

    public List<IMeasurementValue> getMeasurementValueList()
    {
        return measurementValueList;
    }

    public void setMeasurementValueList( List<IMeasurementValue> measurementValueList )
    {
        this.measurementValueList = measurementValueList;
    }

    public int getState()
    {
        return state;
    }

    public void setState( int state )
    {
        this.state = state;
    }
}
