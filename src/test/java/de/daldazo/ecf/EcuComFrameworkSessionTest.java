/*
 * Tests the framework's life cycle: construction against a vehicle file named by a system
 * property, opening and closing projects and vehicles, the state after each step, and the error
 * codes of calls made in the wrong state or with bad names. Each test that builds a framework
 * stores it in the field, so the @AfterEach method can release the MCD system and assert that the
 * release succeeded.
 */
package de.daldazo.ecf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.daldazo.smardlang.corpext.ecucom.framework.EcuComFrameworkStates;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComArgumentException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComNoValidMcdServerFoundException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start and session of the framework on the MCD stand-in with the vehicle file vehicles/session.ini.
 */
class EcuComFrameworkSessionTest {

    /**
     * Stays null when construction fails, and the release then skips it.
     */
    private EcuComFramework framework;

    /** Sets the vehicle file of the stand-in and starts the framework on it. */
    static EcuComFramework start(final String vehicleFile) throws Exception {
        // The property must be set before the constructor runs, because construction already needs
        // the file: the last test shows that a path to no file makes it throw.
        System.setProperty("mcd.vehicle.file",
                           Paths.get(EcuComFrameworkSessionTest.class.getResource("/vehicles/" + vehicleFile).toURI()).toString());
        return new EcuComFramework();
    }

    private static void assertCode(final int code, final Executable call) {
        assertEquals(code, assertThrows(EcuComException.class, call).getEcfErrorCode());
    }

    @AfterEach
    void release() {
        if (framework != null) {
            assertTrue(framework.releaseMCDSystem());
        }
    }

    @Test
    void constructionReadsTheProjectsAndEndsInState1() throws Exception {
        framework = start("session.ini");
        // Construction alone reaches INITIALIZED, and the project names are listed without opening
        // any project.
        assertEquals(EcuComFrameworkStates.INITIALIZED, framework.getEcuComFrameworkState());
        assertEquals(List.of("ProjectA", "ProjectB"), framework.getProjectShortNames());
    }

    @Test
    void versionsOfFrameworkServerAndProject() throws Exception {
        framework = start("session.ini");
        assertEquals("0.0.0", framework.getEcuComFrameworkVersion());
        assertEquals("3.0.0", framework.getMcdVersion());
        assertEquals("1.0.0", framework.getMcdVendorVersion());
        // The version can be asked by project name in INITIALIZED, while the same call fails with
        // 1003 once a project is open; after openProject the form without an argument gives the
        // open project's version.
        assertEquals("2.1.0", framework.getProjectVersion("ProjectA"));
        assertEquals(EcuComFrameworkStates.INITIALIZED, framework.getEcuComFrameworkState());
        framework.openProject("ProjectB");
        assertEquals("0.0.0", framework.getProjectVersion());
    }

    @Test
    void openAndCloseProjectAndVehicle() throws Exception {
        framework = start("session.ini");
        framework.openProject("ProjectA");
        assertEquals(EcuComFrameworkStates.PROJECT_OPENED, framework.getEcuComFrameworkState());
        assertEquals(List.of("VehicleA1", "VehicleA2"), framework.getVehicleShortNames());
        framework.openVehicle("VehicleA1");
        assertEquals(EcuComFrameworkStates.VEHICLE_OPENED, framework.getEcuComFrameworkState());
        // Each close steps back one state; after closeProject the vehicle list is empty, and
        // opening another project lists only that project's vehicles.
        framework.closeVehicle();
        assertEquals(EcuComFrameworkStates.PROJECT_OPENED, framework.getEcuComFrameworkState());
        framework.closeProject();
        assertEquals(EcuComFrameworkStates.INITIALIZED, framework.getEcuComFrameworkState());
        assertEquals(List.of(), framework.getVehicleShortNames());
        framework.openProject("ProjectB");
        assertEquals(List.of("VehicleB"), framework.getVehicleShortNames());
    }

    @Test
    void logicalLinkNamesAndEcuNames() throws Exception {
        framework = start("session.ini");
        framework.openProject("ProjectA");
        // With a project open but no vehicle, the list without an argument is empty, while the
        // overload taking a vehicle name lists that vehicle's links without opening it.
        assertEquals(List.of(), framework.getLogicalLinkShortNames());
        assertEquals(List.of("LL_GatewUDS"), framework.getLogicalLinkShortNames("VehicleA2"));
        framework.openVehicle("VehicleA1");
        assertEquals(List.of("LL_EnginContrModul1KWP2000CAN20", "LL_AirbaKWP1281KLINE", "LL_GatewUDS", "LL_AllUDSSyste"),
                     framework.getLogicalLinkShortNames());
        // Of the four links in the full list, only LL_AllUDSSyste counts as functional.
        assertEquals(List.of("LL_AllUDSSyste"), framework.getFunctionalLogicalLinkShortNames());
        // The expected ECU name is the link name without the LL_ prefix and the protocol
        // extension; a name lacking both, like PR_ISO11898RAW, comes back unchanged.
        assertEquals("EnginContrModul1", framework.getEcuNameFromLogicalLink("LL_EnginContrModul1KWP2000CAN20"));
        assertEquals("Airba", framework.getEcuNameFromLogicalLink("LL_AirbaKWP1281KLINE"));
        assertEquals("PR_ISO11898RAW", framework.getEcuNameFromLogicalLink("PR_ISO11898RAW"));
    }

