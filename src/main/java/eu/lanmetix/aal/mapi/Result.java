/*
 * Describes the outcome for one item, identified by id, and renders it as a self-closing element
 * whose tag name encodes the result type. The setters fill the fields before toXML reads them.
 */
package eu.lanmetix.aal.mapi;

class Result implements IResult {
	private long mId;
	@Override
	public long getId() {return mId;}
	
	private MAPIConstants.ResultType mType;
	@Override
	public MAPIConstants.ResultType getType() {return mType;}

	private String mError;
	@Override
	public String getError() {return mError;}
	
	public void setId(long pId) {mId = pId;}
	public void setType(MAPIConstants.ResultType pType) {mType = pType;}
	public void setError(String pError) {mError = pError;}

	@Override
	public String toXML() {
		StringBuffer x = new StringBuffer(500);
		final String LINE_SEPARATOR = ""; 
		x.append(LINE_SEPARATOR);
		x.append("<");
		// The types OK, FAIL and RETRY map to the tags O, F and R.
		if (mType == MAPIConstants.ResultType.OK)
			x.append("O");
		else if (mType == MAPIConstants.ResultType.FAIL)
			x.append("F");
		else if (mType == MAPIConstants.ResultType.RETRY)
			x.append("R");
		x.append(" ");
		
		x.append("I");
		x.append("=\"");
		x.append(mId);
		x.append("\"");
		
		// Only results that are not OK get the E error attribute, so an OK result with id 7
		// renders as <O I="7"/>.
		if (mType != MAPIConstants.ResultType.OK) {
			x.append(" ");
			
			x.append("E");
			x.append("=\"");
			x.append(mError);
			x.append("\"");
		}
		
		x.append("/>");
		
		return x.toString();
	}
}
