// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The lock states of the system (int, MCDSystem.getLockState()).
 */
public final class MCDLockState {
}
