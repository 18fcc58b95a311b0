package eu.lanmetix.aal.mapi;

import java.util.ArrayList;

/**
 * A GetData response.
 *
 */
class GetDataResponse implements IGetDataResponse {

	@Override
	public ArrayList<IPacket> getPackets() {
		// Returns the list itself, so packets added afterwards are visible to the holder.
		return mPackets;
	}

	@Override
	public boolean getHasPendingMT() {
		return mHasPendingMT;
	}

	@Override
	public MAPIConstants.ResponseType getResponseType() {
		return MAPIConstants.ResponseType.GET_DATA_RESPONSE;
	}

	@Override
	public MAPIConstants.ResultType getResultType() {
		// Always OK; this response carries no failure state of its own.
		return MAPIConstants.ResultType.OK;
	}

	/**
	 * Adds a packet to this response.
	 *
	 * @param packet the packet
	 */
	public void addPacket(final IPacket packet) {
		mPackets.add(packet);
	}

	/**
	 * Sets the HasPendingMT flag.
	 *
	 * @param value the flag value
	 */
	public void setPendingMT(final boolean value) {
		mHasPendingMT = value;
	}

	/**
	 * Creates a new GetDataResponse instance.
	 */
	public GetDataResponse() {
	}

	// members

	private final ArrayList<IPacket> mPackets = new ArrayList<IPacket>();
	private boolean mHasPendingMT = false;

}
