package eu.lanmetix.aal.mapi;

import java.util.ArrayList;

/**
 * Get Data ACK request.
 *
 */
class GetDataACK extends Request implements IGetDataACK {

	@Override
	public void addResult(final long packetId, final MAPIConstants.ResultType type, final String error) {
		final Result r = new Result();
		r.setId(packetId);
		r.setType(type);
		r.setError(error);
		mResults.add(r);
	}

	@Override
	public ArrayList<IResult> getResults() {
		// Returns the list itself, so changes made by the caller show up in the next toXML.
		return mResults;
	}

	/**
	 * Initializes the results.
	 *
	 * @param results the results
	 */
	protected void setResults(final ArrayList<IResult> results) {
		// Replaces the whole list; later addResult calls append to the list passed in here.
		mResults = results;
	}

	/**
	 * Creates a new GetDataACK instance.
	 *
	 * @param applicaton the application name
	 * @param device the device name
	 * @param firmware the firmware version
	 */
	public GetDataACK(final String applicaton, final String device, final String firmware) {
		super(applicaton, device, firmware);
	}

	@Override
	public String toXML() {
		final StringBuffer aSB = new StringBuffer(2000);
		aSB.append("");
		aSB.append("<").append(MAPIConstants.GET_DATA_ACK_TAG).append(" ");
		addBasicXMLAttributes(aSB);
		aSB.append(">");
		// Results are written in insertion order. With no results the element is empty, <GA
		// ...></GA>.
		for (int i = 0; i <= mResults.size() - 1; i++)
			aSB.append(mResults.get(i).toXML());
		aSB.append("</").append(MAPIConstants.GET_DATA_ACK_TAG).append(">");
		return aSB.toString();
	}

	// members

	private ArrayList<IResult> mResults = new ArrayList<IResult>();

}
