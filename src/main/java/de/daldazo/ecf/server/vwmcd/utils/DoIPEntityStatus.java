package de.daldazo.ecf.server.vwmcd.utils;

/**
 * Status of a DoIP entity.
 * 
 */
public class DoIPEntityStatus {

  /**
   * maximum number of concurrent sockets
   */
  private final int maxNumberOfSockets;

  /**
   * current number of currently established sockets
   */
  private final int currentlyEstablishedSockets;



  /**
   * @param maxNumberOfSockets
   * @param currentlyEstablishedSockets
   */
  public DoIPEntityStatus(final int maxNumberOfSockets, final int currentlyEstablishedSockets) {
    // Values are stored as given. Nothing checks that they are non-negative or that current does
    // not exceed max.
    this.maxNumberOfSockets = maxNumberOfSockets;
    this.currentlyEstablishedSockets = currentlyEstablishedSockets;
  }


  public int getMaxNumberOfSockets() {
    return this.maxNumberOfSockets;
  }


  public int getCurrentlyEstablishedSockets() {
    return this.currentlyEstablishedSockets;
  }
}
