// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * An MCD error: code and vendor code with their descriptions.
 */
public interface MCDError {
	int getCode();

	String getCodeDescription();

	int getVendorCode();

	String getVendorCodeDescription();
}
