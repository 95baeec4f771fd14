/*
 * Immutable holder for one evaluated measurement result, kept as a string, a long or a double with
 * a digit count. The type field records which constructor filled it, and only the matching getter
 * returns a value that was set.
 */
package de.daldazo.ecf.utils.measurementvalue;

import de.daldazo.smardlang.corpext.ecucom.framework.utils.measurementvalues.IEvaluatedMeasurementValue;

public class EvaluatedMeasurementValue implements IEvaluatedMeasurementValue {
	
	/**
	 * 1 for string, 2 for long and 3 for double, fixed by the constructor; getters for the other
	 * kinds return null or 0.
	 */
	private int type;
	private String stringValue;
	private long longValue;
	private double doubleValue;
	private int numberOfFractionalDigits;
	

	public EvaluatedMeasurementValue(String value) {
		this.type = 1;
		this.stringValue = value;
		this.numberOfFractionalDigits = 0;
	}
	
	public EvaluatedMeasurementValue(long value) {
		this.type = 2;
		this.longValue = value;
		this.numberOfFractionalDigits = 0;
	}
	
	public EvaluatedMeasurementValue(double value, int numberOfFractionalDigits) {
		this.type = 3;
		this.doubleValue = value;
		this.numberOfFractionalDigits = numberOfFractionalDigits;
	}
	
	@Override
	public double getDoubleValue() {
		return doubleValue;
	}

	@Override
	public long getLongValue() {
		return longValue;
	}

	@Override
	public String getStringValue() {
		return stringValue;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public int getNumberOfFractionalDigits() {
		return numberOfFractionalDigits;
	}

}
