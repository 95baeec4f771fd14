// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * An element of a text table.
 */
public interface MCDTextTableElement extends MCDObject {
	String getShortName() throws MCDException;

	String getLongName() throws MCDException;

	MCDInterval getInterval() throws MCDException;

	String getLongNameID() throws MCDException;
}
