package de.daldazo.ecf.services.kwp1281;

/**
 * One parameter table of a KWP1281 measurement block (block title 0x02): display number, scaling
 * value and the table's value bytes.
 */
public class MeasurementParameterTable {
  private byte displayNumber = 0;
  private byte scalingValue = 0;
  private byte[] parameterTableValues = null;

  public byte getDisplayNumber() {
    return displayNumber;
  }

  public void setDisplayNumber(byte displayNumber) {
    this.displayNumber = displayNumber;
  }

  public byte getScalingValue() {
    return scalingValue;
  }

  public void setScalingValue(byte scalingValue) {
    this.scalingValue = scalingValue;
  }

  /**
   * Stores the given array itself, not a copy.
   */
  public void setParameterTableValues(byte[] parameterTableValues) {
    this.parameterTableValues = parameterTableValues;
  }
}
