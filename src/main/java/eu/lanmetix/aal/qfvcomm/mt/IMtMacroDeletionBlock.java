/*
 * Decoded macro-deletion request exposing the macro id and whether it is of MO type.
 */
package eu.lanmetix.aal.qfvcomm.mt;

public interface IMtMacroDeletionBlock extends IMtBlock {
	boolean isMoType();
	int getMacroId();
}
