/*
 * Reads and writes the communication parameters of one diagnostic logical link through a lazily
 * created MCDProtocolParameterSet. The read and write methods first check the link state through
 * isInForbiddenState, directly or through the fetch and execute helpers. A blocking state is
 * recorded as the link's last error. They then obtain the cached parameter set, fetch current
 * values from the interface, locate a request parameter by name, and read it or write a converted
 * value. Writes are followed by a synchronous execute, and each written name is mirrored once in
 * the comParams list. setComParams batches many writes into one fetch and one execute, and
 * processComParamSetting feeds it configured values merged with the tester-present grouping state.
 */
package de.daldazo.ecf.logicallinks;

import asam.d.MCDException;
import asam.d.MCDProtocolParameterSet;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResult;
import asam.d.MCDValue;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.EcuComLLHandler;
import de.daldazo.ecf.internal.ComParam;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.ecf.runtime.odx.EcuComDiagValueReadOnly;
import de.daldazo.ecf.utils.Option;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.logicallinks.IComParams;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagValueReadOnly;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the state for one AbstractEcuComDiagLogicalLink: the link itself, its handler, the list of
 * written parameters and the cached parameter set. MCD errors are logged and stored through
 * link.setLastError rather than thrown, so callers inspect the link after a call.
 * IllegalArgumentException from the setters is not caught and does reach them.
 */
public class ComParams implements IComParams {

	private final static Log LOG = LogFactory.getLog(ComParams.class);
	/**
	 * Lock states of the link in which every guarded operation is refused. Membership is tested by
	 * isForbiddenLockState, which runs last in isInForbiddenState.
	 */
	private final static EnumSet<IAbstractEcuComDiagLogicalLink.LockState> FORBIDDEN_LOCK_STATES = EnumSet.of(IAbstractEcuComDiagLogicalLink.LockState.ERROR_SHUTDOWN,
		IAbstractEcuComDiagLogicalLink.LockState.REMOVED, IAbstractEcuComDiagLogicalLink.LockState.CLOSE);
	/**
	 * MCD logical link state codes that block access. They are compared with == against
	 * getMcdState(), and LogicalLinkHelper.decodeMcdLogicalLinkState is used only to make the
	 * refusal message readable.
	 */
	private final static int[] FORBIDDEN_MCD_STATES = { 0x0301, 0x0302 };

	/**
	 * Owning link. It supplies the MCD logical link that creates the parameter set, its name and
	 * log string for messages, and the slot that receives the last error.
	 */
	private final AbstractEcuComDiagLogicalLink link;
	/**
	 * Used only by processComParamSetting to read the current tester-present grouping state.
	 */
	private final EcuComLLHandler llHandler;
	/**
	 * One entry per parameter name written through this object, matched by exact, case-sensitive
	 * name. Every writer searches the list before appending, which keeps names unique.
	 * getComParamList hands out this same list, not a copy.
	 */
	protected final List<ComParam> comParams = new ArrayList<>();
	
	// Komunikationsparameter aus dem Cache (stehen zum LogicalLink bereit)
	private volatile MCDProtocolParameterSet protocolParameterSet = null;
	
	private static final long uINT32ERROR = -2147483648L;
	
	/**
	 * Returns true and records a refusal when the lock state is in FORBIDDEN_LOCK_STATES. The
	 * message embeds the action text so the last error says which call was refused. A null state
	 * is not in the set and passes.
	 */
	private static boolean isForbiddenLockState(final IAbstractEcuComDiagLogicalLink.LockState state, final AbstractEcuComDiagLogicalLink loLi, final String action) {
		if (FORBIDDEN_LOCK_STATES.contains(state)) {
			final String errorMsg = "'" + action + "' nicht ausgeführt: LogicalLink " + loLi.getLogString() + " in LockState '" + state + "'";
			LOG.info(errorMsg);
			loLi.setLastError(new EcuComDiagError(new EcuComException(errorMsg)));
			return true;
		}
		return false;
	}
	
