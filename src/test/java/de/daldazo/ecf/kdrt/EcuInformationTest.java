/*
 * Checks the ECU information that the framework builds from the KDRT 5-baud tables and the
 * translated texts of its text IDs, using kdrt.ini. Each test opens its own framework, resets the
 * 5-baud tables and closes the framework in a finally block. The first test compares the table's
 * ECU list and the long and translated names of the physical links. The second checks that links
 * with no table entry fail with code 3047 and that unknown languages or text IDs give null.
 */
package de.daldazo.ecf.kdrt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.ecf.JobTestSupport;
import de.daldazo.ecf.kdrt.translations.KDRTTranslations;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The ECU information of the KDRT 5-baud tables and their translations, for the logical links of
 * a vehicle (vehicles/kdrt.ini).
 */
class EcuInformationTest {

    @Test
    void theEcusOfTheTablesAndOfTheVehiclesLinksWithTheirTranslatedNames() throws Exception {
        final EcuComFramework f = JobTestSupport.open("kdrt.ini", "Demo", "Car");
        try {
            f.reset5BaudTables();
            // "%02X" prints the address as two upper-case hex digits, so 0x15 becomes "15" and 1
            // becomes "01". The list keeps the table's order, and it includes EnginElectGroup,
            // which has no name in the list below.
            assertEquals(List.of("01 MOT01 ECU_01 EnginContrModul1", "15 AIR01 ECU_15 Airba", "19 GAT01 ECU_19 Gatew",
                                 "11 MOV01 ECU_11 EnginElectGroup"),
                         f.getEcuInformations().getEcuList().stream()
                                 .map(e -> String.format("%02X %s %s %s", e.getFiveBaudAddress(), e.getGroupFilename(),
                                                         e.getTextid(), e.getShortName()))
                                 .collect(Collectors.toList()));
            final List<String> names = new ArrayList<>();
            for (String link : f.getLogicalLinkShortNames()) {
                // Functional links are skipped because getEcuInformation throws code 3047 for a
                // functional group, as the next test shows.
                if (!f.getFunctionalLogicalLinkShortNames().contains(link)) {
                    final IEcuInformation ecu = f.getEcuInformation(link);
                    // Each entry is long name, German text and English text of the same text ID.
                    names.add(ecu.getLongName() + " / " + KDRTTranslations.getTextForId("de", ecu.getTextid()) + " / "
                              + KDRTTranslations.getTextForId("en", ecu.getTextid()));
                }
            }
            assertEquals(List.of("Engine control module 1 / Motorsteuergeraet 1 / Engine control module 1",
                                 "Airbag / Airbag / Airbag", "Gateway / Gateway / Gateway"), names);
        } finally {
            JobTestSupport.close(f);
        }
    }

    @Test
    void linksWithoutAnEcuOfTheTablesAndUnknownTextsGiveNothing() throws Exception {
        final EcuComFramework f = JobTestSupport.open("kdrt.ini", "Demo", "Car");
        try {
            f.reset5BaudTables();
            // functional group, unknown ECU, no protocol ending, no link name
            for (String link : new String[] {"LL_AllUDSSyste", "LL_BrakeUDS", "LL_Gatew", null}) {
                try {
                    f.getEcuInformation(link);
                    // Reached only if no exception was thrown; comparing the link name with "code
                    // 3047" then fails the test and names the link.
                    assertEquals("code 3047", link);
                } catch (EcuComException e) {
                    assertEquals(3047, e.getEcfErrorCode());
                }
            }
            // An unknown language and an unknown text ID both give null rather than an exception.
            assertNull(KDRTTranslations.getTextForId("fr", "ECU_19"));
            assertNull(KDRTTranslations.getTextForId("de", "ECU_99"));
        } finally {
            JobTestSupport.close(f);
        }
    }
}
