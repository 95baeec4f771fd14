package de.daldazo.ecf.services;

import asam.d.MCDDiagService;
import asam.d.MCDException;
import asam.d.MCDRequest;

import de.daldazo.ecf.runtime.odx.EcuComDiagPrimitive;
import de.daldazo.ecf.runtime.odx.EcuComDiagRequest;
import de.daldazo.framework.logicallinks.IAbstractEcuComDiagLogicalLink;
import de.daldazo.framework.server.CommonMcd;
import de.daldazo.framework.utils.FrameworkUtils;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComException;
import de.daldazo.smardlang.corpext.ecucom.framework.exceptions.EcuComMcdExceptionFactory;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagRequest;
import de.daldazo.smardlang.corpext.ecucom.framework.runtime.IEcuComDiagResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for diagnostic services. It holds the MCD service reference, the request wrapper, the
 * status code and the list of responses. It also caches the PDU merged from those responses until
 * the list is cleared.
 */
public abstract class AbstractEcuComDiagService extends EcuComDiagPrimitive {


    private static final Log LOG = LogFactory.getLog(AbstractEcuComDiagService.class);

    private MCDDiagService mcdDiagServiceReference = null;
    private EcuComDiagRequest diagRequest = null;
    /**
     * Starting status is 2. EcuComHexService sets it back to 2 at the start of every run.
     */
    private int serviceStatusCode = 2;

    private final List< IEcuComDiagResponse > ecuComDiagResponses;

    /**
     * Merged PDU cache. It counts only while the flag below is true. initializeService and
     * cleanUpService reset both fields together with the response list.
     */
    private byte[] collectedEcuResponsePDU = new byte[ 0 ];
    private boolean isCollectedEcuResponsePDUValid = false;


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
    protected AbstractEcuComDiagService( final IAbstractEcuComDiagLogicalLink logicalLink ) throws EcuComException {
        super( logicalLink );
        ecuComDiagResponses = new ArrayList< IEcuComDiagResponse >();
    }


    /**
     * Liefert das zugeordnete Exemplar des MCD-Dienstes zurueck
     *
     * @return MCD-Dienst-Zugiff per Referenz auf aktuelles Dienst-Exemplar
     */
    public MCDDiagService getMcdDiagService() {
        return mcdDiagServiceReference;
    }


    /**
     * Liefert das zugeordnete Exemplar der Dienstanforderung (Request) des zum
     * Dienst zugehoerigen MCD-Exemplars.
     *
     * @return ECF-Request-Exemplar
     * @throws EcuComException mögliche ECF-Fehlercodes:
     *                         <li>3017 - Request-Objekt nicht vorhanden</li>
     */
    public IEcuComDiagRequest getRequest() throws EcuComException {
        // Throws 3017 until initializeService has built a request. It also throws if the first
        // initialisation failed.
        if ( diagRequest == null ) {
            throw new EcuComException( "Request-Objekt ist nicht vorhanden", 3017 );
        }
        return diagRequest;
    }


    /**
     * Setzt den Statuscode des Dienstes
     * @param serviceStatusCode
     */
    protected void setServiceStatusCode( final int serviceStatusCode ) {
        this.serviceStatusCode = serviceStatusCode;
    }


    /**
     * Liefert den Statuscode des Dienstes
     * @return Statuscode
     */
    public int getServiceStatusCode() {
        return serviceStatusCode;
    }


    /**
     * Initialisiert die Dienstinstanz des Dienstes durch Erzeugen der Instanzen Dienstanforderung (request) des
     * MCD-Dienstes.
     *
     * @param mcdDiagService Referenz auf die zum Dienst gehoerig MCD-3-Dienstinstanz
     * @throws EcuComException bei einer MCD-Exception (ECF-Laufzeitfehler)
     */
    protected void initializeService( final MCDDiagService mcdDiagService )
            throws EcuComException {
        // The reference must be stored before the request is read, because the request below is
        // read through getMcdDiagService.
        mcdDiagServiceReference = mcdDiagService;
        initializePrimitive( mcdDiagServiceReference );
        // Drop responses and the merged PDU left over from an earlier service, so a reused
        // instance starts empty.
        ecuComDiagResponses.clear();
        collectedEcuResponsePDU = new byte[ 0 ];
        isCollectedEcuResponsePDUValid = false;

        try {
            final MCDRequest mcdRequest = getMcdDiagService().getRequest();
            diagRequest = new EcuComDiagRequest( this, mcdRequest );
        }
        catch ( final MCDException exc ) {
            LOG.error( "Fehler bei Initialisierung des Request fuer einen MCD-Service: "
                               + CommonMcd.mkString( exc ) );
            // An MCD failure is reported with 3017, the same code getRequest uses. diagRequest
            // keeps its previous value, which is null on the first call.
            throw EcuComMcdExceptionFactory.createEcuComMcdException( exc, 3017 );
        }
    }


