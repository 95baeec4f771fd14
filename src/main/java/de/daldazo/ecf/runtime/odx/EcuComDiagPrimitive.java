package de.daldazo.ecf.runtime.odx;

import asam.d.MCDDiagComPrimitive;
import asam.d.MCDException;

import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagError;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagPrimitive;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basis der Dienste und Jobs. Haelt den uebergeordneten LogicalLink, das zugeordnete MCD-Primitive
 * und den zuletzt aufgetretenen Fehler. Die Namen werden erst bei Bedarf aus dem MCD-Primitive
 * geladen.
 */
public abstract class EcuComDiagPrimitive implements IEcuComDiagPrimitive {

	private static final Log LOG = LogFactory.getLog(EcuComDiagPrimitive.class);

	private final IAbstractEcuComDiagLogicalLink parentLogicalLink; // Referenz auf Parent

	private MCDDiagComPrimitive mcdDiagComPrimitive; // Referenz auf MCD-Objekt

	private IEcuComDiagError diagError; // Fehlerinformation

	/**
	 * Null means not loaded yet. initializePrimitive clears them, so a new MCD primitive is read
	 * again.
	 */
	private String description;

	private String longName;

	private String shortName;

	private String textID;

	/**
	 * Konstruktor.
	 * 
	 * @param parentLogicalLink
	 *            LogicalLink, auf dem das Primitive ausgefuehrt wird
	 */
	protected EcuComDiagPrimitive(final IAbstractEcuComDiagLogicalLink parentLogicalLink) {
		this.parentLogicalLink = parentLogicalLink;
		this.mcdDiagComPrimitive = null;
		this.diagError = null;
	}

	/**
	 * Uebernimmt die Referenz des MCD-Primitives (Dienst oder Job).
	 * 
	 * @param mcdPrimitive
	 *            MCD-Primitive
	 */
	protected void initializePrimitive(final MCDDiagComPrimitive mcdPrimitive) {
		this.mcdDiagComPrimitive = mcdPrimitive;
		this.description = null;
		this.longName = null;
		this.shortName = null;
		this.textID = null;
	}

	/**
	 * @return der uebergeordnete LogicalLink
	 */
	public IAbstractEcuComDiagLogicalLink getParentLogicalLink() {
		return parentLogicalLink;
	}

	/**
	 * @return der MCD-Server des uebergeordneten LogicalLinks
	 */
	public IEcuComMcdServer getMcdServer() {
		return parentLogicalLink.getMcdServer();
	}

	/**
	 * Liefert die Beschreibung des Primitives; <code>null</code>, solange kein MCD-Primitive
	 * zugeordnet ist oder sie nicht ermittelt werden kann.
	 */
	public String getDescription() {
		if ((description == null) && (mcdDiagComPrimitive != null)) {
			resetLastError();
			try {
				description = mcdDiagComPrimitive.getDbObject().getDescription();
			} catch (final MCDException ex) {
				LOG.error("Beschreibung fuer Primitive konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
				setLastError(new EcuComDiagError(ex));
			}
		}
		return description;
	}

	/**
	 * Liefert den LongName des Primitives; <code>null</code>, solange kein MCD-Primitive zugeordnet
	 * ist oder er nicht ermittelt werden kann.
	 */
	public String getLongName() {
		if ((longName == null) && (mcdDiagComPrimitive != null)) {
			resetLastError();
			try {
				longName = mcdDiagComPrimitive.getDbObject().getLongName();
			} catch (final MCDException ex) {
				LOG.error("LongName fuer Primitive konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
				setLastError(new EcuComDiagError(ex));
			}
		}
		return longName;
	}

	/**
	 * Liefert den ShortName des Primitives; <code>null</code>, solange kein MCD-Primitive zugeordnet
	 * ist oder er nicht ermittelt werden kann.
	 */
	public String getShortName() {
		if ((shortName == null) && (mcdDiagComPrimitive != null)) {
			resetLastError();
			try {
				shortName = mcdDiagComPrimitive.getDbObject().getShortName();
			} catch (final MCDException ex) {
				LOG.error("ShortName fuer Primitive konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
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

	/**
	 * Liefert die TextID des LongNames; <code>null</code>, solange kein MCD-Primitive zugeordnet ist
	 * oder sie nicht ermittelt werden kann.
	 */
	public String getTextID() {
		if ((textID == null) && (mcdDiagComPrimitive != null)) {
			resetLastError();
			try {
				textID = mcdDiagComPrimitive.getDbObject().getLongNameID();
			} catch (final MCDException ex) {
				LOG.error("TI fuer Primitive konnte nicht ermittelt werden: " + CommonMcd.mkString(ex));
				setLastError(new EcuComDiagError(ex));
			}
		}
		return textID;
	}

	/**
	 * @param error
	 *            der aufgetretene Fehler
	 */
	protected void setLastError(final IEcuComDiagError error) {
		this.diagError = error;
	}

	protected void resetLastError() {
		this.diagError = null;
	}

	/**
	 * @return der zuletzt aufgetretene Fehler oder <code>null</code>
	 */
	public IEcuComDiagError getLastError() {
		return diagError;
	}

	/**
	 * @return <code>true</code>, wenn ein Fehler gesetzt ist
	 */
	public boolean isErrorOccurred() {
		return diagError != null;
	}
}
