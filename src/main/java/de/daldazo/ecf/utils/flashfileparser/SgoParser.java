/*
 * Reads a binary flash file completely into memory and turns it into KWP objects: one
 * identification record, one communication sequence and a list of data blocks. initializeKWP runs
 * the whole parse in a fixed order. The header stores file offsets to the ident, baud rate, REI,
 * ACP, SA2 and data-block sections, and each section parser starts at those offsets. After
 * parsing, callers select a data block by its 1-based number and read its decoded bytes whole or
 * in fixed-size segments through a read cursor.
 */
package de.daldazo.ecf.utils.flashfileparser;

import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.utils.flash.KwpBaud;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SgoParser {
	public static final int HEX_BASE = 1;
	public static final int DEC_BASE = 2;

	private static final Log LOG = LogFactory.getLog(SgoParser.class);

	private int indexIdent = 0;
	private int indexBaudrate = 0;
	private int indexRei = 0;
	private int indexAcp = 0;
	private int indexSA2 = 0;
	private int indexDataBlock = 0;
	private int numberOfDataBlocks = 0;
	/**
	 * Whole file content; every offset used by the parsers is an index into this array.
	 */
	private byte[] byteArray = null;
	private List<KwpDataBlock> kwpData = null;
	private KwpIdent kwpIdent = null;
	private KwpSequence kwpSeq = null;
	private KwpDataBlock curKWPData = null;
	private KwpIdent curKWPIdent = null;
	private KwpSequence curKWPSeq = null;
	private KwpDecodedData curKWPDecoded = null;
	/**
	 * Segment length used by getFirstKWPDataSegment and getNextKWPDataSegment; they return nothing
	 * while it is 0.
	 */
	private int segmentSize = 0;
	/**
	 * Read cursor for segmented reading: bytes already handed out from curKWPDecoded.
	 */
	private int segmentByteRead = 0;
	private boolean sgoFileLoaded = false;
	private String sgoFileName = null;

	public SgoParser() {
		byteArray = null;
		sgoFileLoaded = false;
	}

	/**
	 * Returns 0 while a file is loaded; initializeKWP clears the flag first, so each call there
	 * reads its file. The loaded flag is also set after a failed read.
	 */
	private int loadSgoFile(String filename) {

		if (sgoFileLoaded) {
			return 0;
		}

		int retCode = FlashFileConstants.KWP_ERR_NO_ERROR;

		FileInputStream s = null;
		try {
			s = new FileInputStream(filename);
			FileChannel fc = s.getChannel();
			long size = fc.size();
			ByteBuffer bb = ByteBuffer.allocate((int) size);
			fc.read(bb);
			byteArray = bb.array();
		} catch (Exception ex) {
			LOG.error("Fehler beim Laden der Datei " + filename);
			retCode = FlashFileConstants.KWP_ERR_XMLFILE_NOT_FOUND;
		} finally {
			try {
				if (s != null) {
					s.close();
				}
			} catch (IOException e) {
				LOG.error("Fehler beim Schliessen der Datei " + filename);
				retCode = FlashFileConstants.KWP_ERR_XMLFILE_NOT_FOUND;
			}
		}

		sgoFileLoaded = true;
		sgoFileName = filename;
		return retCode;
	}

	/**
	 * When intel is not 0, the bytes are reversed so the last byte of the field comes first; with
	 * intel 0 they keep file order. A field outside the file returns "0" in decimal base, so
	 * callers that pass the result to Integer.parseInt get a number.
	 */
	private String getNumericData(int pos, int len, int base, int intel) {

		String buf = "";
		byte[] affectedBytes = null;

		if (byteArray != null && byteArray.length > 0 && len > 0) {
			if (!isInRange(pos, len)) {
				LOG.error("Ungueltiger Bereich in Datei " + sgoFileName + ": pos=" + pos + ", len=" + len);
				return base == HEX_BASE ? "" : "0";
			}
			affectedBytes = new byte[len];
			if (intel == 0) {
				for (int i = 0; i < len; i++) {
					affectedBytes[i] = byteArray[pos + i];
				}
			} else {
				for (int i = 0; i < len; i++) {
					affectedBytes[len - i - 1] = byteArray[pos + i]; // Intel
				}
			}
		}

		if (affectedBytes != null) {
			if (base == HEX_BASE) {
				buf = "0x" + FrameworkUtils.byteArrayToHexString(affectedBytes);
			} else {
				long result = FrameworkUtils.uBytesToLong(affectedBytes);
				buf = Long.toString(result);
			}
		}
		return buf;
	}

	/**
	 * Each nonzero byte has its bits inverted by the XOR; zero bytes stay zero. Because the loop
	 * runs from the end, the lowest zero index is assigned last, so with useCString the text stops
	 * at the first zero. For example, bytes X Y 0 Z 0 give stringLength 2. The bytes are turned
	 * into text with the platform default charset.
	 */
	private String getStringData(int pos, int len, boolean useCString) {

		String buf = "";

		if (!sgoFileLoaded) {
			return "";
		}

		byte[] affectedBytes = null;

		if (byteArray != null && byteArray.length > 0 && len > 0) {
			if (!isInRange(pos, len)) {
				LOG.error("Ungueltiger Bereich in Datei " + sgoFileName + ": pos=" + pos + ", len=" + len);
				return "";
			}
			affectedBytes = new byte[len];
			for (int i = 0; i < len; i++) {
				affectedBytes[i] = byteArray[pos + i];
			}
		}

		if (affectedBytes != null && affectedBytes.length > 0) {
			Integer stringLength = affectedBytes.length;
			for (int i = affectedBytes.length - 1; i >= 0; i--) {
				if (FrameworkUtils.unsignedByteToInt(affectedBytes[i]) > 0) {
					affectedBytes[i] = (byte) (affectedBytes[i] ^ 0xFFFFFFFF);
				} else if (useCString) {
					stringLength = i;
				}
			}
			buf = new String(affectedBytes, 0, stringLength);
		}
		return buf;
	}

	private boolean isInRange(int pos, int len) {
		// Written as pos <= length - len so that pos + len is never computed and cannot overflow.
		return byteArray != null && pos >= 0 && len >= 0 && pos <= byteArray.length - len;
	}

	private int parseSGOHeader(String filename) {

		// Must run first: every other section offset comes from the header read here.
		int err = loadSgoFile(filename);
		if (err != FlashFileConstants.KWP_ERR_NO_ERROR) {
			return err;
		}

		if (byteArray != null) {

			// Six 4-byte offsets sit back to back from byte 25 to 48, each read with reversed byte
			// order.
			indexIdent = Integer.parseInt(getNumericData(25, 4, DEC_BASE, 1));
			indexBaudrate = Integer.parseInt(getNumericData(29, 4, DEC_BASE, 1));
			indexRei = Integer.parseInt(getNumericData(33, 4, DEC_BASE, 1));
			indexAcp = Integer.parseInt(getNumericData(37, 4, DEC_BASE, 1));
			indexSA2 = Integer.parseInt(getNumericData(41, 4, DEC_BASE, 1));
			indexDataBlock = Integer.parseInt(getNumericData(45, 4, DEC_BASE, 1));
			// The data-block count is the first field of the data-block section, not part of the
			// header.
			numberOfDataBlocks = Integer.parseInt(getNumericData(indexDataBlock, 4, DEC_BASE, 1));

			LOG.info("==============================================");
			LOG.info("indexIdent        = " + indexIdent);
			LOG.info("indexBaudrate     = " + indexBaudrate);
			LOG.info("indexRei          = " + indexRei);
			LOG.info("indexAcp          = " + indexAcp);
			LOG.info("indexSA2          = " + indexSA2);
			LOG.info("indexDataBlock    = " + indexDataBlock);
			LOG.info("nrOfDataBlocks    = " + numberOfDataBlocks);

		} else {
			return FlashFileConstants.KWP_ERR_XMLFILE_NOT_FOUND;
		}

		return FlashFileConstants.KWP_ERR_NO_ERROR;
	}

	private KwpIdent parseSGOIdent() {

		KwpIdent rc = null;

		if (!sgoFileLoaded) {
			return null;
		}

		// Ident layout: a 260-byte inverted string, then a 5-byte short version, then a 4-byte
		// long version at +265.
		String cntFile = getStringData(indexIdent, 260, false);
		String cntVersionType = "";
		String cntVersionContent = "";
		String cntIdentText = "";
		String swVersionShort = getStringData((indexIdent + 260), 5, false);
		swVersionShort = FrameworkUtils.replaceNonAsciiChars(swVersionShort, 32);
		String swVersionLong = getNumericData(indexIdent + 260 + 5, 4, DEC_BASE, 1);

		rc = new KwpIdent(cntFile, cntVersionType, cntVersionContent, cntIdentText, swVersionShort, swVersionLong, 0);

		return rc;
	}

	private List<KwpBaud> parseSGOBaudrates() {

		List<KwpBaud> baudrates = new ArrayList<KwpBaud>();

		if (indexBaudrate > 0) {

			int adr = indexBaudrate;
			int len = 4;

			// The 4-byte entry count comes first; after it, each entry is 16 bytes long.
			int count = Integer.parseInt(getNumericData(adr, len, DEC_BASE, 1));

			LOG.info("Found " + count + " Baudrates");

			// Baudrate
			for (int i = 0; i < count; i++) {
				// On the first pass this skips the 4-byte count; later passes skip the 1-byte sg
				// field of the entry before. With indexBaudrate 100, entry 0 starts at 104 and
				// entry 1 at 120.
				adr = adr + len;

				// Checks the whole 16-byte entry (11 + 4 + 1) before any field of it is read.
				if (!isInRange(adr, 16)) {
					LOG.error("Baudratentabelle ueberschreitet das Dateiende");
					break;
				}

				len = 11;
				String tester = getStringData(adr, len, true);

				adr = adr + len;
				len = 4;
				Integer testerInt = Integer.parseInt(getNumericData(adr, len, DEC_BASE, 1));

				adr = adr + len;
				len = 1;
				int sg = Integer.parseInt(getNumericData(adr, len, DEC_BASE, 1));

				KwpBaud baudrate = new KwpBaud(sg, tester, testerInt);
				baudrates.add(baudrate);

				LOG.info("Baudrate " + i + ":  Tester=" + tester + ", testerInt=" + testerInt + ", sg=" + sg);
			}
		}
		return baudrates;
	}

	/**
	 * The block header is 25 bytes: start address 3, format 1, decompressed size 3, erase start
	 * and end 3 each, check start and end 3 each, checksum 2 and data size 4. The data follows it,
	 * so a block at offset 200 has its data from 225. Returns null for a non-positive offset or
	 * data that runs past the end of the file.
	 */
	private KwpDataBlock getSGODataBlock(int adress) {

		KwpDataBlock kwpDataBlock = null;

		if (adress > 0) {

			int adr = adress;
			int len = 0;

			len = 3;
			// The literal 2 equals DEC_BASE, so each field here is stored as a decimal string.
			String startAdr = getNumericData(adr, len, 2, 0);

			adr = adr + len;
			len = 1;
			String format = getNumericData(adr, len, 2, 1);

			adr = adr + len;
			len = 3;
			String sizeDecomp = getNumericData(adr, len, 2, 0);

			adr = adr + len;
			len = 3;
			String startAdrErase = getNumericData(adr, len, 2, 0);

			adr = adr + len;
			len = 3;
			String endAdrErase = getNumericData(adr, len, 2, 0);

			adr = adr + len;
			len = 3;
			String startAdrCheck = getNumericData(adr, len, 2, 0);

			adr = adr + len;
			len = 3;
			String endAdrCheck = getNumericData(adr, len, 2, 0);

			adr = adr + len;
			len = 2;
			String checksum = getNumericData(adr, len, 2, 0);

			adr = adr + len;
			len = 4;
			int size = Integer.parseInt(getNumericData(adr, len, 2, 1));

			adr = adr + len;

			// Uses the size read from the file, so a damaged size field ends this block instead of
			// the copy reading past the array.
			if (!isInRange(adr, size)) {
				LOG.error("Datenblock ueberschreitet das Dateiende: adr=" + adr + ", size=" + size);
				return null;
			}

			byte[] data = FrameworkUtils.datacopy(byteArray, adr, size);
			// bytes invertieren
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (data[i] ^ 0xFFFFFFFF);
			}

			kwpDataBlock = new KwpDataBlock(startAdr, startAdrCheck, startAdrErase, endAdrCheck, endAdrErase, "",
					format, "", data, size, sizeDecomp, checksum, -1);

		}
		return kwpDataBlock;
	}

	/**
	 * The section holds a count and then one 4-byte offset per block. A block that cannot be read
	 * is skipped but keeps its table position i as pos, so pos values can have gaps;
	 * getKWPDataBlockByIndex searches by pos, while setCurrentKWPDataBlock uses the list position.
	 */
	private List<KwpDataBlock> parseSGODataBlock() {

		List<KwpDataBlock> dataBlocks = new ArrayList<KwpDataBlock>();

		if (indexDataBlock > 0) {

			int adr = indexDataBlock;
			int len = 4;
			int count = Integer.parseInt(getNumericData(adr, len, DEC_BASE, 1));

			LOG.info("indexDataBlock = " + indexDataBlock);
			// Datenbloecke
			for (int i = 0; i < count; i++) {
				adr = adr + len;
				len = 4;

				if (!isInRange(adr, len)) {
					LOG.error("Datenblocktabelle ueberschreitet das Dateiende");
					break;
				}

				int dbIndex = Integer.parseInt(getNumericData(adr, len, DEC_BASE, 1));

				LOG.info("dbIndex " + i + " = " + dbIndex);
				KwpDataBlock dataBlock = getSGODataBlock(dbIndex);

				if (dataBlock != null) {
					dataBlock.setPos(i);
					dataBlocks.add(dataBlock);
				}
			}
		}

		return dataBlocks;
	}

	private KwpSequence parseSGOSequence() {

		KwpSequence rc = null;

		if (!sgoFileLoaded) {
			return null;
		}

		// All four section offsets must be positive, otherwise no sequence is built and kwpSeq
		// stays null.
		if (indexBaudrate > 0 && indexAcp > 0 && indexRei > 0 && indexSA2 > 0) {

			int i = 0;
			int count = 0;

			// Five ACP timing values, one byte each at indexAcp+0 through +4, kept as "0x.." hex
			// strings.
			String acpP2Min = getNumericData((indexAcp + 0), 1, HEX_BASE, 1);
			String acpP2Max = getNumericData((indexAcp + 1), 1, HEX_BASE, 1);
			String acpP3Min = getNumericData((indexAcp + 2), 1, HEX_BASE, 1);
			String acpP3Max = getNumericData((indexAcp + 3), 1, HEX_BASE, 1);
			String acpP4Min = getNumericData((indexAcp + 4), 1, HEX_BASE, 1);

			// REI
			String[] reiPStatBits = new String[8];
			for (i = 0; i < 8; i++) {
				// Eight REI status fields, 4 bytes each, at indexRei+0, +4 up to +28.
				reiPStatBits[i] = getNumericData((indexRei + (i * 4)), 4, HEX_BASE, 1);
			}

			// SA2
			count = Integer.parseInt(getNumericData(indexSA2, 4, DEC_BASE, 1));
			byte[] sa2Array;
			if (isInRange(indexSA2 + 4, count)) {
				sa2Array = FrameworkUtils.datacopy(byteArray, (indexSA2 + 4), count);
			} else {
				LOG.error("SA2-Daten ueberschreiten das Dateiende");
				sa2Array = new byte[0];
			}

			// Build
			List<KwpBaud> baudrates = parseSGOBaudrates();
			List<KwpDataRef> dataRefs = new ArrayList<KwpDataRef>();
			String name = "";
			String tgt = "";

			rc = new KwpSequence(acpP2Max, acpP2Min, acpP3Max, acpP3Min, acpP4Min, baudrates, dataRefs, name, 0,
					reiPStatBits, sa2Array, tgt);

		}

		return rc;
	}

	/**
	 * Clears all parse results and the loaded flag first, so each call reads its file again.
	 * Header, ident, sequence and data blocks are parsed in that order. Only the ident becomes
	 * current here; a data block and the sequence must be chosen with the setters.
	 */
	public int initializeKWP(String filename) {

		kwpData = null;
		kwpIdent = null;
		kwpSeq = null;
		curKWPData = null;
		curKWPIdent = null;
		curKWPSeq = null;
		curKWPDecoded = null;
		byteArray = null;
		sgoFileLoaded = false;

		int err = parseSGOHeader(filename);
		if (err != FlashFileConstants.KWP_ERR_NO_ERROR) {
			return err;
		}

		kwpIdent = parseSGOIdent();
		kwpSeq = parseSGOSequence();
		kwpData = parseSGODataBlock();

		curKWPIdent = kwpIdent;

		return FlashFileConstants.KWP_ERR_NO_ERROR;
	}

	/**
	 * Numbers are 1-based: with 3 blocks, 1 to 3 select list entries 0 to 2, and 0 or 4 gives
	 * KWP_ERR_OUT_OF_RANGE. Selecting also rebuilds curKWPDecoded from the block data.
	 */
	public int setCurrentKWPDataBlock(int index) {

		int curCount = getKWPDataBlockCount();

		if (curCount <= 0) {
			return FlashFileConstants.KWP_ERR_NO_DATABLOCK;
		}

		if (index > 0 && index < curCount + 1) {
			curKWPData = kwpData.get(index - 1);
			curKWPDecoded = getKWPDecodedDataBlock();
			return FlashFileConstants.KWP_ERR_NO_ERROR;
		} else {
			return FlashFileConstants.KWP_ERR_OUT_OF_RANGE;
		}
	}

	/**
	 * The sequence count is always 1, so only index 1 succeeds.
	 */
	public int setCurrentKWPSequence(int index) {
		int curCount = getKWPSequenceCount();
		if (curCount == 0) {
			return FlashFileConstants.KWP_ERR_NO_SEQUENCE;
		}

		if (index > 0 && index < curCount + 1) {
			curKWPSeq = this.getKWPSequenceByIndex(index - 1);
			return FlashFileConstants.KWP_ERR_NO_ERROR;
		} else {
			return FlashFileConstants.KWP_ERR_OUT_OF_RANGE;
		}
	}

	public KwpDecodedData getKWPData() {
		if (curKWPDecoded != null) {
			return curKWPDecoded;
		}

		return null;
	}

	/**
	 * Converts the 1-based number to a pos value and returns -1 if no block has it.
	 */
	public int getKWPDataBlockSize(int index) {
		int size = -1;
		KwpDataBlock data = getKWPDataBlockByIndex(index - 1);
		if (data != null) {
			size = data.getSize();
		}
		return size;
	}

	public void setKWPDataSegmentSize(int size) {
		segmentSize = size;
	}

	/**
	 * If startPos + size fits inside the data the full size is taken, otherwise only the rest.
	 * With 5000 bytes, startPos 4096 and size 1024, 904 bytes are returned. Returns null when
	 * nothing remains or the segment would be 2048 bytes or larger.
	 */
	public KwpDecodedData getKWPDataSegment(int startPos, int size) {
		KwpDecodedData kwpDD = null;

		if (startPos >= 0 && size > 0 && curKWPDecoded != null && curKWPDecoded.getData() != null) {

			int bytesCopied = 0;

			if (startPos + size < curKWPDecoded.getSize() + 1) {
				bytesCopied = size;
			} else {
				bytesCopied = curKWPDecoded.getSize() - startPos;
			}

			if (bytesCopied <= 0) {
				return null;
			}

			if (bytesCopied >= 2048) {
				return null;
			}

			kwpDD = new KwpDecodedData(curKWPDecoded.getContentType(), curKWPDecoded.getFilename(),
					FrameworkUtils.datacopy(curKWPDecoded.getData(), startPos, bytesCopied), bytesCopied);

		}

		return kwpDD;
	}

	/**
	 * Restarts the cursor at 0. setKWPDataSegmentSize and a successful setCurrentKWPDataBlock are
	 * needed before this returns data.
	 */
	public KwpDecodedData getFirstKWPDataSegment() {
		KwpDecodedData rc = null;

		if (segmentSize > 0 && curKWPDecoded != null) {

			segmentByteRead = 0;

			rc = getKWPDataSegment(0, segmentSize);
			if (rc != null) {
				segmentByteRead += rc.getSize();
			}
		}

		return rc;
	}

	/**
	 * Continues from the cursor; a null result means the block is used up or the segment size is
	 * 2048 or more.
	 */
	public KwpDecodedData getNextKWPDataSegment() {
		KwpDecodedData rc = null;

		if (segmentSize > 0 && curKWPDecoded != null) {
			rc = getKWPDataSegment(segmentByteRead, segmentSize);

			if (rc != null) {
				segmentByteRead += rc.getSize();
			}
		}

		return rc;
	}

	public String getKWPSA2() {
		if (curKWPSeq != null) {
			return curKWPSeq.getSa2();
		}
		return "";
	}

	public byte[] getKWPSA2Hex() {
		if (curKWPSeq != null) {
			return curKWPSeq.getSa2Hex();
		}
		return null;
	}

	/**
	 * These getters need a block selected by setCurrentKWPDataBlock, since they read curKWPData;
	 * the stored decimal strings are turned into ints.
	 */
	public int getKWPDataStartAdr() {
		return Integer.parseInt(curKWPData.getStartAdr());
	}

	public int getKWPDataFormat() {
		return Integer.parseInt(curKWPData.getFormat());
	}

	public int getKWPDecompDataSize() {
		return Integer.parseInt(curKWPData.getSizeDecomp());
	}

	public int getKWPEraseStartAdr() {
		return Integer.parseInt(curKWPData.getStartAdrErase());
	}

	public int getKWPEraseEndAdr() {
		return Integer.parseInt(curKWPData.getEndAdrErase());
	}

	public int getKWPCheckStartAdr() {
		return Integer.parseInt(curKWPData.getStartAdrCheck());
	}

	public int getKWPCheckEndAdr() {
		return Integer.parseInt(curKWPData.getEndAdrCheck());
	}

	public int getKWPChecksum() {
		return Integer.parseInt(curKWPData.getChecksum());
	}

	public int getKWPDataSize() {
		return curKWPData.getSize();
	}

	/**
	 * Walks the list in order and returns the first block whose pos equals index; negative indexes
	 * and a missing list give null.
	 */
	public KwpDataBlock getKWPDataBlockByIndex(int index) {

		KwpDataBlock cur = (kwpData != null && !kwpData.isEmpty()) ? kwpData.get(0) : null;
		KwpDataBlock rc = null;

		if (index > -1) {
			boolean found = false;
			int listIdx = 0;
			while (cur != null && !found) {
				found = (cur.getPos() == index);
				if (found) {
					rc = cur;
				} else {
					// stop at the end of the list
					listIdx++;
					cur = listIdx < kwpData.size() ? kwpData.get(listIdx) : null;
				}
			}
		}

		return rc;
	}

	public int getKWPDataBlockCount() {
		if (kwpData != null && kwpData.size() > 0) {
			return kwpData.size();
		}

		return 0;
	}

	/**
	 * Wraps the current block's data and size with an empty content type and file name, and
	 * replaces curKWPDecoded, which resets what segment reads work on.
	 */
	public KwpDecodedData getKWPDecodedDataBlock() {
		if (curKWPData != null && curKWPData.getData() != null) {
			curKWPDecoded = new KwpDecodedData("", "", curKWPData.getData(), curKWPData.getSize());
			return curKWPDecoded;
		}

		return null;
	}

	/**
	 * Only one ident exists, so first always gives kwpIdent and next always gives null.
	 */
	public KwpIdent getFirstKWPIdent() {
		curKWPIdent = kwpIdent;
		return curKWPIdent;
	}

	public KwpIdent getNextKWPIdent() {
		return null;
	}

	public int getKWPIdentCount() {
		return 1;
	}

	public KwpSequence getFirstKWPSequence() {
		curKWPSeq = kwpSeq;
		return curKWPSeq;
	}

	public KwpSequence getNextKWPSequence() {
		return null;
	}

	/**
	 * Only index 0 maps to the single sequence; any other index gives null.
	 */
	public KwpSequence getKWPSequenceByIndex(int index) {

		if (index != 0) {
			return null;
		}

		return kwpSeq;
	}

	public int getKWPSequenceCount() {
		return 1;
	}

	public String getSgoFileName() {
		return sgoFileName;
	}

}
