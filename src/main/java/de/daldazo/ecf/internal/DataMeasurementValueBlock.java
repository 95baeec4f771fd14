/*
 * Pairs a raw measurement byte buffer with a value count. The setter stores the caller's array
 * reference itself, and nothing here checks that the count matches the buffer length.
 */
package de.daldazo.ecf.internal;

public class DataMeasurementValueBlock {
	private byte[] measurementValueBuffer = null;
	private int measurementValueCount = 0;

	public byte[] getMeasurementValueBuffer() {
		return measurementValueBuffer;
	}

	public void setMeasurementValueBuffer(byte[] measurementValueBuffer) {
		this.measurementValueBuffer = measurementValueBuffer;
	}

	public int getMeasurementValueCount() {
		return measurementValueCount;
	}

	public void setMeasurementValueCount(int measurementValueCount) {
		this.measurementValueCount = measurementValueCount;
	}

}
