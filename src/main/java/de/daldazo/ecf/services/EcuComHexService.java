package de.daldazo.ecf.services;

import asam.d.MCDDiagService;
import asam.d.MCDException;
import asam.d.MCDRequest;
import asam.d.MCDValue;

import de.daldazo.ecf.logicallinks.AbstractEcuComDiagLogicalLink;
import de.daldazo.ecf.runtime.EcuComDiagError;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;
import de.daldazo.smardlang.corpext.ecucom.framework.services.IEcuComHexService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Korrespondiert mit dem Servicetyp 'ODX-Hex'. Mit ihm kann auf reine Request-Bytedatenstroeme,
 * also bei reinen Binaeranwendungen unmittelbar auf Nutzdaten, zugegriffen werden.
 *
 */
public class EcuComHexService extends EcuComMcdService implements IEcuComHexService {

    private static final Log LOG = LogFactory.getLog( EcuComHexService.class );


    /**
     * Konstruktor, mit dem festgelegt wird, welches logicalLink-Exemplar bzw. mit dem der Dienst beim Instanzieren
     * zugeordnet wird. Das zugeordnete logicalLink benoetigt diese fuer die zu erzeugende Referenz auf einen ECF-Dienst
     * und legt ihn fest. So wird sicher gestellt, dass nur Dienst-Exemplare auf MCD-Dienste zugreifen,
     * deren verantwortliches logicalLink online ist.
     *
     * @param parentLogicalLink ECF-logicalLink-Instanz bzw. dessen ParentLogicalLink
     * @throws EcuComException bei Fehlern waehrend der Initialisierung
     */
    public EcuComHexService( final IAbstractEcuComDiagLogicalLink parentLogicalLink )
            throws EcuComException {
        super( parentLogicalLink );
    }


    /**
     * Konstruktor, mit dem festgelegt wird, welches logicalLink-Exemplar bzw. mit dem der Dienst beim Instanzieren
     * zugeordnet wird. Das zugeordnete logicalLink benoetigt diese fuer die zu erzeugende Referenz auf einen ECF-Dienst
     * und legt ihn fest. So wird sicher gestellt, dass nur Dienst-Exemplare auf MCD-Dienste zugreifen,
     * deren verantwortliches logicalLink online ist.
     *
     * @param parentLogicalLink   ECF-logicalLink-Instanz bzw. dessen ParentLogicalLink
     * @param mcdDiagServiceReference Referenz auf MCD-Dienstbeschreibung als Basis für das
     *                            hier zu erzeugende Dienstobjekt
     * @throws EcuComException bei Fehlern waehrend der Initialisierung
     */
    public EcuComHexService(
            final IAbstractEcuComDiagLogicalLink parentLogicalLink, final MCDDiagService mcdDiagServiceReference )
            throws EcuComException {
        super( parentLogicalLink, mcdDiagServiceReference );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List< IEcuComDiagResponse > executeServiceSync( final byte[] requestPdu ) {
        // Sends requestPdu as the raw request PDU. Returns an empty list when the connection check
        // fails or MCD throws. requestPdu must not be null while request logging is on, because
        // its length is read for the hexdump.
        LOG.info( "Execute Hex-Service" );

        // VOR dem Ausfuehren - vor erneutem Ausfuehren des jeweiligen Dienst-Exemplars, muessen Text- und Integer-
        // Darstellung des Fehlercodes zurueckgesetzt werden.
        resetLastError();
        // Status is set to 2 before the checks, so every early return keeps 2 unless
        // validateConnection sets another code.
        setServiceStatusCode( 2 );

        // Drop the responses and merged PDU of the previous run before a new request is entered.
        cleanUpService();

        // When this returns false, validateConnection has already set 500 or 501, and no request
        // is sent.
        if ( !validateConnection() ) {
            return new ArrayList< IEcuComDiagResponse >();
        }

        try {
            // The same MCD request object of this service is reused on each run. enterPDU replaces
            // its content.
            final MCDRequest request = getMcdDiagService().getRequest();

            final MCDValue inputPDU = request.createValue();

            if ( CommonMcd.isLogEcuRequests() ) {
                // The cast requires the parent link to be an AbstractEcuComDiagLogicalLink. It is
                // reached only when request logging is enabled.
                final AbstractEcuComDiagLogicalLink link = ( AbstractEcuComDiagLogicalLink ) getParentLogicalLink();
                LOG.info( link.getLogicalLinkName() + "." + getShortName() + "\n" + link.getLogicalLinkIdentifier()
                                  + " Tester-Request :\n" + FrameworkUtils.getBytesAsHexdump( requestPdu, requestPdu.length ) );
            }

            // The bytes must be placed on the value before it is entered into the request.
            inputPDU.setBytefield( requestPdu );
            request.enterPDU( inputPDU );

            return executeService();
        }
        catch ( final MCDException ex ) {
            LOG.error( "Ausfuehrung ist fehlgeschlagen: " + CommonMcd.mkString( ex ) );

            // Fehler-Handling
            setLastError( new EcuComDiagError( ex ) );
            // MCD failures are recorded as the last error with status 2. No exception leaves this
            // method.
            setServiceStatusCode( 2 );

            // Leere Response-Liste
            return new ArrayList< IEcuComDiagResponse >();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void executeServiceAsync( final byte[] requestPdu ) {
        // Same preparation as the synchronous variant, but no responses are returned here.
        LOG.info( "Execute Hex-Service ASYNC" );

        // VOR dem Ausfuehren - vor erneutem Ausfuehren des jeweiligen Dienst-Exemplars, muessen Text- und Integer-
        // Darstellung des Fehlercodes zurueckgesetzt werden.
        resetLastError();
        setServiceStatusCode( 2 );

        cleanUpService();

        if ( !validateConnection() ) {
            return;
        }

        try {
            final MCDRequest request = getMcdDiagService().getRequest();

            final MCDValue inputPDU = request.createValue();

            if ( CommonMcd.isLogEcuRequests() ) {
                final AbstractEcuComDiagLogicalLink link = ( AbstractEcuComDiagLogicalLink ) getParentLogicalLink();
                LOG.info( link.getLogicalLinkName() + "." + getShortName() + "\n" + link.getLogicalLinkIdentifier()
                                  + " Tester-Request :\n" + FrameworkUtils.getBytesAsHexdump( requestPdu, requestPdu.length ) );
            }

            inputPDU.setBytefield( requestPdu );
            request.enterPDU( inputPDU );

            // Only failures raised before this call are recorded here.
            executeServiceAsync();
        }
        catch ( final MCDException ex ) {
            LOG.error( "Ausfuehrung ist fehlgeschlagen: " + CommonMcd.mkString( ex ) );

            // Fehler-Handling
            setLastError( new EcuComDiagError( ex ) );
            setServiceStatusCode( 2 );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel() {
        try {
            LOG.info( "Cancel Service..." );
            // A failed cancel is logged and recorded as the last error with status 2. It is not
            // thrown to the caller.
            getMcdDiagService().cancel();
            LOG.info( "Service canceled!" );
        }
        catch ( final MCDException ex ) {
            ex.printStackTrace();
            LOG.error( "Abbruch ist fehlgeschlagen: " + CommonMcd.mkString( ex ) );

            // Fehler-Handling
            setLastError( new EcuComDiagError( ex ) );
            setServiceStatusCode( 2 );
        }
    }
}