    @Test
    void tearDownClosesVehicleAndProject() throws Exception {
        framework = start("session.ini");
        framework.openProject("ProjectA");
        framework.openVehicle("VehicleA1");
        // tearDown returns true and drops from VEHICLE_OPENED to INITIALIZED in one call, after
        // which a project and another vehicle open again.
        assertTrue(framework.tearDown());
        assertEquals(EcuComFrameworkStates.INITIALIZED, framework.getEcuComFrameworkState());
        framework.openProject("ProjectA");
        framework.openVehicle("VehicleA2");
        assertEquals(EcuComFrameworkStates.VEHICLE_OPENED, framework.getEcuComFrameworkState());
    }

    @Test
    void callsInTheWrongStateFailWithTheCodeOfTheState() throws Exception {
        framework = start("session.ini");
        // The code follows the state the framework is in: 1002 in INITIALIZED, 1003 in
        // PROJECT_OPENED and 1004 in VEHICLE_OPENED; createScheduler without a vehicle gives 1015
        // instead.
        assertCode(1002, () -> framework.openVehicle("VehicleA1"));
        assertCode(1002, () -> framework.closeProject());
        assertCode(1002, () -> framework.closeVehicle());
        assertCode(1015, () -> framework.createScheduler(framework));
        framework.openProject("ProjectA");
        assertCode(1003, () -> framework.openProject("ProjectA"));
        assertCode(1003, () -> framework.closeVehicle());
        assertCode(1003, () -> framework.getProjectVersion("ProjectA"));
        framework.openVehicle("VehicleA1");
        assertCode(1004, () -> framework.closeProject());
        assertCode(1004, () -> framework.getLogicalLinkShortNames("VehicleA1"));
    }

    @Test
    void unknownOrEmptyNamesFail() throws Exception {
        framework = start("session.ini");
        // Unknown names fail with server codes, 3003 for a project and 3005 for a vehicle of
        // another project, while empty or null names fail with argument code 1001; neither changes
        // the state.
        assertEquals(3003, assertThrows(EcuComMcdException.class, () -> framework.openProject("NoProject")).getEcfErrorCode());
        assertEquals(1001, assertThrows(EcuComArgumentException.class, () -> framework.openProject("")).getEcfErrorCode());
        assertEquals(EcuComFrameworkStates.INITIALIZED, framework.getEcuComFrameworkState());
        framework.openProject("ProjectA");
        assertCode(3005, () -> framework.openVehicle("VehicleB"));
        assertCode(1001, () -> framework.openVehicle(null));
        assertEquals(EcuComFrameworkStates.PROJECT_OPENED, framework.getEcuComFrameworkState());
    }

    @Test
    void lastErrorIsThatOfTheLastListQuery() throws Exception {
        framework = start("session.ini");
        assertNull(framework.getLastError());
        framework.openProject("ProjectA");
        // A list query on an unknown vehicle returns an empty list and records an error instead of
        // throwing, and the next successful query clears that error again.
        assertEquals(List.of(), framework.getLogicalLinkShortNames("NoVehicle"));
        assertTrue(framework.isErrorOccurred());
        assertNotNull(framework.getLastError());
        framework.getVehicleShortNames();
        assertFalse(framework.isErrorOccurred());
        assertNull(framework.getLastError());
    }

    @Test
    void additionalFlashDataFilesAreThoseOfTheFolderForAVariantOfTheProject(@TempDir final Path folder) throws Exception {
        // Of the three files, only the two with flash data extensions are expected, the second one
        // in upper case.
        for (String name : new String[] {"a.odx", "b.FRF", "c.txt"}) {
            Files.createFile(folder.resolve(name));
        }
        framework = start("session.ini");
        framework.openProject("ProjectA");
        final List<String> files = List.of(folder.resolve("a.odx").toString(), folder.resolve("b.FRF").toString());
        for (String variant : new String[] {"BV_GatewUDS", "EV_GatewMQB"}) {
            // Both a base variant and an ECU variant give the same files, sorted first so that the
            // order of the result does not matter.
            assertEquals(files, framework.getAdditionalFlashDataFiles(folder.toString(), variant).stream().sorted()
                    .collect(Collectors.toList()));
        }
        // a functional group is no variant
        assertEquals(List.of(), framework.getAdditionalFlashDataFiles(folder.toString(), "LL_AllUDSSyste"));
    }

    @Test
    void withoutVehicleFileNoServerIsFound() {
        // A path to no file leaves the framework without a server, so the constructor throws and
        // the field stays null for the release.
        System.setProperty("mcd.vehicle.file", "no/such/vehicle.ini");
        assertThrows(EcuComNoValidMcdServerFoundException.class, EcuComFramework::new);
    }
}
