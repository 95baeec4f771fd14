// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A named object of the diagnostic database.
 */
public interface MCDDbObject extends MCDNamedObject {
	String getLongNameID() throws MCDException;
}
