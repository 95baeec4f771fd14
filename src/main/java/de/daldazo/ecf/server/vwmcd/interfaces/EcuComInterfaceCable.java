/*
 * Adapts one ASAM MCD database interface cable to the IEcuComInterfaceCable view by passing each
 * query to the wrapped object. Calls that can raise MCDException log the formatted error and
 * rethrow it as an EcuComMcdException from the factory. A null cable gives an EcuComException
 * instead.
 */
package de.daldazo.ecf.server.vwmcd.interfaces;

import asam.d.MCDDbInterfaceCable;
import asam.d.MCDException;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceCable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComInterfaceCable implements IEcuComInterfaceCable {
	private static final Log LOG = LogFactory.getLog(EcuComInterfaceCable.class);
	/**
	 * Set by the constructor, which refuses null. The field is package-private and not final, so
	 * code in the same package can still replace it.
	 */
	MCDDbInterfaceCable mcdDbInterfaceCable = null;
	
	/**
	 * Rejects a null cable at once with IllegalArgumentException, instead of letting the first
	 * query fail later.
	 */
	public EcuComInterfaceCable(MCDDbInterfaceCable mcdDbInterfaceCable) {
		if (mcdDbInterfaceCable == null) {
			throw new IllegalArgumentException("MCDDbInterfaceCable not set");
		}
		else {
			this.mcdDbInterfaceCable = mcdDbInterfaceCable;
		}
	}
	
	public  MCDDbInterfaceCable getMCDDbInterfaceCable() {
		return mcdDbInterfaceCable;
	}

	@Override
	public String getDbInterfaceConnectorPins() throws EcuComMcdException {
		if (mcdDbInterfaceCable != null) {
			try {
				String retVal = "";
				for (int ii=0; ii < mcdDbInterfaceCable.getDbInterfaceConnectorPins().getNames().length;ii++) {
					// The separator goes before every name except the first, so the result has no
					// leading or trailing comma.
					if (ii > 0) {
						retVal += ", ";
					}
					retVal += mcdDbInterfaceCable.getDbInterfaceConnectorPins().getNames()[ii];
					
				}
				return retVal;
			} catch (MCDException e) {
				// Logs the MCD error text built by CommonMcd before converting it, so the cause is
				// recorded even if the caller swallows the new exception.
				LOG.error(CommonMcd.mkString(e));
	            throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
			}
		}
		else {
            LOG.error("getDbInterfaceConnectorPins - Invalid MCDDbInterfaceCable");
            throw new EcuComException("Invalid MCDDbInterfaceCable in getDbInterfaceConnectorPins");
        }		
	}

	@Override
	public String getInterfaceConnectorType() {
		if (mcdDbInterfaceCable != null) {
			return mcdDbInterfaceCable.getInterfaceConnectorType();
		}
		else {
            LOG.error("getInterfaceConnectorType - Invalid MCDDbInterfaceCable");
            throw new EcuComException("Invalid MCDDbInterfaceCable in getInterfaceConnectorType");
        }
	}

	@Override
	public String getDescription() {
		if (mcdDbInterfaceCable != null) {
			return mcdDbInterfaceCable.getDescription();
		}
		else {
            LOG.error("getDescription - Invalid MCDDbInterfaceCable");
            throw new EcuComException("Invalid MCDDbInterfaceCable in getDescription");
        }		
	}

	@Override
	public String getLongName() {
		if (mcdDbInterfaceCable != null) {
			return mcdDbInterfaceCable.getLongName();
		}
		else {
            LOG.error("getLongName - Invalid MCDDbInterfaceCable");
            throw new EcuComException("Invalid MCDDbInterfaceCable in getLongName");
        }			}

	@Override
	public String getShortName() throws EcuComMcdException {
		if (mcdDbInterfaceCable != null) {
			try {
				return mcdDbInterfaceCable.getShortName();
			} catch (MCDException e) {
				LOG.error(CommonMcd.mkString(e));
	            throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
			}
		}
		else {
            LOG.error("getShortName - Invalid MCDDbInterfaceCable");
            throw new EcuComException("Invalid MCDDbInterfaceCable in getShortName");
        }					}

	@Override
	public int getObjectType() throws EcuComMcdException {
		if (mcdDbInterfaceCable != null) {
			try {
				return mcdDbInterfaceCable.getObjectType();
			} catch (MCDException e) {
				LOG.error(CommonMcd.mkString(e));
	            throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
			}
		}
		else {
            LOG.error("getObjectType - Invalid MCDDbInterfaceCable");
            throw new EcuComException("Invalid MCDDbInterfaceCable in getObjectType");
        }					}

}
