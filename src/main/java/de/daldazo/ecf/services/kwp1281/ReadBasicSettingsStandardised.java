/*
 * Reads a standardised measurement block by number with request 0x28 and turns the reply into
 * display/scaling/value triples. Here the reply title itself names the block type: 0x02 stores
 * parameter tables and repeats the request, 0xF4 pairs each raw byte with its stored table, and
 * 0xE7 takes triples as sent. Tables survive across calls while the same block number is asked
 * for, so a later call can go without the 0x02 round; a different block number drops them first.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * (KWP1281) Lesen Messfeld standardisiert
 */

public class ReadBasicSettingsStandardised extends EcuComServiceKWP1281 {

  // -----------------------------------------------------------------------------------------------------------------------
  // Variablen
  // -----------------------------------------------------------------------------------------------------------------------
  private static final Log LOG = LogFactory.getLog(ReadBasicSettingsStandardised.class);

  /**
   * Block number of the previous call; -1 before the first call, so any non-negative block counts
   * as new.
   */
  private int lastBlockNo = -1;
  private int measurementValueCount = 0;
  private byte[] measurementValueBuffer = null;
  private boolean isMeasurementParameterTables = false;

  private final List<MeasurementParameterTable> measurementParameterTables = new ArrayList<MeasurementParameterTable>();

  private final List<byte[]> measurementParameterTableValues = new ArrayList<byte[]>();

  // -----------------------------------------------------------------------------------------------------------------------
  // Konstruktoren und System-Callbacks
  // -----------------------------------------------------------------------------------------------------------------------

  // Constructor
  protected ReadBasicSettingsStandardised(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  // -----------------------------------------------------------------------------------------------------------------------
  // Lesen Funktion (Executable): Executenmethode im Ablaufprogramm (synchrone Ausfuehrung)
  // -----------------------------------------------------------------------------------------------------------------------
  public void executeSync(int blockNo) {
    // Only the tables are reset here; measurementValueCount and measurementValueBuffer keep the
    // previous call's values until a reply replaces them.
    if (blockNo != lastBlockNo) {
      isMeasurementParameterTables = false;
      measurementParameterTables.clear();
      measurementParameterTableValues.clear();
    }
    lastBlockNo = blockNo;

    // Disable Concatenation for this service
    getLogicalLinkKWP1281().getComParams().setStringComParamX("CP_EnableConcatenation", "Disabled");

    byte[] myPdu = new byte[2];
    myPdu[0] = 0x28;
    // The cast keeps only the low 8 bits of blockNo.
    myPdu[1] = (byte) blockNo;

    // After an 0x02 reply the same request is sent again; any other reply, or a failed transfer,
    // ends the loop.
    boolean isRepeatLastMessage = true;
    while (isRepeatLastMessage) {
      // issue the request to ECU
      executeServiceSync(myPdu);
      isRepeatLastMessage = false;
      if (getServiceStatusCode() == 0) {
        byte[] respMsgBytes = this.getCollectedResponseMessageBytes();
        if ((respMsgBytes != null) && (respMsgBytes.length > 1)) {
          if (FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) == 0x02) {
            // Messfeld-Tabellen-Definitionen (vorgeschaltete Parameteruebertragung)
            LOG.info("Vorgeschaltete Parameteruebertagung erkannt.");
            isMeasurementParameterTables = true;
            measurementParameterTables.clear();
            measurementParameterTableValues.clear();
            MeasurementParameterTable paramTable;
            byte[] paramTableValues;
            int paramTableValueCount;
            int length = respMsgBytes.length;
            int pos = 1;
            // Entries are display number, scaling value, count n and n value bytes, repeated to
            // the end; e.g. 02 05 0A 02 11 22 07 01 00 yields tables (05, 0A, [11 22]) and (07,
            // 01, []).
            while (pos < length) {
              paramTable = new MeasurementParameterTable();
              paramTable.setDisplayNumber(respMsgBytes[pos++]);
              paramTable.setScalingValue(respMsgBytes[pos++]);
              paramTableValueCount = FrameworkUtils.unsignedByteToInt(respMsgBytes[pos++]);
              paramTableValues = null;
              if (paramTableValueCount == 0) {
                paramTableValues = new byte[0];
              } else {
                paramTableValues = FrameworkUtils.datacopy(respMsgBytes, pos, paramTableValueCount);
              }
              paramTable.setParameterTableValues(paramTableValues);
              measurementParameterTableValues.add(paramTableValues);
              pos += paramTableValueCount;
              measurementParameterTables.add(paramTable);
            }
            isRepeatLastMessage = true;
          } else if (FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) == 0xf4) {
            // Abgleichwerte
            MeasurementParameterTable paramTable;
            measurementValueCount = 0;
            // Each byte after the title becomes a triple; e.g. F4 64 C8 with the tables above
            // gives 05 0A 64 07 01 C8 and count 2, or 00 00 64 00 00 C8 when no tables are stored.
            measurementValueBuffer = new byte[(respMsgBytes.length - 1) * 3];
            for (int i = 0, length = respMsgBytes.length, pos = 1, offset; pos < length; i++) {
              offset = i * 3;
              if (isMeasurementParameterTables) {
                paramTable = measurementParameterTables.get(measurementValueCount);
                measurementValueBuffer[offset++] = paramTable.getDisplayNumber();
                measurementValueBuffer[offset++] = paramTable.getScalingValue();
              } else {
                measurementValueBuffer[offset++] = 0;
                measurementValueBuffer[offset++] = 0;
              }
              measurementValueBuffer[offset++] = respMsgBytes[pos];
              pos++;
              measurementValueCount++;
            }
          } else if (FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) == 0xe7) {
            // Messfeld-Tabellen
            measurementValueBuffer = FrameworkUtils.datacopy(respMsgBytes, 1, respMsgBytes.length - 1);
            // Bytes that do not fill a whole triple are left out of the count, so 7 payload bytes
            // give 2.
            measurementValueCount = measurementValueBuffer.length / 3;
          } else {
            // Any other title clears every result, stored tables included, and reports status
            // 0x02.
            measurementValueCount = 0;
            measurementValueBuffer = null;
            isMeasurementParameterTables = false;
            measurementParameterTables.clear();
            measurementParameterTableValues.clear();
            setServiceStatusCode(0x02);
          }
        }
      }
    }

    // Enable Concatenation for this service
    getLogicalLinkKWP1281().getComParams().setStringComParamX("CP_EnableConcatenation", "Enabled");
  }

  public int getMeasurementValueCount() {
    return measurementValueCount;
  }

  public byte[] getMeasurementValueBuffer() {
    return measurementValueBuffer;
  }

  /**
   * Hands out the internal list of raw value arrays, not MeasurementParameterTable objects; it is
   * cleared when a new block number is requested or new tables arrive.
   */
  public List<byte[]> getMeasurementParameterTables() {
    return measurementParameterTableValues;
  }

  public boolean isMeasurementParameterTables() {
    return isMeasurementParameterTables;
  }
}
