// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A list of ASCII strings.
 */
public interface MCDDatatypeAsciiStrings extends MCDCollection {
	String getItemByIndex(long index) throws MCDException;
}
