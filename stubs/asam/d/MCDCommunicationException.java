// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * Thrown when communication with an ECU or interface failed.
 */
public abstract class MCDCommunicationException extends MCDException {
}
