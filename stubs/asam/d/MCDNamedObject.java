// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * An MCD object with short name, long name and description.
 */
public interface MCDNamedObject extends MCDObject {
	String getShortName() throws MCDException;

	String getLongName();

	String getDescription();
}
