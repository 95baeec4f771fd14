// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * Thrown when a call was made in a state or order that is not allowed.
 */
public abstract class MCDProgramViolationException extends MCDException {
}
