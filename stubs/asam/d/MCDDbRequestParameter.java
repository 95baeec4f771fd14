// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A request parameter of the database.
 */
public interface MCDDbRequestParameter extends MCDDbParameter {
	MCDValues getKeys() throws MCDException;

	MCDTextTableElements getTextTableElements() throws MCDException;
}
