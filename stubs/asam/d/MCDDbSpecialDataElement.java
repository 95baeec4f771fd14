// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A special data entry with content.
 */
public interface MCDDbSpecialDataElement extends MCDDbSpecialData {
	String getContent() throws MCDException;

	String getSemanticInformation() throws MCDException;
}
