// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * Turns MCD enumeration values into their names.
 */
public interface MCDEnumValue {
	String getStringFromEnum(int enumValue) throws MCDException;
}
