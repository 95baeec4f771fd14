// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The primitive that stops the communication of a link.
 */
public interface MCDStopCommunication extends MCDDiagComPrimitive {
}
