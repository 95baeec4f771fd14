// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A list of flash sessions.
 */
public interface MCDDbFlashSessions extends MCDCollection {
	MCDDbFlashSession getItemByIndex(long index) throws MCDException;

	MCDDbFlashSession getItemByName(String name) throws MCDException;
}
