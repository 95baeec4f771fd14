package de.daldazo.ecf.server.vwmcd.utils;

import asam.d.MCDDbPhysicalVehicleLinkOrInterface;
import asam.d.MCDDbPhysicalVehicleLinkOrInterfaces;
import asam.d.MCDDbVehicleConnectorPin;
import asam.d.MCDDbVehicleConnectorPins;
import asam.d.MCDException;
import asam.d.MCDInterfaceResource;
import asam.d.MCDInterfaceResources;

import de.daldazo.ecf.server.vwmcd.LogicalLinkMonitor;
import de.daldazo.ecf.server.vwmcd.McdServer;
import de.daldazo.ecf.server.vwmcd.events.BusMonitoringEventListener;
import de.daldazo.framework.monitor.IEcuComLogicalLinkMonitorIntern;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.server.IEcuComMcdTrace;
import de.daldazo.framework.trace.BusName;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dieser Collaborator kapselt den Zugriff auf das MCD-System im Kontext von Protokoll-Traces.<br/>
 * In der Abhaengigkeit {@link IEcuComMcdTrace} werden Operationen definiert, mit denen Tracedateien f&uuml;r
 * verschiedene Bussysteme (zb CAN, KLINE) gef&uuml;hrt werden k&ouml;nnen. Je nach Bedarf koennen auch
 * mehrere Tracedateien von unterschiedlicher Bussystemen parallel geoeffnet sein.
 */
public class McdTrace implements IEcuComMcdTrace {

	private static final Log LOG = LogFactory.getLog(McdTrace.class);

	private final McdServer mcdServer;
	private MCDInterfaceResource mcdInterfaceResourceCan;
	private MCDInterfaceResource mcdInterfaceResourceKline;
	private IEcuComLogicalLinkMonitorIntern iEcuComLogicalLinkMonitorCan;
	private IEcuComLogicalLinkMonitorIntern iEcuComLogicalLinkMonitorKline;
	BusMonitoringEventListener busMonitoringMCDEventListener;
	private boolean isBusMonitoringMCDEventListenerRegistered;

	public McdTrace(McdServer mcdServer) {
		this.mcdServer = mcdServer;
		this.mcdInterfaceResourceCan = null;
		this.mcdInterfaceResourceKline = null;
		this.busMonitoringMCDEventListener = null;
		this.isBusMonitoringMCDEventListenerRegistered = false;
	}

	/**
	 * Only KLINE1 counts as a KLINE trace. Other enum values match neither bus test.
	 */
	protected static boolean isKLINETrace(BusName name) {
		return (name == BusName.KLINE1);
	}

	protected static boolean isCANTrace(BusName name) {
		return (name == BusName.CAN1);
	}

