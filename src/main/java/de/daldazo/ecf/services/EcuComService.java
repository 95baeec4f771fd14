package de.daldazo.ecf.services;

import de.daldazo.ecf.Common;
import de.daldazo.framework.interfaces.IEcuComStandardInterfaceIntern;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basis-Klasse, von der alle ODX-…Service-Klassen abgeleitet werden koennen
 */

public class EcuComService extends AbstractEcuComDiagService implements IEcuComService {
    private static final Log log = LogFactory.getLog( EcuComService.class );
    /**
     * Cached after the first successful lookup. While it is null, the lookup is retried on every
     * call. Volatile makes a value stored by one thread visible to others.
     */
    private volatile IEcuComStandardInterfaceIntern ecfInterface = null;


    /**
     * Konstruktor, mit dem festgelegt wird, welches logicalLink-Exemplar der ECF-Softwareschicht
     * automatisch beim Instanzieren dem der neuen Service-Exemplar-Instanz
     * zugeordnet wird. So wird sicher gestellt, dass nur Dienst-Exemplare auf MCD-Dienste
     * zugreifen, deren verantwortliches logicalLink online ist.
     *
     * @param logicalLink ECF-logicalLink-Instanz fuer das der zu erzeugende
     *                    Dienst instanziert werden soll
     * @throws EcuComException bei Fehlern waehrend der Initialisierung
     */
    public EcuComService( final IAbstractEcuComDiagLogicalLink logicalLink ) throws EcuComException {
        super( logicalLink );
    }


    /**
     * Methode zum Pruefen des Status des logicalLinks, sowie der
     * Fahrzeug-Spannung
     *
     * @return Status, in wieweit die Bedingungen zur Dienstausfuehrung eingehalten werden
     */
    protected final boolean validateConnection() {
        /* Ist ConnectedInterface nicht vorhanden und ist somit null, so wird versucht diese
        explizit zu ermitteln und im darauffolgenden Durchlauf zu verwenden */
        if ( ecfInterface == null ) {
            try {
                // A failed lookup is only logged. The check then goes on without the battery test.
                ecfInterface = getMcdServer().getConnectedInterface();
                if ( ecfInterface == null ) {
                    log.error( "No Interface-Informations available" );
                }
            }
            catch ( final EcuComException ex ) {
                log.error( "ECF-Laufzeitfehler (Exception) erkannt: " + ex.getMessage() );
                log.error( "Code = <" + ex.getEcfErrorCode() + "> Beschreibung = <"
                                   + ex.getEcfErrorCodeDescription() + ">" );
                log.error( "No Interface-Informations available" );
            }
        }

        // Bei gewuenschter Ueberpruefung der Batteriespannung anhand des ECF Common Properties,
        // wird Ueberpruefung bei Spannungsuntergrenze vorgenommen
        if ( ecfInterface != null ) {
            // Voltage is tested only when an interface is known and the property is enabled. The
            // battery result takes precedence, so 500 is set before the online check can set 501.
            if ( Common.getCheckBattery() ) {
                // Pruefe die aktuelle Spannung
                if ( ecfInterface.getBatteryVoltageIntern().isOffOrError() ) {
                    // Setze statuscode
                    setServiceStatusCode( 500 );
                    // Dienst darf nicht ausgefuehrt werden
                    return false;
                }
            }
        }

        // Abfrage des Online-Zustandes des Logicalkinks
        if ( !getParentLogicalLink().isCommunicating() ) {
            // The online check always runs when the battery test passed or was skipped.
            if ( CommonMcd.isLogEcuRequests() ) {
                log.error( "LogicalLink ist Offline" );
            }

            // Set Statuscode
            setServiceStatusCode( 501 );
            // Dienst darf nicht ausgefuehrt werden
            return false;
        }

        // On success the status code is left unchanged.
        return true;
    }
}
