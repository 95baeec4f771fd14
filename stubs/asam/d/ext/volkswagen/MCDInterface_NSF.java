// Stand-in for the ASAM MCD-3D server's Java API: only the types and members that ECF uses.
package asam.d.ext.volkswagen;

import asam.d.MCDInterface;

/**
 * An interface with the vendor's extensions.
 */
public interface MCDInterface_NSF extends MCDInterface {
}