	/**
	 * Erzeugt eine Trace-Datei im VMT-Format und oeffnet den Logical Trace fuer den angegeben Bus. Das McdServerEvent
	 * BusMonitoringEventListener wird eingehaengt. Dabei wird unterschieden zwischen CAN und KLINE.
	 *
	 * @param busName
	 *            Bus-Name zu dem zukuenftig Messages geloggt werden sollen; unterstützte Bus-Namen werden ueber
	 *            {@link BusName} definiert.
	 * @param filename
	 *            Name einer zu erzeugenden Trace-Datei im VMT-Format.
	 * @throws EcuComException
	 *             wenn beim Öffnen der Tracedatei als auch beim Hinzufügen von Event Listener Fehler auftreten.
	 */
	@Override
	public final void openByteTrace(BusName busName, String filename) throws EcuComException {
		MCDInterfaceResource mcdInterfaceResource = null;
		IEcuComLogicalLinkMonitorIntern ecuComLogicalLinkMonitor = null;
		String suffix = ".vmt";

		// The suffix test ignores case, so "trace.VMT" is kept as it is and "trace" becomes
		// "trace.vmt". The filename must be non-null because it is read before any check.
		if (!filename.toLowerCase().endsWith(suffix)) { // abschliessenden Dateiendung korrigieren
			filename += suffix;
		}

		LOG.info("openByteTrace für '" + busName + "', Dateiname: " + filename);

		// pruefen ob ein Interface verbunden ist
		if (mcdServer.getMcdInterface() == null) {
			LOG.error("Kann ByteTrace nicht öffnen! Kein Interface verbunden.");
			throw new EcuComException("Kein Interface verbunden", 1025);

		}

		if (busName == null) {
			LOG.error("Kann ByteTrace nicht oeffnen!");
			throw new EcuComException("Keine gültiger Name: <null>", 1025);
		}

		// einen noch offenen Trace fuer diesen Bus vorher schliessen
		if ((isCANTrace(busName) && (iEcuComLogicalLinkMonitorCan != null))
				|| (isKLINETrace(busName) && (iEcuComLogicalLinkMonitorKline != null))) {
			closeByteTrace(busName);
		}

		// ein Event-Listener fuer alle Bustypen erzeugen.
		if (busMonitoringMCDEventListener == null) {
			busMonitoringMCDEventListener = new BusMonitoringEventListener();
			isBusMonitoringMCDEventListenerRegistered = false;
		}

		// Interface Resource nur dann suchen, falls noch nicht geschehen.
		if ((isCANTrace(busName) && (mcdInterfaceResourceCan == null)) || (isKLINETrace(busName) && (mcdInterfaceResourceKline == null))) {
			mcdInterfaceResource = findInterfaceResource(busName);
			if (isKLINETrace(busName))
				this.mcdInterfaceResourceKline = mcdInterfaceResource;
			else if (isCANTrace(busName))
				this.mcdInterfaceResourceCan = mcdInterfaceResource;
		}

		if (isCANTrace(busName)) {
			if (mcdInterfaceResourceCan != null) {
				// Erzeugen eines Logical Link Monitors, sowie anlegen der log-Datei im Dateisystem.
				mcdInterfaceResource = mcdInterfaceResourceCan;
				// Each open builds a new monitor for this bus. A monitor still open was closed above.
				this.iEcuComLogicalLinkMonitorCan = new LogicalLinkMonitor(mcdInterfaceResourceCan, mcdServer);
				iEcuComLogicalLinkMonitorCan.openTraceFileIntern(filename, true);
				ecuComLogicalLinkMonitor = iEcuComLogicalLinkMonitorCan;
				// Dem Eventlistener den Monitoring Link des erzeugten Logical-Link-Monitors uebergeben.
				busMonitoringMCDEventListener.setMcdMonitoringLinkCan(ecuComLogicalLinkMonitor.getMcdMonitoringLink());
				// Den Writer uebergeben
				// Alle Messages werden mit diesem Writer weggeschrieben
				BusMonitoringEventListener.getBusMonitorCAN().setWriter(ecuComLogicalLinkMonitor.getWriter());
			}
		} else if (isKLINETrace(busName)) {
			if (mcdInterfaceResourceKline != null) {
				// Erzeugen eines Logical Link Monitors, sowie anlegen der log-Datei im Dateisystem.
				mcdInterfaceResource = mcdInterfaceResourceKline;
				this.iEcuComLogicalLinkMonitorKline = new LogicalLinkMonitor(mcdInterfaceResourceKline, mcdServer);
				ecuComLogicalLinkMonitor = iEcuComLogicalLinkMonitorKline;
				iEcuComLogicalLinkMonitorKline.openTraceFileIntern(filename, true);
				// Dem Eventlistener den Monitoring Link des erzeugten Logical-Link-Monitors uebergeben.
				busMonitoringMCDEventListener.setMcdMonitoringLinkKline(ecuComLogicalLinkMonitor
						.getMcdMonitoringLink());
				// Den Writer uebergeben
				// Alle Messages werden mit diesem Writer weggeschrieben
				BusMonitoringEventListener.getBusMonitorKLINE().setWriter(ecuComLogicalLinkMonitor.getWriter());

			}
		}
		// Nach diesem Schritt steht der Monitoring Link zur Verfügung.

		// wenn eine Ressource und ein Logical-Link-Monitor existieren dann
		// den BusMonitoringEventListener als MCD-Event registrieren
		if (mcdInterfaceResource != null && ecuComLogicalLinkMonitor != null) {
			// One listener serves both buses. The flag keeps a second open from adding it to the
			// forwarder again.
			if (!this.isBusMonitoringMCDEventListenerRegistered) {
				// Einhaengen der Event-Listener, des erzeugten Bustraces.
				if (mcdServer.getMcdEvent().getMcdEventForwarder() != null) {
					mcdServer.getMcdEvent().getMcdEventForwarder().add(busMonitoringMCDEventListener);
					LOG.debug("BusMonitoringEventListener eingehangen: " + busMonitoringMCDEventListener);
					this.isBusMonitoringMCDEventListenerRegistered = true;
				} else {
					LOG.error("BusMonitoringEventListener kann nicht eingehangen werden: Kein Eventhandler für das MCDSystem gefunden.");
					throw new EcuComException("BusMonitoringEventListener", 1023);
				}
			}
			return;
		}

		LOG.error("Der BusMonitoringEventListener kann nicht eingehangen werden: Kein Logicallink Monitor oder keine InterfaceResource gefunden.");
		throw new EcuComException("BusMonitoringEventListener", 1024);
	}

