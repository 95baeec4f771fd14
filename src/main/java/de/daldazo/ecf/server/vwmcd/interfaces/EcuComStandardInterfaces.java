/*
 * Builds a fixed list of ecuCom interface wrappers once, at construction, from the MCD system's
 * current interfaces, and answers all queries from that list. The constructor fetches the
 * interfaces through McdCollections. getInterfaces wraps each one, skips DoIP interfaces when the
 * current PDU API name contains EDIC_D_PDU_API_, and links a connected DoIP vehicle to a connected
 * regular VCI. The lookup methods then scan the list linearly in its original order, and no method
 * here rebuilds it.
 */
package de.daldazo.ecf.server.vwmcd.interfaces;

import asam.d.MCDException;
import asam.d.MCDInterface;
import asam.d.MCDSystem;
import asam.d.ext.volkswagen.MCDInterface_NSF;

import de.daldazo.ecf.mcd.McdCollections;
import de.daldazo.ecf.utils.Precondition;
import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.framework.interfaces.IEcuComStandardInterfacesIntern;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.PVendorData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MCD-D VW Erweiterung: ecuCom.MCDStandardInterfaces for D
 * 
 */
public class EcuComStandardInterfaces implements IEcuComStandardInterfacesIntern,
    Iterable<IEcuComStandardInterfaceIntern> {

  @Nonnull
  private static final Log LOG = LogFactory.getLog(EcuComStandardInterfaces.class);

  /**
   * Liste mit den VCIs bzw. virtuellen VCIs eines Fahrzeugs
   */
  protected List<IEcuComStandardInterfaceIntern> ecuComStandardInterfaces;


  /**
   * @param mcdServer
   * @throws EcuComMcdException
   * 
   */
  public EcuComStandardInterfaces(@Nonnull final IEcuComMcdServer mcdServer) throws EcuComMcdException {
    Precondition.Argument.nonnull(mcdServer, "mcdServer");
    final MCDSystem mcdSystem = mcdServer.getMcdSystem();
    try {
      // The connected count logged next is read separately from getConnectedInterfaces and is only
      // logged, so it can differ from the list size, for example when DoIP interfaces were
      // skipped.
      final Collection<MCDInterface_NSF> mcdInterfaces = McdCollections.currentInterfaces(mcdSystem);
      this.ecuComStandardInterfaces = getInterfaces(mcdInterfaces, mcdServer);
      LOG.info("Zahl der current/connected  interfaces <" + this.ecuComStandardInterfaces.size() + "/"
          + mcdSystem.getConnectedInterfaces().getCount() + ">");
    } catch (MCDException e) {
      LOG.error(CommonMcd.mkString(e));
      // An MCDException from fetching or counting the interfaces aborts construction as an
      // EcuComMcdException, so no instance is created.
      throw EcuComMcdExceptionFactory.createEcuComMcdException(e);
    }
  }
    

  @Nonnull
  private static List<IEcuComStandardInterfaceIntern> getInterfaces(
      @Nonnull final Collection<MCDInterface_NSF> mcdInterfaces, @Nonnull final IEcuComMcdServer mcdServer) {
    final List<IEcuComStandardInterfaceIntern> vcis = new ArrayList<>(mcdInterfaces.size());
    IEcuComStandardInterfaceIntern connectedDoIPVehicle = null;
    IEcuComStandardInterfaceIntern connectedRegularVci = null;
    // The unchecked cast through the raw type only changes the static element type; nothing is
    // copied.
    for (final MCDInterface mcdInterface : (Collection<MCDInterface>) (Collection) mcdInterfaces) {
      // A skip needs both substrings to match: under a PDU API whose name contains
      // EDIC_D_PDU_API_, an interface whose long name contains ISO_13400_DoIP is left out
      // entirely; under any other PDU API it is kept.
      if (mcdInterface.getLongName().contains("ISO_13400_DoIP")
          && mcdServer.getCurrentPduApi().contains("EDIC_D_PDU_API_")) {
        continue;
      }
      IEcuComStandardInterfaceIntern vci = new EcuComStandardInterface(mcdServer, mcdInterface);
      vcis.add(vci);
      // If several interfaces are connected, later ones overwrite earlier ones, so only the last
      // connected DoIP vehicle and the last connected regular VCI in iteration order get paired.
      if (vci.isConnected()) {
        if (vci.isDoIP()) {
          connectedDoIPVehicle = vci;
        } else {
          connectedRegularVci = vci;
        } 
      }
    }
    // Pairing happens only when both kinds are connected; a DoIP vehicle that is connected on its
    // own gets neither a gateway nor a parent serial number here.
    if (connectedDoIPVehicle != null && connectedRegularVci != null) {
      connectedDoIPVehicle.setSerialNumberForParentOfDoIpInterface(
        connectedRegularVci.getHardwareSerialNumber());
        connectedDoIPVehicle.setGatewayVci(connectedRegularVci);
    }
    return Collections.unmodifiableList(vcis);
  }


  @CheckForNull
  public IEcuComStandardInterface getItemByName(@Nonnull final String name) throws EcuComMcdException {
    for (IEcuComStandardInterfaceIntern vci : this.ecuComStandardInterfaces) {
      // Short names are compared exactly and case-sensitively; the first match in list order is
      // returned, and null if none matches.
      if (name.equals(vci.getShortName())) {
        return vci;
      }
    }
    return null;
  }


  @Nonnull
  @Override
  public final IEcuComStandardInterface getItemByIndex(final long index) throws EcuComMcdException {
    // The long index passes through Precondition.Argument.isUnsignedInt, which yields the int that
    // List.get needs; List.get throws IndexOutOfBoundsException for an index equal to or above
    // getCount.
    return this.ecuComStandardInterfaces.get(Precondition.Argument.isUnsignedInt(index, "index"));
  }


  @Nonnull
  @Override
  public final Iterator<IEcuComStandardInterfaceIntern> iterator() {
    return this.ecuComStandardInterfaces.iterator();
  }


  public final int getObjectType() throws EcuComMcdException {
    // A fixed object-type code returned without consulting MCD, unlike the MCD-backed
    // getObjectType of the resource wrapper.
    return 0xDE6;
  }


  @Nonnull
  public final String[] getNames() throws EcuComMcdException {
    // Names come out in list order, so names[i] belongs to getItemByIndex(i).
    String[] names = new String[this.ecuComStandardInterfaces.size()];
    int index = 0;
    for (IEcuComStandardInterfaceIntern vci : this.ecuComStandardInterfaces) {
      names[index] = vci.getShortName();
      index++;
    }
    return names;
  }


  @Override
  public final long getCount() throws EcuComMcdException {
    return this.ecuComStandardInterfaces.size();
  }


  @CheckForNull
  @Override
  public final IEcuComStandardInterfaceIntern getItemBySerialNumber(@Nonnull final String serialnumber)
      throws EcuComMcdException {
    for (IEcuComStandardInterfaceIntern vci : this.ecuComStandardInterfaces) {
      // The first match in list order wins; because the argument is the receiver of equals, a null
      // serial number throws NullPointerException as soon as the list is non-empty.
      if (serialnumber.equals(vci.getHardwareSerialNumber())) {
        return vci;
      }
    }
    return null;
  }


  @Nonnull
  public final List<IEcuComStandardInterface> getConnectedItems() throws EcuComMcdException {
    List<IEcuComStandardInterface> connectedInterfaces = new ArrayList<>();
    for (IEcuComStandardInterfaceIntern vci : this.ecuComStandardInterfaces) {
      // status eREADY
      if (vci.getStatus() == 29440) {
        connectedInterfaces.add(vci);
      }
    }
    return Collections.unmodifiableList(connectedInterfaces);
  }


  @Nonnull
  @Override
  public final List<IEcuComStandardInterface> getDoIpItems() {
    List<IEcuComStandardInterface> doipInterfaces = new ArrayList<>();
    for (IEcuComStandardInterface vciOrDoIPVehicle : this.ecuComStandardInterfaces) {
      if (vciOrDoIPVehicle.isDoIP()) {
        doipInterfaces.add(vciOrDoIPVehicle);
      }
    }
    return Collections.unmodifiableList(doipInterfaces);
  }


  @CheckForNull
  @Override
  public final IEcuComStandardInterface getItemByVIN(final String vin) throws EcuComMcdException {
    for (IEcuComStandardInterfaceIntern vci : this.ecuComStandardInterfaces) {
      // Checks every vendor-data entry of every interface and returns the first interface holding
      // an entry with an equal VIN; a null vin throws NullPointerException at the first entry
      // compared.
      for (PVendorData pvData : vci.getPVendorData()) {
        if (vin.equals(pvData.getVin())) {
          return vci;
        }
      }
    }
    return null;
  }
}
