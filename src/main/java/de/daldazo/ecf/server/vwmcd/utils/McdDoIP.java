/*
 * Drives DoIP vehicle discovery through one MCD interface and queries DoIP entity socket status.
 * Discovery builds an option string and checks that the interface is a ready VAS6154 VCI that is
 * not itself DoIP. It then switches the DoIP activation line on via McdIOCtl, calls the MCD
 * detectInterfaces and polls the system's current-interface count until it changes.
 * getDoIpInterfaces then reads the DoIP items from the server's standard interfaces and stamps
 * this interface's hardware serial number on each as their parent. Socket queries go through
 * McdIOCtl, with the maximum cached in this object.
 */
package de.daldazo.ecf.server.vwmcd.utils;

import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDSystem;
import asam.d.MCDValue;

import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.framework.interfaces.VciType;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdServer;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;

import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MCD-D VW Erweiterung: MCD-D Implementierung f√ºr IMcdDoIP
 * 
 */
public class McdDoIP {

  private static final Log LOG = LogFactory.getLog(McdDoIP.class);

  /**
   * Used by both no-argument entry points; it has the same keys the parameterised overloads build,
   * with no preselection, combination mode DoIP-Vehicle, a discovery time of 3000 and no
   * destination address list.
   */
  public static final String DEFAULT_OPTIONS_DETECTINTERFACES =
      "PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST' PreselectionMode='None' PreselectionValue='' CombinationMode='DoIP-Vehicle' "
          + "VehicleDiscoveryTime='3000'";


  @Nonnull
  private final MCDSystem mcdSystem;

  @Nonnull
  private final IEcuComMcdServer mcdServer;

  @Nonnull
  private final McdIOCtl mcdIOCtl;

  /**
   * the MCD-VCI that is an ecuCom-DoIP Vehicle!
   */
  @Nonnull
  private final IEcuComStandardInterfaceIntern vciOrDoIPVehicle;

  /**
   * Fixed at construction by checking whether the long name contains MVCI_ISO_13400_DoIP; the
   * discovery methods refuse to run on an interface for which this is true.
   */
  private final boolean isDoip;

  /**
   * A value of -1 means not yet known; getMaxNumberOfSockets replaces it with the first successful
   * query result and then stops querying.
   */
  int maxNumberOfSockets;

  /**
   * Starts empty and is overwritten, possibly with null, by getParentOfDoIpInterface and by the
   * setter.
   */
  protected String gatewayVciSerialNumber;


  /**
   * @param mcdServer
   * @param mcdIOCtl
   * @param vciOrDoIPVehicle
   */
  public McdDoIP(@Nonnull final IEcuComMcdServer mcdServer, @Nonnull final McdIOCtl mcdIOCtl,
      @Nonnull final IEcuComStandardInterfaceIntern vciOrDoIPVehicle) {
    this.mcdServer = mcdServer;
    // The MCD system is taken from the server once and reused for all interface counts.
    this.mcdSystem  = this.mcdServer.getMcdSystem();
    this.mcdIOCtl = mcdIOCtl;
    this.vciOrDoIPVehicle = vciOrDoIPVehicle;
    this.isDoip = this.vciOrDoIPVehicle.getLongName().contains("MVCI_ISO_13400_DoIP");
    this.maxNumberOfSockets = -1;
    this.gatewayVciSerialNumber = "";
  }


  public boolean isDoIP() {
    return this.isDoip;
  }


  /**
   * Detects interfaces using the default options
   * (PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST').
   */
  public void detectInterfaces() {
    this.detectInterfaces(DEFAULT_OPTIONS_DETECTINTERFACES);
  }


