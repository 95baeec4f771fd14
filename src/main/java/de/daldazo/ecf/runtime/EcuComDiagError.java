package de.daldazo.ecf.runtime;

import asam.d.MCDError;
import asam.d.MCDException;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;

/**
 * Die Klasse <code>EcuComDiagError</code> wird für die Speicherung und Übergabe eines Fehlers benutzt.
 */
public class EcuComDiagError implements IEcuComDiagError {
	/**
	 * Der Typ des ASAM-Fehlers.
	 */
	private int mcdErrorCode = 0;
	/**
	 * Kurzbeschreibung des ASAM-Fehlers.
	 */
	private String mcdErrorCodeDescription = null;
	/**
	 * Der herstellerspezifische Fehlercode (Defaultwert: 0x00).
	 */
	private int mcdVendorCode = 0;
	/**
	 * Kurzbeschreibung zum Herstellercode.
	 */
	private String mcdVendorCodeDescription = null;

	/**
	 * Der Konstuktor erzeugt eine Instanz von <code>EcuComDiagError</code>.<br>
	 * Durch den Parameter <code>Throwable</code> wird der Inhalt der neuen Instanz festgelegt.
	 * 
	 * @param cause
	 *            beliebige Exception
	 */
	public EcuComDiagError(Throwable cause) {
		// Any cause other than an MCDException, including null, leaves every field at its default.
		// The error then reports code 0 and toString returns NO_ERROR.
		super();
		if ((cause != null) && (cause instanceof MCDException)) {
			decodeMcdException((MCDException) cause);
		}
	}

	/**
	 * Der Konstruktor erzeugt eine Instanz von <code>EcuComDiagError</code>.<br>
	 * Durch den Parameter <code>errorEcuComMcd</code> wird der Inhalt der Instanzvariablen festgelegt.
	 * 
	 * @param errorEcuComMcd
	 *            Argument für eine MCD-Exception
	 */
	public EcuComDiagError(EcuComMcdException errorEcuComMcd) {
		super();
		// The argument must not be null, because the first getter call would throw
		// NullPointerException. All four values are copied as they are, with no vendor-code
		// filter.
		this.mcdErrorCode = errorEcuComMcd.getMcdErrorCode();
		this.mcdErrorCodeDescription = errorEcuComMcd.getMcdErrorCodeDescription();
		this.mcdVendorCode = errorEcuComMcd.getMcdVendorErrorCode();
		this.mcdVendorCodeDescription = errorEcuComMcd.getMcdVendorErrorCodeDescription();
	}

	/**
	 * Der Konstruktor erzeugt eine Instanz von <code>EcuComDiagError</code>.<br>
	 * Durch den Parameter <code>mcdError</code> werden alle Inhalte der Instanzvariablen
	 * festgelegt.
	 * 
	 * @param mcdError
	 *            Objekt zum Speichern der MCD-Fehlerinformation
	 */
	public EcuComDiagError(MCDError mcdError) {
		super();
		// A null MCDError leaves all fields at their defaults, so the instance reads as no error.
		decodeMcdError(mcdError);
	}

	/**
	 * Gibt den Typ des ASAM-Fehlers zurück.
	 * 
	 * @return Der MCD-Fehler-Code.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError#getMcdErrorCode()
	 */
	@Override
	public int getMcdErrorCode() {
		return mcdErrorCode;
	}

	/**
	 * Gibt die Kurzbeschreibung des ASAM-Fehlers zurück.
	 * 
	 * @return Die Kurzbeschreibung für den MCD-Fehler-Code, wenn vorhanden, sonst
	 *         <code>null</code>.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError#getMcdErrorCodeDescription()
	 */
	@Override
	public String getMcdErrorCodeDescription() {
		return mcdErrorCodeDescription;
	}

	/**
	 * Gibt den Typ des herstellerspezifischen Codes des ASAM-Fehlers zurück.<br>
	 * Defaultwert: <code>0x00</code>
	 * 
	 * @return Der herstellerspezifischer Fehlercode, wenn vorhanden.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError#getMcdVendorErrorCode()
	 */
	public int getMcdVendorErrorCode() {
		return mcdVendorCode;
	}

	/**
	 * Gibt die Kurzbeschreibung des Fehlers zurück.
	 * 
	 * @return Die Kurzbeschreibung für den herstellerspezifischen Fehler-Code,
	 *         wenn vorhanden, sonst <code>null</code>.
	 * @see de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError#getMcdVendorErrorCodeDescription()
	 */
	@Override
	public String getMcdVendorErrorCodeDescription() {
		return mcdVendorCodeDescription;
	}

	/**
	 * Gibt den Fehler als Text zurück.
	 * 
	 * @return <code>NO_ERROR</code>, wenn kein Fehler vorliegt, sonst MCD-Fehler und herstellerspezifischer Fehler
	 *         mit Beschreibung (wenn vorhanden) und hexadezimalem Code.
	 */
	@Override
	public final String toString() {
		// A code of 0 means no error, whatever the vendor code or descriptions hold.
		if (mcdErrorCode == 0) {
			return "NO_ERROR";
		}

		// %04X gives at least four uppercase hex digits, so description "Timeout" with code 0x1A2
		// becomes "Timeout" [01A2]. A negative int prints as eight digits in two's complement.
		String mcdE = ((mcdErrorCodeDescription != null) ? String.format("\"%s\" [%04X]", mcdErrorCodeDescription, mcdErrorCode) : String.format("[%04X]", mcdErrorCode));
		String vendE = ((mcdVendorCodeDescription != null) ? String.format("\"%s\" [%04X]", mcdVendorCodeDescription, mcdVendorCode) : String.format("[%04X]", mcdVendorCode));

		// For example "Timeout" [01A2] - [0000] when there is no vendor code and no vendor
		// description.
		return mcdE + " - " + vendE;
	}

	private void decodeMcdException(MCDException ex) {
		if (ex != null) {
			MCDError mcdError = ex.getError();
			// The exception's error goes through the same vendor-code filter as the MCDError
			// constructor.
			decodeMcdError(mcdError);
		}
	}

	private void decodeMcdError(MCDError mcdError) {
		if (mcdError != null) {

			// Vendor code 12289 copies nothing, so the error keeps code 0 and counts as NO_ERROR.
			// Any other code copies all four values together, so code and description always come
			// from the same MCDError.
			switch (mcdError.getVendorCode()) {
			case 12289:
				/*
				 * Vendor-Code 12289 wird ignoriert
				 */
				break;
			default:
				mcdErrorCode = mcdError.getCode();
				mcdErrorCodeDescription = mcdError.getCodeDescription();
				mcdVendorCode = mcdError.getVendorCode();
				mcdVendorCodeDescription = mcdError.getVendorCodeDescription();
			}
		}
	}
}