    /**
     * Bereinigt die Instanz-Variablen vor erneuter Ausführung
     */
    protected void cleanUpService() {
        ecuComDiagResponses.clear();
        collectedEcuResponsePDU = new byte[ 0 ];
        isCollectedEcuResponsePDUValid = false;
    }


    /**
     * Diese Funktion setzt alle einzelnen Byte-Arrays aller untergeordneten, fachlich eigenstaendigen Response-PDUs
     * zu einer gemeinsamen PDU zusammen. Ab der zweiten Response wird jeweils das erste Byte ausgelassen.
     *
     * @return Ecu-Response-Byte-Array
     */
    public byte[] getCollectedResponseMessageBytes() {
        // Returns the cached array itself, not a copy, until the cache is reset.
        if ( isCollectedEcuResponsePDUValid ) {
            return collectedEcuResponsePDU;
        }

        // An empty response list gives an empty array, and that empty result is cached too.
        collectedEcuResponsePDU = new byte[ 0 ];

        // Next write position in the merged PDU.
        int collectionIndex = 0;
        for ( int i = 0; i < ecuComDiagResponses.size(); i++ ) {
            final byte[] responseMessageBytes = ecuComDiagResponses.get( i ).getCollectedResponseMessageBytes();

            if ( i == 0 ) {
                // The first response is copied whole.
                collectedEcuResponsePDU = ( byte[] ) resizeArray( collectedEcuResponsePDU, responseMessageBytes.length );
            }
            else {
                // Each later response adds its length minus one, because its first byte is
                // skipped. Example: responses of 3, 4 and 2 bytes give 3 + 3 + 1 = 7 bytes.
                collectedEcuResponsePDU = ( byte[] ) resizeArray( collectedEcuResponsePDU, ( collectedEcuResponsePDU.length + responseMessageBytes.length - 1 ) );
            }

            for ( int ii = 0; ii < responseMessageBytes.length; ii++ ) {
                // byteValue keeps only the low eight bits of the int, so the stored byte equals
                // the source byte.
                final Integer valueInt = FrameworkUtils.unsignedByteToInt( responseMessageBytes[ ii ] );
                if ( i == 0 ) {
                    collectedEcuResponsePDU[ collectionIndex++ ] = valueInt.byteValue();
                }
                else if ( ii > 0 ) {
                    collectedEcuResponsePDU[ collectionIndex++ ] = valueInt.byteValue();
                }
            }
        }

        isCollectedEcuResponsePDUValid = true;
        return collectedEcuResponsePDU;
    }


    /**
     * Liefert die fachlich eigenstaendigen und unterschiedlichen einzelnen Responses als unveraenderbare Liste zurueck.
     *
     * @return Unveraenderbare Liste von Responses
     */
    public List< IEcuComDiagResponse > getResponses() {
        // Read-only view backed by the live list. Responses added later show up in it.
        return Collections.unmodifiableList( ecuComDiagResponses );
    }


    /**
     * Einfügefunktion der Dienst-Responses
     *
     * @param response konkrete Response zum Hinzufuegen zur Dienst-Response
     */
    protected void addResponse( final IEcuComDiagResponse response ) {
        // Null responses are dropped, so the merge loop never meets a null entry.
        if ( response != null ) {
            ecuComDiagResponses.add( response );
        }
    }


    /**
     * Gibt ein verändertes Array zurück.
     *
     * @param oldArray Array, welches umgeändert werden soll
     * @param newSize  Neue Container-Groesse
     * @return ein neues Array
     */
    protected static Object resizeArray( final Object oldArray, final int newSize ) {
        // Works for any array type through reflection, primitive arrays included. Array.getLength
        // throws IllegalArgumentException if oldArray is not an array.
        final int oldSize = java.lang.reflect.Array.getLength( oldArray );

        final Class elementType = oldArray.getClass().getComponentType();

        // Growing leaves the new tail at the element default, e.g. resizing 3 bytes to 6 copies 3
        // and leaves 3 zeros. Shrinking cuts off the end.
        final Object newArray = java.lang.reflect.Array.newInstance( elementType, newSize );
        final int preserveLength = Math.min( oldSize, newSize );
        // Nothing to copy when either size is zero.
        if ( preserveLength > 0 ) {
            System.arraycopy( oldArray, 0, newArray, 0, preserveLength );
        }
        return newArray;
    }
}
