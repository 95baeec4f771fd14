/*
 * Exposes one value of a measurement block as its display byte, its unit and its evaluated value.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues;

/**
 * Ein Messwert eines Messwertblocks.
 */
public interface IMeasurementValue {

    int getDisplayNumberByte();

    String getUnit();

    IEvaluatedMeasurementValue getEvaluatedMeasurementValue();
}
