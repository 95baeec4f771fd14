/*
 * Wraps an ASAM MCD collection of database interface cables behind IEcuComInterfaceCables. Lookups
 * by index or name return each found cable inside a new EcuComInterfaceCable, so callers never get
 * the raw MCD cable type. Names, count and object type pass straight through. An MCDException from
 * any of these calls is logged and rethrown as an EcuComMcdException, and a null collection gives
 * an EcuComException.
 */
package de.daldazo.ecf.server.vwmcd.interfaces;

import asam.d.MCDDbInterfaceCables;
import asam.d.MCDException;

import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceCable;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceCables;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComInterfaceCables implements IEcuComInterfaceCables {
	private static final Log LOG = LogFactory.getLog(EcuComInterfaceCables.class);
	/**
	 * Package-private and not final. The constructor only stores a non-null value here.
	 */
	MCDDbInterfaceCables mcdDbInterfaceCables = null;
	
	public EcuComInterfaceCables(MCDDbInterfaceCables mcdDbInterfaceCables) {
		if (mcdDbInterfaceCables == null) {
			throw new IllegalArgumentException("MCDDbInterfaceCables not set");
		}
		else {
			this.mcdDbInterfaceCables = mcdDbInterfaceCables;
		}
	}
	
	@Override
	public IEcuComInterfaceCable getItemByIndex(long index) throws EcuComMcdException {
		if (mcdDbInterfaceCables != null) {
			try {
				return new EcuComInterfaceCable(mcdDbInterfaceCables.getItemByIndex(index));
			} catch (MCDException e) {
				// The error text is logged before conversion, so the MCD detail stays in the log
				// after wrapping.
				LOG.error(CommonMcd.mkString(e));
	            throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
			}
		}
		else {
            LOG.error("getItemByIndex - Invalid MCDDbInterfaceCables");
            throw new EcuComException("Invalid MCDDbInterfaceCables in getItemByIndex");
        }
	}

	@Override
	public IEcuComInterfaceCable getItemByName(String name) throws EcuComMcdException {
		if (mcdDbInterfaceCables != null) {
			try {
				return new EcuComInterfaceCable(mcdDbInterfaceCables.getItemByName(name));
			} catch (MCDException e) {
				LOG.error(CommonMcd.mkString(e));
	            throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
			}
		}
		else {
            LOG.error("getItemByName - Invalid MCDDbInterfaceCables");
            throw new EcuComException("Invalid MCDDbInterfaceCables in getItemByName");
        }
	}

	@Override
	public String[] getNames() throws EcuComMcdException {
		if (mcdDbInterfaceCables != null) {
			try {
				return mcdDbInterfaceCables.getNames();
			} catch (MCDException e) {
				LOG.error(CommonMcd.mkString(e));
	            throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
			}
		}
		else {
            LOG.error("getNames - Invalid MCDDbInterfaceCables");
            throw new EcuComException("Invalid MCDDbInterfaceCables in getNames");
        }
	}

	@Override
	public long getCount() throws EcuComMcdException {
		if (mcdDbInterfaceCables != null) {
			try {
				return mcdDbInterfaceCables.getCount();
			} catch (MCDException e) {
				LOG.error(CommonMcd.mkString(e));
	            throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
			}
		}
		else {
            LOG.error("getCount - Invalid MCDDbInterfaceCables");
            throw new EcuComException("Invalid MCDDbInterfaceCables in getCount");
        }
	}

	@Override
	public int getObjectType() throws EcuComMcdException {
		if (mcdDbInterfaceCables != null) {
			try {
				return mcdDbInterfaceCables.getObjectType();
			} catch (MCDException e) {
				LOG.error(CommonMcd.mkString(e));
	            throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
			}
		}
		else {
            LOG.error("getObjectType - Invalid MCDDbInterfaceCables");
            throw new EcuComException("Invalid MCDDbInterfaceCables in getObjectType");
        }
	}
}
