/*
 * Adapts an ASAM MCD-3D interface-resource collection to the ecuCom interface. Every method
 * delegates to the wrapped MCDInterfaceResources and wraps each returned item in a new
 * EcuComInterfaceResource that shares this collection's server and VCI. Any MCDException is logged
 * and converted into an EcuComMcdException. All fields are final and set in the constructor, so
 * the methods keep no state between calls.
 */
package de.daldazo.ecf.server.vwmcd.interfaces;

import asam.d.MCDException;
import asam.d.MCDInterfaceResources;

import de.daldazo.ecf.utils.Precondition;
import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceResource;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComInterfaceResources;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MCD-D VW Erweiterung: IEcuComInterfaceResources f√ºr McdD
 * 
 */
public class EcuComInterfaceResources implements IEcuComInterfaceResources {

  /**
   * Shared by all instances; every caught MCDException is logged here in full via
   * CommonMcd.mkString before it is rethrown.
   */
  private static final Log LOG = LogFactory.getLog(EcuComInterfaceResources.class);

  /**
   * reference to {@code MCD} object {@link MCDInterfaceResources}
   */
  @Nonnull
  protected final MCDInterfaceResources mcdInterfaceResources;

  /**
   * Passed unchanged to each EcuComInterfaceResource created by the item lookups.
   */
  @Nonnull
  private final IEcuComMcdServer mcdServer;

  /**
   * The interface these resources belong to; handed to each created resource together with the
   * server.
   */
  @Nonnull
  private final IEcuComStandardInterfaceIntern vci;


  /**
   * @param mcdServer
   * @param mcdInterfaceResources
   * @param vci
   */
  public EcuComInterfaceResources(@Nonnull final IEcuComMcdServer mcdServer,
      @Nonnull final MCDInterfaceResources mcdInterfaceResources, @Nonnull final IEcuComStandardInterfaceIntern vci) {
    // Each argument goes through Precondition.Argument.nonnull and its return value is what gets
    // stored, so the checks run before any field is assigned.
    this.mcdInterfaceResources = Precondition.Argument.nonnull(mcdInterfaceResources, "mcdInterfaceResources");
    this.mcdServer = Precondition.Argument.nonnull(mcdServer, "mcdServer");
    this.vci = Precondition.Argument.nonnull(vci, "vci");
  }


  /**
   * see {@link IEcuComInterfaceResources#getCount()}<br>
   * 
   * @throws EcuComMcdException
   */
  @Override
  public long getCount() throws EcuComMcdException {
    try {
      return this.mcdInterfaceResources.getCount();
    } catch (MCDException ex) {
      LOG.error(CommonMcd.mkString(ex));
      // Callers only ever see EcuComMcdException; the original MCDException is passed to the
      // factory that builds it.
      throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
    }
  }


  /**
   * see {@link IEcuComInterfaceResources#getItemByName(String)}<br>
   * 
   */
  @Override
  public IEcuComInterfaceResource getItemByName(final String name) throws EcuComMcdException {
    try {
      // A new wrapper is built on every call, so two lookups of the same name return distinct
      // objects; how an unknown name is treated is left to the MCD collection.
      return new EcuComInterfaceResource(this.mcdServer, this.mcdInterfaceResources.getItemByName(name), this.vci);
    } catch (MCDException ex) {
      LOG.error(CommonMcd.mkString(ex));
      throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
    }
  }


  /**
   * see {@link IEcuComInterfaceResources#getNames()}<br>
   * 
   * @throws EcuComMcdException if MCD-3D method getxxx() fails. Cause is MCDException.
   */
  @Override
  public String[] getNames() throws EcuComMcdException {
    try {
      return this.mcdInterfaceResources.getNames();
    } catch (MCDException ex) {
      LOG.error(CommonMcd.mkString(ex));
      throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
    }
  }


  /**
   * see {@link IEcuComInterfaceResources#getObjectType()}<br>
   * 
   * @throws EcuComMcdException if MCD-3D method getxxx() fails. Cause is MCDException.
   */
  @Override
  public int getObjectType() throws EcuComMcdException {
    try {
      return this.mcdInterfaceResources.getObjectType();
    } catch (MCDException ex) {
      LOG.error(CommonMcd.mkString(ex));
      throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
    }
  }


  /**
   * see {@link IEcuComInterfaceResources#getItemByIndex(long)}<br>
   * 
   * @throws EcuComMcdException if MCD-3D method getxxx() fails. Cause is MCDException.
   */
  @Override
  public IEcuComInterfaceResource getItemByIndex(final long index) throws EcuComMcdException {
    try {
      // Same wrapping as getItemByName; any MCDException the MCD collection raises for a bad index
      // is converted like the others.
      return new EcuComInterfaceResource(this.mcdServer, this.mcdInterfaceResources.getItemByIndex(index), this.vci);
    } catch (MCDException ex) {
      LOG.error(CommonMcd.mkString(ex));
      throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
    }
  }
}
