// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A service that sends a raw PDU.
 */
public interface MCDHexService extends MCDDiagService {
}
