/*
 * Gives each progress step of flash and data record jobs a fixed int id and a German display text;
 * the ids run 0 to 19 in declaration order, with UNDEFINED as 0, and getId and getText return only
 * the stored values.
 */
package de.daldazo.smardlang.corpext.ecucom.framework.events;

import javax.annotation.Nonnull;

/**
 * Texte und Text-IDs der Fortschritts-Events von Flash- und Datensatz-Jobs.
 */
public enum EcuComEventTextIDs {

    UNDEFINED(0, ""),
    TOGGLE_IGNITION(1, "Zuendung aus- und wieder einschalten"),
    JOB_CANCELED_BY_USER(2, "Job vom Benutzer abgebrochen"),
    READ_FLASH_FILE(3, "Flashdatei lesen"),
    READ_INFOS_BEFORE_FLASHING(4, "Informationen vor dem Flashen lesen"),
    CHECK_PROGRAMMING_PRECONDITIONS(5, "Programmiervoraussetzungen pruefen"),
    PREPARE_FOR_FLASHING(6, "Flashen vorbereiten"),
    ACCESS_TIMINGS(7, "Timing-Parameter lesen"),
    SWITCH_FROM_CAN_TO_K(8, "Wechsel von CAN auf K-Leitung"),
    REOPEN(9, "Verbindung neu aufbauen"),
    START_DIAG_SESSION(10, "Diagnosesitzung starten"),
    SECURITY_ACCESS(11, "Zugriffsberechtigung"),
    SLEEPING_TBOOT(12, "Warten auf den Bootloader"),
    ERASE_FLASH_PREP(13, "Loeschen des Flashspeichers vorbereiten"),
    ERASE_FLASH(14, "Flashspeicher loeschen"),
    RQ_DOWNLOAD(15, "Download anfordern"),
    WRITE_DATA(16, "Daten schreiben"),
    TRANSFER_EXIT(17, "Datenuebertragung beenden"),
    CALCULATE_CHECKSUM(18, "Pruefsumme berechnen"),
    CHECK_CHECKSUM(19, "Pruefsumme pruefen");

    /**
     * Stored apart from ordinal(): the two match now, but reordering or inserting constants would
     * shift ordinal() and leave this id unchanged, so code that maps ids should use getId.
     */
    private final int id;

    @Nonnull
    private final String text;

    EcuComEventTextIDs(final int id, @Nonnull final String text) {
        this.id = id;
        this.text = text;
    }

    /**
     * @return die Text-ID
     */
    public int getId() {
        return id;
    }

    /**
     * @return der Text
     */
    @Nonnull
    public String getText() {
        return text;
    }
}
