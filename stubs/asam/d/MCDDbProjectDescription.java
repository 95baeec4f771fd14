// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The description of a project that can be selected.
 */
public interface MCDDbProjectDescription extends MCDNamedObject {
}
