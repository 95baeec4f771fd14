package de.daldazo.ecf.logicallinks;

import asam.d.MCDResult;

import de.daldazo.framework.logicallinks.IStartCommData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Diese Klasse enthält die Verbindungsparameter (Protokoll, KeyBytes, Baudrate, Header Format Keyword) für den
 * Verbindungsaufbau.
 */
public class StartCommData implements IStartCommData {

	private static final Log LOG = LogFactory.getLog(StartCommData.class);

	// error codes of checking 3_StartComm response with wrong parameter
	protected static final int START_COMM_OKAY = 0; // 3_StartComm is okay
	protected static final int START_COMM_NO_RESPONSE = 1; // no response
															// after 3. Start
															// Communication
	protected static final int START_COMM_WRONG_RESPONSE = 2; // response with
																// wrong
																// parameter
																// after 3.
																// StartComm
	protected static final int START_COMM_NOT_OKAY = 3; // general error
	protected static final int START_COMM_WRONG_STATE = 4; // state machine not
															// in state starting
															// comm

	/** Protokoll (KWP1281 oder KWP2000) */
	private final boolean isKwp1281;
	/** KeyBytes für 5-Byte-Init */
	@Nonnull
	private final byte[] keybytes;
	/** Header Format Keyword für den Verbindungsaufbau */
	private final String headerFormatKW;
	/** Baudrate für den Verbindungsaufbau */
	private final int baudrate;

	/**
	 * Keybytes sind optional. Falls sie nicht ermittelt werden konnten, wird eine leere Liste gespeichert.
	 */
	private static final byte[] NO_KEYBYTES = new byte[0];

	/**
	 * Privater Konstruktor. Instanziiert wird mit einer der statischen Fabrikmethoden in dieser Klasse. Argumentüberprüfungen sind nicht notwendig. Keine Mutatoren für Änderung der Member notwendig!
	 */
	private StartCommData(final boolean isKwp1281, @Nullable final byte[] keybytes, final int baudrate,
			@Nullable final String headerFormatKW) {
		this.isKwp1281 = isKwp1281;
		// Null key bytes become the shared empty array, so getKeybytes never returns null. A given
		// array is stored as is, so later writes to it change this object.
		this.keybytes = (keybytes == null) ? NO_KEYBYTES : keybytes;
		// A null header keyword is stored as "".
		this.headerFormatKW = (headerFormatKW == null) ? "" : headerFormatKW;
		this.baudrate = baudrate;
	}

	/**
	 * One shared instance for empty(). All fields are final and the key byte array has no
	 * elements, so it can be handed out repeatedly.
	 */
	private static final IStartCommData EMPTY = new StartCommData(false, NO_KEYBYTES, 0, "");

	/**
	 * Erzeugt ein Objekt vom Typ <code>{@link IStartCommData}</code> ohne Wertinhalte.
	 *
	 * @return Objekt mit leeren Wertereferenzen des Typs <code>{@link IStartCommData}</code>
	 */
	@Nonnull
	public static final IStartCommData empty() {
		return EMPTY;
	}

	/**
	 * Erzeugt ein Objekt vom Typ <code>{@link IStartCommData}</code>, das den bekannten Verbindungsparametern auf Basis von KWP1281 entspricht.
	 * 
	 * @param keybytes
	 *            KeyBytes für 5-Byte-Init
	 * @param baudrate
	 *            Baudrate für den Verbindungsaufbau
	 * @param headerFormatKW
	 *            Header Format Keyword für den Verbindungsaufbau
	 * @return Objekt mit Init-Daten des Typs <code>{@link IStartCommData}</code>
	 */
	@Nonnull
	public static final IStartCommData kwp1281(@Nullable final byte[] keybytes, final int baudrate, @Nullable final String headerFormatKW) {
		return new StartCommData(true, keybytes, baudrate, headerFormatKW);
	}

	/**
	 * Erzeugt ein Objekt vom Typ <code>{@link IStartCommData}</code>, das den bekannten Verbindungsparametern auf Basis von KWP2000 entspricht.
	 * 
	 * @param keybytes
	 *            KeyBytes für 5-Byte-Init
	 * @param baudrate
	 *            Baudrate für den Verbindungsaufbau
	 * @param headerFormatKW
	 *            Header Format Keyword für den Verbindungsaufbau
	 * @return Objekt mit Init-Daten des Typs <code>{@link IStartCommData}</code>
	 */
	@Nonnull
	public static final IStartCommData kwp2000(@Nullable final byte[] keybytes, final int baudrate, @Nullable final String headerFormatKW) {
		return new StartCommData(false, keybytes, baudrate, headerFormatKW);
	}

	/**
	 * Liefert das Header Format Keyword für den Verbindungsaufbau.
	 * 
	 * @return Header Format Keyword oder Leerstring
	 */
	@Nonnull
	public String getHeaderFormatKW() {
		return headerFormatKW;
	}

	/**
	 * Liefert die Baudrate für den Verbindungsaufbau.
	 * 
	 * @return Baudrate
	 */
	@Override
	public int getBaudrate() {
		return baudrate;
	}

