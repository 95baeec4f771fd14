/*
 * Getters of one ECU information table entry: its five-baud address, group file name, text ID,
 * short and long names, and two flags.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.kdrt;

/**
 * Ein Eintrag der Steuergeraete-Informationen (5-Baud-Tabelle).
 */
public interface IEcuInformation {

    int getFiveBaudAddress();

    String getGroupFilename();

    String getTextid();

    String getShortName();

    String getLongName();

    boolean getUseSgbdParams();

    boolean getUseBaseVariant();
}
