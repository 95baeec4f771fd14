// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * Thrown when a shared resource is in use.
 */
public abstract class MCDShareException extends MCDException {
}