	/**
	 * Startet das Mitschneiden des Datenverkehrs fuer den angegebenen Bus.
	 *
	 * @param name
	 *            Name des Bus-Systems (CAN1, KLINE1)
	 * @throws EcuComException
	 *             wenn keine Resource fuer den Bus existiert oder der Name ungueltig ist.
	 */
	@Override
	public final void startByteTrace(BusName name) throws EcuComException {

		LOG.info("startByteTrace für: " + name);

		// Starten der Trace Funktion wenn die Interface Resource vorhanden ist,
		// sonst wird eine Exception geworfen.
		if (((isCANTrace(name)) && (mcdInterfaceResourceCan == null))
				|| (isKLINETrace(name)) && (mcdInterfaceResourceKline == null)) {
			LOG.error("Kann ByteTrace nicht starten für: " + name + " Keine Resource!");
			throw new EcuComException("Keine Resource fuer: " + name, 1026);
		}

		if (isCANTrace(name)) {
			if (mcdInterfaceResourceCan != null) {
				iEcuComLogicalLinkMonitorCan.startTraceFileIntern();
			}
		} else if (isKLINETrace(name)) {
			if (mcdInterfaceResourceKline != null) {
				iEcuComLogicalLinkMonitorKline.startTraceFileIntern();
			}
		} else {
			// A null name or any name other than CAN1 or KLINE1 ends here.
			LOG.error("Kann ByteTrace nicht starten; kein gültiger Name: " + name);
			throw new EcuComException("Kein gültiger Name: " + name, 1026);
		}
	}

	/**
	 * Stoppt das Mitschneiden des Datenverkehrs fuer den angegeben Bus aber schliesst noch nicht die Protokoll-Monitore
	 * sowie die Bytetrace-Datei(en).
	 * 
	 * @param name
	 *            Name des Bus-Systems (CAN1, KLINE1)
	 * @throws EcuComException
	 *             wenn der Name ungueltig ist
	 */
	@Override
	public final void stopByteTrace(BusName name) throws EcuComException {

		LOG.info("stopByteTrace für: " + name);

		if (isCANTrace(name)) {
			// Without an open trace, stopping does nothing and throws nothing.
			if (mcdInterfaceResourceCan != null) {
				iEcuComLogicalLinkMonitorCan.stopTraceFileIntern();
			}
		} else if (isKLINETrace(name)) {
			if (mcdInterfaceResourceKline != null) {
				iEcuComLogicalLinkMonitorKline.stopTraceFileIntern();
			}
		} else {
			LOG.error("Kann ByteTrace nicht stoppen; kein gültiger Name: " + name);
			throw new EcuComException("Kein gültiger Name: " + name, 1027);
		}
	}

