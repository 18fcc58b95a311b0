/*
 * Decoded status request: a cid and the list of requested item bytes.
 */
package eu.lanmetix.aal.qfvcomm.mt;

import java.util.List;

public interface IMtStatusRequestBlock extends IMtBlock {
	int getCid();
	List<Byte> getRequests();
}
