// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The errors of a diag com primitive.
 */
public interface MCDErrors extends MCDCollection {
}
