/*
 * Holds the settings of one CAN frame to broadcast, which AbstractBroadcastJob reads into one
 * Param_CANFrame entry; only the first eight data bytes are used.
 */
package de.daldazo.ecf.jobs.broadcast;

import de.daldazo.framework.utils.FrameworkUtils;

public class CanBroadcastMsg
{
  private final int canId;
  private final int sendCount;
  private final int cycleTime;
  private final int offset;
  private final int lenght;
  private final byte[] data;
  
  public CanBroadcastMsg(int canId, int sendCount, int cycleTime, int offset, int lenght, byte[] data)
  {
    this.canId = canId;
    this.sendCount = sendCount;
    this.cycleTime = cycleTime;
    this.offset = offset;
    this.lenght = lenght;
    this.data = FrameworkUtils.copyArray(data);
  }
  public int getCanId()
  {
    return canId;
  }
  public int getCycleTime()
  {
    return cycleTime;
  }
  public byte[] getData()
  {
    // Returns the stored array itself, so changes by a caller reach this message.
    return data;
  }
  public int getLenght()
  {
    return lenght;
  }
  public int getOffset()
  {
    return offset;
  }
  public int getSendCount()
  {
    return sendCount;
  }
}