	/**
	 * Linear scan over the two blocked state codes. On the first match it logs at info level,
	 * stores the refusal as last error and returns true. Any other code returns false with no side
	 * effects.
	 */
	private static boolean isForbiddenMCDState(final int mcdLogicalLinkState, final AbstractEcuComDiagLogicalLink loLi, final String action) {
		for (int forbidden: FORBIDDEN_MCD_STATES) {
			if (mcdLogicalLinkState == forbidden) {
				final String errorMsg = "'" + action + "' nicht ausgeführt: LogicalLink " + loLi.getLogString() +
					" in MCDLogicalLinkState '" + LogicalLinkHelper.decodeMcdLogicalLinkState(mcdLogicalLinkState) + "'";
				LOG.info(errorMsg);
				loLi.setLastError(new EcuComDiagError(new EcuComException(errorMsg)));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Treats a link without an MCD logical link as empty and refuses the action. It runs first in
	 * isInForbiddenState, so getMcdState is only consulted once an MCD link exists.
	 */
	private static boolean isEmpty(final AbstractEcuComDiagLogicalLink loLi, final String action) {
		if (loLi.getMcdLogicalLink() == null) {
			final String errorMsg = "'" + action + "' nicht ausgeführt: LogicalLink " + loLi.getLogString() + " ist leer (kein MCDLogicalLink)";
			LOG.info(errorMsg);
			loLi.setLastError(new EcuComDiagError(new EcuComException(errorMsg)));
			return true;
		}
		return false;
	}
	
	/**
	 * The || chain short-circuits, so the checks run in the order empty link, MCD state, lock
	 * state. Only the first failing check writes its message as last error. Example: a link with
	 * no MCD link in lock state CLOSE reports only the empty-link reason.
	 */
	private static boolean isInForbiddenState(final AbstractEcuComDiagLogicalLink loLi, final String action) {
		return isEmpty(loLi, action) || isForbiddenMCDState(loLi.getMcdState(), loLi, action) || isForbiddenLockState(loLi.getLockState(), loLi, action);
	}
	
	/**
	 * Fetches one named parameter; returns false only when the link state forbids access. If the
	 * single fetch throws, it falls back to fetching all values and still returns true. An
	 * MCDException from that fallback is not caught here and propagates to the caller's catch
	 * block.
	 */
	private static boolean protoParamsFetchValueFromInterface(final String comparamName, final MCDProtocolParameterSet protocolParams,
		final AbstractEcuComDiagLogicalLink loLi) throws MCDException {
		
		if (isInForbiddenState(loLi, "MCDProtocolParameterSet.fetchValueFromInterface(" + comparamName + ")")) {
			return false;
		}
		
		// Start time for the duration log. The fallback path reports the total time including the
		// failed single fetch.
		final long startTime = System.currentTimeMillis();
		try {
			protocolParams.fetchValueFromInterface(comparamName);
			LOG.info("fetchValueFromInterface (" + comparamName + "): " + (System.currentTimeMillis() - startTime) + " ms");
			return true;
		} catch (MCDException ex) {
			// Einzelabfrage fehlgeschlagen: alle Werte abholen
			LOG.info("fetchValueFromInterface für " + comparamName + " ist fehlgeschlagen: " + CommonMcd.mkString(ex));
			LOG.info("Weiter über fetchValues");
			// This second fetch sits inside the catch, so its own MCDException leaves the method
			// and the first exception is only logged.
			protocolParams.fetchValuesFromInterface();
			LOG.info("MCDProtocolParameterSet.fetchValuesFromInterface: " + (System.currentTimeMillis() - startTime) + " ms");
			return true;
		}
	}
	
	/**
	 * Guarded full refresh of all parameter values. Write methods call it before changing an item
	 * so that unchanged items hold current interface values when the set is executed.
	 */
	private static boolean protoParamsFetchValuesFromInterface(final MCDProtocolParameterSet protocolParams, final AbstractEcuComDiagLogicalLink loLi) throws MCDException {
		if (isInForbiddenState(loLi, "MCDProtocolParameterSet.fetchValuesFromInterface()")) {
			return false;
		}

		final long startTime = System.currentTimeMillis();
		protocolParams.fetchValuesFromInterface();
		LOG.info("MCDProtocolParameterSet.fetchValuesFromInterface: " + (System.currentTimeMillis() - startTime) + " ms");
		
		return true;
	}
	
	/**
	 * Sends the whole parameter set to the interface. Returns false if the state forbids it or the
	 * MCDResult carries an error; in the latter case the result's error becomes the link's last
	 * error. An MCDException thrown by executeSync itself propagates.
	 */
	private static boolean protoParamsExecute(final MCDProtocolParameterSet protocolParams, final AbstractEcuComDiagLogicalLink loLi) throws MCDException {
		if (isInForbiddenState(loLi, "MCDProtocolParameterSet.executeSync()")) {
			return false;
		}
		
		final long startTime = System.currentTimeMillis();
		final MCDResult mcdResult = protocolParams.executeSync();
		LOG.info("MCDProtocolParameterSet.executeSync: " + (System.currentTimeMillis() - startTime) + " ms");
		
		// A result error does not throw, so this check is the only place an error reported by
		// executeSync is seen and stored.
		if (mcdResult.hasError()) {
			LOG.error("Fehler beim Setzen von Kommunikationsparamtern " + CommonMcd.mkString(mcdResult.getError()));
			loLi.setLastError(new EcuComDiagError(mcdResult.getError()));
			return false;
		}
		
		return true;
	}

	/**
	 * Does not touch the MCD layer; the parameter set is created lazily on first use.
	 */
	protected ComParams(final AbstractEcuComDiagLogicalLink Link, final EcuComLLHandler llHandler) {
		this.link = Link;
		this.llHandler = llHandler;
	}

	/**
	 * Writes a bytefield parameter. It checks the state, fetches all values, replaces the named
	 * item's bytefield, executes, and on success logs old and new values and records the name in
	 * comParams. The state is checked here and again inside each helper, so a state change between
	 * calls is still caught. MCDException is stored as last error; NullPointerException is only
	 * logged.
	 */
	@Override
	public final void setBytefieldComParamX(@Nonnull final String comParamName, @Nonnull final byte[] newValue) {

		if (isInForbiddenState(link, "setBytefieldComParamX(" + comParamName + ", " + newValue + ")")) {
			return;
		}
		try {
		    final MCDProtocolParameterSet protocolParameterSet = getMCDProtocolParameterSet();
		    if (!protoParamsFetchValuesFromInterface(protocolParameterSet, link)) {
		        return;
		    }

		    final MCDRequest request = protocolParameterSet.getRequest();
		    final MCDRequestParameters requestParameters = request.getRequestParameters();
		    final MCDRequestParameter item = requestParameters.getItemByName(comParamName);
		    final MCDValue startCommRequestValue = item.getValue();

		    // Old bytes are read before setBytefield so the log can show the value before the
		    // change.
		    byte[] comParamSet = startCommRequestValue.getBytefield();
		    MCDValue comParamValue = item.getValue();
		    comParamValue.setBytefield(newValue);
		    // Writing the value back to the request parameter only stages it; nothing reaches the
		    // interface until protoParamsExecute runs.
		    item.setValue(comParamValue);

		    // Logging and the comParams update happen only when the execute reported no error. A
		    // refused or failed execute leaves the list unchanged.
		    if (protoParamsExecute(protocolParameterSet, link)) {
		        LOG.info("Comparam:" + comParamName);
		        LOG.info(" Value to set: " + FrameworkUtils.byteArrayToHexStringWithSpaces(newValue));
		        LOG.info(" Value before set: " + FrameworkUtils.byteArrayToHexStringWithSpaces(comParamSet));
		        LOG.info(" Value after set : " + FrameworkUtils.byteArrayToHexStringWithSpaces(comParamValue.getBytefield()));

		        boolean foundComParamInList = false;

		        // Updates the existing entry in place or appends a new one, so the list never
		        // holds two entries with the same name.
		        for (int i = 0; i < comParams.size(); i++) {
		            ComParam c = comParams.get(i);
		            if (c.getName().equals(comParamName)) {
		                c.setByteFieldValue(newValue);
		                foundComParamInList = true;
		                break;
		            }
		        }
		        if (!foundComParamInList) {
		            comParams.add(new ComParam(comParamName, newValue));
		        }
		    }
		} catch (MCDException ex) {
            LOG.error("setBytefieldComParam " + comParamName + " = " + FrameworkUtils.byteArrayToHexStringWithSpaces(newValue) + " failed.");
            LOG.error(CommonMcd.mkString(ex));
            link.setLastError(new EcuComDiagError(ex));
		} catch (NullPointerException ex) {
			LOG.error("NullPointerException in setBytefieldComParam " + comParamName + " = " + FrameworkUtils.byteArrayToHexStringWithSpaces(newValue) + " failed.");
		}
	}


	/**
	 * Abfrage des Kommunikationswert mit dem Namen comParamName aus dem Kommunikationsparameter-Set und liefert es als Bytefield zurueck
	 * 
	 * @param comParamName
	 * @return
	 */
	@Override
	public byte[] getBytefieldComParamX(final String comParamName) {
		try {
			final MCDProtocolParameterSet protocolParameterSet = getMCDProtocolParameterSet();

			// The state check happens inside the fetch helper, so a refused read records the
			// reason as last error and returns null.
			if (!protoParamsFetchValueFromInterface(comParamName, protocolParameterSet, link)) {
				return null;
			}

			final MCDRequest request = protocolParameterSet.getRequest();

			final MCDRequestParameters requestParameters = request.getRequestParameters();
			final MCDRequestParameter item = requestParameters.getItemByName(comParamName);
			final MCDValue startCommRequestValue = item.getValue();

			return startCommRequestValue.getBytefield();

		} catch (MCDException ex) {
			LOG.error("getBytefieldComParam " + comParamName + " -> " + comParamName + " failed.");
			LOG.error(CommonMcd.mkString(ex));
			link.setLastError(new EcuComDiagError(ex));
		}

		return null;
	}

	@Override
	public final void setStringComParamX(final String comParamName, final String newValue) {

		if (isInForbiddenState(link, "setStringComParamX(" + comParamName + ", " + newValue + ")")) {
			return;
        }

		try {
			final MCDProtocolParameterSet protocolParameterSet = getMCDProtocolParameterSet();
			if (!protoParamsFetchValuesFromInterface(protocolParameterSet, link)) {
				return;
			}

			final MCDRequest request = protocolParameterSet.getRequest();
			final MCDRequestParameters requestParameters = request.getRequestParameters();
			final MCDRequestParameter item = requestParameters.getItemByName(comParamName);
			final MCDValue startCommRequestValue = item.getValue();

			String comParamSet = "";
			MCDValue comParamValue = null;
			// Example: an item with type code 1 logs its old value from getAsciistring; one with
			// code 14 logs it from getUnicode2string.
			if (startCommRequestValue.getDataType() == 1) {
				comParamSet = startCommRequestValue.getAsciistring();
				comParamValue = item.getValue();
				comParamValue.setAsciistring(newValue);
			} else {
				comParamSet = startCommRequestValue.getUnicode2string();
				comParamValue = item.getValue();
				comParamValue.setUnicode2string(newValue);
			}
			// Stages whichever value object the branch above changed; it takes effect on the
			// following execute.
			item.setValue(comParamValue);
			if (protoParamsExecute(protocolParameterSet, link)) {
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet);
				// The after-set log re-reads the data type, so it uses the same accessor family
				// that was used for writing.
				if (comParamValue.getDataType() == 1) {
					LOG.info(" Value after set : " + comParamValue.getAsciistring());

				} else {
					LOG.info(" Value after set : " + comParamValue.getUnicode2string());
				}

				boolean foundComParamInList = false;

				// Same name-keyed update as the other setters, storing the value as a string
				// entry.
				for (int i = 0; i < comParams.size(); i++) {
					ComParam c = comParams.get(i);
					if (c.getName().equals(comParamName)) {
						c.setStringValue(newValue);
						foundComParamInList = true;
						break;
					}
				}
				if (!foundComParamInList) {
					comParams.add(new ComParam(comParamName, newValue));
				}
			}
		} catch (MCDException ex) {
			LOG.error("setStringComParam " + comParamName + " = <" + newValue + "> failed.");
			LOG.error(CommonMcd.mkString(ex));
			link.setLastError(new EcuComDiagError(ex));
		} catch (NullPointerException ex) {
			LOG.error("NullPointerException in setStringComParam " + comParamName + " = <" + newValue + "> failed.");
		}
	}

	/**
	 * Returns the live list. Changes made by later set calls are visible to the holder, and
	 * changes made by the holder affect later lookups.
	 */
	protected List<ComParam> getComParamList() {
		return comParams;
	}


	/**
	 * Abfrage des Kommunikationswert mit dem Namen comParamName aus dem Kommunikationsparameter-Set und liefert es als String zurueck
	 * 
	 * @param comParamName
	 * @return
	 */
	@Override
	public String getStringComParamX(final String comParamName) {
		try {
			final MCDProtocolParameterSet protocolParameterSet = getMCDProtocolParameterSet();
			if (!protoParamsFetchValuesFromInterface(protocolParameterSet, link)) {
				return null;
			}

			final MCDRequest request = protocolParameterSet.getRequest();
			final MCDRequestParameters requestParameters = request.getRequestParameters();
			final MCDRequestParameter item = requestParameters.getItemByName(comParamName);
			final MCDValue startCommRequestValue = item.getValue();

			if(startCommRequestValue.getDataType() == 1) { // eA_ASCIISTRING
				return startCommRequestValue.getValueAsString();
			} else if (startCommRequestValue.getDataType() == 14) { // eA_UNICODE2STRING
				return startCommRequestValue.getUnicode2string();
			}

		} catch (MCDException ex) {
			LOG.error("getStringComParam " + comParamName + " failed.");
			LOG.error(CommonMcd.mkString(ex));
			link.setLastError(new EcuComDiagError(ex));
		}
		return null;
	}

	@Override
	public final void setUint32ComParamX(final String comParamName, final long newValue) {

		if (isInForbiddenState(link, "setUint32ComParamX(" + comParamName + ", " + newValue + ")")) {
			return;
        }

		
		try {
			final MCDProtocolParameterSet protocolParameterSet = getMCDProtocolParameterSet();
			if (!protoParamsFetchValuesFromInterface(protocolParameterSet, link)) {
				return;
			}

			final MCDRequest request = protocolParameterSet.getRequest();

			final MCDRequestParameters requestParameters = request.getRequestParameters();
			final MCDRequestParameter item = requestParameters.getItemByName(comParamName);
			final MCDValue startCommRequestValue = item.getValue();

			// Old value captured before setUint32 so both values can be logged after execute.
			final long comParamSet = startCommRequestValue.getUint32();
			MCDValue comParamValue = item.getValue();
			comParamValue.setUint32(newValue);
			item.setValue(comParamValue);

			if (protoParamsExecute(protocolParameterSet, link)) {
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet);
				LOG.info(" Value after set : " + comParamValue.getUint32());

				boolean foundComParamInList = false;

				// Same name-keyed update as the other setters, storing the value with setIntValue.
				for (int i = 0; i < comParams.size(); i++) {
					ComParam c = comParams.get(i);
					if (c.getName().equals(comParamName)) {
						c.setIntValue(newValue);
						foundComParamInList = true;
						break;
					}
				}
				if (!foundComParamInList) {
					comParams.add(new ComParam(comParamName, newValue));
				}
			}
		} catch (MCDException ex) {
			LOG.error("setUint32ComParam " + comParamName + " = " + newValue + " failed.");
			LOG.error(CommonMcd.mkString(ex));
			link.setLastError(new EcuComDiagError(ex));
		} catch (NullPointerException ex) {
			LOG.error("NullPointerException in setUint32ComParam " + comParamName + " = " + newValue + " failed.");
		}
	}

	/**
	 * @return the protocolParameterSet
	 * @throws MCDException
	 */
	protected MCDProtocolParameterSet getMCDProtocolParameterSet() throws MCDException {
		if (null == this.protocolParameterSet) {
			createMCDProtocolParameterSet();
		}

		return this.protocolParameterSet;
	}

	/**
	 * Asks the link's MCD logical link for a diag primitive by the fixed type code 1193 and casts
	 * it to MCDProtocolParameterSet. The result replaces the cached field.
	 */
	private void createMCDProtocolParameterSet() throws MCDException {
		final long startTime = System.currentTimeMillis();

		LOG.info("Create des MCDProtocolParameterSet fuer LL: " + link.getLogicalLinkName());

		this.protocolParameterSet = (MCDProtocolParameterSet) link.getMcdLogicalLink().createDiagComPrimitiveByType(1193);

		LOG.info("getMCDProtocolParameterSet: " + (System.currentTimeMillis() - startTime) + " ms");
	}

	@Override
	public final void resetMCDProtocolParameterSet() {
		this.protocolParameterSet = null;
		LOG.info("Verwerfen des MCDProtocolParameterSet fuer LL: " + link.getLogicalLinkName());
	}

	/**
	 * Abfrage des Kommunikationswert mit dem Namen comParamName aus dem Kommunikationsparameter-Set und liefert es als Integer-Wert zurueck
	 * 
	 * @param comParamName
	 * @return
	 */
	@Override
	public long getUint32ComParamX(final String comParamName) {
		try {
			final MCDProtocolParameterSet protocolParameterSet = getMCDProtocolParameterSet();
			if (!protoParamsFetchValuesFromInterface(protocolParameterSet, link)) {
				return -2147483648L;
			}

			final MCDRequest request = protocolParameterSet.getRequest();
			final MCDRequestParameters requestParameters = request.getRequestParameters();
			final MCDRequestParameter item = requestParameters.getItemByName(comParamName);
			final MCDValue startCommRequestValue = item.getValue();

			return startCommRequestValue.getUint32();

		} catch (MCDException ex) {
			LOG.error("readUint32ComParam " + comParamName + " failed.");
			LOG.error(CommonMcd.mkString(ex));
			link.setLastError(new EcuComDiagError(ex));
		}
		return -2147483648L;
	}

	/**
	 * Reads the communication parameter with name comparamName 
	 * 
	 * @param comparamName The name of the comparam to read
	 * @return The {@link IEcuComDiagValueReadOnly} instance,
	 * or null if the parameter could not be read
	 */
	@CheckForNull
	protected final IEcuComDiagValueReadOnly getComParamValue(final String comparamName) {
		if (isInForbiddenState(link, "getComParamValue(" + comparamName + ")")) {
			return null;
		}

		// A null or empty name is logged and rejected without setting a last error.
		if (comparamName == null || comparamName.length() == 0) {
			LOG.error("Kein sinnvoller Parameter comParamName übergeben: \"" + comparamName + "\"");
			return null;
		}

		try {
			final MCDProtocolParameterSet protocolParameterSet = getMCDProtocolParameterSet();
			// Single-value fetch, falling back to fetching all values if the single fetch throws.
			if (!protoParamsFetchValueFromInterface(comparamName, protocolParameterSet, link)) {
				return null;
			}

			final MCDRequest request = protocolParameterSet.getRequest();
			final MCDRequestParameters requestParameters = request.getRequestParameters();

			// Inner try covering only the item lookup and value read. Fetch or request failures go
			// straight to the outer catch, while only lookup failures get the table fallback.
			try {
			    final MCDRequestParameter item = requestParameters.getItemByName(comparamName);
			    final MCDValue value = item.getValue();
                return new EcuComDiagValueReadOnly(value);
                
			} catch (MCDException ex) {
			    // Example: a failing lookup for CP_CanPhysReqId is retried in the table; a failing
			    // lookup for a name not in the list rethrows.
			    if (isUniqueRespIdTableParam(comparamName)) {
			        return findFailedComparmInUniqueRespIdTable(comparamName, requestParameters, ex);
			    }
			    
	            // Rethrowing sends the failure to the outer catch, which logs it and stores it as
	            // last error.
	            throw ex;
			}

		} catch (MCDException ex) {
			LOG.error("getComParamValue " + comparamName + " failed: " + CommonMcd.mkString(ex));
			link.setLastError(new EcuComDiagError(ex));
		}

		return null;
	}

	/**
     * Liest alle Kommunikationsparameter.
     * 
     * @return Map aller vorhandenen Kommunikationsparameter. Die Map ist leer, falls
     *         kein Zugriff mit der aktuellen Verbindung möglich ist.
	 */
	@Nonnull
	protected final Map<String, IEcuComDiagValueReadOnly> getComParamValues() {
		if (isInForbiddenState(link, "getComParamValues()")) {
			return Collections.emptyMap();
		}
		
		try {
		    final Map<String, IEcuComDiagValueReadOnly> comparamsValues = new HashMap<>();
            final MCDProtocolParameterSet protocolParameterSet = getMCDProtocolParameterSet();
            if (!protoParamsFetchValuesFromInterface(protocolParameterSet, link)) {
                return Collections.emptyMap();
            }

            final MCDRequest request = protocolParameterSet.getRequest();
            final MCDRequestParameters requestParameters = request.getRequestParameters();
            // getCount returns a long; the int index is compared against it directly.
            final long count = requestParameters.getCount();

            for (int idx = 0; idx < count; idx++) {
                   final MCDRequestParameter item = requestParameters.getItemByIndex(idx);
                   final String itemName = item.getShortName();
                   
                   // Plain parameters are wrapped as they are. Prefixed table items are opened one
                   // level further.
                   if (! itemName.startsWith("CP_UniqueRespIdTable")) {
                       comparamsValues.put(itemName, new EcuComDiagValueReadOnly(item.getValue()));                       
                   } else {
                       final MCDRequestParameters tableParams = item.getParameters();
                       final long tableParamsCount = tableParams.getCount();
                       
                       for (int idxUrid = 0; idxUrid < tableParamsCount; idxUrid ++) {
                           final MCDRequestParameter subtable = tableParams.getItemByIndex(idxUrid);
                           
                           // Subtables whose name lacks the generated prefix are skipped. Leaf
                           // names from different subtables share one key space, and a later put
                           // with the same name replaces the earlier value.
                           if (subtable.getShortName().startsWith("#RtGen_CP_UniqueRespIdTable_")) {
                               final MCDRequestParameters subtableParams = subtable.getParameters();
                               final long idxUridParamCount = subtableParams.getCount();
                               
                               for (int idxUridParam = 0; idxUridParam != idxUridParamCount; idxUridParam++) {
                                   final MCDRequestParameter uridParam = subtableParams.getItemByIndex(idxUridParam);
                                   comparamsValues.put(uridParam.getShortName(), new EcuComDiagValueReadOnly(uridParam.getValue()));
                               }
                           }
                       }
                   }
             }

            // The map holds only what this call could read; any MCDException discards the partial
            // map and returns an empty one.
            return comparamsValues;

		} catch (MCDException ex) {
            LOG.error("getComParamValues() failed: " + CommonMcd.mkString(ex));
            link.setLastError(new EcuComDiagError(ex));
            return Collections.emptyMap();
		}
	}
	
       /**
     * Searches for comParamName in the first #RtGen_ subtable of CP_UniqueRespIdTable.
     * 
     * @param comParamName
     * @param requestParameters
     * @param failure
     * @return
     */
    private final IEcuComDiagValueReadOnly findFailedComparmInUniqueRespIdTable(final String comParamName, final MCDRequestParameters requestParameters,
            final MCDException failure) {
        try {
            final MCDRequestParameters tableParams = requestParameters.getItemByName("CP_UniqueRespIdTable").getParameters();
            
            // The count is re-read on every iteration from the same parameters object.
            for (int idx = 0; idx < tableParams.getCount(); idx ++) {
                final MCDRequestParameter subtable = tableParams.getItemByIndex(idx);
                
                if (subtable.getShortName().startsWith("#RtGen_CP_UniqueRespIdTable_")) {
                    final MCDRequestParameters subtableParams = tableParams.getItemByIndex(idx).getParameters();
                    final MCDRequestParameter item = subtableParams.getItemByName(comParamName);
                    final MCDValue value = item.getValue();
                    LOG.info("Value für '" + comParamName + "' aus CP_UniqueRespIdTable '" + subtable.getShortName() + "' entnommen.");
                    return new EcuComDiagValueReadOnly(value);
                }
            }
            
            return null;
            
        } catch (MCDException e) {
            LOG.error("getComParamValue " + comParamName + " failed in UniqueRespIdTable: " + CommonMcd.mkString(e) + " - " +  CommonMcd.mkString(failure));
            link.setLastError(new EcuComDiagError(failure));
            return null;
        }
    }

    /**
     * Exact, case-sensitive match against comParamExceptions. The array is a static field
     * initialised when the class loads, so it is ready here even though it is declared further
     * down.
     */
    private final boolean isUniqueRespIdTableParam(final String name) {
        for (final String comParamException: comParamExceptions) {
            if (name.equals(comParamException)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
	 * Falls comParamName-Parameter gefunden wurde, wird der Wert des vorhandenen Parameters ueberschrieben, ansonsten
	 * angefuegt.
	 * 
	 * @param comParamName
	 * @param newValue
	 */
	@Override
	public final void setComParam(final String comParamName, final String newValue) {

		if (isInForbiddenState(link, "setComParam(" + comParamName + ", " + newValue + ")")) {
			return;
        }

		// Null name, empty name or null value throws IllegalArgumentException before any MCD
		// access.
		if ((comParamName == null) || "".equals(comParamName) || (newValue == null)) {
			throw new IllegalArgumentException();
		}

		try {
			final MCDProtocolParameterSet protocolParameterSet = getMCDProtocolParameterSet();
			if (!protoParamsFetchValuesFromInterface(protocolParameterSet, link)) {
				return;
			}

			final MCDRequest request = protocolParameterSet.getRequest();
			final MCDRequestParameters requestParameters = request.getRequestParameters();
			final MCDRequestParameter item = requestParameters.getItemByName(comParamName);
			final MCDValue startCommRequestValue = item.getValue();

			// Each case reads the old value, tries to stage the new one, then logs both. A failed
			// parse therefore logs the unchanged value as the value after set.
			switch (startCommRequestValue.getDataType()) {
			case 1: // eA_ASCIISTRING
				final String comParamSet = startCommRequestValue.getValueAsString();
				startCommRequestValue.setValueAsString(newValue);
				item.setValue(startCommRequestValue);

				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet);
				LOG.info(" Value after set : " + startCommRequestValue.getValueAsString());
				break;

			// The string's characters become the bitfield bytes through String.getBytes(), which
			// uses the platform default charset. Example: "AB" gives two bytes of character data,
			// not a parsed number.
			case 2: // eA_BITFIELD, byte[]
				final byte[] comParamSetBit = startCommRequestValue.getBitfield();
				final String comParamSetBitString = Arrays.toString(comParamSetBit);
				final byte[] newComParamValue_ba = newValue.getBytes();
				startCommRequestValue.setBitfield(newComParamValue_ba);
				item.setValue(startCommRequestValue);
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSetBitString);
				LOG.info(" Value after set : " + Arrays.toString(startCommRequestValue.getBitfield()));
				break;

			case 3: // eA_BYTEFIELD, byte[]
				final byte[] comParamSetByte = startCommRequestValue.getBytefield();
				try {
					// Unlike the bitfield case, the text goes through FrameworkUtils.ascii2hex. A
					// NumberFormatException from it is stored as last error and the old bytes are
					// kept.
					final byte[] comParamValues_ba = FrameworkUtils.ascii2hex(newValue);
					startCommRequestValue.setBytefield(comParamValues_ba);
					item.setValue(startCommRequestValue);
				} catch (NumberFormatException nex) {
					LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
					link.setLastError(new EcuComDiagError(nex));
				}
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + FrameworkUtils.getBytesAsHexString(comParamSetByte));
				LOG.info(" Value after set : " + FrameworkUtils.getBytesAsHexString(startCommRequestValue.getBytefield()));
				break;

			case 4: // eA_FLOAT32, float
				final float comParamSet_float = startCommRequestValue.getFloat32();
				try {
					// new Float(String) parses like Float.parseFloat: "1.5" works, while "abc"
					// throws NumberFormatException and leaves the value unchanged.
					final float newComParamValue_float = new Float(newValue);
					startCommRequestValue.setFloat32(newComParamValue_float);
					item.setValue(startCommRequestValue);
				} catch (NumberFormatException nex) {
					LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
					link.setLastError(new EcuComDiagError(nex));
				}
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_float);
				LOG.info(" Value after set : " + startCommRequestValue.getFloat32());
				break;

			case 5: // eA_FLOAT64, Double
				final double comParamSet_double = startCommRequestValue.getFloat64();
				try {
					final double newComParamValue_double = new Double(newValue);
					startCommRequestValue.setFloat64(newComParamValue_double);
					item.setValue(startCommRequestValue);
				} catch (NumberFormatException nex) {
					LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
					link.setLastError(new EcuComDiagError(nex));
				}
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_double);
				LOG.info(" Value after set : " + startCommRequestValue.getFloat64());
				break;

			case 6: // eA_INT16, short
				final short comParamSet_short = startCommRequestValue.getInt16();
				try {
					// new Short rejects values outside -32768..32767. Example: "40000" throws
					// NumberFormatException, which is logged and stored as last error, and the
					// parameter keeps its old value.
					final short newComParamValue_short = new Short(newValue);
					startCommRequestValue.setInt16(newComParamValue_short);
					item.setValue(startCommRequestValue);
				} catch (NumberFormatException nex) {
					LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
					link.setLastError(new EcuComDiagError(nex));
				}
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_short);
				LOG.info(" Value after set : " + startCommRequestValue.getInt16());
				break;

			case 7: // eA_INT32, int
				final int comParamSet_int = startCommRequestValue.getInt32();
				try {
					// Parsed as a decimal int; text outside the int range throws
					// NumberFormatException.
					final int newComParamValue_int = new Integer(newValue);
					startCommRequestValue.setInt32(newComParamValue_int);
					item.setValue(startCommRequestValue);
				} catch (NumberFormatException nex) {
					LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
					link.setLastError(new EcuComDiagError(nex));
				}
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_int);
				LOG.info(" Value after set : " + startCommRequestValue.getInt32());
				break;

