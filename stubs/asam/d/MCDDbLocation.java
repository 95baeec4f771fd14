// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The database location of a logical link (its services, jobs, flash sessions).
 */
public interface MCDDbLocation {
	MCDAccessKey getAccessKey() throws MCDException;

	MCDDbDiagComPrimitives getDbDiagComPrimitives() throws MCDException;

	MCDDbDiagServices getDbDiagServices() throws MCDException;

	MCDDbDiagTroubleCodes getDbDTCs(int from, int to) throws MCDException;

	MCDDbFlashSessions getDbFlashSessions() throws MCDException;

	MCDDbJobs getDbJobs() throws MCDException;

	int getType() throws MCDException;
}
