// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A service at runtime.
 */
public interface MCDService extends MCDDataPrimitive {
	void setSuppressPositiveResponseUnchecked_NSF(boolean suppress) throws MCDException;
}
