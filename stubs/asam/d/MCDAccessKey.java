// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The access key of a location.
 */
public interface MCDAccessKey {
	String getEcuBaseVariant() throws MCDException;

	String getEcuVariant() throws MCDException;

	String getFunctionalGroup() throws MCDException;

	int getLocationType() throws MCDException;

	String getString() throws MCDException;
}
