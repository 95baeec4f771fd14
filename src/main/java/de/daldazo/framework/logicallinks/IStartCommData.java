/*
 * Start communication data for open: baud rate, KWP1281 flag and key bytes.
 */
package de.daldazo.framework.logicallinks;

public interface IStartCommData {
  
  int getBaudrate();
  
  boolean isKwp1281();
  
  byte[] getKeybytes();
}