	/**
	 * Schliesst die Bytetrace-Datei des angegebenen Busses, entfernt dessen Monitoring Link und meldet den
	 * Event-Listener ab, wenn kein Trace mehr aktiv ist.<br/>
	 *
	 * @param name
	 *            Name des Bus-Systems (CAN1, KLINE1)
	 * @throws EcuComException
	 *             wenn der Name ungueltig ist oder der Trace beim schliessen nicht aus der Projektkonfiguration
	 *             entfernt werden kann
	 */
	@Override
	public final void closeByteTrace(BusName name) throws EcuComException {

		LOG.info("closeByteTrace für: " + name);

		if (isCANTrace(name)) {
			// If the bus was never opened, closing does nothing for it. The listener check below
			// still runs.
			if ((mcdInterfaceResourceCan != null) || (iEcuComLogicalLinkMonitorCan != null)) {
				if (iEcuComLogicalLinkMonitorCan != null) {
					iEcuComLogicalLinkMonitorCan.closeTraceFileIntern();

					// Den Monitoring Link wieder deinitialisieren
					try {
						if (iEcuComLogicalLinkMonitorCan.getMcdMonitoringLink() != null) {
							LOG.info("removeMonitoringLink: "
									+ iEcuComLogicalLinkMonitorCan.getMcdMonitoringLink().getLongName());
							mcdServer.getMcdSystem().getActiveProject()
									.removeMonitoringLink(iEcuComLogicalLinkMonitorCan.getMcdMonitoringLink());
						}
					} catch (MCDException e) {
						LOG.error("Kann ByteTrace nicht schliessen; Der MCDMonitorLink für CAN kann nicht entfernt werden");
						throw new EcuComException("Der MCDMonitorLink für CAN kann nicht entfernt werden", 1028);
					}

				}
				// This is reached only if removing the monitoring link did not throw. After an
				// MCDException the monitor and the resource stay set.
				iEcuComLogicalLinkMonitorCan = null;
				// Clearing the resource makes the next open search for it again.
				mcdInterfaceResourceCan = null;
			}
		} else if (isKLINETrace(name)) {
			if ((mcdInterfaceResourceKline != null) || (iEcuComLogicalLinkMonitorKline != null)) {
				if (iEcuComLogicalLinkMonitorKline != null) {
					iEcuComLogicalLinkMonitorKline.closeTraceFileIntern();

					// Den Monitoring Link wieder deinitialisieren
					try {
						if (iEcuComLogicalLinkMonitorKline.getMcdMonitoringLink() != null) {
							LOG.info("removeMonitoringLink: "
									+ iEcuComLogicalLinkMonitorKline.getMcdMonitoringLink().getLongName());
							mcdServer.getMcdSystem().getActiveProject()
									.removeMonitoringLink(iEcuComLogicalLinkMonitorKline.getMcdMonitoringLink());
						}
					} catch (MCDException e) {
						LOG.error("Kann ByteTrace nicht schliessen; Der MCDMonitorLink für KLINE kann nicht entfernt werden");
						throw new EcuComException("Der MCDMonitorLink für KLINE kann nicht entfernt werden", 1028);
					}
				}

				iEcuComLogicalLinkMonitorKline = null;
				mcdInterfaceResourceKline = null;
			}
		} else {
			LOG.error("Kann ByteTrace nicht schliessen; kein gültiger Name: " + name);
			throw new EcuComException("Kein gültiger Name: " + name, 1028);
		}

		// Wenn kein Trace Monitoring aktiv ist, dann den EventListener entfernen
		if (busMonitoringMCDEventListener != null) {
			// The listener is removed only when neither bus still has a monitor. If the forwarder
			// is missing, the listener and the registered flag stay as they are.
			if ((iEcuComLogicalLinkMonitorCan == null) && (iEcuComLogicalLinkMonitorKline == null)
					&& (mcdServer.getMcdEvent().getMcdEventForwarder() != null)) {
				mcdServer.getMcdEvent().getMcdEventForwarder().remove(busMonitoringMCDEventListener);
				LOG.debug("Der BusMonitoringEventListener gelöscht: " + busMonitoringMCDEventListener);
				busMonitoringMCDEventListener = null;
				// Resetting the flag lets the next open register a newly created listener.
				this.isBusMonitoringMCDEventListenerRegistered = false;

			}
		}
	}

