/*
 * Decoded deactivation request carrying an operation id and a cid, both held as long.
 */
package eu.lanmetix.aal.qfvcomm.mt;

public interface IMtConfigDeactivationRequestBlock extends IMtBlock {
	long getOperationId();
	long getCid();
}
