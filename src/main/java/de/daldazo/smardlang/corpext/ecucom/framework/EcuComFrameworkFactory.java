package de.daldazo.smardlang.corpext.ecucom.framework;

import de.daldazo.ecf.EcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComNoValidMcdServerFoundException;

import javax.annotation.Nonnull;

/**
 * Liefert die EcuComFramework-Instanz. Sie wird beim ersten Aufruf erzeugt; jeder weitere Aufruf liefert
 * dieselbe Instanz.
 */
public final class EcuComFrameworkFactory {

    /** Die Instanz, null bis zum ersten Aufruf */
    private static IEcuComFramework instance;

    private EcuComFrameworkFactory() {
    }

    /**
     * @return die EcuComFramework-Instanz
     * @throws EcuComMcdException Fehler beim Initialisieren des MCD-Servers
     * @throws EcuComNoValidMcdServerFoundException kein gueltiger MCD-Server gefunden
     */
    @Nonnull
    public static synchronized IEcuComFramework createEcuComFrameworkInstance()
            throws EcuComMcdException, EcuComNoValidMcdServerFoundException {
        if (instance == null) {
            instance = new EcuComFramework();
        }
        return instance;
    }
}
