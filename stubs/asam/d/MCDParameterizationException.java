// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * Thrown when a parameter or value was not accepted.
 */
public abstract class MCDParameterizationException extends MCDException {
}
