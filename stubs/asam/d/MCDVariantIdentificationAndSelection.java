// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d;

/**
 * The primitive that identifies and selects the variant of a link.
 */
public interface MCDVariantIdentificationAndSelection extends MCDDiagComPrimitive {
}
