/*
 * Reads one adaptation channel from a KWP1281 control unit and decodes its value plus any
 * measurement block that follows in the same reply. executeSync clears every result field and
 * sends request 0x21 with the channel. It then checks that the reply has title 0xE6 and carries
 * the same channel. Bytes after the first four are handled by their own title byte: 0x02 stores
 * parameter tables and repeats the request, 0xF4 builds display/scaling/value triples from those
 * tables, and 0xE7 copies triples as sent. The getters return whatever the last call left behind.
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
 * (KWP1281) Lesen Anpassungswert, Abgleichwerte und Messfeld-Tabellen
 */

public class ReadAdaption extends EcuComServiceKWP1281 {

  // -----------------------------------------------------------------------------------------------------------------------
  // Variablen
  // -----------------------------------------------------------------------------------------------------------------------
  private static final Log LOG = LogFactory.getLog(ReadAdaption.class);

  /**
   * Fixed head of an 0xE6 reply: title, channel, value high byte, value low byte; anything beyond
   * it is the measurement block.
   */
  private static final int ADAPTION_BASE_LENGTH = 4;

  private int adaptionChannel = 0;
  private int adaptionValue = 0;
  private int measurementValueCount = 0;
  /**
   * Three bytes per measurement value: display number, scaling value and raw value byte; null when
   * no measurement block was decoded.
   */
  private byte[] measurementValueBuffer = null;
  private boolean isMeasurementParameterTables = false;

  /**
   * Tables from an 0x02 block; entry i supplies display number and scaling value for measurement
   * value i of a later 0xF4 block.
   */
  private final List<MeasurementParameterTable> measurementParameterTables = new ArrayList<MeasurementParameterTable>();

  private final List<byte[]> measurementParameterTableValues = new ArrayList<byte[]>();

  // -----------------------------------------------------------------------------------------------------------------------
  // Konstruktoren und System-Callbacks
  // -----------------------------------------------------------------------------------------------------------------------

