package de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues;

/**
 * Der ausgewertete Wert eines Messwerts.
 */
public interface IEvaluatedMeasurementValue {

    /**
     * @return der Typ des Werts
     */
    int getType();

    double getDoubleValue();

    long getLongValue();

    String getStringValue();

    int getNumberOfFractionalDigits();
}
