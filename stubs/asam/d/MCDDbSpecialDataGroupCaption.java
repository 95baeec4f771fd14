// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The caption of a special data group.
 */
public interface MCDDbSpecialDataGroupCaption extends MCDNamedObject {
}
