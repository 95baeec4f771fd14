// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The states of a logical link (int, MCDLogicalLink.getState()).
 */
public final class MCDLogicalLinkState {
}
