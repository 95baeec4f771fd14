/*
 * Sends the parameterless request 0x11 and keeps the reply payload after its title byte as one hex
 * value, with concatenation disabled only while the request runs.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

/**
 * (KWP1281) Lesen Messfeld HEX
 */

public class ReadBasicSettingsHex extends EcuComServiceKWP1281 {

  // -----------------------------------------------------------------------------------------------------------------------
  // Variablen
  // -----------------------------------------------------------------------------------------------------------------------
  private int valueCount = 0;
  /**
   * Stays null until a reply with at least one payload byte arrives.
   */
  private byte[] valueBuffer = null;

  // -----------------------------------------------------------------------------------------------------------------------
  // Konstruktoren und System-Callbacks
  // -----------------------------------------------------------------------------------------------------------------------

  // Constructor
  protected ReadBasicSettingsHex(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  // -----------------------------------------------------------------------------------------------------------------------
  // Executemethode im Ablaufprogramm (synchrone Ausfuehrung)
  // -----------------------------------------------------------------------------------------------------------------------
  public void executeSync() {

    // Disable Concatenation for this service
    getLogicalLinkKWP1281().getComParams().setStringComParamX("CP_EnableConcatenation", "Disabled");

    byte[] myPdu = new byte[1];
    myPdu[0] = 0x11;

    // issue the request to ECU
    executeServiceSync(myPdu);

    // Enable Concatenation for this service
    getLogicalLinkKWP1281().getComParams().setStringComParamX("CP_EnableConcatenation", "Enabled");

    // Concatenation is re-enabled before this check, so an early return after a failed transfer
    // still leaves it enabled.
    if (getServiceStatusCode() != 0) {
      return;
    }

    byte[] respMsgBytes = this.getCollectedResponseMessageBytes();

    // Data byte 1..n: Messfeldwerte in hexadez. Darstellung
    if (respMsgBytes.length > 1) {
      // Werte auslesen
      valueBuffer = FrameworkUtils.datacopy(respMsgBytes, 1, respMsgBytes.length - 1);
      // The count is 1 whatever the payload length, since the whole payload counts as one value; a
      // reply holding only the title byte leaves both fields as they were.
      valueCount = 1;
    }
  }

  public int getValueCount() {
    return valueCount;
  }

  public byte[] getValueBuffer() {
    return valueBuffer;
  }
}
