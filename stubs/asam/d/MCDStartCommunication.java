// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The primitive that starts the communication of a link.
 */
public interface MCDStartCommunication extends MCDDiagComPrimitive {
}
