/*
 * Stand-in for the outside chemistry toolkit: a molecular descriptor (such as a
 * fingerprint) installed on a structure table. The stand-in computes none; callers
 * only hold lists of them.
 */
package chemaxon.descriptors;

public abstract class MolecularDescriptor {

}
