/*
 * Data holder for one packet: id, priority, company id, sequence and text body. It is read through
 * IPacket and filled by its setters; MAPIHandler sets only id, priority and body.
 */
package eu.lanmetix.aal.mapi;

class Packet implements IPacket {

	private long mId;
	private long mCID;
	private int mSequence;
	private int mPriority;
	private String mBody;
	
	@Override
	public long getId() {
		return mId;
	}

	@Override
	public long getCID() {
		return mCID;
	}

	@Override
	public int getSequence() {
		return mSequence;
	}

	@Override
	public int getPriority() {
		return mPriority;
	}

	@Override
	public String getBody() {
		return mBody;
	}
	
	public void setId(long pId) {
		mId = pId;
	}
	
	public void setCompany(long pCID) {
		mCID = pCID;
	}
	
	public void setSequence(int pSequence) {
		mSequence = pSequence;
	}
	
	public void setPriority(int pPriority) {
		mPriority = pPriority;
	}
	
	public void setBody(String pBody) {
		mBody = pBody;
	}

	/**
	 * Writes <P I="id" PR="priority" C="cid" S="sequence">body</P>, with the body appended as
	 * given, so it must already be valid XML content; a null body prints null. Example: id 7,
	 * priority 2, body x and the other fields unset give <P I="7" PR="2" C="0" S="0">x</P>.
	 */
	@Override
	public String toXML() {
		StringBuffer sb = new StringBuffer(500)
		.append("")
		.append("<").append("P").append(" ")
		.append("I").append("=\"").append(mId).append("\"").append(" ")
		.append("PR").append("=\"").append(mPriority).append("\"").append(" ")
		.append("C").append("=\"").append(mCID).append("\"").append(" ")
		.append("S").append("=\"").append(mSequence).append("\"")
		.append(">")
		.append(mBody)
		.append("</").append("P").append(">");
	
		return sb.toString(); 
	}
}
