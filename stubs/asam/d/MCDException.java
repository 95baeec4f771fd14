// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * Base of the exceptions of the MCD-3D server; carries an {@link MCDError}.
 */
public abstract class MCDException extends Exception {

	/**
	 * @return the error of this exception
	 */
	public abstract MCDError getError();
}