	/**
	 * Sucht die Interface Resource fuer den Bus. Eine Busnachricht die zB ueber einen CAN
	 * Bus verschickt werden will muss diesem auch zugeordnet werden.
	 * 
	 * @param busName
	 *            Name des Bus-Systems zu dem die InterfaceResource gefunden werden soll
	 * @return die gefundene InterfaceResource oder <code>null</code>
	 */
	@Override
	public final MCDInterfaceResource findInterfaceResource(BusName busName) {
		// The search has two steps. First it reads the pin numbers of the bus from the vehicle
		// database. Then it looks for an interface resource whose connector pins carry those
		// numbers. The method returns null if nothing matches or an MCDException occurs.
		try {
			// short Name der Pins die die angeforderte InterfaceResource haben muss
			String pinNameCanHigh = "";
			String pinNameCanLow = "";
			String pinNameKline = "";

			if (isCANTrace(busName)) {
				pinNameCanHigh = "CANH";
				pinNameCanLow = "CANL";
			} else if (isKLINETrace(busName)) {
				pinNameKline = "KLINE";
			}

			LOG.info("pinNameHigh = " + pinNameCanHigh + " pinNameLow = " + pinNameCanLow + " pinNameKline = "
					+ pinNameKline);

			// A pin number of 0 means the pin was not found. The checks below treat any nonzero
			// value as found.
			int pinNumberCanHigh = 0; // kein Pin
			int pinNumberCanLow = 0; // kein Pin
			int pinNumberKline = 0; // kein Pin

			// Interfaces und Pins aus dem aktiven Projekt holen
			MCDDbPhysicalVehicleLinkOrInterfaces mcdDbPhysicalVehicleLinkOrInterfaces = mcdServer.getMcdSystem()
					.getActiveProject().getActiveDbVehicleInformation().getDbPhysicalVehicleLinkOrInterfaces();
			LOG.debug("MCDDbPhysicalVehicleLinkOrInterfaces: " + mcdDbPhysicalVehicleLinkOrInterfaces.getCount());

			// Dort wird nach dem Bus Namen gesucht: CAN1, KLINE1
			for (int ii = 0; ii < mcdDbPhysicalVehicleLinkOrInterfaces.getCount(); ii++) {
				MCDDbPhysicalVehicleLinkOrInterface mcdDbPhysicalVehicleLinkOrInterface = mcdDbPhysicalVehicleLinkOrInterfaces
						.getItemByIndex(ii);
				LOG.debug(ii + ". MCDDbPhysicalVehicleLinkOrInterface.getShortName: "
						+ mcdDbPhysicalVehicleLinkOrInterface.getShortName());

				// wenn der Bus gefunden wurde dann koennen die Pin Nummern nun gesucht werden
				if (mcdDbPhysicalVehicleLinkOrInterface.getShortName().equals(busName.name())) {
					// pins des Vehicle Connector auslesen
					MCDDbVehicleConnectorPins mcdDbVehicleConnectorPins = mcdDbPhysicalVehicleLinkOrInterface
							.getDbVehicleConnectorPins();
					LOG.debug("MCDDbVehicleConnectorPins: " + mcdDbVehicleConnectorPins.getCount());

					// The pin numbers are reset for each matching database entry, so values from
					// an earlier entry are not mixed in.
					pinNumberCanHigh = 0;
					pinNumberCanLow = 0;
					pinNumberKline = 0;
					for (int jj = 0; jj < mcdDbVehicleConnectorPins.getCount(); jj++) {
						MCDDbVehicleConnectorPin mcdDbVehicleConnectorPin = mcdDbVehicleConnectorPins.getItemByIndex(jj);
						String vcpShortName = mcdDbVehicleConnectorPin.getShortName();
						LOG.debug(ii + "." + jj + ". MCDDbVehicleConnectorPin.getShortName: " + vcpShortName);
						if (vcpShortName.equals(pinNameCanHigh)) {
							pinNumberCanHigh = mcdDbVehicleConnectorPin.getPinNumber();
							LOG.info("Pin nummer für: " + pinNameCanHigh + " = " + pinNumberCanHigh);
						} else if (vcpShortName.equals(pinNameCanLow)) {
							pinNumberCanLow = mcdDbVehicleConnectorPin.getPinNumber();
							LOG.info("Pin nummer für " + pinNameCanLow + " = " + pinNumberCanLow);
						} else if (vcpShortName.equalsIgnoreCase(pinNameKline)) {
							pinNumberKline = mcdDbVehicleConnectorPin.getPinNumber();
							LOG.info("Pin nummer für " + pinNameKline + " = " + pinNumberKline);
						}
					}
				}
				// The search stops once both CAN pins or the KLINE pin are known. The test runs
				// after every entry, not only after matching ones.
				if (((pinNumberCanHigh != 0) && (pinNumberCanLow != 0)) || (pinNumberKline != 0))
					break; // aufhören zu suchen
			}

			// gefundene Pins protokollieren
			LOG.info("pinNumberHigh = " + pinNumberCanHigh + " pinNumberLow = " + pinNumberCanLow + " pinNumberKline = "
					+ pinNumberKline);

			// bei gefundenen Pins eine passende Interface Resource suchen
			if (((pinNumberCanHigh != 0) && (pinNumberCanLow != 0)) || (pinNumberKline != 0)) {
				// suchen der passenden InterfaceResource ueber die Pins
				if (mcdServer.getMcdInterface() == null) {
					LOG.error(" Das MCDInterface ist nicht valide.");
					return null;
				}
				MCDInterfaceResources mcdInterfaceResources = mcdServer.getMcdInterface().getInterfaceResources();
				LOG.info("Anzahl MCDInterfaceResources: " + mcdInterfaceResources.getCount());

				for (int ii = 0; ii < mcdInterfaceResources.getCount(); ii++) {
					MCDInterfaceResource mcdInterfaceResource = mcdInterfaceResources.getItemByIndex(ii);
					LOG.debug(ii + ". MCDInterfaceResource \"" + mcdInterfaceResource.getLongName()
							+ "\" protocolType='" + mcdInterfaceResource.getProtocolType() + "'");

					// nur Interface Resourcen mit dem zum Bus passenden Protokolltyp pruefen
					if (((isCANTrace(busName)) && (mcdInterfaceResource.getProtocolType()
							.equals("ISO_11898_RAW")) || ((isKLINETrace(busName)) && (mcdInterfaceResource
							.getProtocolType().equals("ISO_14230_3_on_ISO_14230_2"))))) {
						MCDDbVehicleConnectorPins mcdDbVehicleConnectorPins = mcdInterfaceResource.getDbPhysicalInterfaceLink()
								.getDbVehicleConnectorPins();
						LOG.info("Anzahl MCDDbVehicleConnectorPins: " + mcdDbVehicleConnectorPins.getCount());

						// pruefen ob die pins des Vehicle-Connector mit der Interface Resource zusammenpassen.
						boolean pinNumberHighFound = false;
						boolean pinNumberLowFound = false;
						boolean pinNumberKlineFound = false;

						for (int jj = 0; jj < mcdDbVehicleConnectorPins.getCount(); jj++) {
							MCDDbVehicleConnectorPin mcdDbVehicleConnectorPin = mcdDbVehicleConnectorPins
									.getItemByIndex(jj);
							// Infos zur Bestimmung der Problematik
							LOG.debug("pin" + jj + " getShortName: " + mcdDbVehicleConnectorPin.getShortName());
							try {
								// If both CAN pin numbers are set, the CAN comparison takes
								// priority over KLINE.
								if ((pinNumberCanHigh != 0) && (pinNumberCanLow != 0)) {
									LOG.debug("pin" + jj + " getPinNumber: " + mcdDbVehicleConnectorPin.getPinNumber());
									// A pin counts as high first. A pin whose number equals the
									// high number is never tested against the low number.
									if (pinNumberCanHigh == mcdDbVehicleConnectorPin.getPinNumber()) {
										LOG.info("Pin nummer für: " + pinNameCanHigh + " = "
												+ mcdDbVehicleConnectorPin.getPinNumber());
										pinNumberHighFound = true;
									} else if (pinNumberCanLow == mcdDbVehicleConnectorPin.getPinNumber()) {
										LOG.info("Pin nummer für: " + pinNameCanLow + " = " + pinNumberCanLow);
										pinNumberLowFound = true;
									}
								} else if (pinNumberKline != 0) {
									if (pinNumberKline == mcdDbVehicleConnectorPin.getPinNumber()) {
										LOG.info("Pin nummer für: " + pinNameKline + " = " + pinNumberKline);
										pinNumberKlineFound = true;
									}
								}
							} catch (MCDException ex) {
								// Pinnummer nicht lesbar: die Resource wird anhand ihrer Beschreibung gesucht.
								LOG.debug(CommonMcd.mkString(ex));
								LOG.debug("*****Work around zum Vergleich der Pins*****");
								String description = mcdInterfaceResource.getDescription();
								LOG.debug("getDescription: " + description);
								// For CAN pins 3 and 5, the description may contain "pin 3 and pin
								// 5", "pin 5 and pin 3", "on pins 3 and 5" or "on pins 5 and 3".
								// Either order sets both CAN flags at once.
								String can1 = "pin " + pinNumberCanHigh + " and pin " + pinNumberCanLow;
								String can2 = "pin " + pinNumberCanLow + " and pin " + pinNumberCanHigh;
								String can3 = "on pins " + pinNumberCanHigh + " and " + pinNumberCanLow;
								String can4 = "on pins " + pinNumberCanLow + " and " + pinNumberCanHigh;
								// For KLINE pin 7, the description must contain "pin 7 for".
								String kline1 = "pin " + pinNumberKline + " for";
								if (description.contains(can1) || description.contains(can2) || description.contains(can3)
										|| description.contains(can4)) {
									pinNumberHighFound = true;
									pinNumberLowFound = true;
									LOG.info("CAN Interface Resource gefunden für: " + description);
								} else if (description.contains(kline1)) {
									pinNumberKlineFound = true;
									LOG.info("KLINE Interface Resource gefunden für: " + description);
								}
							}
							// A resource stops being checked once its pins match. The first
							// matching resource in index order is returned.
							if (((pinNumberHighFound) && (pinNumberLowFound)) || (pinNumberKlineFound))
								break;
						}

						// Wenn die passende Resource gefunden wurde, Suche abbrechen und die Resource zurueckgeben
						if (((pinNumberHighFound) && (pinNumberLowFound)) || (pinNumberKlineFound)) {
							return mcdInterfaceResource;
						}
					}
				}
			} else {
				LOG.error(" Kein DbVehicleConnectorPin zu den vorgegebenen Pinnamen gefunden");
			}

		} catch (MCDException e) {
			// Any MCDException during the search is logged and turns into a null result. The
			// caller then reports that no resource was found.
			LOG.error(CommonMcd.mkString(e));
		}
		return null;
	}

	/**
	 * Setzt die Interface Resourcen zurueck, wenn kein Interface verbunden ist.
	 */
	public final void resetInterfaceResources() {
		// The cached resources are dropped only while no interface is connected. The monitors and
		// the listener are left untouched.
		if(mcdServer.getMcdInterface() == null) {
			mcdInterfaceResourceCan = null;
			mcdInterfaceResourceKline = null;
		}
	}

}