  /**
   * Detects interfaces using the given options.
   * 
   * @param options
   */
  private void detectInterfaces(@Nonnull String options) {
    LOG.info("detectInterfaces START");
    // Each guard logs and returns normally; the same three checks are repeated in
    // getDoIpInterfaces so that it can return an empty list instead.
    if (this.vciOrDoIPVehicle.getVciProperties().getVciType() != VciType.VAS6154) {
      LOG.error("detectInterfaces - Funktion nicht unterstuetzt fuer ModuleType <"
          + this.vciOrDoIPVehicle.getVciProperties().getVciType().name() + ">");
      return;
    }
    if (this.isDoIP()) {
      LOG.error("detectInterfaces - MCDInterface ist selbst ein DoIP Interface!");
      return;
    }
    // status eREADY
    if (this.vciOrDoIPVehicle.getStatusOrThrow() != 29440) {
      LOG.error("detectInterfaces - MCDInterface muss im Status MCDInterfaceStatus.eREADY sein!");
      return;
    }
    long cnt;
    // The access layer is marked prepared before any MCD call of this discovery run.
    this.mcdServer.getVciAccessLayer().setPrepared();
    try {
      // This first read of the current interfaces discards its result; an MCDException from it is
      // converted and escapes, because it lies outside the try below that swallows other
      // exceptions.
      this.mcdSystem.getCurrentInterfaces();
    } catch (MCDException ex) {
      LOG.error(CommonMcd.mkString(ex));
      throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
    }
    try {
      // Activate DoIP Line
      this.mcdIOCtl.switchDoIPActivationLine(true);
      // The count is taken after the line is activated but before detection, so any change the
      // loop sees follows the detection call.
      cnt = this.mcdSystem.getCurrentInterfaces().getCount();
      LOG.info("getCurrentInterfaces vor detect:" + cnt);
      this.vciOrDoIPVehicle.getMcdInterface().detectInterfaces(options);
      int ii = 0;
      LOG.info(ii + ". getCurrentInterfaces nach detect:" + this.mcdSystem.getCurrentInterfaces().getCount());
      // wait until the number of current interfaces changes, at most 10 intervals
      while (ii++< 10 && cnt == this.mcdSystem.getCurrentInterfaces().getCount()) {
        FrameworkUtils.sleep(500);
      }
      LOG.info(ii + " Intervalle; Anzahl nach detect: " + this.mcdSystem.getCurrentInterfaces().getCount());
    } catch (MCDException ex) {
      MCDError mcdError = ex.getError();
      // The vendor code description is searched for 189F only to choose the log message; both
      // branches convert and rethrow the MCDException alike.
      if (mcdError != null && mcdError.getVendorCodeDescription() != null
          && (mcdError.getVendorCodeDescription().indexOf("189F") == -1)) {
        LOG.error("detectInterfaces() is not supported: " + CommonMcd.mkString(ex));
        throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
      } else {
        LOG.error(CommonMcd.mkString(ex));
        throw EcuComMcdExceptionFactory.createEcuComMcdException(ex);
      }
    } catch (Exception e) {
      // Any non-MCD exception from switching the line, detecting or sleeping is logged as a
      // warning and swallowed, and the method then returns normally.
      LOG.warn("detectInterfaces ohne Ergebnis!! Exception: " + e.getLocalizedMessage());
    }
  }


  public void detectInterfaces(String PSM, String PSV, String CM, String VDT, String[] DA) throws EcuComException {
    String optionString = "";
    // falls Adressliste uebergeben wurde
    if (DA != null && DA.length != 0) {
      optionString =
          "PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST' " + "PreselectionMode='" + PSM + "' " + "PreselectionValue='" + PSV
              + "' " + "CombinationMode='" + CM + "' " + "VehicleDiscoveryTime='" + VDT + "' " + "DestinationAddressCount='"
              + DA.length + "'";

      for (int ii = 0; ii < DA.length; ii++) {
        int cnt = ii + 1;
        optionString += " DA" + cnt + "='" + DA[ii] + "'";
      }
    } else {
      optionString =
          "PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST' " + "PreselectionMode='" + PSM + "' " + "PreselectionValue='" + PSV
              + "' " + "CombinationMode='" + CM + "' " + "VehicleDiscoveryTime='" + VDT + "'";
    }
    LOG.info(" Option String fuer detecInterfaces: " + optionString);
    this.detectInterfaces(optionString);
  }


  /**
   * @param address
   * @return the maximum number of sockets (cached after the first successful query), else -1
   */
  public int getMaxNumberOfSockets(MCDValue address) {
    // A failed query (null status) leaves -1 in place, so the next call queries again; once a
    // value is cached, the address argument is ignored.
    if (this.maxNumberOfSockets == -1) {
      DoIPEntityStatus doIPEntityStatus = this.mcdIOCtl.getDoIPEntityStatus(address);
      if (doIPEntityStatus != null) {
        this.maxNumberOfSockets = doIPEntityStatus.getMaxNumberOfSockets();
      }
    }
    LOG.debug("getMaxNumberOfSockets: " + this.maxNumberOfSockets);
    return this.maxNumberOfSockets;
  }


  /**
   * @param address
   * @return currently established sockets; -1 if not a DoIP interface or the status is unknown
   */
  public int getCurrentlyEstablishedSockets(MCDValue address) {
    int currentlyEstablishedSockets = -1;
    // Unlike the maximum, this is queried on every call and only for DoIP interfaces; a null
    // status and a non-DoIP interface both give -1.
    if (this.isDoIP()) { // only doIP interfaces allowed
      DoIPEntityStatus doIPEntityStatus = this.mcdIOCtl.getDoIPEntityStatus(address);
      if (doIPEntityStatus != null) {
        currentlyEstablishedSockets = doIPEntityStatus.getCurrentlyEstablishedSockets();
      }
      LOG.debug("getCurrentlyEstablishedSockets: " + currentlyEstablishedSockets);
    } else {
      LOG.debug("Kein DoIP Interface!");
    }
    return currentlyEstablishedSockets;
  }


