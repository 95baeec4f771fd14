package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Die Klasse {@code SpecialTestAdaption} kapselt den zustandsfreien KWP1281-EcuComService "Test Adaption".
 *
 */
public class SpecialTestAdaption extends EcuComServiceKWP1281 {

  // *** Konstanten ***
  private static final Log LOG = LogFactory.getLog(SpecialTestAdaption.class);
  /**
   * The request is exactly this long (SID, channel, two value bytes). In a response, any bytes
   * beyond this length form the measurement block.
   */
  private static final int ADAPTION_BASE_LENGTH = 4;

  // *** Felder ***
  private int adaptionChannel = 0;
  private int adaptionValue = 0;

  private int measurementValueCount = 0;
  private byte[] measurementValueBuffer = null;

  private boolean isMeasurementParameterTables = false;
  private final List<MeasurementParameterTable> measurementParameterTables = new ArrayList<>();
  private final List<byte[]> measurementParameterTableValues = new ArrayList<>();

  // *** Konstruktoren ***

  /**
   * Standard Konstruktor.
   *
   * @param parentLogicalLink parentLogicalLink
   *
   * @throws EcuComException wird geworfen, wenn bei der Konstruktion ein Fehler aufgetreten ist. Die Fehlerbeschreibung
   *                         ist im Fehlertext enthalten.
   */
  protected SpecialTestAdaption(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
  }

  // *** Public Methoden ***

