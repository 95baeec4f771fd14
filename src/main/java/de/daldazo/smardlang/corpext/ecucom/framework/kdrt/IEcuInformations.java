package de.daldazo.smardlang.corpext.ecucom.framework.kdrt;

import java.util.List;

/**
 * Die Steuergeraete-Informationen (5-Baud-Tabelle).
 */
public interface IEcuInformations {

    /**
     * @return alle Eintraege
     */
    List<IEcuInformation> getEcuList();

    /**
     * @param llName Name des LogicalLinks, z.B. <code>LL_...</code>
     * @return der Eintrag zum Steuergeraet des LogicalLinks, null wenn es keinen gibt
     */
    IEcuInformation getEcuInformationByLLName(String llName);
}
