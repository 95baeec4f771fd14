/*
 * Holds the three process-wide fingerprint numbers as static strings, with empty meaning unset;
 * the scheduler reads them before writing a UDS fingerprint, which it skips unless all three are
 * non-empty.
 */
package de.daldazo.ecf.scheduler;

/**
  * Wegen der UDS-Steuergeraete muessen in einem MCD-Job feste vorgegebene Daten 
  * mitgesendet werden.
  *
  */
public class FingerprintData {
  private static String testerNB = "";
  private static String importerNB = "";
  private static String dealerNB = "";

  public static String getTesterNB() {
    return testerNB;
  }

  public static String getImporterNB() {
    return importerNB;
  }

  public static String getDealerNB() {
    return dealerNB;
  }

  /**
   * True once any single value is non-empty, so partial data still counts as set.
   */
  public static boolean isFingerprintDataSet() {
    if ("".equals(testerNB)   && 
        "".equals(importerNB)   &&  
        "".equals(dealerNB)) {
        return false;
    }
    return true;
  }

  /**
   * Stores values unchecked; they are later parsed with Long.parseLong, dropping leading zeros.
   */
  public static void setUdsFingerprintData(String testerNO, String importerNO, String dealerNO) {
  	testerNB = testerNO;
  	importerNB = importerNO;
  	dealerNB = dealerNO;
  }
  
}