			case 8: // eA_INT64, long
				final long comParamSet_long = startCommRequestValue.getInt64();
				try {
					final long newComParamValue_long = new Long(newValue);
					startCommRequestValue.setInt64(newComParamValue_long);
					item.setValue(startCommRequestValue);
				} catch (NumberFormatException nex) {
					LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
					link.setLastError(new EcuComDiagError(nex));
				}
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_long);
				LOG.info(" Value after set : " + startCommRequestValue.getInt64());
				break;

			case 9: // eA_INT8, byte
				final byte comParamSet_byte = startCommRequestValue.getInt8();
				try {
					// Byte range is -128..127, so "128" fails to parse and the old value is kept.
					final byte newComParamValue_byte = new Byte(newValue);
					startCommRequestValue.setInt8(newComParamValue_byte);
					item.setValue(startCommRequestValue);
				} catch (NumberFormatException nex) {
					LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
					link.setLastError(new EcuComDiagError(nex));
				}
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_byte);
				LOG.info(" Value after set : " + startCommRequestValue.getInt8());
				break;

			case 10: // eA_UINT16, int
				final int comParamSet_int16 = startCommRequestValue.getUint16();
				try {
					// The UINT16 value is parsed as a full int and passed to setUint16 as is.
					final int newComParamValue_uInt16 = new Integer(newValue);
					startCommRequestValue.setUint16(newComParamValue_uInt16);
					item.setValue(startCommRequestValue);
				} catch (NumberFormatException nex) {
					LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
					link.setLastError(new EcuComDiagError(nex));
				}
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_int16);
				LOG.info(" Value after set : " + startCommRequestValue.getUint16());
				break;

			case 11: // eA_UINT32, long
				final long comParamSet_uLong = startCommRequestValue.getUint32();
				try {
					// The UINT32 value is parsed as a long, so "4294967295" parses without
					// overflow before being handed to setUint32.
					final long newComParamValue_uLong = new Long(newValue);
					startCommRequestValue.setUint32(newComParamValue_uLong);
					item.setValue(startCommRequestValue);
				} catch (NumberFormatException nex) {
					LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
					link.setLastError(new EcuComDiagError(nex));
				}
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_uLong);
				LOG.info(" Value after set : " + startCommRequestValue.getUint32());
				break;

			case 12: // eA_UINT64, BigInteger
				final BigInteger comParamSet_bigInt = startCommRequestValue.getUint64();
				try {
					// BigInteger accepts decimal text of any length, for example
					// "18446744073709551615". A leading minus sign also parses.
					final BigInteger newComParamValue_bigInt = new BigInteger(newValue);
					startCommRequestValue.setUint64(newComParamValue_bigInt);
					item.setValue(startCommRequestValue);
				} catch (NumberFormatException nex) {
					LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
					link.setLastError(new EcuComDiagError(nex));
				}
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_bigInt);
				LOG.info(" Value after set : " + startCommRequestValue.getUint64());
				break;

			// Type code 13 is refused explicitly with an error-level log. The
			// IllegalArgumentException escapes both catch blocks.
			case 13:
				LOG.error("Parameter vom Typ: " + item.getType() + " wird nicht unterstützt!");
				throw new IllegalArgumentException();

			case 14: // eA_UNICODE2STRING
				final String comParamSet_string = startCommRequestValue.getUnicode2string();
				startCommRequestValue.setUnicode2string(newValue);
				item.setValue(startCommRequestValue);
				LOG.info("setUnicode2string Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_string);
				LOG.info(" Value after set : " + startCommRequestValue.getUnicode2string());
				break;

			case 19: // eA_BOOLEAN
				final boolean comParamSet_Boolean = startCommRequestValue.getBoolean();
				// Only "true", ignoring case, gives true; any other text, including "1" or "yes",
				// sets false.
				final boolean newComParamValue_Boolean = newValue.equalsIgnoreCase("true") ? true : false;
				startCommRequestValue.setBoolean(newComParamValue_Boolean);
				item.setValue(startCommRequestValue);
				LOG.info("Comparam:" + comParamName);
				LOG.info(" Value before set: " + comParamSet_Boolean);
				LOG.info(" Value after set : " + startCommRequestValue.getBoolean());
				break;

			// Unlisted type codes are logged at warn level and rejected with
			// IllegalArgumentException before anything is executed.
			default:
				LOG.warn("Parameter vom Typ: " + item.getType() + " wird nicht unterstuetzt!");
				throw new IllegalArgumentException();
			}

			// One execute for the single staged item. It reports a refused state or a result error
			// through the link's last error.
			protoParamsExecute(protocolParameterSet, link);

			// The list stores the raw input string for every data type, whatever the parameter's
			// MCD type is.
			final ComParam comParam = new ComParam(comParamName, newValue);

			boolean foundComParamInList = false;

			for (int i = 0; i < comParams.size(); i++) {
				ComParam c = comParams.get(i);
				if (c.getName().equals(comParamName)) {
					c.setStringValue(newValue);
					foundComParamInList = true;
					break;
				}
			}
			if (!foundComParamInList) {
				comParams.add(comParam);
			}
		} catch (MCDException ex) {
			LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed: " + CommonMcd.mkString(ex));
			link.setLastError(new EcuComDiagError(ex));
		} catch (NullPointerException ex) {
			LOG.error("NullPointerException in setStringComParam " + comParamName + " = <" + newValue + "> failed.");
		}
	}

    /**
     * Builds the parameter map for setComParams from the link's configured parameters plus the
     * tester-present grouping state. Configured keys for which
     * TesterPresentGrouping.isCpmVwTesterPresentGrouping returns true are dropped. When the
     * grouping state is set, its coded value is added under the grouping parameter name, so the
     * state overrides any configured value. Example: configured A=1 and a grouping key, with the
     * state set, gives A=1 and the coded grouping value.
     */
    protected void processComParamSetting(final String logicalLinkName) {
       final Option<Boolean> tpGroupingActive = llHandler.getTesterPresentGrouping().getCurrentState();
       // This local map shadows the comParams field inside the method; every use of comParams here
       // means the configured map.
       final Map<String, String> comParams = Common.getUnmodifiableComParams(logicalLinkName);
       
       // Proceeds when either source has content. A set grouping state with no configured
       // parameters still leads to one setComParams call.
       if (! tpGroupingActive.isEmpty() || !comParams.isEmpty()) {
           final Map<String, Object> modifiedComParams = new HashMap<>();
           
           // Use modified comparams because of testerPresentGrouping, which could potentially overwrite
           // given user params
           for (Map.Entry<String, String> cp : comParams.entrySet()) {
               if (! TesterPresentGrouping.isCpmVwTesterPresentGrouping(cp.getKey())) {
                   modifiedComParams.put(cp.getKey(), cp.getValue());
               }
           }
          
           // at last, use the modified testerPresent grouping
           if (tpGroupingActive.isSet()) {
               modifiedComParams.put(TesterPresentGrouping.getComparamName(), TesterPresentGrouping.logicalToCodedValue(tpGroupingActive.get()));
           }
           
           setComParams(modifiedComParams);
       }
    }
    
    /**
     * Applies a whole map with one full fetch and one execute. A blocked link or a null or empty
     * map returns at once. Otherwise the last error is cleared first, so any error afterwards
     * comes from this batch. Keys are trimmed; null or blank keys and null values are skipped. An
     * IllegalArgumentException from setComParamIntern stops the loop, skips the execute and
     * reaches the caller.
     */
    @Override
    public final void setComParams(Map<String, Object> comParams) {
    	
    	if (isInForbiddenState(link, "setComParams(comParams: Map)")) {
			return;
		}
    	
    	if (comParams == null || comParams.isEmpty()) {
    		return;
    	}
    	
    	// Clearing happens only after the early returns, so a refused or empty call keeps the
    	// previous error, or the refusal it just recorded.
    	link.resetLastError();
    	
    	try {
    		// Storing the result back into the field keeps the fetch, the per-entry writes and the
    		// execute working on the same cached set.
    		this.protocolParameterSet  = getMCDProtocolParameterSet();

    		// setComParamIntern does not fetch, so this one refresh provides current values for
    		// all parameters the batch leaves untouched.
    		if (!protoParamsFetchValuesFromInterface(protocolParameterSet, link)) {
    			return;
    		}
    	} catch (MCDException ex) {
    		LOG.error("Ein Fehler bei der Vorbereitung der Verarbeitung eines ComParamSet ist aufgetreten: " + CommonMcd.mkString(ex));
    		link.setLastError(new EcuComDiagError(ex));
    		return;
    	}
    	
    	// Entries are applied in the map's iteration order. Each MCDException inside
    	// setComParamIntern overwrites the last error and the loop continues with the next entry.
    	for (Map.Entry<String, Object> cp : comParams.entrySet()) {
    		if (cp.getKey() != null) {
    			String cpName = cp.getKey().trim();
    			if (!cpName.isEmpty() && cp.getValue() != null) {
    				setComParamIntern(cpName, cp.getValue());
    			}
    		}
    	}
    	
    	try {
    		// Executed even when some entries failed, so the entries that did succeed are still
    		// sent.
    		protoParamsExecute(protocolParameterSet, link);
    	} catch (MCDException ex) {
    		LOG.error("Ein Fehler bei der Verarbeitung eines ComParamSet ist aufgetreten: " + CommonMcd.mkString(ex));
    		link.setLastError(new EcuComDiagError(ex));
    		
    	}
    }
        
    /**
     * Stages one value from the batch without fetching or executing; setComParams does both around
     * the loop. Only String, Long and byte[] are accepted. Long is further limited to INT64 and
     * UINT32 parameters, byte[] to bitfield and bytefield, and String works for every supported
     * type. A mismatch throws IllegalArgumentException. The grouping parameter on a supporting
     * link is written as a coded value instead.
     */
    private void setComParamIntern(final String comParamName, final Object newValue) {
        
    	// newValue is never null here because setComParams skips null values. Other types fail
    	// before any MCD call.
    	if (!(newValue instanceof String) && !(newValue instanceof Long) && !(newValue instanceof byte[])) {
    		throw new IllegalArgumentException("Nicht unterstützter Comparamtyp '" + newValue.getClass().getName() + "'");
	    }
	    
	    try {
	        final MCDProtocolParameterSet protocolParameterSet = getMCDProtocolParameterSet();
	        final MCDRequest request = protocolParameterSet.getRequest();
	        final MCDRequestParameters requestParameters = request.getRequestParameters();
	        
	        // Normal path for every name except the grouping parameter. On a link without grouping
	        // support, that name is handled like any other parameter.
	        if (! comParamName.equals(TesterPresentGrouping.getComparamName()) || ! linkSupportsTesterPresentGrouping(link)) {
	            final MCDRequestParameter item = requestParameters.getItemByName(comParamName);
	            final MCDValue startCommRequestValue = item.getValue();
	            
	            switch (startCommRequestValue.getDataType()) {
	            case 1: // eA_ASCIISTRING
	                final String comParamSet = startCommRequestValue.getValueAsString();
	                String comParamNew = null;
	                
	                if (newValue instanceof String) {
	                    comParamNew = (String) newValue;
	                    
	                    startCommRequestValue.setValueAsString(comParamNew);
	                    item.setValue(startCommRequestValue);
	    
	                    LOG.info("Comparam .eA_ASCIISTRING: " + comParamName);
	                    LOG.info(" Value before set: " + comParamSet);
	                    LOG.info(" Value after set : " + startCommRequestValue.getValueAsString());
	                    
	                } else {
	                    throw new IllegalArgumentException();
	                }
	                
	                break;
	
	            case 2: // eA_BITFIELD, byte[]
	                byte[] comParamSet_ba = startCommRequestValue.getBitfield();
	                byte[] comParamNew_ba = null;
	                try {
	                    if (newValue instanceof byte[]) {
	                        comParamNew_ba = (byte[]) newValue;
	                    } else if (newValue instanceof String) {
	                        // A String goes through getBytes() as in setComParam, while a byte[]
	                        // is used unchanged.
	                        comParamNew_ba = ((String) newValue).getBytes();
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setBitfield(comParamNew_ba);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
	                LOG.info("Comparam eA_BITFIELD: " + comParamName);
	                LOG.info(" Value before set: " + Arrays.toString(comParamSet_ba));
	                LOG.info(" Value after set : " + Arrays.toString(startCommRequestValue.getBitfield()));
	                break;
	
	            case 3: // eA_BYTEFIELD, byte[]
	                comParamSet_ba = startCommRequestValue.getBytefield();
	                comParamNew_ba = null;
	                try {
	                    if (newValue instanceof byte[]) {
	                        comParamNew_ba = (byte[]) newValue;
	                    } else if (newValue instanceof String) {
	                        // For bytefields a String is converted with FrameworkUtils.ascii2hex,
	                        // and a byte[] is taken as is. The NumberFormatException catch applies
	                        // only to the String conversion.
	                        comParamNew_ba = FrameworkUtils.ascii2hex((String) newValue);
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setBytefield(comParamNew_ba);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
	                LOG.info("Comparam eA_BYTEFIELD: " + comParamName);
	                LOG.info(" Value before set: " + FrameworkUtils.getBytesAsHexString(comParamSet_ba));
	                LOG.info(" Value after set : " + FrameworkUtils.getBytesAsHexString(startCommRequestValue.getBytefield()));
	                break;
	
	            case 4: // eA_FLOAT32, float
	                final float comParamSet_float = startCommRequestValue.getFloat32();
	                float comParamNew_float = 0;
	                try {
	                    if (newValue instanceof String) {
	                        comParamNew_float = new Float((String) newValue);
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setFloat32(comParamNew_float);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
	                LOG.info("Comparam eA_FLOAT32: " + comParamName);
	                LOG.info(" Value before set: " + comParamSet_float);
	                LOG.info(" Value after set : " + startCommRequestValue.getFloat32());
	                break;
	
	            case 5: // eA_FLOAT64, Double
	                final double comParamSet_double = startCommRequestValue.getFloat64();
	                double comParamNew_double = 0;
	                try {
	                    if (newValue instanceof String) {
	                        comParamNew_double = new Double((String) newValue);
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setFloat64(comParamNew_double);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
	                LOG.info("Comparam eA_FLOAT64: " + comParamName);
	                LOG.info(" Value before set: " + comParamSet_double);
	                LOG.info(" Value after set : " + startCommRequestValue.getFloat64());
	                break;
	
	            case 6: // eA_INT16, short
	                final short comParamSet_short = startCommRequestValue.getInt16();
	                short comParamNew_short = 0;
	                try {
	                    if (newValue instanceof String) {
	                        comParamNew_short = new Short((String) newValue);
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setInt16(comParamNew_short);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
	                LOG.info("Comparam eA_INT16: " + comParamName);
	                LOG.info(" Value before set: " + comParamSet_short);
	                LOG.info(" Value after set : " + startCommRequestValue.getInt16());
	                break;
	
	            case 7: // eA_INT32, int
	                final int comParamSet_int = startCommRequestValue.getInt32();
	                int comParamNew_int = 0;
	                try {
	                    if (newValue instanceof String) {
	                        comParamNew_int = new Integer((String) newValue);
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setInt32(comParamNew_int);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
	                LOG.info("Comparam eA_INT32: " + comParamName);
	                LOG.info(" Value before set: " + comParamSet_int);
	                LOG.info(" Value after set : " + startCommRequestValue.getInt32());
	                break;
	
	            case 8: // eA_INT64, long
	                final long comParamSet_long = startCommRequestValue.getInt64();
	                long comParamNew_long = 0;
	                try {
	                    // INT64 accepts a Long directly by unboxing, or a decimal String; byte[]
	                    // throws IllegalArgumentException.
	                    if (newValue instanceof Long) {
	                        comParamNew_long = (Long) newValue;
	                    } else if (newValue instanceof String) {
	                        comParamNew_long = new Long((String) newValue);
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setInt64(comParamNew_long);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
                    LOG.info("Comparam eA_INT64: " + comParamName);
	                LOG.info(" Value before set: " + comParamSet_long);
	                LOG.info(" Value after set : " + startCommRequestValue.getInt64());
	                break;
	
	            case 9: // eA_INT8, byte
	                final byte comParamSet_byte = startCommRequestValue.getInt8();
	                byte comParamNew_byte = 0;
	                try {
	                    if (newValue instanceof String) {
	                        comParamNew_byte = new Byte((String) newValue);
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setInt8(comParamNew_byte);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
	                LOG.info("Comparam eA_INT8: " + comParamName);
	                LOG.info(" Value before set: " + comParamSet_byte);
	                LOG.info(" Value after set : " + startCommRequestValue.getInt8());
	                break;
	
	            case 10: // eA_UINT16, int
	                final int comParamSet_uInt = startCommRequestValue.getUint16();
	                try {
	                    int comParamNew_uInt = 0;
	                    if (newValue instanceof String) {
	                        comParamNew_uInt = new Integer((String) newValue);
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setUint16(comParamNew_uInt);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
	                LOG.info("Comparam eA_UINT16: " + comParamName);
	                LOG.info(" Value before set: " + comParamSet_uInt);
	                LOG.info(" Value after set : " + startCommRequestValue.getUint16());
	                break;
	
	            case 11: // eA_UINT32, long
	                final long comParamSet_uLong = startCommRequestValue.getUint32();
	                long comParamNew_uLong = 0;
	                try {
	                    // UINT32 accepts a Long or a decimal String, matching the long carried by
	                    // setUint32ComParamX.
	                    if (newValue instanceof Long) {
	                        comParamNew_uLong = (Long) newValue;
	                    } else if (newValue instanceof String) {
	                        comParamNew_uLong = new Long((String) newValue);
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setUint32(comParamNew_uLong);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
	                LOG.info("Comparam eA_UINT32: " + comParamName);
	                LOG.info(" Value before set: " + comParamSet_uLong);
	                LOG.info(" Value after set : " + startCommRequestValue.getUint32());
	                break;
	
	            case 12: // eA_UINT64, BigInteger
	                final BigInteger comParamSet_uBigInt = startCommRequestValue.getUint64();
	                BigInteger comParamNew_uBigInt = null;
	                try {
	                    if (newValue instanceof String) {
	                        comParamNew_uBigInt = new BigInteger((String) newValue);
	                    } else {
	                        throw new IllegalArgumentException();
	                    }
	                    startCommRequestValue.setUint64(comParamNew_uBigInt);
	                    item.setValue(startCommRequestValue);
	                } catch (NumberFormatException nex) {
	                    LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed. " + nex.getLocalizedMessage());
	                    link.setLastError(new EcuComDiagError(nex));
	                }
	                LOG.info("Comparam eA_UINT64: " + comParamName);
	                LOG.info(" Value before set: " + comParamSet_uBigInt);
	                LOG.info(" Value after set : " + startCommRequestValue.getUint64());
	                break;

	            // Type code 13 is refused here as in setComParam; the exception leaves
	            // setComParams and ends the batch.
	            case 13:
	                LOG.error("Parameter vom Typ: " + item.getType() + " wird nicht unterstützt!");
	                throw new IllegalArgumentException();
	
	            // comParamNew is the local declared under case 1. Switch cases share one block
	            // scope in Java, so it is assigned here. The Unicode2 value is written with
	            // setValueAsString and read back with getUnicode2string for the log.
	            case 14: // eA_UNICODE2STRING
	                if (newValue instanceof String) {                        
	                    final String comParamSet_uString = startCommRequestValue.getUnicode2string();
	                    comParamNew = (String) newValue;
	                    startCommRequestValue.setValueAsString(comParamNew);
	                    item.setValue(startCommRequestValue);
	    
	                    LOG.info("Comparam eA_UNICODE2STRING: " + comParamName);
	                    LOG.info(" Value before set: " + comParamSet_uString);
	                    LOG.info(" Value after set : " + startCommRequestValue.getUnicode2string());
	                    
	                } else {
	                    throw new IllegalArgumentException("Parameterwert vom Typ '" + newValue.getClass().getName() + "' kann nicht an Parameter mit "
	                                                       + "Typ eA_UNICODE2STRING gesetzt werden");
	                }
	                break;
	            case 19: // eA_BOOLEAN
	                final boolean comParamSet_Boolean = startCommRequestValue.getBoolean();
	                boolean comParamNew_Boolean = false;
	                if (newValue instanceof String) {
	                    // Same rule as setComParam: only "true", ignoring case, gives true.
	                    comParamNew_Boolean = ((String) newValue).equalsIgnoreCase("true") ? true : false;
	                    startCommRequestValue.setBoolean(comParamNew_Boolean);
	                    
	                    item.setValue(startCommRequestValue);
	                    LOG.info("Comparam eA_BOOLEAN: " + comParamName);
	                    LOG.info(" Value before set: " + comParamSet_Boolean);
	                    LOG.info(" Value after set : " + startCommRequestValue.getBoolean());
	                } else {
	                    throw new IllegalArgumentException();
	                } 
	                break;
	                
	            default:
	                LOG.warn("Parameter vom Typ: " + item.getType() + " wird nicht unterstuetzt!");
	                throw new IllegalArgumentException();
	            }
	        } else {
	            // Grouping path: the value must be a String and is trimmed before use. If the
	            // parameter set has no grouping parameter, getTesterPresentGrouping logs it and
	            // the write is skipped, yet the name is still recorded in comParams below.
	            if (newValue instanceof String) {
	                final Option<MCDRequestParameter> param = getTesterPresentGrouping(requestParameters);
	                
	                if (param.isSet()) {
	                    setTesterPresentGrouping(param.get(), ((String) newValue).trim());
	                }
	            } else {
 	                throw new IllegalArgumentException("Parameterwert vom Typ '" + newValue.getClass().getName() + "' kann nicht als CodedValue für Parameter '" + TesterPresentGrouping.getComparamName() + "' verwendet werden");
 	            }
	        }
	            
	        // Reached after either path without an exception. It builds the list entry with the
	        // constructor that matches the runtime type.
	        final ComParam comParam;
	        
            if (newValue instanceof String) {
                comParam = new ComParam(comParamName, (String) newValue);
            } else if (newValue instanceof Long) {
                comParam = new ComParam(comParamName, (Long) newValue);
            } else if (newValue instanceof byte[]) {
                comParam = new ComParam(comParamName, (byte[]) newValue);
            } else {
                 throw new IllegalArgumentException();
            }
            
            boolean foundComParamInList = false;
    
            // Same name-keyed update as the single-value setters, but the stored kind follows the
            // runtime type of newValue.
            for (final ComParam c : comParams) {
                if (c.getName().equals(comParamName)) {
                    if (newValue instanceof String) {
                        c.setStringValue((String) newValue);
                    } else if (newValue instanceof Long) {
                        c.setIntValue((Long) newValue);
                    } else if (newValue instanceof byte[]) {
                        c.setByteFieldValue((byte[]) newValue);
                    }
                    
                    foundComParamInList = true;
                    break;
                }
            }
            if (!foundComParamInList) {
                comParams.add(comParam);
            }
        
        } catch (MCDException ex) {
            LOG.error("setComParam " + comParamName + " = <" + newValue + "> failed: " + CommonMcd.mkString(ex));
            link.setLastError(new EcuComDiagError(ex));
        } catch (NullPointerException ex) {
            LOG.error("NullPointerException: setComParamIntern " + comParamName + " = <" + newValue + "> failed.");
        }
	}
	
	/**
	 * Names for which a failed top-level lookup in getComParamValue is retried inside
	 * CP_UniqueRespIdTable. Matching is exact; see isUniqueRespIdTableParam.
	 */
	private static final String[] comParamExceptions = {
        "CPM_VWTP_ComfortDiag",
        "CPM_VWTP_PhysReqIdCon",
        "CPM_VWTP_PhysReqIdSetup",
        "CPM_VWTP_PhysRespIdCon",
        "CPM_VWTP_PhysRespIdSetup",
        "CPM_VWTP_PhysIdFormat",
        "CP_ECULayerShortName",
        "CP_CanPhysReqId",
        "CP_CanRespUSDTId",
        "CP_CanPhysReqExtAddr",
        "CP_CanPhysReqFormat",
        "CP_CanRespUSDTExtAddr",
        "CP_CanRespUSDTFormat",
        "CP_CanRespUUDTExtAddr",
        "CP_CanRespUUDTFormat",
        "CP_CanRespUUDTId",
        "CP_ECULayerShortName"};
	
    /**
     * Returns Option.some with the grouping parameter when the lookup succeeds. On MCDException it
     * logs that the data does not support grouping and returns Option.none, without setting a last
     * error.
     */
    private static Option<MCDRequestParameter> getTesterPresentGrouping(MCDRequestParameters requestParameters) {
        
        try {
            return Option.some(requestParameters.getItemByName(TesterPresentGrouping.getComparamName()));
        } catch(MCDException e) {
            LOG.error("Gemeinsames TesterPresent durch verwendete ODX-Daten nicht unterstützt: " + CommonMcd.mkString(e));
            return Option.none();
        }
    }
    
    /**
     * Writes the coded value rather than the physical value, so the text must already be in coded
     * form, for example a result of TesterPresentGrouping.logicalToCodedValue. An MCDException is
     * only logged here, not stored and not rethrown, so the batch continues.
     */
    private static void setTesterPresentGrouping(MCDRequestParameter param, String value) {
        try {
            MCDValue codedMcdValue = param.getCodedValue();
            String previousValue = codedMcdValue.getValueAsString();
            
            codedMcdValue.setValueAsString(value);
            param.setCodedValue(codedMcdValue);
            
            LOG.info("Gemeinsames TesterPresent für LogicalLink auf '" + value + "' gesetzt");
            LOG.info(" Value before set: " + previousValue);
            LOG.info(" Value after set : " + codedMcdValue.getValueAsString());
        } catch (MCDException e) {
            LOG.error("Gemeinsames TesterPresent konnte nicht parametriert werden: " + CommonMcd.mkString(e));
        }
    }

    /**
     * Grouping handling applies only to EcuComDiagLogicalLinkUDS instances. On other link types
     * the grouping name takes the ordinary per-type path.
     */
    private static boolean linkSupportsTesterPresentGrouping(AbstractEcuComDiagLogicalLink link) {
        return link instanceof EcuComDiagLogicalLinkUDS;
    }

    /**
     * Logs chosen entries of a parameter map in one info message, one line per requested name in
     * the given order. Each line pads the name on the right to 14 characters, adds a space and
     * right-aligns the value in 8 characters; longer text is not cut. Example: name "AB" with
     * value "5" gives AB, 12 spaces, one space, then 7 spaces and 5.
     */
    public static final void log(final Map<String, IEcuComDiagValueReadOnly> comparams, final String header, final String... names) {
        final StringBuilder sb = new StringBuilder(header).append(':');
        
        for (final String name: names) {
            final IEcuComDiagValueReadOnly cp = comparams.get(name);
            
            // Names missing from the map still get a line, showing a placeholder instead of a
            // value.
            if (cp != null) {
                sb.append("\n").append(String.format("%-14s %8s", name, cp.toString()));
            } else {
                sb.append("\n").append(String.format("%-14s %8s", name, "<nicht vorhanden>"));
            }
        }
        
        LOG.info(sb.toString());
    }
}
