/*
 * Reads one measurement block over KWP1281 by sending service 0x29 with the block number, and
 * turns the reply into a flat buffer of three bytes per value: display number, scaling value and
 * measurement byte. A reply starting with 0x02 carries parameter tables, which are stored before
 * the request is sent again, so that the following 0xF4 reply can take display number and scaling
 * from them. An 0xE7 reply already carries three bytes per value and is copied as it is; for
 * example, seven payload bytes give a count of 2. Tables survive later calls for the same block
 * and are dropped when the block number changes.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadMeasurementValueStandardised extends EcuComServiceKWP1281 {
    private static final Log LOG = LogFactory.getLog(ReadMeasurementValueStandardised.class);
    /**
     * Starts at -1 so that the first call, whatever its block number, is treated as a new block
     * and clears any tables.
     */
    private int lastBlockNo = -1;
    private int measurementValueCount = 0;
    private byte[] measurementValueBuffer = null;
    /**
     * True once a 0x02 reply has been parsed for the current block; it decides whether 0xF4
     * decoding takes display number and scaling from the tables or writes 0x00 for both.
     */
    private boolean isMeasurementParameterTables = false;
    private final List<MeasurementParameterTable> measurementParameterTables = new ArrayList<>();
    /**
     * Holds the same value arrays that are stored in the table objects, in the same order; this
     * list is what getMeasurementParameterTables exposes.
     */
    private final List<byte[]> measurementParameterTableValues = new ArrayList<>();

    protected ReadMeasurementValueStandardised(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
        super(parentLogicalLink);
    }

    public void executeSync(int blockNo) {
        if (blockNo != this.lastBlockNo) {
            // Bei einem neuen Block muessen die zum letzten Lesen vorhandenen Parametertabellen zurueckgesetzt werden.
            this.isMeasurementParameterTables = false;
            this.measurementParameterTables.clear();
            this.measurementParameterTableValues.clear();
        }
        this.lastBlockNo = blockNo;

        // Bytebereiche nicht zusammenfuegen
        getLogicalLinkKWP1281().getComParams().setStringComParamX("CP_EnableConcatenation", "Disabled");

        // ServiceUUID = 0x29
        byte[] myPdu = new byte[2];
        myPdu[0] = (byte) 0x29;
        myPdu[1] = (byte) blockNo;

        // The loop runs at least once, and again only after a 0x02 reply. An error status or a
        // reply shorter than two bytes ends it and leaves the stored results untouched.
        // Concatenation is switched back on after the loop in every case.
        boolean isRepeatLastMessage = true;
        while (isRepeatLastMessage) {
            executeServiceSync(myPdu);
            isRepeatLastMessage = false;
            // Fehler? Ausstieg
            if (getServiceStatusCode() != 0) {
                continue;
            }

            byte[] respMsgBytes = this.getCollectedResponseMessageBytes();
            // Die Antwort muss mindestens 2 Byte lang sein.
            if (respMsgBytes != null && respMsgBytes.length > 1) {
                if (FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) == 0x02) {
                    LOG.info("Vorgeschaltete Parameteruebertagung erkannt.");
                    this.isMeasurementParameterTables = true;
                    this.measurementParameterTables.clear();
                    this.measurementParameterTableValues.clear();

                    final int length = respMsgBytes.length;
                    int pos = 1;
                    // Each table entry is display number, scaling value, value count, then that
                    // many value bytes. For example, 02 01 05 02 AA BB gives one table with
                    // display 0x01, scaling 0x05 and values AA BB, and pos ends at 6.
                    while (pos < length) {
                        MeasurementParameterTable paramTable = new MeasurementParameterTable();
                        paramTable.setDisplayNumber(respMsgBytes[pos++]);
                        paramTable.setScalingValue(respMsgBytes[pos++]);
                        int paramTableValueCount = FrameworkUtils.unsignedByteToInt(respMsgBytes[pos++]);
                        byte[] paramTableValues = null;
                        if (paramTableValueCount == 0) {
                            paramTableValues = new byte[0];
                        } else {
                            paramTableValues = FrameworkUtils.datacopy(respMsgBytes, pos, paramTableValueCount);
                        }
                        paramTable.setParameterTableValues(paramTableValues);
                        this.measurementParameterTableValues.add(paramTableValues);
                        pos += paramTableValueCount;
                        this.measurementParameterTables.add(paramTable);
                    }
                    // Fortsetzung des Lesens notwendig
                    isRepeatLastMessage = true;
                } else if (FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) == 0xF4) {
                    final int length = respMsgBytes.length;
                    int pos = 1;
                    int offset = 0;
                    this.measurementValueCount = 0;
                    // Every byte after the 0xF4 header becomes one three-byte value. With no
                    // tables read, F4 10 20 gives the six-byte buffer 00 00 10 00 00 20.
                    this.measurementValueBuffer = new byte[(length - 1) * 3];
                    while (pos < length) {
                        // Wenn Parameteruebertragung stattgefunden hatte, werden die Display-Nummer und der Skalierungswert aus der Uebertragung genommen,
                        // anderenfalls 0x00
                        if (this.isMeasurementParameterTables) {
                            // The table at the value's own index supplies its display number and
                            // scaling, so the order of the tables must match the order of the
                            // value bytes.
                            MeasurementParameterTable paramTable = this.measurementParameterTables.get(this.measurementValueCount);
                            this.measurementValueBuffer[offset++] = paramTable.getDisplayNumber(); // displayNumberByte
                            this.measurementValueBuffer[offset++] = paramTable.getScalingValue();  // scalingValueByte
                        } else {
                            this.measurementValueBuffer[offset++] = 0x00; // displayNumberByte
                            this.measurementValueBuffer[offset++] = 0x00; // scalingValueByte
                        }
                        this.measurementValueBuffer[offset++] = respMsgBytes[pos]; // messageByte
                        pos++;
                        this.measurementValueCount++;
                    }
                } else if (FrameworkUtils.unsignedByteToInt(respMsgBytes[0]) == 0xE7) {
                    // offset = 1; Laenge (echte Messwerte) = Gesamtlaenge -1
                    this.measurementValueBuffer = FrameworkUtils.datacopy(respMsgBytes, 1, respMsgBytes.length - 1);
                    // Anzahl der Messwerte: je 3 Byte pro Messwert
                    this.measurementValueCount = this.measurementValueBuffer.length / 3;
                } else {
                    // Any other header byte discards all decoded values and tables and marks the
                    // reply as invalid with status 2.
                    this.measurementValueCount = 0;
                    this.measurementValueBuffer = null;
                    this.isMeasurementParameterTables = false;
                    this.measurementParameterTables.clear();
                    this.measurementParameterTableValues.clear();
                    this.setServiceStatusCode(2); // UngueltigesAntwortTelegramm
                }
            }
        }
        // Aktivierung der Bytebereich-Zusammenfassung des ECOM-Parameters
        getLogicalLinkKWP1281().getComParams().setStringComParamX("CP_EnableConcatenation", "Enabled");
    }

    /**
     * Number of three-byte entries in the buffer; it is 0 after an invalid reply.
     */
    public int getMeasurementValueCount() {
        return this.measurementValueCount;
    }

    public byte[] getMeasurementValueBuffer() {
        return this.measurementValueBuffer;
    }

    /**
     * Returns the raw value arrays, one per parameter table, rather than the table objects; a
     * block change or an invalid reply empties this list.
     */
    public List<byte[]> getMeasurementParameterTables() {
        return this.measurementParameterTableValues;
    }

    public boolean isMeasurementParameterTables() {
        return this.isMeasurementParameterTables;
    }
}
