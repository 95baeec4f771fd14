// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * An ECU memory of the database.
 */
public interface MCDDbEcuMem {
	MCDDbFlashSessions getFlashSessions() throws MCDException;
}
