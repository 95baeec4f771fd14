/*
 * Wraps an MCD text-table element, or a plain key with an optional text ID when no element exists,
 * and exposes its long name, text ID and interval limits. Long name and text ID are fetched lazily
 * from the element and cached in fields, while the limit getters query the element's interval on
 * every call. Without an element, the name getters return only what the constructor stored, and
 * every limit getter reports null or eLIMIT_UNDEFINED.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDException;
import asam.d.MCDTextTableElement;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.EcuComDiagLimitType;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagTextTableElement;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComDiagTextTableElement implements IEcuComDiagTextTableElement {
	private static final Log    LOG     = LogFactory.getLog(EcuComDiagTextTableElement.class);

	/**
	 * Cache for the long name; a null result from the element is not cached, so the next call asks
	 * the element again.
	 */
	private String longName = null;
	private String textId = null;
	/**
	 * Null whenever a key-based constructor was used; every method checks it before touching the
	 * API.
	 */
	private final MCDTextTableElement element;

	public EcuComDiagTextTableElement(MCDTextTableElement element) {
		super();
		this.element = element;
	}

	/**
	 * Key-only form: getTextID then returns null because there is no element to fetch an ID from.
	 */
	public EcuComDiagTextTableElement(String key) {
		super();
		element = null;
		longName = key;
		textId = null;
	}

	public EcuComDiagTextTableElement(String key, String textID) {
		super();
		element = null;
		longName = key;
		textId = textID;
	}

	@Override
	public String getLongName() {
		if (longName != null) {
			return longName;
		}
		try {
			if (element == null) {
				return null;
			}
			longName = element.getLongName();
			return longName;
		} catch (MCDException ex) {
			return null;
		}
	}

	public boolean isTextIdAvailable() {
		// Goes through getTextID, so it may trigger the first fetch from the element and log an
		// API error.
		if (getTextID() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getTextID() {
		if (textId != null) {
			return textId;
		}
		try {
			if (element == null) {
				return null;
			}
			textId = element.getLongNameID();
			return textId;
		} catch (MCDException ex) {
			LOG.error(CommonMcd.mkString(ex));
			return null;
		}
	}

	public IEcuComDiagValueReadOnly getLowerLimit() {
		if (element == null) {
			return null;
		}
		IEcuComDiagValueReadOnly value = null;

		try {
			// An MCDException from the interval lookup and an EcuComException from the wrapper
			// constructor, which rejects a null value, both end in null.
			value = new EcuComDiagValueReadOnly(element.getInterval().getLowerLimit());
		} catch (EcuComException ex) {
			return null;
		} catch (MCDException ex) {
			return null;
		}
		return value;
	}

	public EcuComDiagLimitType getLowerLimitIntervalType() {
		if (element == null) {
			return EcuComDiagLimitType.eLIMIT_UNDEFINED;
		}
		EcuComDiagLimitType retVal = EcuComDiagLimitType.eLIMIT_UNDEFINED;

		try {
			// MCD limit type codes
			switch (element.getInterval().getLowerLimitIntervalType()) {
			case 27906:
				retVal = EcuComDiagLimitType.eLIMIT_CLOSED;
				break;
			case 27907:
				retVal = EcuComDiagLimitType.eLIMIT_INFINITE;
				break;
			case 27905:
				retVal = EcuComDiagLimitType.eLIMIT_OPEN;
				break;
			// Any code other than these three yields eLIMIT_UNDEFINED, as does an API failure.
			default:
				retVal = EcuComDiagLimitType.eLIMIT_UNDEFINED;
				break;
			}
		} catch (MCDException ex) {
			return EcuComDiagLimitType.eLIMIT_UNDEFINED;
		}
		return retVal;
	}

	/**
	 * @return the upperLimit
	 */
	public IEcuComDiagValueReadOnly getUpperLimit() {
		if (element == null) {
			return null;
		}
		IEcuComDiagValueReadOnly value = null;

		try {
			value = new EcuComDiagValueReadOnly(element.getInterval().getUpperLimit());
		} catch (EcuComException ex) {
			return null;
		} catch (MCDException ex) {
			return null;
		}
		return value;
	}

	public EcuComDiagLimitType getUpperLimitIntervalType() {
		if (element == null) {
			return EcuComDiagLimitType.eLIMIT_UNDEFINED;
		}
		EcuComDiagLimitType retVal = EcuComDiagLimitType.eLIMIT_UNDEFINED;

		try {
			// MCD limit type codes
			switch (element.getInterval().getUpperLimitIntervalType()) {
			case 27906:
				retVal = EcuComDiagLimitType.eLIMIT_CLOSED;
				break;
			case 27907:
				retVal = EcuComDiagLimitType.eLIMIT_INFINITE;
				break;
			case 27905:
				retVal = EcuComDiagLimitType.eLIMIT_OPEN;
				break;
			default:
				retVal = EcuComDiagLimitType.eLIMIT_UNDEFINED;
				break;
			}
		} catch (MCDException ex) {
			return EcuComDiagLimitType.eLIMIT_UNDEFINED;
		}
		return retVal;
	}
}
