/*
 * Exercises the VCI jobs of EcuComFramework against interfaces.ini, and against
 * interfaces-none.ini for the case with no VCI. Each test builds its own framework through
 * JobTestSupport and stores it in the shared field, so the AfterEach hook can close it. Helpers
 * turn an expected EcuComException into a check of its ECF error code and record listener
 * callbacks through a dynamic proxy into a synchronized list. They also poll that list for events
 * that arrive asynchronously, and switch the connected VCI by disconnecting the current one before
 * connecting another.
 */
package de.daldazo.ecf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daldazo.ecf.server.vwmcd.interfaces.EcuComStandardInterface;
import de.daldazo.framework.interfaces.VciPowerState;
import de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventConfig;
import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventListener;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.ConnectionTypes;
import de.daldazo.smardlang.corpext.ecucom.framework.interfaces.IEcuComStandardInterface;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The interface (VCI) jobs of the framework on the VCIs of vehicles/interfaces.ini: detection, the
 * standard interfaces, the connected one and its state, reset, PDU-API selection, the events,
 * identity, programming voltage, the WLAN I/O controls and DoIP detection.
 */
class InterfaceJobsTest {

    /**
     * Each test assigns this, either directly or through openOnTheWlanVci. JUnit creates a fresh
     * test instance per method by default, so it starts as null, and it stays null if start
     * throws.
     */
    private EcuComFramework framework;

    /**
     * Runs after every test, including failed ones; JobTestSupport.close skips a null framework,
     * so a test whose start threw does not fail again here.
     */
    @AfterEach
    void close() {
        JobTestSupport.close(framework);
    }

    /**
     * Passes only if the call throws EcuComException and its getEcfErrorCode equals code; no
     * exception or another exception type fails through assertThrows.
     */
    private static void assertCode(final int code, final Executable call) {
        assertEquals(code, assertThrows(EcuComException.class, call).getEcfErrorCode());
    }

    /** A listener that records the names (and arguments) of the events it gets. */
    private static IEcuComInterfaceEventListener recorder(final List<String> events) {
        // A JDK dynamic proxy implements the listener, so every callback of the interface is
        // caught without writing each method by hand.
        return (IEcuComInterfaceEventListener) Proxy.newProxyInstance(
                InterfaceJobsTest.class.getClassLoader(), new Class<?>[] { IEcuComInterfaceEventListener.class },
                (proxy, method, args) -> {
                    // Only callbacks whose names start with on are recorded, so other methods
                    // routed through the proxy do not end up in the list.
                    if (method.getName().startsWith("on")) {
                        // A callback without arguments is recorded by name alone, and one with
                        // arguments as name plus Arrays.toString; for example, onConnectionType
                        // with USB becomes onConnectionType[USB].
                        events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    }
                    return null;
                });
    }

