package de.daldazo.smardlang.corpext.ecucom.framework;

import de.daldazo.ecf.Common;
import de.daldazo.ecf.EcuComFramework;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComNoValidMcdServerFoundException;

import javax.annotation.Nonnull;

/**
 * Liefert die verwendete EcuComFramework-Instanz, auch eine mit new EcuComFramework() erzeugte. Gibt es
 * noch keine, wird sie erzeugt.
 */
public final class EcuComFrameworkFactory {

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
        if (Common.getEcuComFramework() == null) {
            return new EcuComFramework();
        }
        return Common.getEcuComFramework();
    }
}
