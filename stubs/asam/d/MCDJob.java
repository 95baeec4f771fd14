// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A job at runtime.
 */
public interface MCDJob extends MCDDataPrimitive {
	String getJobInfo() throws MCDException;

	short getProgress() throws MCDException;
}
