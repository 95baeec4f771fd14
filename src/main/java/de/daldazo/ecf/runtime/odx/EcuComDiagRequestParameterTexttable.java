/*
 * Loads a request parameter's selectable text-table entries once, during construction, and answers
 * name lookups against them. When the MCD parameter type is 25, one element is made per database
 * key: if a text-table entry has the key as its long name, that entry is wrapped, otherwise the
 * bare key string is used. For any other type, each text-table entry becomes one element named by
 * its long name. Two index-aligned lists hold the elements and their names, and both are filled
 * only by the constructor.
 */
package de.daldazo.ecf.runtime.odx;

import asam.d.MCDDbRequestParameter;
import asam.d.MCDException;
import asam.d.MCDParameter;
import asam.d.MCDRequestParameter;
import asam.d.MCDTextTableElement;
import asam.d.MCDTextTableElements;
import asam.d.MCDValue;
import asam.d.MCDValues;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequestParameterTexttable;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagTextTableElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComDiagRequestParameterTexttable extends EcuComDiagRequestParameterSimple implements IEcuComDiagRequestParameterTexttable {

	private static final Log LOG = LogFactory.getLog(EcuComDiagRequestParameterTexttable.class);

	/**
	 * The element at index i and the name at index i in textTableElementNames describe the same
	 * entry; both lists grow together inside the loops below.
	 */
	private final ArrayList<IEcuComDiagTextTableElement> textTableElements;
	private final ArrayList<String> textTableElementNames;

	protected EcuComDiagRequestParameterTexttable(
			final IEcuComDiagRequest parentDiagRequest,
			final MCDParameter mcdParameterReference) 
					throws EcuComException {
		super(parentDiagRequest, mcdParameterReference);

		textTableElements = new ArrayList<IEcuComDiagTextTableElement>();
		textTableElementNames = new ArrayList<String>();

		initializeTexttableElements();
	}

	/**
	 * A null or empty name is rejected with an error log and returns false. Any other name is
	 * matched with String.equals against the stored names, so the match is case-sensitive.
	 */
	public boolean contains(final String name) {
		final boolean validParam = ( (name != null) && (name.length() > 0) );
		if (!validParam){
			LOG.error("Ungueltiges Argument <name> uebergeben");
			return false;
		}

		return this.textTableElementNames.contains(name);
	}

	@Override
	public List<IEcuComDiagTextTableElement> getTextTableElements() {
		// Callers get a read-only view, so they cannot add or remove elements and break the
		// alignment between the two lists.
		return Collections.unmodifiableList(this.textTableElements);
	}

	private final void initializeTexttableElements() throws EcuComException {

		try {

			// The getMcdParameter cast, getDbObject and getType can all throw MCDException, which
			// the outer handler reports with code 3024.
			final MCDRequestParameter mcdRequestParameter = (MCDRequestParameter)this.getMcdParameter();
			final MCDDbRequestParameter mcdDbRequestParameter = (MCDDbRequestParameter)mcdRequestParameter.getDbObject();
			if (mcdRequestParameter.getType() == 25) {

				try {

					MCDValues mcdValues = mcdDbRequestParameter.getKeys();
					// The map is built once, so resolving each key below costs one hash lookup
					// instead of a scan of all text-table entries.
					Map<String,MCDTextTableElement> ttElements = createTexttableElementMap(mcdDbRequestParameter);
					long count = mcdValues.getCount();
					this.ensureCapacity(count);
					for(int idx = 0; idx < count; ++idx) {
						MCDValue value = mcdValues.getItemByIndex(idx);
						// In this branch the key string itself is stored as the name, even when a
						// text-table entry with that long name exists.
						String key = value.getValueAsString();
						
						EcuComDiagTextTableElement textTableElement = findOrCreateTextTableElement(key, ttElements);
						this.textTableElements.add(textTableElement);
						this.textTableElementNames.add(key);
					}

				} 
				catch (MCDException ex) {

					LOG.error("Request-Parameter <" + this.getShortName() + "> ist kein KEY <" + this.getType() + ">: " + CommonMcd.mkString(ex));
					// Key-loading failures use code 3041, while failures in the text-table branch
					// use 3024.
					throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3041);

				}
			}
			else {

				try {

					final MCDTextTableElements mcdTextTableElements = mcdDbRequestParameter.getTextTableElements();
					long count = mcdTextTableElements.getCount();
					this.ensureCapacity(count);
					for (long idx = 0L; idx < count; idx += 1L) {
						final MCDTextTableElement mcdTextTableElement = mcdTextTableElements.getItemByIndex(idx);
						final EcuComDiagTextTableElement textTableElement = new EcuComDiagTextTableElement(mcdTextTableElement);
						this.textTableElements.add(textTableElement);
						// In this branch the element's long name is used as the name that
						// contains() matches against.
						this.textTableElementNames.add(textTableElement.getLongName());
					}
				} 
				catch (MCDException ex) {

					LOG.error("Request-Parameter <" + this.getShortName() + "> ist keine TEXTTABLE <" + this.getType() + ">: " + CommonMcd.mkString(ex));
					throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3024);

				}

			}

		} catch (MCDException ex) {

			LOG.error("Request-Parameter <" + this.getShortName() + ">: Typ kann nicht ermittelt werden: " + CommonMcd.mkString(ex));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(ex, 3024);

		}
	}

	/**
	 * The long count is cast to int and only used to presize both lists; no elements are added
	 * here.
	 */
	private final void ensureCapacity(long capacity) {
		this.textTableElements.ensureCapacity((int)capacity);
		this.textTableElementNames.ensureCapacity((int)capacity);
	}

	private final Map<String, MCDTextTableElement> createTexttableElementMap(MCDDbRequestParameter mcdDbRequestParameter) throws MCDException {
		MCDTextTableElements mcdTextTableElements;
		try {
			mcdTextTableElements = mcdDbRequestParameter.getTextTableElements();
		}
		catch(MCDException ex) {
			// no texttable available: use an empty map, keys become plain elements
			if (LOG.isDebugEnabled()) {
				LOG.debug("Request-Parameter <" + this.getShortName() + "> hat keine TEXTTABLE <" + this.getType() + ">");
			}
			// Returns an immutable empty map; it is only read with get, so every key then falls
			// through to the plain key-string element.
			return Collections.emptyMap();
		}
		return createTexttableElementMap(mcdTextTableElements);	
	}
	
	/**
	 * If two entries share a long name, put keeps the later one. For example, entries at indexes 0
	 * and 3 both named "A" leave the map pointing at the index-3 entry.
	 */
	private final static Map<String, MCDTextTableElement> createTexttableElementMap(MCDTextTableElements mcdTextTableElements) throws MCDException {
		long count = mcdTextTableElements.getCount();
		Map<String,MCDTextTableElement> ttElements = new HashMap<String,MCDTextTableElement>((int)count);
		for(long i = 0; i < count; ++i) {
			MCDTextTableElement mcdTextTableElement = mcdTextTableElements.getItemByIndex(i);
			ttElements.put(mcdTextTableElement.getLongName(), mcdTextTableElement);
		}
		return ttElements;
	}
	
	/**
	 * For example, key "X" with a map entry under "X" wraps that MCD element. With no entry under
	 * "X", as always happens with the empty map, a new element is built from the string "X" alone.
	 */
	private final static EcuComDiagTextTableElement findOrCreateTextTableElement(String key, Map<String,MCDTextTableElement> ttElements ) {
		MCDTextTableElement mcdTextTableElement = ttElements.get(key);
		if(mcdTextTableElement != null) {
			return new EcuComDiagTextTableElement(mcdTextTableElement);
		} else {
			return new EcuComDiagTextTableElement(key);
		}
	}
}
