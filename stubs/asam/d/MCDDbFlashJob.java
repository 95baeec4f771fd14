// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A flash job of the database.
 */
public interface MCDDbFlashJob extends MCDDbJob {
}
