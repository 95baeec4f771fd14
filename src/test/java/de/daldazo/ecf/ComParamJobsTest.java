/*
 * Checks three layers of communication parameters on one KWP2000 link: the defaults, the values
 * configured through the set and reset calls, and the values the link reports while open. Each
 * test gets its own framework on the Car vehicle from the @BeforeEach method, and the @AfterEach
 * method closes it again. Current values are read only inside JobTestSupport.run, because outside
 * it the same calls fail with a state code.
 */
package de.daldazo.ecf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The communication parameter jobs of the framework on the links of vehicles/comparams.ini: the
 * defaults of a link, the values set for it and those of the open link.
 */
class ComParamJobsTest {

    /**
     * Every test but the tester present one works on this engine link, whose name ends in the
     * KWP2000CAN20 protocol extension.
     */
    private static final String ENGINE = "LL_EnginContrModul1KWP2000CAN20";

    private EcuComFramework framework;

    @BeforeEach
    void open() throws Exception {
        framework = JobTestSupport.open("comparams.ini", "Demo", "Car");
    }

    @AfterEach
    void close() {
        JobTestSupport.close(framework);
    }

    /**
     * Expects the call to throw an EcuComException and compares its framework error code, so any
     * other exception, or none, fails the test.
     */
    private static void assertCode(final int code, final Executable call) {
        assertEquals(code, assertThrows(EcuComException.class, call).getEcfErrorCode());
    }

    /** The comparams of the engine's link while a scheduler job has it open. */
    private Map<String, String> comParamsOfTheOpenLink() {
        // The lambda reads while the link is open, checks that the single and map getters agree on
        // CP_P2Max, and returns the whole map to the caller.
        return JobTestSupport.run(framework, ENGINE, ctx -> {
            assertEquals(framework.getComParams(ENGINE).get("CP_P2Max"), framework.getComParam(ENGINE, "CP_P2Max"));
            return framework.getComParams(ENGINE);
        });
    }

    @Test
    void theDefaultsAreThoseOfTheLink() {
        assertEquals("50", framework.getComParamDefault(ENGINE, "CP_P2Max"));
        // The defaults hold all four parameters of the link, including the two tester present
        // entries that no test sets.
        assertEquals(Map.of("CP_Baudrate", "500000", "CP_P2Max", "50", "CP_TesterPresentMessage", "3E 00",
                            "CP_TesterPresentHandling", "Enabled"),
                     framework.getComParamsDefault(ENGINE));
    }

    @Test
    void valuesSetApplyWhenTheLinkOpens() throws Exception {
        framework.setComParam(ENGINE, "CP_P2Max", "70");
        // setComParams adds to the values already set instead of replacing them, so the config
        // holds CP_P2Max from the call before plus the two new keys.
        framework.setComParams(ENGINE, Map.of("CP_Baudrate", "250000", "CP_TesterPresentMessage", "3E80"));
        assertEquals("70", framework.getComParamConfig(ENGINE, "CP_P2Max"));
        assertEquals(Map.of("CP_P2Max", "70", "CP_Baudrate", "250000", "CP_TesterPresentMessage", "3E80"),
                     framework.getComParamsConfig(ENGINE));
        // The open link reports the defaults overlaid with the configured values, and the tester
        // present bytes come back spaced: 3E80 was set, 3E 80 is read.
        assertEquals(Map.of("CP_Baudrate", "250000", "CP_P2Max", "70", "CP_TesterPresentMessage", "3E 80",
                            "CP_TesterPresentHandling", "Enabled"),
                     comParamsOfTheOpenLink());
    }

    @Test
    void resetValuesGiveTheDefaultsAgain() throws Exception {
        framework.setComParams(ENGINE, Map.of("CP_P2Max", "70", "CP_Baudrate", "250000"));
        // Resetting one key leaves the others, so only CP_Baudrate stays configured and the open
        // link falls back to the default 50 for CP_P2Max.
        framework.resetComParam(ENGINE, "CP_P2Max");
        assertEquals(Map.of("CP_Baudrate", "250000"), framework.getComParamsConfig(ENGINE));
        assertEquals("50", comParamsOfTheOpenLink().get("CP_P2Max"));
        framework.resetComParams(ENGINE);
        assertEquals(Map.of(), framework.getComParamsConfig(ENGINE));
        framework.setComParam(ENGINE, "CP_P2Max", "70");
        // This resets a value set after resetComParams, and the single getter then returns null
        // rather than throwing.
        framework.resetAllComParams();
        assertNull(framework.getComParamConfig(ENGINE, "CP_P2Max"));
    }

    @Test
    void unknownLinksAndComParamsAndWrongValuesAreRefused() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> framework.getComParamDefault("LL_NoLink", "CP_P2Max"));
        assertThrows(IllegalArgumentException.class, () -> framework.getComParamDefault(ENGINE, "CP_NoComParam"));
        assertThrows(IllegalArgumentException.class, () -> framework.setComParam("LL_NoLink", "CP_P2Max", "70"));
        assertThrows(IllegalArgumentException.class, () -> framework.setComParam(ENGINE, "CP_NoComParam", "70"));
        assertThrows(IllegalArgumentException.class, () -> framework.setComParam(ENGINE, "CP_P2Max", "seventy"));
        // A map with one bad value is refused as a whole, so its valid CP_Baudrate entry is not
        // stored either, as the empty config shows.
        assertThrows(IllegalArgumentException.class,
                     () -> framework.setComParams(ENGINE, Map.of("CP_Baudrate", "250000", "CP_P2Max", "seventy")));
        assertEquals(Map.of(), framework.getComParamsConfig(ENGINE));
    }

    @Test
    void aNumberOutsideTheRangeOfTheComParamsTypeIsRefused() {
        // CP_P2Max takes numbers, but -1 lies below its type's range, so it is refused like a
        // non-number and nothing is stored.
        assertThrows(IllegalArgumentException.class, () -> framework.setComParam(ENGINE, "CP_P2Max", "-1"));
        assertEquals(Map.of(), framework.getComParamsConfig(ENGINE));
    }

    @Test
    void theCommonTesterPresentHandlerIsSetOnTheUdsLinksOfTheNextVehicle() throws Exception {
        // The handler flag is set while no vehicle is open and shows only on the vehicle opened
        // afterwards, as grouping value 1 on its UDS link.
        framework.closeVehicle();
        framework.setCommonTesterPresentHandlerActive(true);
        framework.openVehicle("Car");
        assertEquals("1", JobTestSupport.run(framework, "LL_GatewUDS",
                ctx -> framework.getComParams("LL_GatewUDS").get("CPM_VW_TesterPresentGrouping")));
    }

    @Test
    void currentValuesNeedTheOpenLink() throws Exception {
        // Outside a run the link is not open, so the current value fails with 1004; inside a run
        // on the engine link, reading another link fails with 2004.
        assertCode(1004, () -> framework.getComParam(ENGINE, "CP_P2Max"));
        assertEquals(Integer.valueOf(2004), JobTestSupport.run(framework, ENGINE, ctx ->
                assertThrows(EcuComException.class, () -> framework.getComParams("LL_GatewUDS")).getEcfErrorCode()));
        // With the vehicle closed, even defaults and setting a value fail with 1003.
        framework.closeVehicle();
        assertCode(1003, () -> framework.getComParamsDefault(ENGINE));
        assertCode(1003, () -> framework.setComParam(ENGINE, "CP_P2Max", "70"));
    }
}
