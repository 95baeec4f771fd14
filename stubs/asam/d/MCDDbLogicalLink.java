// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A logical link of the database.
 */
public interface MCDDbLogicalLink extends MCDDbObject {
	MCDDbLocation getDbLocation() throws MCDException;
}
