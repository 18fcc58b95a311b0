/*
 * Collects packets and files and renders them inside one S element that carries the shared device,
 * application and firmware attributes. addPacket and addFile wrap their arguments in new Packet
 * and File objects and append them in call order. toXML then writes every packet before any file,
 * using each item's own toXML.
 */
package eu.lanmetix.aal.mapi;

import java.util.ArrayList;

class SendData extends Request implements ISendData {
	private ArrayList<IPacket> mPackets = new ArrayList<IPacket>();
	@Override
	public void addPacket(long pId, long pCompany, int pSequence, String pBody) {
		Packet packet = new Packet();
		packet.setId(pId);
		packet.setCompany(pCompany);
		packet.setSequence(pSequence);
		packet.setBody(pBody);
		mPackets.add(packet);
	}
	private ArrayList<IFile> mFiles = new ArrayList<IFile>();
	@Override
	public void addFile(long pId, long pCompany, int pSequence, MAPIConstants.ContentType pContentType, MAPIConstants.FileType pFileType, String pBody) {
		File file = new File();
		file.setId(pId);
		file.setCompany(pCompany);
		file.setSequence(pSequence);
		file.setContentType(pContentType);
		file.setFileType(pFileType);
		file.setBody(pBody);
		mFiles.add(file);
	}
	
	/**
	 * Both getters return the live lists, so items added through them appear in later toXML
	 * output.
	 */
	@Override
	public ArrayList<IPacket> getPackets() {return mPackets;}
	public ArrayList<IFile> getFiles() {return mFiles;}
	
	protected void setPackets(ArrayList<IPacket> pPackets) {mPackets = pPackets;}
	protected void setFiles(ArrayList<IFile> pFiles) {mFiles = pFiles;}
	
	public SendData(final String pDevice, final String pApplication, final String pFirmware) {
		super(pDevice, pApplication, pFirmware);
	}
	
	@Override
	public String toXML() {
		StringBuffer x = new StringBuffer(2000);
		final String LINE_SEPARATOR = ""; 
		x.append(LINE_SEPARATOR);
		x.append("<");
		x.append("S");
		x.append(" ");

		super.addBasicXMLAttributes(x);

		x.append(">");

		// With no items, size() - 1 is -1 and the loop body never runs, leaving just the opening
		// and closing S tags.
		for (int i = 0; i <= mPackets.size() - 1; i++)
			x.append(mPackets.get(i).toXML());
		for (int i = 0; i <= mFiles.size() - 1; i++)
			x.append(mFiles.get(i).toXML());

		x.append("</");
		x.append("S");
		x.append(">");
		
		return x.toString();
	}
}
