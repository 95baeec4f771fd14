package de.daldazo.smardlang.corpext.ecucom.framework;

import de.daldazo.smardlang.corpext.ecucom.framework.events.IEcuComInterfaceEventConfig;
import de.daldazo.smardlang.corpext.ecucom.framework.kdrt.IEcuInformations;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Schnittstelle des EcuComFrameworks zum Tester.
 */
public interface IEcuComFramework {

    /**
     * @return der aktuelle Zustand, siehe {@link EcuComFrameworkStates}
     */
    int getEcuComFrameworkState();

    /**
     * @return die Namen aller LogicalLinks des geoeffneten Fahrzeugs; bei einem Fehler eine leere Liste
     */
    @Nonnull
    List<String> getLogicalLinkShortNames();

    /**
     * @return der Steuergeraetename aus dem Namen des LogicalLinks
     */
    String getEcuNameFromLogicalLink(String logicalLinkName);

    /**
     * @return die Steuergeraete-Informationen (5-Baud-Tabelle)
     */
    IEcuInformations getEcuInformations();

    /**
     * @return die Konfiguration der Interface-Events
     */
    IEcuComInterfaceEventConfig getInterfaceEventConfig();
}
