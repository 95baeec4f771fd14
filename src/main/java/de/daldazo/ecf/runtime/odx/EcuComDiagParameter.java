package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDParameter;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagObjectInformation;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basis der Request- und Response-Parameter, die einen MCD-Parameter kapseln. Die Namen werden
 * erst bei Bedarf aus dem MCD-Parameter geladen, sofern sie nicht im Konstruktor vorgegeben werden.
 * Fehler werden ueber den Last-Error gemeldet.
 */
public abstract class EcuComDiagParameter {

	private static final Log LOG = LogFactory.getLog(EcuComDiagParameter.class);

	/**
	 * Der gekapselte MCD-Parameter.
	 */
	protected final MCDParameter mcdParameterReference;

	/**
	 * Semantik des Parameters; <code>null</code>, solange sie nicht ermittelt wurde.
	 */
	protected String semantic = null;

	/**
	 * Datentyp des Parameters (Code aus EcuComDiagDataType), -1 wenn er nicht abgebildet werden
	 * kann.
	 */
	protected int parameterType;

	private final IEcuComDiagObjectInformation parentDiagObject; // Request oder Response

	private IEcuComDiagError diagError; // Fehlerinformation

	// Null means not loaded yet.
	private String description;

	private String longName;

	private String shortName;

	private String textID;

	/**
	 * Konstruktor; die Namen werden bei Bedarf aus dem MCD-Parameter gelesen.
	 * 
	 * @param parentDiagObject
	 *            uebergeordneter Request oder Response
	 * @param mcdParameterReference
	 *            MCD-Parameter
	 */
	protected EcuComDiagParameter(final IEcuComDiagObjectInformation parentDiagObject,
			final MCDParameter mcdParameterReference) {
		this(parentDiagObject, mcdParameterReference, null, null, null, null);
	}

	/**
	 * Konstruktor mit vorgegebenen Namen; ein <code>null</code>-Name wird bei Bedarf aus dem
	 * MCD-Parameter gelesen.
	 */
	protected EcuComDiagParameter(final IEcuComDiagObjectInformation parentDiagObject,
			final MCDParameter mcdParameterReference, final String shortName, final String longName,
			final String textID, final String description) {
		this.parentDiagObject = parentDiagObject;
		this.mcdParameterReference = mcdParameterReference;
		this.shortName = shortName;
		this.longName = longName;
		this.textID = textID;
		this.description = description;
		this.diagError = null;

		// A type that cannot be read is recorded as the last error and leaves -1.
		try {
			this.parameterType = toEcuComDiagDataType(mcdParameterReference.getType());
		} catch (final MCDException ex) {
			LOG.error("Typ des Parameters konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
			setLastError(new EcuComDiagError(ex));
			this.parameterType = -1;
		}
	}

	/**
	 * @return der uebergeordnete Request oder Response
	 */
	protected IEcuComDiagObjectInformation getParentDiagObject() {
		return parentDiagObject;
	}

	/**
	 * @return der gekapselte MCD-Parameter
	 */
	public MCDParameter getMcdParameter() {
		return mcdParameterReference;
	}

	/**
	 * @return der MCD-Server des uebergeordneten Requests oder Responses
	 */
	protected IEcuComMcdServer getMcdServer() {
		// The parent is an ODX request or response, both of which hold the server.
		if (parentDiagObject instanceof EcuComDiagRequest) {
			return ((EcuComDiagRequest) parentDiagObject).getMcdServer();
		}
		return ((EcuComDiagResponse) parentDiagObject).getMcdServer();
	}

	public String getDescription() {
		if (description == null) {
			description = mcdParameterReference.getDescription();
		}
		return description;
	}

	public String getLongName() {
		if (longName == null) {
			longName = mcdParameterReference.getLongName();
		}
		return longName;
	}

	public String getShortName() {
		// A failed lookup leaves the name null, so the next call tries again.
		if (shortName == null) {
			try {
				shortName = mcdParameterReference.getShortName();
			} catch (final MCDException ex) {
				LOG.error("ShortName fuer Parameter konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
				setLastError(new EcuComDiagError(ex));
			}
		}
		return shortName;
	}

	/**
	 * An empty text ID counts as unavailable, the same as null.
	 */
	public boolean isTextIdAvailable() {
		getTextID();
		return (textID != null) && (textID.length() > 0);
	}

	public String getTextID() {
		if (textID == null) {
			try {
				textID = mcdParameterReference.getDbObject().getLongNameID();
			} catch (final MCDException ex) {
				LOG.error("TI fuer Parameter <" + getShortName() + "> konnte nicht ermittelt werden: "
						+ CommonMcd.mkString(ex));
				setLastError(new EcuComDiagError(ex));
			}
		}
		return textID;
	}

	/**
	 * @return der Datentyp des Parameters (Code aus EcuComDiagDataType), -1 wenn unbekannt
	 */
	public int getType() {
		return parameterType;
	}

	/**
	 * Liefert ein neues Wertobjekt zum aktuellen Wert des MCD-Parameters.
	 * 
	 * @return das Wertobjekt
	 * @throws EcuComException
	 *             3021, wenn der Parameter keinen Wert hat
	 */
	public IEcuComDiagValue getValue() throws EcuComException {
		try {
			return new EcuComDiagValue(mcdParameterReference.getValue(), mcdParameterReference.getValueRangeInfo());
		} catch (final MCDException ex) {
			LOG.error("Value-Objekt fuer Parameter <" + getShortName() + "> konnte nicht ermittelt werden: "
					+ CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3021);
		}
	}

	protected void setLastError(final IEcuComDiagError error) {
		this.diagError = error;
	}

	protected void resetLastError() {
		this.diagError = null;
	}

	public IEcuComDiagError getLastError() {
		return diagError;
	}

	public boolean isErrorOccurred() {
		return diagError != null;
	}

	/**
	 * Bildet den MCD-Parametertyp auf den EcuCom-Datentyp ab. Data types map as in
	 * EcuComDiagValueReadOnly.getValueType.
	 */
	private static int toEcuComDiagDataType(final int mcdParameterType) {
		switch (mcdParameterType) {
		case 12:
			return 1; // BIGINTEGER
		case 2:
			return 2; // BITFIELD
		case 19:
			return 3; // BOOLEAN
		case 9:
			return 4; // BYTE
		case 3:
			return 5; // BYTEFIELD
		case 5:
			return 6; // DOUBLE
		case 4:
			return 7; // FLOAT
		case 7:
		case 10:
			return 8; // INTEGER
		case 8:
		case 11:
			return 9; // LONG
		case 6:
		case 13:
			return 10; // SHORT
		case 1:
		case 14:
			return 11; // STRING
		case 18:
		case 25:
			return 12; // TEXTTABLE (texttable, key)
		case 16:
		case 17:
		case 23:
			return 14; // STRUCTURE (multiplexer, structure, table)
		case 15:
		case 22:
			return 15; // FIELD (field, end of PDU)
		case 24:
			return 17; // RESERVED
		case 26:
			return 18; // LENGTHKEY
		default:
			return -1;
		}
	}
}
