package eu.lanmetix.aal.mapi;

import java.util.ArrayList;

/**
 * A GetData response.
 *
 */
public interface IGetDataResponse extends IResponse {

	/**
	 * Returns the packets.
	 *
	 * @return the packets
	 */
	public ArrayList<IPacket> getPackets();

	/**
	 * Returns the HasPendingMT flag.
	 *
	 * @return the flag value
	 */
	public boolean getHasPendingMT();

}