    /** Waits up to 5 s until the given number of events has come and returns (and clears) them. */
    private static List<String> take(final List<String> events, final int count) throws InterruptedException {
        // Polls every 100 ms, at most 50 times, so it waits about 5 s at most. It stops early once
        // count events are there, but never fails when fewer arrive; the caller's assertion
        // decides that.
        for (int i = 0; i < 50 && events.size() < count; i++) {
            Thread.sleep(100);
        }
        // One more 100 ms pause lets events that follow the awaited ones arrive too, so a
        // comparison with an exact list also catches extra events.
        Thread.sleep(100);
        // Copying and clearing under the list's own lock, the one Collections.synchronizedList
        // uses, keeps a listener thread from adding an event between the copy and the clear, where
        // that event would be lost.
        synchronized (events) {
            final List<String> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
    }

    /** Disconnects the connected VCI and connects the named one as a tester chooses it. */
    private void choose(final String interfaceName) throws Exception {
        // Requires a connected VCI, since getConnectedStandardInterface gives null once none is
        // connected, as the state test shows.
        framework.getConnectedStandardInterface().disconnect();
        framework.getStandardInterface(interfaceName).connect();
    }

    @Test
    void detectAndListTheStandardInterfaces() throws Exception {
        framework = JobTestSupport.start("interfaces.ini");
        framework.detectInterfaces();
        // detectInterfaces yields the five VCIs of the file in order. They can be addressed by
        // name or by zero-based index, so index 3 is VCI_4, and an unknown name gives null rather
        // than an exception.
        assertEquals(List.of("VCI_1", "VCI_2", "VCI_3", "VCI_4", "VCI_5"), List.of(framework.getStandardInterfaceNames()));
        assertEquals(5, framework.getStandardInterfaces().getCount());
        final IEcuComStandardInterface vci = framework.getStandardInterface("VCI_2");
        assertEquals("VAS6154 4711", vci.getModuleName() + " " + vci.getHardwareSerialNumber());
        assertEquals("VCI_4", framework.getStandardInterfaces().getItemByIndex(3).getShortName());
        assertNull(framework.getStandardInterface("VCI_9"));
    }

    @Test
    void theVehicleConnectsTheFirstInterface() throws Exception {
        framework = JobTestSupport.start("interfaces.ini");
        // Before any project is open the call fails with 1002, and after openProject it fails with
        // 1003, so the two stages give different codes.
        assertCode(1002, () -> framework.getConnectedInterface());
        framework.openProject("Demo");
        assertCode(1003, () -> framework.getConnectedInterface());
        // Opening the vehicle connects VCI_1, the first VCI, through PDU_API_A, which is the
        // current PDU-API by default.
        framework.openVehicle("Car");
        assertEquals("PDU_API_A 1.20.42", framework.getConnectedInterface().getPDUApiSoftwareName() + " "
                                          + framework.getConnectedInterface().getPDUApiAPIVersion());
        assertEquals("VCI_1", framework.getConnectedStandardInterface().getShortName());
        assertEquals(List.of("VCI_1"), framework.getInterfaceNames());
        assertEquals(12600.0, framework.getConnectedStandardInterface().getBatteryVoltage());
        assertEquals(VciPowerState.ALL_ON, framework.getInterfaceState());
    }

    @Test
    void theStateFollowsTheBatteryAndIgnitionFeaturesOfTheVciType() throws Exception {
        framework = JobTestSupport.open("interfaces.ini", "Demo", "Car");
        // Each VCI type reports its own state: VCI_2 gives IGNITION_OFF, VCI_3
        // BATTERY_IGNITION_NOT_SUPPORTED and VCI_4 BATTERY_OFF.
        choose("VCI_2");
        assertEquals(VciPowerState.IGNITION_OFF, framework.getInterfaceState());
        choose("VCI_3");
        assertEquals(VciPowerState.BATTERY_IGNITION_NOT_SUPPORTED, framework.getInterfaceState());
        choose("VCI_4");
        assertEquals(VciPowerState.BATTERY_OFF, framework.getInterfaceState());
        // After a plain disconnect no VCI is connected, so the state falls back to DOWN.
        framework.getConnectedStandardInterface().disconnect();
        assertNull(framework.getConnectedStandardInterface());
        assertEquals(VciPowerState.DOWN, framework.getInterfaceState());
        // VCI_5 cannot be connected at all and fails with 1030, unlike the others that choose
        // connects.
        assertCode(1030, () -> framework.getStandardInterface("VCI_5").connect());
    }

    @Test
    void resetInterfaceReconnectsTheChosenInterface() throws Exception {
        framework = JobTestSupport.open("interfaces.ini", "Demo", "Car");
        choose("VCI_2");
        // resetInterface reconnects the VCI the tester chose rather than the first one, so VCI_2
        // and its IGNITION_OFF state come back.
        assertTrue(framework.resetInterface());
        assertEquals("VCI_2", framework.getConnectedStandardInterface().getShortName());
        assertEquals(VciPowerState.IGNITION_OFF, framework.getInterfaceState());
    }

    @Test
    void withoutInterfaceNothingConnectsAndResetFails() throws Exception {
        framework = JobTestSupport.start("interfaces-none.ini");
        // With interfaces-none.ini no PDU-API is listed, and resetInterface returns false instead
        // of throwing.
        assertEquals(List.of(), framework.getAvailablePduApis());
        assertFalse(framework.resetInterface());
        assertNull(framework.getConnectedStandardInterface());
        assertEquals(VciPowerState.DOWN, framework.getInterfaceState());
        framework.openProject("Demo");
        // openVehicle fails without a VCI, and the framework stays in PROJECT_OPENED, so a failed
        // vehicle open does not advance the state.
        assertThrows(EcuComException.class, () -> framework.openVehicle("Car"));
        assertEquals(EcuComFrameworkStates.PROJECT_OPENED, framework.getEcuComFrameworkState());
    }

    @Test
    void pduApiSelection() throws Exception {
        framework = JobTestSupport.start("interfaces.ini");
        // PDU_API_A is current by default. setCurrentPduApi returns true for a known name and
        // false for an unknown one, which leaves the current choice unchanged.
        assertEquals(List.of("PDU_API_A", "PDU_API_B"), framework.getAvailablePduApis());
        assertEquals("PDU_API_A", framework.getCurrentPduApi());
        assertTrue(framework.setCurrentPduApi("PDU_API_B"));
        assertFalse(framework.setCurrentPduApi("PDU_API_X"));
        assertEquals("PDU_API_B", framework.getCurrentPduApi());
        // the vehicle identification goes through the interfaces of that PDU-API
        framework.detectInterfaces("None", "", "DoIP-Vehicle", "1000", null);
        // The DoIP entity is appended after the five VCIs, at index 5.
        assertEquals("DOIP_1", framework.getStandardInterfaceNames()[5]);
        framework.openProject("Demo");
        // Once a project is open the PDU-API can no longer be changed (error 1003), and the
        // vehicle then opens on VCI_2, the VCI of PDU_API_B chosen above.
        assertCode(1003, () -> framework.setCurrentPduApi("PDU_API_A"));
        framework.openVehicle("Car");
        assertEquals("VCI_2", framework.getConnectedStandardInterface().getShortName());
    }

    @Test
    void theVciTellsItsIdentityAndResets() throws Exception {
        framework = JobTestSupport.open("interfaces.ini", "Demo", "Car");
        final EcuComStandardInterface vci = (EcuComStandardInterface) framework.getConnectedStandardInterface();
        assertEquals("FW_5054 3.1.7 HW_5054 2.0.0 Vendor A", vci.getFirmwareName() + " " + vci.getFirmwareVersion() + " "
                     + vci.getHardwareName() + " " + vci.getHardwareVersion() + " " + vci.getVendorName());
        // reset on the VCI itself leaves it connected, unlike disconnect.
        vci.reset();
        assertTrue(vci.isConnected());
    }

    @Test
    void theProgrammingVoltageIsSwitchedAndReadBack() throws Exception {
        framework = JobTestSupport.open("interfaces.ini", "Demo", "Car");
        // Switching the programming voltage on returns true, and the VCI then reads back 12.0.
        assertTrue(framework.getConnectedInterface().setProgrammingVoltage(true));
        assertEquals(12.0, ((EcuComStandardInterface) framework.getConnectedStandardInterface()).getProgrammingVoltage());
    }

    /** Opens the vehicle on the VCI of PDU_API_B, the WLAN one with the DoIP entity behind it. */
    private EcuComStandardInterface openOnTheWlanVci() throws Exception {
        framework = JobTestSupport.start("interfaces.ini");
        // Must come before openProject, because afterwards the change fails with 1003, as
        // pduApiSelection shows.
        framework.setCurrentPduApi("PDU_API_B");
        framework.openProject("Demo");
        framework.openVehicle("Car");
        return (EcuComStandardInterface) framework.getConnectedStandardInterface();
    }

    @Test
    void theWlanIoControlsAnswerFromTheVehicleFile() throws Exception {
        final EcuComStandardInterface vci = openOnTheWlanVci();
        assertEquals(ConnectionTypes.WLAN, vci.getConnectionType());
        // The WLAN VCI answers its I/O controls with the values of the vehicle file: quality -60,
        // a fixed certificate expiry, 0 from both mode switches and five control names.
        assertEquals(-60, vci.getWlanConnectionQuality());
        assertEquals(new GregorianCalendar(2030, 11, 31), vci.getCertExpire());
        assertEquals(List.of(0, 0), List.of(vci.activateAccessPointMode(), vci.activateInfrastructureMode()));
        assertEquals(5, vci.getIOControlNames().length);
    }

    @Test
    void doIpDetectionGivesTheEntitiesBehindTheVci() throws Exception {
        final IEcuComStandardInterface vci = openOnTheWlanVci();
        // Uses the same detection arguments as the detectInterfaces call in pduApiSelection;
        // exactly one DoIP entity is found behind this VCI.
        final List<IEcuComStandardInterface> found = vci.getDoIpInterfaces("None", "", "DoIP-Vehicle", "1000", null);
        assertEquals(1, found.size());
        final EcuComStandardInterface doIp = (EcuComStandardInterface) found.get(0);
        // The entity carries its parent's serial number 4711, the same as VCI_2's hardware serial,
        // with at most 4 sockets, 1 established and clamp state 1.
        assertEquals("DOIP_1 4711 4/1 1", doIp.getShortName() + " " + doIp.getSerialNumberForParentOfDoIpInterface() + " "
                     + doIp.getMaxNumberOfSockets() + "/" + doIp.getCurrentlyEstablishedSockets() + " " + doIp.getClampState());
    }

    @Test
    void theListenerGetsTheEventsOfEachStateChange() throws Exception {
        framework = JobTestSupport.start("interfaces.ini");
        // A synchronized list, because the listener is called from the framework's own thread
        // while take reads and clears it.
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        framework.setInterfaceEventListener(recorder(events));
        // Connecting reports five events in this order: interface up, battery on, ignition on, USB
        // connection type and WLAN quality 999.
        final List<String> up = List.of("onInterfaceUp", "onBatteryOn", "onIgnitionOn", "onConnectionType[USB]",
                                        "onWLANConnectionQuality[999]");
        framework.openProject("Demo");
        framework.openVehicle("Car");
        assertEquals(up, take(events, 5));
        assertTrue(framework.resetInterface());
        // the final check after disconnecting runs on its own: it may still see the VCI reconnected
        final List<String> reset = take(events, 5);
        // The reset's list may begin with down events before the reconnect, so only its last five
        // entries are required to match the connect sequence.
        assertEquals(up, reset.subList(reset.size() - 5, reset.size()));
        framework.closeVehicle();
        // Closing the vehicle reports only interface down and an UNKNOWN connection type, with no
        // battery or ignition events.
        assertEquals(List.of("onInterfaceDown", "onConnectionType[UNKNOWN]"), take(events, 2));
    }

    @Test
    void theEventConfigChoosesWhenTheInterfaceIsChecked() throws Exception {
        framework = JobTestSupport.start("interfaces.ini");
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final IEcuComInterfaceEventListener listener = recorder(events);
        framework.setInterfaceEventListener(listener);
        assertSame(listener, framework.getEcuComInterfaceEventListener());
        final IEcuComInterfaceEventConfig config = framework.getInterfaceEventConfig();
        // A negative cycle time selects OnDemand mode, so opening the vehicle sends no events.
        assertEquals(IEcuComInterfaceEventConfig.InterfaceEventMode.OnDemand, config.setStateCheckCycleTime(-1));
        framework.openProject("Demo");
        framework.openVehicle("Car");
        // Here take waits its full 5 s, since no event comes at all.
        assertEquals(List.of(), take(events, 1));
        // A cycle of 200 switches to Timed mode, after which the next check sends the full connect
        // sequence. The false argument turns off logging of connection type and quality, yet those
        // events are still delivered.
        config.setInterfaceEventConfig(200, false);
        assertEquals(IEcuComInterfaceEventConfig.InterfaceEventMode.Timed, config.getInterfaceEventMode());
        assertEquals(200, config.getStateCheckCycleTime());
        assertFalse(config.shouldLogConnectionTypeAndQuality());
        assertEquals(List.of("onInterfaceUp", "onBatteryOn", "onIgnitionOn", "onConnectionType[USB]",
                             "onWLANConnectionQuality[999]"), take(events, 5));
    }
}