	/**
	 * Liefert das zu verwendende Protokoll des Logical Link. Hier muss unterschieden werden zwischen KWP1281 und KWP2000.
	 * 
	 * @return <code>true</code>, wenn das Protokoll KWP1281 ist, sonst <code>false</code>
	 */
	@Override
	public boolean isKwp1281() {
		return isKwp1281;
	}

	/**
	 * Liefert die Daten für den initialen SlowInit.
	 * 
	 * @return KeyBytes-Liste für 5-Byte-Init
	 */
	@Override
	@Nonnull
	public byte[] getKeybytes() {
		// Returns the stored array itself; a caller writing to it changes this object.
		return keybytes;
	}

	/**
	 * StartComm Fehler Decoder: wertet den VendorCode und die ExtraErrorCodeId aus der VendorCodeDescription aus.
	 * 
	 * @param logicalLinkName
	 *            Name des Logical Link
	 * @param result
	 *            MCD result of the StartComm try
	 * @return START_COMM_NO_RESPONSE = 1, no response;
	 *         START_COMM_WRONG_RESPONSE = 2, response with wrong parameter;
	 *         START_COMM_NOT_OKAY = 3, any other error
	 */
	protected static int decodeStartCommError(final String logicalLinkName, final MCDResult result) {
		// This method never returns START_COMM_OKAY or START_COMM_WRONG_STATE.
		final int returnValueGeneralError = START_COMM_NOT_OKAY;
		final int returnValueNoSC = START_COMM_NO_RESPONSE;
		final int returnValueWrongSC = START_COMM_WRONG_RESPONSE;
		int vendorCode = 0;
		String vendorCodeDescription = "";
		int extraErrorCodeId = 0;

		vendorCode = result.getError().getVendorCode();
		vendorCodeDescription = result.getError().getVendorCodeDescription();
		extraErrorCodeId = 0;

		// A null description ends in the general error without parsing. result.getError() is used
		// without a null check.
		if (vendorCodeDescription == null) {
			return returnValueGeneralError;
		}

		final String stringToFind = "ExtraErrorCodeId";
		// Without the marker, the scan starts at index 0, so the first number anywhere in the
		// description is taken.
		int pos1 = vendorCodeDescription.indexOf(stringToFind);
		if (pos1 < 0) {
			pos1 = 0;
		} else {
			pos1 += stringToFind.length();
		}

		boolean foundFirstDigit = false;
		int currPos = 0;
		// Takes the first run of digits at or after pos1, e.g. "ExtraErrorCodeId = 42;" gives
		// "42".
		for (currPos = pos1; currPos < vendorCodeDescription.length(); currPos++) {
			if (Character.isDigit(vendorCodeDescription.charAt(currPos))) {
				if (!foundFirstDigit) {
					foundFirstDigit = true;
					pos1 = currPos; // digit found -> store position of found
									// char
				}
			} else if (foundFirstDigit) {
				// Zahlende erreicht
				break;
			}
		}

		// Catches the empty case where the marker ends the text. Text with no digit after pos1
		// instead fails in parseInt below.
		if (currPos <= pos1) {
			return returnValueGeneralError;
		}

		try {
			final String s = vendorCodeDescription.substring(pos1, currPos);
			// A digit run beyond int range also throws NumberFormatException and ends in the
			// general error.
			extraErrorCodeId = Integer.parseInt(s);
		} catch (final NumberFormatException e) {
			return returnValueGeneralError;
		}

		LOG.info("VendorCode = " + vendorCode + ", ExtraErrorCodeId = " + extraErrorCodeId);

		// The protocol symbol decides which vendor code and extra code pairs are recognised. Any
		// protocol not listed gives the general error.
		final int myLogicalLinkProtocol = LogicalLinkHelper.getProtocolSymbolFromLogicalLink(logicalLinkName);

		// Only the listed code pairs map to no response or wrong response. Every other combination
		// breaks out to the general error.
		switch (myLogicalLinkProtocol) {

		case 1:
			if (vendorCode == 264) {
				if (extraErrorCodeId == 119041) {
					return returnValueNoSC;
				}

				else if (extraErrorCodeId == 119043) {
					return returnValueWrongSC;
				}

			}
			break;

		case 3:
			if (vendorCode == 264) {

				if (extraErrorCodeId == 98561) {
					return returnValueNoSC;
				} else if (extraErrorCodeId == 98565) {
					return returnValueWrongSC;
				}

			}
			break;

		// For this protocol a single code is reported as wrong response; there is no no-response
		// case.
		case 4:
			if (vendorCode == 264) {

				if (extraErrorCodeId == 123148) {

					LOG.info("!!! DISCONNECT bei Verbindungsaufbau erkannt");
					return returnValueWrongSC;
				}

			}
			break;

		case 5:
			if (vendorCode == 261) {
				if (extraErrorCodeId == 90301) {
					return returnValueNoSC;
				} else if (extraErrorCodeId == 90299) {
					return returnValueWrongSC;
				}

			}
			break;

		default:
			return returnValueGeneralError;
		} // end switch protocol

		return returnValueGeneralError;
	}
}
