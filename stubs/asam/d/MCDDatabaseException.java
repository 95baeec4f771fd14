// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * Thrown when the diagnostic database could not be read.
 */
public abstract class MCDDatabaseException extends MCDException {
}