  /**
   * Detect interfaces and returns all DoIP Vehicles.
   * 
   * @return all the DoIP Vehicles this interface has detected
   */
  @Nonnull
  protected List<IEcuComStandardInterface> getDoIpInterfaces(@Nonnull String optionString) {
    if (this.vciOrDoIPVehicle.getVciProperties().getVciType() != VciType.VAS6154) {
      LOG.error("getDoIpInterfaces - Funktion nicht unterstuetzt fuer ModuleType <"
          + this.vciOrDoIPVehicle.getVciProperties().getVciType().name() + ">");
      return Collections.emptyList();
    }
    if (this.isDoIP()) {
      LOG.error("getDoIpInterfaces - MCDInterface ist selbst ein DoIP Interface!");
      return Collections.emptyList();
    }
    // status eREADY
    if (this.vciOrDoIPVehicle.getStatusOrThrow() != 29440) {
      LOG.error("getDoIpInterfaces - MCDInterface muss im Status MCDInterfaceStatus.eREADY sein!");
      return Collections.emptyList();
    }
    // MCD failures during discovery leave this method as EcuComMcdException before any parent
    // serial number is set.
    this.detectInterfaces(optionString);
    List<IEcuComStandardInterface> doIPVehicles = this.mcdServer.getStandardInterfaces().getDoIpItems();
    // this interface becomes the gateway VCI of every DoIP vehicle found
    String gatewayVciHwSn =  this.vciOrDoIPVehicle.getHardwareSerialNumber();
    LOG.info("Gateway-VCI of DoIP vehicle: \"" + gatewayVciHwSn + "\"");
    // Every DoIP item the server returns gets this serial, whether or not this run detected it.
    for (IEcuComStandardInterface doIPVehicle : doIPVehicles) {
      LOG.info("Gateway-VCI f\u00fcr DoIP-Vehicle \"" + doIPVehicle.getLongName() + "\" gesetzt");
      doIPVehicle.setSerialNumberForParentOfDoIpInterface(gatewayVciHwSn);
    }
    return doIPVehicles;
  }


  /**
   * Detects interfaces with the default options and returns all DoIP Vehicles.
   * 
   * @return List of IEcuComStandardInterface
   */
  public List<IEcuComStandardInterface> getDoIpInterfaces() {
    return this.getDoIpInterfaces(DEFAULT_OPTIONS_DETECTINTERFACES);
  }


  /**
   * Detects interfaces with the given options and returns all DoIP Vehicles.
   * 
   * @param PSM
   * @param PSV
   * @param CM
   * @param VDT
   * @param DA
   * @return List of IEcuComStandardInterface
   * @throws EcuComException
   */
  @Nonnull
  public List<IEcuComStandardInterface> getDoIpInterfaces(String PSM, String PSV, String CM, String VDT, String[] DA)
      throws EcuComException {
    String optionString = "";
    // falls Adressliste uebergeben wurde
    if (DA != null && DA.length != 0) {
      optionString =
          "PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST' " + "PreselectionMode='" + PSM + "' " + "PreselectionValue='" + PSV
              + "' " + "CombinationMode='" + CM + "' " + "VehicleDiscoveryTime='" + VDT + "' " + "DestinationAddressCount='"
              + DA.length + "'";
      for (int ii = 0; ii < DA.length; ii++) {
        int cnt = ii + 1;
        optionString += " DA" + cnt + "='" + DA[ii] + "'";
      }
    } else {
      optionString =
          "PDU_IOCTL='PDU_IOCTL_VEHICLE_ID_REQUEST' " + "PreselectionMode='" + PSM + "' " + "PreselectionValue='" + PSV
              + "' " + "CombinationMode='" + CM + "' " + "VehicleDiscoveryTime='" + VDT + "'";
    }
    LOG.info(" Option String fuer detecInterfaces: " + optionString);
    return this.getDoIpInterfaces(optionString);
  }


  /**
   * @param serialnumberparent
   * @return IEcuComStandardInterfaceIntern
   */
  @CheckForNull
  public IEcuComStandardInterfaceIntern getParentOfDoIpInterface(@Nullable final String serialnumberparent) {
    // The serial is stored before the check, so a null or empty argument still overwrites the
    // stored value, and the method then returns null without a lookup.
    this.gatewayVciSerialNumber = serialnumberparent;
    if (FrameworkUtils.isNonnempty(serialnumberparent)) {
      // The result can be null when no interface in the server's collection has that hardware
      // serial number.
      return this.mcdServer.getStandardInterfaces().getItemBySerialNumber(serialnumberparent);
    } 
    return null;
  }


  public void setSerialNumberForParentOfDoIpInterface(String serialnumberparent) {
    this.gatewayVciSerialNumber = serialnumberparent;
  }
}
