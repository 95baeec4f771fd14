// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * A configuration record of the runtime.
 */
public interface MCDConfigurationRecord {
}
