// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * An expected ident of a flash session.
 */
public interface MCDDbFlashIdent extends MCDDbObject {
	MCDValues getIdentValues() throws MCDException;

	MCDDbIdentDescription getReadDbIdentDescription() throws MCDException;
}
