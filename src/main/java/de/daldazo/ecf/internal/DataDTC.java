/*
 * Mutable holder for one entry with a code, two typed values and a list of measurement values,
 * filled through setters and read back through getters.
 */
package de.daldazo.ecf.internal;

import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IMeasurementValue;

import java.util.ArrayList;
import java.util.List;

public class DataDTC {

    /**
     * The three int fields start at -1 rather than the Java default of zero, so zero can only come
     * from a setter call.
     */
    private int code = -1;

    private int type1Value = -1;

    private int type2Value = -1;

    /**
     * Starts as an empty list rather than null; the setter swaps in the given list reference
     * instead of copying its elements.
     */
    private List<IMeasurementValue> measurementValueList = new ArrayList<IMeasurementValue>();

    // =================================================================================================================================================

    public int getCode()
    {
        return code;
    }

    public void setCode( int code )
    {
        this.code = code;
    }

    public int getType1Value()
    {
        return type1Value;
    }

    public void setType1Value( int type1Value )
    {
        this.type1Value = type1Value;
    }

    public int getType2Value()
    {
        return type2Value;
    }

    public void setType2Value( int type2Value )
    {
        this.type2Value = type2Value;
    }

    public List<IMeasurementValue> getMeasurementValueList()
    {
        return measurementValueList;
    }

    public void setMeasurementValueList( List<IMeasurementValue> measurementValueList )
    {
        this.measurementValueList = measurementValueList;
    }
}
