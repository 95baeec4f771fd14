// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The diagnostic trouble codes of a location.
 */
public interface MCDDbDiagTroubleCodes extends MCDCollection {
	MCDDbDiagTroubleCode getItemByName(String name) throws MCDException;
}