  /**
   * Führt den EcuComService "Test Adaption" gemäß KWP1281-Basisspezifikation aus. Als Antwort wird der
   * Adaptionswert 32000 erwartet.
   * <p>
   * PDU-Inhalt bei Request Message: = 34 KK WW WW<br> Beschreibung der bytenummerierten Felder:<br> K: Adaptionskanal
   * (getInputByteArrayPosZeroBased == 1) W: Adaptionswert (getInputByteArrayPosZeroBased == 2 bis 3)
   *
   * @param myAdaptionChannel Adaption Ziffer (Kanalnummer)
   * @param myAdaptionValue   Adaption Wert
   */
  @SuppressWarnings({"ConstantConditions"}) public void executeSync(int myAdaptionChannel, int myAdaptionValue) {

    // Results of an earlier call are discarded first, so the getters report only what this call
    // received.
    adaptionChannel = 0;
    adaptionValue = 0;
    measurementValueCount = 0;
    measurementValueBuffer = null;
    isMeasurementParameterTables = false;
    measurementParameterTables.clear();
    measurementParameterTableValues.clear();

    // This setting stays disabled across every repeat of the loop. It is set back to "Enabled"
    // only after the loop ends.
    getLogicalLinkKWP1281().getComParams().setStringComParamX("CP_EnableConcatenation", "Disabled");

    // Befehlsbytes
    byte[] myPdu = new byte[ADAPTION_BASE_LENGTH];
    // SID - Service ID
    myPdu[0] = 0x22;
    // Adaptionskanal
    myPdu[1] = (byte) myAdaptionChannel;
    // Adaptionswert
    myPdu[2] = (byte) (myAdaptionValue >> 8);
    // 0x22 is the 34 of the Javadoc in decimal. Only the low 8 bits of the channel and the low 16
    // bits of the value are sent. For example, 32000 = 0x7D00 gives the bytes 0x7D, 0x00.
    myPdu[3] = (byte) myAdaptionValue;

    boolean isRepeatLastMessage = true;

    try {

    while (isRepeatLastMessage) {

      // Message versenden
      executeServiceSync(myPdu);

      // Only a parameter table block sets this back to true, so every other outcome ends the loop
      // after one pass.
      isRepeatLastMessage = false;

      // On a non-zero status the response is not evaluated, and the fields keep what they held
      // before this pass.
      if (getServiceStatusCode() == 0) {

        byte[] respMsgBytes = getCollectedResponseMessageBytes();
        // An empty or one-byte response changes neither the fields nor the status.
        if (respMsgBytes != null && respMsgBytes.length > 1) {

          if (FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) == 0xE6) {

            // With only 2 or 3 bytes, channel and value keep what they held before this pass (0 on
            // the first pass).
            if (respMsgBytes.length >= ADAPTION_BASE_LENGTH) {
              adaptionChannel = FrameworkUtils.unsignedByteToInt(respMsgBytes[1]);
              // The value is big-endian: bytes 0x7D 0x00 give 125 * 256 + 0 = 32000.
              adaptionValue = 256 * FrameworkUtils.unsignedByteToInt(respMsgBytes[2]) +
                  FrameworkUtils.unsignedByteToInt(respMsgBytes[3]);
            }

            // Status 76 does not stop processing, and the measurement block is still parsed.
            if (adaptionChannel != myAdaptionChannel) {
              setServiceStatusCode(76);
            }

            // The value is not compared with myAdaptionValue here; only 32000 is accepted.
            if (adaptionValue != 32000) {
              setServiceStatusCode(76);
            }

            // The first byte of the block selects its format: 2 for parameter tables, 0xF4 for
            // single value bytes, 0xE7 for ready-made triples. Any other first byte clears all
            // measurement results.
            if (respMsgBytes.length > ADAPTION_BASE_LENGTH) {

              int measurementBlockLength = respMsgBytes.length - ADAPTION_BASE_LENGTH;
              byte[] measurementBlockBytes = FrameworkUtils.datacopy(respMsgBytes, ADAPTION_BASE_LENGTH,
                  measurementBlockLength);

              if (FrameworkUtils.unsignedByteToInt(measurementBlockBytes[0]) == 2) {

                LOG.info("Vorgeschaltete Parameteruebertagung erkannt.");
                // Parametertabellen auslesen, danach Anfrage wiederholen
                isMeasurementParameterTables = true;
                measurementParameterTables.clear();
                measurementParameterTableValues.clear();
                // Each table is a display number, a scaling value, a count N and then N value
                // bytes. For example, 02 01 05 02 AA BB yields one table with display 1, scaling 5
                // and values AA BB.
                int length = measurementBlockBytes.length;
                int pos = 1;
                while (pos < length) {
                  MeasurementParameterTable paramTable = new MeasurementParameterTable();
                  paramTable.setDisplayNumber(measurementBlockBytes[pos++]);
                  paramTable.setScalingValue(measurementBlockBytes[pos++]);
                  int paramTableValueCount = FrameworkUtils.unsignedByteToInt(measurementBlockBytes[pos++]);
                  byte[] paramTableValues = null;
                  // An empty array is used instead of null, so the returned list never holds null
                  // entries.
                  if (paramTableValueCount == 0) {
                    paramTableValues = new byte[0];
                  }
                  else {
                    paramTableValues = FrameworkUtils.datacopy(measurementBlockBytes, pos, paramTableValueCount);
                  }
                  paramTable.setParameterTableValues(paramTableValues);
                  // Both lists grow in the same order, so index i of the value list belongs to
                  // table i.
                  measurementParameterTableValues.add(paramTableValues);
                  pos += paramTableValueCount;
                  measurementParameterTables.add(paramTable);
                }

                // The same request is sent again. The tables and the flag are kept to decode the
                // 0xF4 block of the next response.
                isRepeatLastMessage = true;

              }
              else if (FrameworkUtils.unsignedByteToInt(measurementBlockBytes[0]) == 0xF4) {

                int length = measurementBlockBytes.length;
                int pos = 1;
                int offset = 0;

                measurementValueCount = 0;
                // Every value byte after the marker becomes a triple (display, scaling, value).
                // For example, F4 10 20 gives a 6-byte buffer and a count of 2.
                measurementValueBuffer = new byte[(length - 1) * 3];
                while (pos < length) {
                  if (isMeasurementParameterTables) {
                    // The n-th value takes the n-th table, so this relies on having at least as
                    // many tables as value bytes.
                    MeasurementParameterTable paramTable = measurementParameterTables.get(measurementValueCount);
                    measurementValueBuffer[offset++] = paramTable.getDisplayNumber();
                    measurementValueBuffer[offset++] = paramTable.getScalingValue();
                  }
                  else {
                    measurementValueBuffer[offset++] = 0;
                    measurementValueBuffer[offset++] = 0;
                  }
                  measurementValueBuffer[offset++] = measurementBlockBytes[pos++];
                  measurementValueCount++;
                }

              }
              else if (FrameworkUtils.unsignedByteToInt(measurementBlockBytes[0]) == 0xE7) {

                measurementValueBuffer = FrameworkUtils.datacopy(measurementBlockBytes, 1,
                    measurementBlockBytes.length - 1);
                // Trailing bytes that do not fill a triple stay in the buffer but are not counted;
                // 7 bytes give a count of 2.
                measurementValueCount = measurementValueBuffer.length / 3;

              }
              else {

                // An unknown marker also drops tables kept from an earlier pass. Channel, value
                // and status are left as they are.
                measurementValueCount = 0;
                measurementValueBuffer = null;
                isMeasurementParameterTables = false;
                measurementParameterTables.clear();
                measurementParameterTableValues.clear();

              }

            }

          }
          else {

            adaptionChannel = 0;
            adaptionValue = 0;
            measurementValueCount = 0;
            measurementValueBuffer = null;
            isMeasurementParameterTables = false;
            measurementParameterTables.clear();
            measurementParameterTableValues.clear();

            // Channel and value are zeroed as well, and the loop ends after this pass.
            setServiceStatusCode(2);

          }

        }

      }

    }

    } finally {
      getLogicalLinkKWP1281().getComParams().setStringComParamX("CP_EnableConcatenation", "Enabled");
    }

  }

  /**
   * Liefert den Adaptionskanal der letzten KWP1281 Antwortnachricht.
   *
   * @return Adaptionskanal der letzten KWP1281 Antwortnachricht
   */
  public int getAdaptionChannel() {

    return adaptionChannel;

  }

  /**
   * Liefert den Adaptionswert der letzten KWP1281 Antwortnachricht.
   *
   * @return Adaptionswert der letzten KWP1281 Antwortnachricht
   */
  public int getAdaptionValue() {

    return adaptionValue;

  }

  /**
   * Liefert die Anzahl der Messwerte innerhalb der letzten KWP1281-Antwortnachricht.
   *
   * @return die Anzahl der Messwerte innerhalb der letzten KWP1281-Antwortnachricht
   */
  public int getMeasurementValueCount() {
    return measurementValueCount;
  }

  /**
   * Liefert den Puffer der Messwerte der letzten KWP1281 Antwortnachricht.
   *
   * @return KWP1281-Tripel der letzten KWP1281 Antwortnachricht oder {@code null}, wenn kein Messblock Bestandteil der
   * Antwortnachricht vorhanden ist
   */
  public byte[] getMeasurementValueBuffer() {
    return measurementValueBuffer;
  }

  /**
   * Liefert die KWP1281 Parametertabelle der letzten KWP1281 Antwortnachricht.
   * <p>
   * Die Liste ist leer, wenn keine Parametertabelle vorhanden ist.
   *
   * @return die Liste der KWP1281 Parametertabelle der letzten KWP1281 Antwortnachricht.
   */
  public List<byte[]> getMeasurementParameterTables() {
    // Returns the internal list of value arrays, not the MeasurementParameterTable objects. The
    // next executeSync call clears it.
    return measurementParameterTableValues;
  }

  /**
   * True when this call received a parameter table block, unless a later block with an unknown
   * marker cleared it.
   */
  public boolean isMeasurementParameterTables() {
    return isMeasurementParameterTables;
  }

}
