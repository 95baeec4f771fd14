// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A diagnostic service at runtime.
 */
public interface MCDDiagService extends MCDService {
	void cancel() throws MCDException;
}
