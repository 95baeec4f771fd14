package de.daldazo.smardlang.corpext.ecucom.framework.events;

/**
 * Aufforderung, die Zuendung aus- und wieder einzuschalten.
 */
public interface IEcuComExtendedIgnitionToggleEvent {

    /**
     * @return true, sobald die Zuendung aus- und wieder eingeschaltet wurde
     */
    boolean isIgnitionToggled();

    /**
     * Meldet, dass die Zuendung aus- und wieder eingeschaltet wurde.
     */
    void setIgnitionToggled();
}
