// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The status values of an interface (int, e.g. MCDInterface.getStatus()).
 */
public final class MCDInterfaceStatus {
}
