// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The expected idents of a flash session.
 */
public interface MCDDbFlashIdents extends MCDCollection {
	MCDDbFlashIdent getItemByIndex(long index) throws MCDException;
}
