/*
 * Decodes identification response blocks from a control unit into DataID1281 records and keeps
 * them, in order, in one list that the indexed getters read. interpretResponse checks that there
 * is exactly one response and copies its bytes. It takes the subsystem flag from the top bit of
 * byte 1, then the software part number and system identification from the fixed fields after it.
 * It then picks a layout for version text, coding value and fingerprint by the index of the last
 * byte, and passes layouts it does not know to interpretPincode. A subclass calls
 * interpretResponse once per block, uses checkIfReadNextID to spot a repeated record, stores new
 * ones with addData and finally calls sortReadIDs to rotate the list.
 */
package de.daldazo.ecf.services.kwp1281;

import de.daldazo.ecf.internal.DataID1281;
import de.daldazo.ecf.internal.Fingerprint;
import de.daldazo.ecf.internal.Fingerprint1281;
import de.daldazo.ecf.logicallinks.EcuComDiagLogicalLinkKWP1281;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadIdentificationBase extends EcuComServiceKWP1281 {
  private static final Log LOG = LogFactory.getLog(ReadIdentificationBase.class);
  /**
   * Decoded records in the order they were added; filled only through addData, reordered in place
   * by sortReadIDs, and read by every indexed getter, whose index is a position in this list.
   */
  private final List<DataID1281> dataID1281 = new ArrayList<DataID1281>();

  protected ReadIdentificationBase(EcuComDiagLogicalLinkKWP1281 parentLogicalLink) throws EcuComException {
    super(parentLogicalLink);
}

  /**
   * Scans every stored record and returns false as soon as one has both the same software part
   * number and the same system identification as the new record, which the caller takes as the
   * sign that the unit has started repeating; with an empty list it returns true.
   */
  protected boolean checkIfReadNextID(DataID1281 currDataID1281) {
    for (int i = 0; i < dataID1281.size(); i++) {
        if ((dataID1281.get(i).getPartNumberSW().equals(currDataID1281.getPartNumberSW()))
                && (dataID1281.get(i).getSystemIdentification().equals(currDataID1281.getSystemIdentification()))) {
            return false;
        }
    }
    return true;
}

  /**
   * Rotates the list so that the first record without subsystems ends up last, keeping the cyclic
   * order of the others. For example, with three records where index 1 has no subsystems, the copy
   * loop appends indices 2, 0, 1 and the remove loop drops the three originals, leaving 2, 0, 1.
   * If every record has subsystems the start stays 0, so the first record simply moves to the end.
   */
  protected void sortReadIDs() {

    // Defaults to 0, which is also the value used when no record lacks subsystems.
    int sysWithNoSubSys = 0; //nur 1. Sytsem, bei dem kein SubSystem gefunden wurde
    int numberOfSubSystems = dataID1281.size();

    // An empty or single-entry list is left as it is, since rotating it would change nothing.
    if (numberOfSubSystems < 2) {
        return;
    }

    for (int i = 0; i < numberOfSubSystems; i++) {
        if (!dataID1281.get(i).isSubSystemsAvailable()) {
            sysWithNoSubSys = i;
            break;
        }
    }

    for (int i = 0; i < numberOfSubSystems; i++) {
        // Starts one past the chosen record and wraps with the modulo, so the chosen record is
        // copied last.
        int index = ((sysWithNoSubSys + i + 1) % numberOfSubSystems);

        // Only the fields set below carry over to the new object; anything else stays at the new
        // object's defaults.
        DataID1281 dataSet = new DataID1281();
        dataSet.setIdentificationComplete(dataID1281.get(index).isIdentificationComplete());
        dataSet.setClass0Participant(dataID1281.get(index).getClass0Participant());
        dataSet.setPartNumberSW(dataID1281.get(index).getPartNumberSW());
        dataSet.setPartNumberHW(dataID1281.get(index).getPartNumberHW());
        dataSet.setVersionSW(dataID1281.get(index).getVersionSW());
        dataSet.setVersionHW(dataID1281.get(index).getVersionHW());
        dataSet.setCodingTable(dataID1281.get(index).getCodingTable());
        dataSet.setCodingValue(dataID1281.get(index).getCodingValue());
        dataSet.setCodingValueMax(dataID1281.get(index).getCodingValueMax());
        dataSet.setSystemIdentification(dataID1281.get(index).getSystemIdentification());
        dataSet.setInCompound(dataID1281.get(index).isInCompound());
        dataSet.setFlashable(dataID1281.get(index).getFlashable());
        dataSet.setProgrammingState(dataID1281.get(index).getProgrammingState());
        dataSet.setSubSystemsAvailable(dataID1281.get(index).isSubSystemsAvailable());
        dataSet.setByteCodingType(dataID1281.get(index).getByteCodingType());
        dataSet.setSoftwareNumber(dataID1281.get(index).getSoftwareNumber());
        dataSet.setFingerprint(dataID1281.get(index).getFingerprint());
        dataID1281.add(dataSet);
    }

    // Removing index 0 once per original record drops exactly the originals, because the copies
    // were all appended behind them.
    for (int i = 0; i < numberOfSubSystems; i++) {
        dataID1281.remove(0);
    }
}

  protected void addData(DataID1281 data) {
    dataID1281.add(data);
}

  /**
   * Number of stored records; valid indices for the getters below run from 0 to this value minus
   * 1, and a larger index makes ArrayList.get throw.
   */
  public int getResultSets() {
    return dataID1281.size();
}

  public String getByteCodingType(int index) {
    return dataID1281.get(index).getByteCodingType();
}

  public int getCodingValueMax(int index) {
    return dataID1281.get(index).getCodingValueMax();
}

  public String getCodingValue(int index) {
    return dataID1281.get(index).getCodingValue();
}

  public int getCodingTable(int index) {
    return dataID1281.get(index).getCodingTable();
}

  public int getFlashable(int index) {
    return dataID1281.get(index).getFlashable();
}

  /**
   * Returns the same flag as isInCompound.
   */
  public boolean getInCompound(int index) {
    return dataID1281.get(index).isInCompound();
}

  public String getPartNumberSW(int index) {
    return dataID1281.get(index).getPartNumberSW();
}

  public int getProgrammingState(int index) {
    return dataID1281.get(index).getProgrammingState();
}


  public String getSoftwareNumber(int index) {
    return dataID1281.get(index).getSoftwareNumber();
}

  public boolean isSubSystemsAvailable(int index) {
    return dataID1281.get(index).isSubSystemsAvailable();
}

  public String getSystemIdentification(int index) {
    return dataID1281.get(index).getSystemIdentification();
}

  public String getUpdateProgramming(int index) {
    return "";      //TODO still unknown
  }

  public int getClass0Participant(int index) {
    return dataID1281.get(index).getClass0Participant();
}

  public String getPartNumberHW(int index) {
    return dataID1281.get(index).getPartNumberHW();
}

  public String getVersionHW(int index) {
    return dataID1281.get(index).getVersionHW();
}

  public String getVersionSW(int index) {
    return dataID1281.get(index).getVersionSW();
}

  public boolean isInCompound(int index) {
    return dataID1281.get(index).isInCompound();
}

  public boolean isIdentificationComplete(int index) {
    return dataID1281.get(index).isIdentificationComplete();
}

  /**
   * Fills myDataID1281 from a single response and returns true only when the block matched a known
   * layout. It returns false with an error log when the list does not hold exactly one response,
   * when that response is null, or when the last byte index is 1 or less; the record has already
   * been reset by init at that point.
   */
  public boolean interpretResponse(DataID1281 myDataID1281, List<IEcuComDiagResponse> responses) {
    boolean returnValue = false;

    myDataID1281.init();

    if (responses.size() != 1) {
        LOG.error("Expected exactly 1 response -- found " + responses.size());
        return false;
    }

    IEcuComDiagResponse response = responses.get(0);
    if (response == null) {
        LOG.error("Null response detected.");
        return false;
    }

    byte[] respBlockMsgBytesOrig = responses.get(0).getCollectedResponseMessageBytes();
    // Works on a copy, so the masking of byte 1 below changes only this array.
    byte[] respBlockMsgBytes = respBlockMsgBytesOrig.clone();

    // Index of the last byte, e.g. 41 for a 42-byte block; every layout choice below compares
    // against this value, not the length.
    int bl = respBlockMsgBytes.length - 1;

    LOG.info("BL=" + bl);
    if (bl <= 1) {
        LOG.error("response too short");
        return false;
    }

    if (bl >= 2) { //2. byte
        // The top bit of byte 1 flags subsystems and is then cleared so it does not show up in the
        // part number text; for example 0xB0 sets the flag and becomes 0x30.
        myDataID1281.setSubSystemsAvailable((FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[1]) & 0x80) != 0);
        respBlockMsgBytes[1] &= 0x7F;
    }

    // Part number and system identification are read only when the block reaches past their
    // fields, and each passes through translateWeirdChars; the third datacopy argument is a byte
    // count.
    if (bl >= 13) { //12 Bytes Sachnummer SW : 1-12
        myDataID1281.setPartNumberSW(new String(
                FrameworkUtils.datacopy(respBlockMsgBytes, 1, 12)));
        myDataID1281.setPartNumberSW(FrameworkUtils.translateWeirdChars(myDataID1281.getPartNumberSW()));
    }
    if (bl >= 26) { //12 Bytes SubSystemId  13-24
        myDataID1281.setSystemIdentification(new String(
                FrameworkUtils.datacopy(respBlockMsgBytes, 13, 12)));
        myDataID1281.setSystemIdentification(FrameworkUtils.translateWeirdChars(myDataID1281.getSystemIdentification()));
    }

    // Short blocks: only bl == 36 with a zero at byte 32 carries a coding value; other lengths
    // from 25 to 36 just append version text from byte 25, and below 25 an empty string is
    // appended. Every block in this branch returns true.
    if (bl <= 36) {
        LOG.info("case <=36");
        String textVersion = "";
        if ((bl == 36) && (respBlockMsgBytes[32] == 0)) {
            LOG.info("BL=36 15Bit-Coding Value");
            textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, 7));
            // The 15-bit coding value takes its upper bits from byte 33 and its lower seven from
            // byte 34 without its lowest bit; for example 0x01 and 0x02 give 128 | 1 = 129, and
            // 0xFF and 0xFF give 32767, the maximum set below.
            int codeHigh = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[33]) << 7; //Byte aus 7 Bit x ergaenzen
            int codeLow = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[34]) >> 1; //letztes Bynary-Bit verwerfen, da nur 15 Bit
            myDataID1281.setCodingValue(Integer.toString(codeHigh | codeLow));
            myDataID1281.setByteCodingType("neu"); //15 Bit Coding
            myDataID1281.setCodingValueMax(32767);
            // The fingerprint takes the three bytes 34 to 36, the last of which exists only
            // because bl is exactly 36 here.
            myDataID1281.setFingerprint(new Fingerprint1281(FrameworkUtils.datacopy(respBlockMsgBytes, 34, 3)));
        } else if (bl >= 25) {
            // A trailing zero byte is left out of the text: with bl = 30 and byte 30 zero, 5 bytes
            // (25 to 29) are copied, otherwise 6 (25 to 30).
            if (respBlockMsgBytes[bl] == 0) {
                LOG.info("No code Version (25-(BL-1))");
                textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, bl - 25));  //Angabe der Bytes, NICHT Start + Laenge
            } else {
                LOG.info("No code Version (25-BL)");
                textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, bl - 25 + 1));  //Angabe der Bytes, NICHT Start + Laenge
            }
        }
        // The version text is appended to the system identification read above, not stored in a
        // field of its own.
        myDataID1281.setSystemIdentification(myDataID1281.getSystemIdentification().concat(textVersion));
        returnValue = true;
    } else if (bl == 39) {
        // 4 Byte Version 25-35
        // 1 Byte Code 36-39
        LOG.info("case 39");
        // A nonzero byte 36 is only logged; the block is still decoded and returns true.
        if (respBlockMsgBytes[36] != 0) {
            LOG.info("Invalid response: respBlockMsgBytes[36] != 0");
        }

        LOG.info("4 Bytes Version (25-35); 1 Byte Code (36-39)");
        String textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, 11));  //Angabe der Bytes, NICHT Start + Laenge
        myDataID1281.setSystemIdentification(myDataID1281.getSystemIdentification().concat(textVersion));
        // Old-style 7-bit coding drops the lowest bit of byte 37, e.g. 0x0A gives 5, with 127 as
        // the largest possible result.
        int code = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[37]) >> 1;
        myDataID1281.setCodingValue(Integer.toString(code));
        myDataID1281.setByteCodingType("alt"); //7 Bit old Style Coding
        myDataID1281.setCodingValueMax(127);
        myDataID1281.setFingerprint(new Fingerprint1281(FrameworkUtils.datacopy(respBlockMsgBytes, 37, 3)));

        returnValue = true;
    } else if (bl == 40) {
        LOG.info("case 40");
        // bl == 40 has three outcomes: a nonzero byte 36 with a zero byte 37 means 12 bytes of
        // version text and a one-byte code; a zero byte 36 means 11 bytes of text and a 15-bit
        // code; any other pair goes to interpretPincode.
        if ((respBlockMsgBytes[36] != 0) && (respBlockMsgBytes[37] == 0)) {
            // 5 Byte Version 25-36
            // 1 Byte Code 37-40
            LOG.info("5 Bytes Version (25-36); 1 Byte Code (37-40)");
            String textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, 12));  //Angabe der Bytes, NICHT Start + Laenge
            myDataID1281.setSystemIdentification(myDataID1281.getSystemIdentification().concat(textVersion));
            int code = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[38]) >> 1;
            myDataID1281.setCodingValue(Integer.toString(code));
            myDataID1281.setByteCodingType("alt"); //7 Bit old Style Coding
            myDataID1281.setCodingValueMax(127);
            myDataID1281.setFingerprint(new Fingerprint1281(FrameworkUtils.datacopy(respBlockMsgBytes, 38, 3)));

            returnValue = true;
        } else if (respBlockMsgBytes[36] == 0) {
            // 4 Byte Version 25-35
            // 2 Byte Code 36-40
            LOG.info("4 Bytes Version (25-35); 2 Byte Code (36-40)");
            String textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, 11));  //Angabe der Bytes, NICHT Start + Laenge
            myDataID1281.setSystemIdentification(myDataID1281.getSystemIdentification().concat(textVersion));
            int codeHigh = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[37]) << 7; //Byte aus 7 Bit x ergaenzen
            int codeLow = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[38]) >> 1; //letztes Bynary-Bit verwerfen, da nur 15 Bit
            myDataID1281.setCodingValue(Integer.toString(codeHigh | codeLow));
            myDataID1281.setByteCodingType("neu"); //15 Bit Coding
            myDataID1281.setCodingValueMax(32767);
            myDataID1281.setFingerprint(new Fingerprint1281(FrameworkUtils.datacopy(respBlockMsgBytes, 38, 3)));

            returnValue = true;
        } else {
            returnValue = interpretPincode(myDataID1281, respBlockMsgBytes);
        }
    } else if (bl == 41) {
        LOG.info("case 41");
        // Only the 12-byte-version layout is decoded directly for bl == 41; a zero at byte 36, or
        // nonzero bytes 36 and 37, go to interpretPincode.
        if ((respBlockMsgBytes[36] != 0) && (respBlockMsgBytes[37] == 0)) {
            // 5 Byte Version 25-36
            // 2 Byte Code 38-41
            LOG.info("5 Bytes Version (25-36); 2 Byte Code (37-41)");
            String textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, 12));  //Angabe der Bytes, NICHT Start + Laenge
            myDataID1281.setSystemIdentification(myDataID1281.getSystemIdentification().concat(textVersion));
            int codeHigh = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[38]) << 7; //Byte aus 7 Bit x ergaenzen
            int codeLow = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[39]) >> 1; //letztes Bynary-Bit verwerfen, da nur 15 Bit
            myDataID1281.setCodingValue(Integer.toString(codeHigh | codeLow));
            myDataID1281.setByteCodingType("neu"); //15 Bit Coding
            myDataID1281.setCodingValueMax(32767);
            myDataID1281.setFingerprint(new Fingerprint1281(FrameworkUtils.datacopy(respBlockMsgBytes, 39, 3)));

            returnValue = true;
        } else {
            returnValue = interpretPincode(myDataID1281, respBlockMsgBytes);
        }
    } else {
        //CP nach PIN
        returnValue = interpretPincode(myDataID1281, respBlockMsgBytes);
    }

    // Applied again because the version text appended above has not been translated yet.
    myDataID1281.setSystemIdentification(FrameworkUtils.translateWeirdChars(myDataID1281.getSystemIdentification()));

    return returnValue;
}

  /**
   * Handles block lengths the main branches leave over, which can only be a last index of 37 or
   * more. It tries, in order, a text code after a PMC_ marker, the bl == 37 layout and the 60/61
   * layouts, and returns true on the first match. Otherwise it logs the block as unhandled,
   * appends what version text it can and returns false, which the caller treats as a data error.
   */
  private boolean interpretPincode(DataID1281 myDataID1281, byte[] respBlockMsgBytes) {
    boolean returnValue = false;
    int bl = respBlockMsgBytes.length - 1;

    // The PMC_ check runs first, so it also wins for bl 40, 41, 60 or 61 whenever the marker bytes
    // are present.
    if ((bl > 39) && (respBlockMsgBytes[36] == 0x50) && (respBlockMsgBytes[37] == 0x4D) && (respBlockMsgBytes[38] == 0x43) && (respBlockMsgBytes[39] == 0x5F)
            && (respBlockMsgBytes[bl] == 0)) {
        //Wenn ab Byte 36 ein PMC_ und am Ende eine 00 steht,
        //ist der Rest bis zur 00 beliebige ASCII-Zeichen

        //Byte 40 bis bl gibt den Pincode an, der Rest ist Version bis Byte 35
        String textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, 11));  //Angabe der Bytes, NICHT Start + Laenge
        myDataID1281.setSystemIdentification(myDataID1281.getSystemIdentification().concat(textVersion));
        myDataID1281.setSystemIdentification(FrameworkUtils.translateWeirdChars(myDataID1281.getSystemIdentification()));
        // The coding value here is text: bytes 40 up to but not including the trailing zero, so
        // for bl = 44 it is the 4 bytes 40 to 43. No fingerprint or byte coding type is set in
        // this branch.
        myDataID1281.setCodingValue(new String(FrameworkUtils.datacopy(respBlockMsgBytes, 40, bl - 40)));
        myDataID1281.setCodingValueMax(32767);

        returnValue = true;
    } else if (bl == 37) {
        LOG.info("case 37");

        // bl == 37 is accepted only when its last byte is zero; bytes 25 to 36 become version
        // text, no coding value is set and the fingerprint is cleared.
        if (respBlockMsgBytes[bl] == 0) {
            LOG.info("No code Version (25-(BL-1))");
            String textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, bl - 25));  //Angabe der Bytes, NICHT Start + Laenge
            myDataID1281.setSystemIdentification(myDataID1281.getSystemIdentification().concat(textVersion));
            myDataID1281.setSystemIdentification(FrameworkUtils.translateWeirdChars(myDataID1281.getSystemIdentification()));

            myDataID1281.setFingerprint(null);
            myDataID1281.setCodingValueMax(32767);

            returnValue = true;
        }
    } else if ((bl == 60) || (bl == 61)) {

        LOG.info("case 60/61");

        // Both 60/61 layouts decode at the same offsets as bl == 40 and bl == 41, so nothing after
        // byte 41 is read; if neither byte 36 nor byte 37 is zero, the block is reported as
        // unhandled below.
        if (respBlockMsgBytes[36] == 0) {
            LOG.info("4 Bytes Version (25-35); 2 Byte Code (36-40)   Passat-Spezial");
            String textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, 11));  //Angabe der Bytes, NICHT Start + Laenge
            myDataID1281.setSystemIdentification(myDataID1281.getSystemIdentification().concat(textVersion));

            //--------------------
            //copy of case bl == 40 and 4 Byte-Version - change also in case 40
            int codeHigh = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[37]) << 7; //Byte aus 7 Bit x ergaenzen
            int codeLow = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[38]) >> 1; //letztes Bynary-Bit verwerfen, da nur 15 Bit
            myDataID1281.setCodingValue(Integer.toString(codeHigh | codeLow));
            myDataID1281.setByteCodingType("neu"); //15 Bit Coding
            myDataID1281.setCodingValueMax(32767);
            myDataID1281.setFingerprint(new Fingerprint1281(FrameworkUtils.datacopy(respBlockMsgBytes, 38, 3)));

            returnValue = true;
            //--------------------
        } else if (respBlockMsgBytes[37] == 0) {
            LOG.info("5 Bytes Version (25-36); 2 Byte Code (37-41) Audi A4 Spezial");
            String textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, 12));  //Angabe der Bytes, NICHT Start + Laenge
            myDataID1281.setSystemIdentification(myDataID1281.getSystemIdentification().concat(textVersion));

            //--------------------
            //copy of case bl == 41 and 5 Byte-Version - change also in case 41
            int codeHigh = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[38]) << 7; //Byte aus 7 Bit x ergaenzen
            int codeLow = FrameworkUtils.unsignedByteToInt(respBlockMsgBytes[39]) >> 1; //letztes Bynary-Bit verwerfen, da nur 15 Bit
            myDataID1281.setCodingValue(Integer.toString(codeHigh | codeLow));
            myDataID1281.setByteCodingType("neu"); //15 Bit Coding
            myDataID1281.setCodingValueMax(32767);
            myDataID1281.setFingerprint(new Fingerprint1281(FrameworkUtils.datacopy(respBlockMsgBytes, 39, 3)));

            returnValue = true;
            //--------------------
        }
    }

    // every layout not recognized above is reported and its version text kept
    if (!returnValue) {
        LOG.error("*******************************************************************************");
        LOG.error("*** Unhandled case found ******************************************************");
        LOG.error("*******************************************************************************");
        if (bl >= 26) {
            String textVersion = "";
            if (respBlockMsgBytes[bl] == 0) {
                // Version text is capped at 11 bytes when the last byte is zero and at 12
                // otherwise; e.g. bl = 38 with a nonzero last byte copies bytes 25 to 36.
                int bytesToCopy = Math.min(bl - 25, 11);
                textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, bytesToCopy));
            } else {
                int bytesToCopy = Math.min(bl - 25, 12);
                textVersion = new String(FrameworkUtils.datacopy(respBlockMsgBytes, 25, bytesToCopy));
            }
            myDataID1281.setSystemIdentification(myDataID1281.getSystemIdentification().concat(textVersion));
        }
        returnValue = false;
    }

    return returnValue;
}

  /**
   * Unlike the other getters, an index at or beyond the list size is logged and yields null
   * instead of an exception; a stored record may also hold a null fingerprint, as set by the bl ==
   * 37 layout.
   */
  public Fingerprint getFingerprint(int index) {
    if (index >= dataID1281.size()) {
        LOG.error("Unexpected Fingerprint-Index: " + index);
        return null;
    }

    return dataID1281.get(index).getFingerprint();
}
}
