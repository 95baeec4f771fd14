/*
 * Presents one MCD interface resource to the EcuCom layer and also rebuilds an ASAM
 * MCDInterfaceResource view of it in the other direction. Queries go either to the wrapped
 * resource or to its physical interface link. A missing or empty description, long name or short
 * name is filled from the link. getMcdInterfaceResource returns an anonymous adapter whose calls
 * route back through this wrapper and through the vci interface wrapper, so raw MCD callers see
 * the same fallbacks as EcuCom callers. MCDException from the wrapped calls is logged and rethrown
 * as EcuComMcdException.
 */
package de.daldazo.ecf.server.vwmcd.interfaces;

import asam.d.MCDDatatypeAsciiStrings;
import asam.d.MCDDbInterfaceCable;
import asam.d.MCDDbInterfaceCables;
import asam.d.MCDDbPhysicalVehicleLinkOrInterface;
import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDInterfaceResource;
import asam.d.MCDInterfaceResources;
import asam.d.MCDParameterizationException;
import asam.d.MCDProgramViolationException;
import asam.d.MCDSystemException;
import asam.d.MCDValue;
import asam.d.MCDValues;
import asam.d.MCDVersion;

import de.daldazo.ecf.utils.Precondition;
import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceResource;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceResources;

import java.math.BigInteger;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EcuComInterfaceResource implements IEcuComInterfaceResource {
	private static final Log LOG = LogFactory.getLog(EcuComInterfaceResource.class);

	@Nonnull
	protected final MCDInterfaceResource mcdInterfaceResource;

	@Nonnull
	private final IEcuComMcdServer mcdServer;

	@Nonnull
	private final IEcuComStandardInterfaceIntern vci;

	public EcuComInterfaceResource(@Nonnull IEcuComMcdServer mcdServer,
			@Nonnull MCDInterfaceResource mcdInterfaceResource, @Nonnull IEcuComStandardInterfaceIntern vci) {
		// Each argument passes through Precondition.Argument.nonnull together with its parameter
		// name, and the checked value is what gets stored.
		this.mcdInterfaceResource = Precondition.Argument.nonnull(mcdInterfaceResource, "mcdInterfaceResource");
		this.mcdServer = Precondition.Argument.nonnull(mcdServer, "mcdServer");
		this.vci = Precondition.Argument.nonnull(vci, "vci");
	}

	@Override
	public String getDbVehicleConnectorPins() throws EcuComMcdException {

		try {
			// Reads the vehicle-side pins from the physical interface link and returns that
			// object's toString text, whose format comes from the MCD implementation.
			return mcdInterfaceResource.getDbPhysicalInterfaceLink().getDbVehicleConnectorPins().toString();
		} catch (MCDException e) {
			LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
		}
	}

	@Override
	public String getType() throws EcuComMcdException {
		try {
			// Returns the link's type string as it is. An MCDException is logged and converted the
			// same way as in the other methods.
			return mcdInterfaceResource.getDbPhysicalInterfaceLink().getType();
		} catch (MCDException e) {
			LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
		}

	}

	@Override
	public String getDbInterfaceConnectorPins() {
		// Unlike getDbVehicleConnectorPins, this path has no MCDException handling. It returns the
		// toString of the pin collection rather than a ", "-joined list as EcuComInterfaceCable
		// builds.
		return mcdInterfaceResource.getDbPhysicalInterfaceLink().getDbInterfaceConnectorPins().toString();
	}

	@Override
	public IEcuComStandardInterfaceIntern getInterface() {
		// Returns the same vci object that was given to the constructor.
		return this.vci;
	}

	@Override
	public String getProtocolType() {
		return mcdInterfaceResource.getProtocolType();

	}

	@Override
	public boolean isAvailable() throws EcuComMcdException {
		try {
			// Availability and in-use state come straight from the MCD resource; only the
			// exception type is changed.
			return mcdInterfaceResource.isAvailable();
		} catch (MCDException e) {
			LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
		}
	}

	@Override
	public boolean isInUse() throws EcuComMcdException {
		try {
			return mcdInterfaceResource.isInUse();
		} catch (MCDException e) {
			LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
		}
	}

	@Override
	public String getDescription() {
		// Fallback: a null or empty resource description such as "" is replaced by the description
		// of the physical interface link, which may itself be null or empty.
		String retStr = mcdInterfaceResource.getDescription();
		if ((retStr == null) || (retStr.length() == 0)) {
			retStr = mcdInterfaceResource.getDbPhysicalInterfaceLink().getDescription();
		}
		return retStr;
	}

	@Override
	public String getLongName() {
		// Same fallback rule as getDescription, applied to the long name.
		String retStr = mcdInterfaceResource.getLongName();
		if ((retStr == null) || (retStr.length() == 0)) {
			retStr = mcdInterfaceResource.getDbPhysicalInterfaceLink().getLongName();
		}
		return retStr;
	}

	@Override
	public String getShortName() throws EcuComMcdException {
		try {
			// The short name uses the same fallback, and an MCDException from either the resource
			// or the link is converted.
			String retStr = mcdInterfaceResource.getShortName();
			if ((retStr == null) || (retStr.length() == 0)) {
				retStr = mcdInterfaceResource.getDbPhysicalInterfaceLink().getShortName();
			}
			return retStr;
		} catch (MCDException e) {
			LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
		}
	}

	@Override
	public int getObjectType() throws EcuComMcdException {
		try {
			return mcdInterfaceResource.getObjectType();
		} catch (MCDException e) {
			LOG.error(CommonMcd.mkString(e));
			throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
		}
	}


	@Override
	public MCDInterfaceResource getMcdInterfaceResource() {

		// A new adapter object is created on each call. It has no fields of its own and reads
		// through to this wrapper, so no value is cached.
		return new MCDInterfaceResource() {

			@Override
			public final String getDescription() {
				// Calls back into the outer wrapper, so the link fallback for empty texts also
				// applies to raw MCD callers.
				return EcuComInterfaceResource.this.getDescription();
			}

			@Override
			public final String getLongName() {
				return EcuComInterfaceResource.this.getLongName();
			}

			@Override
			public final String getShortName() throws MCDException {
				return EcuComInterfaceResource.this.getShortName();
			}

			@Override
			public final int getObjectType() throws MCDException {
				return EcuComInterfaceResource.this.getObjectType();
			}

			@Override
			public final MCDDbPhysicalVehicleLinkOrInterface getDbPhysicalInterfaceLink() {
				// Unlike the name getters, the link comes straight from the wrapped resource.
				return mcdInterfaceResource.getDbPhysicalInterfaceLink();
			}

			public final MCDInterface getInterface() {
				// Builds another adapter over vci on every call. Connect, disconnect, reset,
				// names, battery voltage, firmware name and hardware name go through vci's own
				// methods. The remaining queries go to the raw MCD interface obtained through
				// vci.getMcdInterface().
				return new MCDInterface() {

					@Override
					public final String getDescription() {
						return vci.getDescription();
					}

					@Override
					public final String getLongName() {
						return vci.getLongName();
					}

					@Override
					public final String getShortName() throws MCDException {
						return vci.getShortName();
					}

					@Override
					public int getObjectType() throws MCDException {
						return vci.getObjectType();
					}

					@Override
					public final void connect() throws MCDException {
						vci.connect();
					}

					@Override
					public final void detectInterfaces(String optionString)
							throws MCDParameterizationException,
							MCDSystemException, MCDProgramViolationException {
						vci.getMcdInterface().detectInterfaces(optionString);
					}

					@Override
					public final void disconnect() throws MCDException {
						vci.disconnect();
					}

					@Override
					public final MCDValues execIOCtrl(String iOCtrlName, MCDValue inputData, long inputDataItemType, long outputDataSize) throws MCDException {
						// IO control calls pass all four arguments unchanged to the raw MCD
						// interface, so sizes and item types follow the MCD rules.
						return vci.getMcdInterface().execIOCtrl(iOCtrlName, inputData, inputDataItemType, outputDataSize);
					}

					@Override
					public final double getBatteryVoltage() throws MCDException {
						return vci.getBatteryVoltage();
					}

					@Override
					public final MCDValue getClampState(long pinOnInterfaceConnector, String clampName) throws MCDException {
						return vci.getMcdInterface().getClampState(pinOnInterfaceConnector, clampName);
					}

					@Override
					public final MCDDbInterfaceCable getCurrentDbInterfaceCable() throws MCDException {
						return vci.getMcdInterface().getCurrentDbInterfaceCable();
					}

					@Override
					public final BigInteger getCurrentTime() throws MCDException {
						return vci.getMcdInterface().getCurrentTime();
					}

					@Override
					public final MCDDbInterfaceCables getDbInterfaceCables() throws MCDException {
						return vci.getMcdInterface().getDbInterfaceCables();
					}

					@Override
					public final String getFirmwareName() throws MCDException {
						return vci.getFirmwareName();
					}

					@Override
					public final MCDVersion getFirmwareVersion() throws MCDException {
						return vci.getMcdInterface().getFirmwareVersion();
					}

					@Override
					public final String getHardwareName() throws MCDException {
						return vci.getHardwareName();
					}

					@Override
					public final long getHardwareSerialNumber() throws MCDException {
						return vci.getMcdInterface().getHardwareSerialNumber();
					}

					@Override
					public final MCDVersion getHardwareVersion() throws MCDException {
						return vci.getMcdInterface().getHardwareVersion();
					}

					@Override
					public MCDInterfaceResources getInterfaceResources() throws MCDException {
						// Fetched once each time this method runs. The returned collection adapter
						// keeps that object and forwards every call to it.
						IEcuComInterfaceResources interfaceResources = vci.getInterfaceResources();
						return new MCDInterfaceResources() {

							@Override
							public final String[] getNames() throws MCDException {
								return interfaceResources.getNames();
							}

							@Override
							public final long getCount() throws MCDException {
								return interfaceResources.getCount();
							}

							@Override
							public final int getObjectType() throws MCDException {
								return interfaceResources.getObjectType();
							}

							@Override
							public final MCDInterfaceResource getItemByIndex(long index) throws MCDException {
								// Each EcuCom item is turned back into the MCD type through its
								// own getMcdInterfaceResource.
								return interfaceResources.getItemByIndex(index).getMcdInterfaceResource();
							}

							@Override
							public final MCDInterfaceResource getItemByName(String name) throws MCDException {
								return interfaceResources.getItemByName(name).getMcdInterfaceResource();
							}
						};
					}

					@Override
					public final MCDDatatypeAsciiStrings getIOControlNames() {
						return vci.getMcdInterface().getIOControlNames();
					}

					@Override
					public final MCDVersion getMVCIVersionPart1StandardVersion() throws MCDException {
						return vci.getMcdInterface().getMVCIVersionPart1StandardVersion();
					}

					@Override
					public final MCDVersion getMVCIVersionPart2StandardVersion() throws MCDException {
						return vci.getMcdInterface().getMVCIVersionPart2StandardVersion();
					}

					@Override
					public final String getPDUApiSoftwareName() throws MCDException {
						return vci.getMcdInterface().getPDUApiSoftwareName();
					}

					@Override
					public final MCDVersion getPDUApiSoftwareVersion() throws MCDException {
						return vci.getMcdInterface().getPDUApiSoftwareVersion();
					}

					@Override
					public final double getProgrammingVoltage(long pinOnInterfaceConnector) throws MCDException {
						return vci.getMcdInterface().getProgrammingVoltage(pinOnInterfaceConnector);
					}

					@Override
					public final int getStatus() throws MCDException {
						return vci.getMcdInterface().getStatus();
					}

					@Override
					public final String getVendorName() throws MCDException {
						return vci.getMcdInterface().getVendorName();
					}

					@Override
					public final void reset() throws MCDException {
						vci.reset();
					}

					@Override
					public final void setProgrammingVoltage(long pinOnInterfaceConnector, double voltage) throws MCDException {
						// Only the voltage decides the outcome. A value of 6.0 or more, such as
						// 12.0, switches programming voltage on through vci. Anything lower, such
						// as 5.9 or 0.0, switches it off. The pin number is not passed to vci.
						if (voltage >= 6.0) {
							vci.setProgrammingVoltage(true);
						}
						else {
							vci.setProgrammingVoltage(false);
						}
					}

					@Override
					public final String getModuleTypeName_NSF() {
						return vci.getMcdInterface().getModuleTypeName_NSF();
					}


				};
			}

			@Override
			public final String getProtocolType() {
				return EcuComInterfaceResource.this.getProtocolType();
			}

			@Override
			public final boolean isAvailable() throws MCDException {
				// Goes through the outer wrapper, so a failure arrives as the EcuComMcdException
				// built there, already logged.
				return EcuComInterfaceResource.this.isAvailable();
			}

			@Override
			public final boolean isInUse() throws MCDException {
				return EcuComInterfaceResource.this.isInUse();
			}
		};
	}


}
