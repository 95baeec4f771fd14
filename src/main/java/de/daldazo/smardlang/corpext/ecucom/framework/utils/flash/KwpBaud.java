package de.daldazo.smardlang.corpext.ecucom.framework.utils.flash;

/**
 * Ein Eintrag der Baudratentabelle einer SGO-Flashdatei. Unveraenderlich.
 */
public final class KwpBaud {

    /** Baudraten-ID des Steuergeraets */
    private final int ecuBaudrateId;

    /** Baudrate des Testers als Text */
    private final String testerBaudrate;

    /** Baudrate des Testers als Zahl */
    private final Integer testerBaudrateValue;

    public KwpBaud(final int ecuBaudrateId, final String testerBaudrate, final Integer testerBaudrateValue) {
        this.ecuBaudrateId = ecuBaudrateId;
        this.testerBaudrate = testerBaudrate;
        this.testerBaudrateValue = testerBaudrateValue;
    }

    public int getEcuBaudrateId() {
        return ecuBaudrateId;
    }

    public String getTesterBaudrate() {
        return testerBaudrate;
    }

    public Integer getTesterBaudrateValue() {
        return testerBaudrateValue;
    }
}