  // Constructor
  protected ReadAdaption(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  // -----------------------------------------------------------------------------------------------------------------------
  // Lesen Funktion (Executable): Executenmethode im Ablaufprogramm (synchrone Ausfuehrung)
  // -----------------------------------------------------------------------------------------------------------------------
  public void executeSync(int myAdaptionChannel) {
    // Every call starts from empty results, so tables from an earlier channel are never applied to
    // this one; tables live only across repeats inside this call.
    adaptionChannel = 0;
    adaptionValue = 0;
    measurementValueCount = 0;
    measurementValueBuffer = null;
    isMeasurementParameterTables = false;
    measurementParameterTables.clear();
    measurementParameterTableValues.clear();

    // Disable Concatenation for this service
    getLogicalLinkKWP1281().getComParams().setStringComParamX("CP_EnableConcatenation", "Disabled");

    // The cast keeps only the low 8 bits of the channel, so channel 300 would go out as 44.
    byte[] myPdu = new byte[2];
    myPdu[0] = 0x21;
    myPdu[1] = (byte) myAdaptionChannel;

    // After an 0x02 table block the same request is sent again; every other outcome ends the loop
    // after one pass.
    boolean isRepeatLastMessage = true;
    while (isRepeatLastMessage) {
      // issue the request to ECU
      executeServiceSync(myPdu);
      isRepeatLastMessage = false;
      // A failed transfer, or a reply of one byte or less, leaves all results cleared.
      if (getServiceStatusCode() == 0) {
        byte[] respMsgBytes = this.getCollectedResponseMessageBytes();
        if ((respMsgBytes != null) && (respMsgBytes.length > 1)) {
          if (FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) == 0xE6) {
            // A shorter 0xE6 reply keeps channel 0 and value 0, which then fails the channel check
            // below unless channel 0 was requested.
            if (respMsgBytes.length >= ADAPTION_BASE_LENGTH) {
              // Anpassungswert
              adaptionChannel = FrameworkUtils.unsignedByteToInt(respMsgBytes[1]);
              // Big-endian value: reply E6 05 01 2C gives channel 5 and value 1 * 256 + 44 = 300.
              adaptionValue = FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) * 256 + FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
            }
            // A reply for another channel sets status 0x4C and returns with its channel and value
            // still stored; this return skips the re-enable at the end, so concatenation is
            // switched back on here.
            if (adaptionChannel != myAdaptionChannel) {
              setServiceStatusCode(0x4c);
              // Enable Concatenation for this service
              getLogicalLinkKWP1281().getComParams().setStringComParamX("CP_EnableConcatenation", "Enabled");
              return;
            } else {
              if (respMsgBytes.length > ADAPTION_BASE_LENGTH) {
                // Abgleichwerte oder Messfeld-Tabellen
                int measurementBlockLength = respMsgBytes.length - ADAPTION_BASE_LENGTH;
                // The copied block keeps its own title at index 0, so the branches below read
                // payload from index 1.
                byte[] measurementBlockBytes = FrameworkUtils.datacopy(respMsgBytes, ADAPTION_BASE_LENGTH, measurementBlockLength);

                if (FrameworkUtils.unsignedByteToInt(measurementBlockBytes[0]) == 0x02) {
                  // Messfeld-Tabellen-Definitionen (vorgeschaltete Parameteruebertragung)
                  LOG.info("Vorgeschaltete Parameteruebertagung erkannt.");
                  isMeasurementParameterTables = true;
                  measurementParameterTables.clear();
                  measurementParameterTableValues.clear();
                  MeasurementParameterTable paramTable;
                  byte[] paramTableValues;
                  int paramTableValueCount;
                  int length = measurementBlockBytes.length;
                  int pos = 1;
                  // Each entry is display number, scaling value, count n, then n value bytes.
                  // Example payload 05 0A 02 11 22 07 01 00 gives tables (05, 0A, [11 22]) and
                  // (07, 01, []), leaving pos at 8 = length.
                  while (pos < length) {
                    paramTable = new MeasurementParameterTable();
                    paramTable.setDisplayNumber(measurementBlockBytes[pos++]);
                    paramTable.setScalingValue(measurementBlockBytes[pos++]);
                    paramTableValueCount = FrameworkUtils.unsignedByteToInt(measurementBlockBytes[pos++]);
                    paramTableValues = null;
                    if (paramTableValueCount == 0) {
                      paramTableValues = new byte[0];
                    } else {
                      paramTableValues = FrameworkUtils.datacopy(measurementBlockBytes, pos, paramTableValueCount);
                    }
                    paramTable.setParameterTableValues(paramTableValues);
                    measurementParameterTableValues.add(paramTableValues);
                    pos += paramTableValueCount;
                    measurementParameterTables.add(paramTable);
                  }
                  // Tables are kept and the same request is sent again to fetch the values they
                  // describe.
                  isRepeatLastMessage = true;
                } else if (FrameworkUtils.unsignedByteToInt(measurementBlockBytes[0]) == 0xf4) {
                  // Abgleichwerte
                  MeasurementParameterTable paramTable;
                  measurementValueCount = 0;
                  measurementValueBuffer = new byte[(measurementBlockBytes.length - 1) * 3];
                  // Value i is paired with table i. Example F4 64 C8 after the tables above yields
                  // 05 0A 64 07 01 C8 and count 2; without tables the first two bytes of each
                  // triple are 0.
                  for (int i = 0, length = measurementBlockBytes.length, pos = 1, offset; pos < length; i++) {
                    offset = i * 3;
                    if (isMeasurementParameterTables) {
                      paramTable = measurementParameterTables.get(measurementValueCount);
                      measurementValueBuffer[offset++] = paramTable.getDisplayNumber();
                      measurementValueBuffer[offset++] = paramTable.getScalingValue();
                    } else {
                      measurementValueBuffer[offset++] = 0;
                      measurementValueBuffer[offset++] = 0;
                    }
                    measurementValueBuffer[offset++] = measurementBlockBytes[pos];
                    pos++;
                    measurementValueCount++;
                  }
                } else if (FrameworkUtils.unsignedByteToInt(measurementBlockBytes[0]) == 0xe7) {
                  // Messfeld-Tabellen
                  measurementValueBuffer = FrameworkUtils.datacopy(measurementBlockBytes, 1, measurementBlockBytes.length - 1);
                  measurementValueCount = measurementValueBuffer.length / 3;
                } else {
                  // An unknown block title drops measurement data and tables but keeps channel and
                  // value, and sets no status.
                  measurementValueCount = 0;
                  measurementValueBuffer = null;
                  isMeasurementParameterTables = false;
                  measurementParameterTables.clear();
                  measurementParameterTableValues.clear();
                }
              }
            }
          } else {
            // Any title other than 0xE6 discards all results and reports status 0x02.
            adaptionChannel = 0;
            adaptionValue = 0;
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

  public int getAdaptionChannel() {
    return adaptionChannel;
  }

  public int getAdaptionValue() {
    return adaptionValue;
  }

  public int getMeasurementValueCount() {
    return measurementValueCount;
  }

  public byte[] getMeasurementValueBuffer() {
    return measurementValueBuffer;
  }

  /**
   * Returns the internal list of raw value arrays, not the table objects, so its contents change
   * on the next executeSync.
   */
  public List<byte[]> getMeasurementParameterTables() {
    return measurementParameterTableValues;
  }

  public boolean isMeasurementParameterTables() {
    return isMeasurementParameterTables;
  }
}
