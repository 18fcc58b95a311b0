/*
 * Turns one server XML reply into a single response object, acting as a SAX handler. startDocument
 * resets all state. startElement builds a response for a top-level element (SR, GR, SSR, AR, DAR,
 * PR, CR) from its attributes, and opens F or R results and P packets. endElement checks that each
 * element was opened, then attaches finished results to the send-data response and finished
 * packets to the get-data response. Text is collected in one shared buffer. After the parse,
 * getFinalResponse returns the one response that checkValidNodeStart allowed to be built.
 */
package eu.lanmetix.aal.mapi;

import android.util.Base64;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MAPIHandler extends DefaultHandler {

	/**
	 * Top-level response slots. checkValidNodeStart lets at most one of these seven be non-null
	 * per document, and getFinalResponse returns that one.
	 */
	private SendDataResponse mSendDataResponse;
	private GetDataResponse mGetDataResponse;
	private SessionResponse mSessionResponse;
	private ActivationResponse mActivationResponse;
	private DeactivationResponse mDeactivationResponse;
	private PushInfoResponse mPushInfoResponse;
	private CheckPlatformResponse mCheckPlatformResponse;
	private Result mResult;
	/**
	 * Packet being read between a P start tag and its end tag. It is null when the P tag had no
	 * non-negative I.
	 */
	private Packet mPacket;
	
	private StringBuilder mStringBuffer;
	
	// External entities are never loaded; they resolve to empty content
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		
		// SAX may deliver one text node in several chunks, so text is appended. The buffer is
		// cleared at every end tag and when a packet starts.
		mStringBuffer.append(ch, start, length);
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		// Every slot is reset here, so a reused handler starts each document with no response and
		// no half-read result or packet.
		mSendDataResponse = null;
		mGetDataResponse = null;
		mSessionResponse = null;
		mActivationResponse = null;
		mDeactivationResponse = null;
		mPushInfoResponse = null;
		mCheckPlatformResponse = null;
		
		mResult = null;
		mPacket = null;
		
		// The buffer is created only here, so characters relies on startDocument having run first,
		// which SAX guarantees.
		mStringBuffer = new StringBuilder();
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		
		// Tags are matched on the qualified name, case-insensitively, so sr and SR take the same
		// branch.
		if(name.equalsIgnoreCase("SR")) {
			// Each top-level branch calls checkValidNodeStart first, so a second response element
			// anywhere in the document fails the parse.
			checkValidNodeStart();
			mSendDataResponse = new SendDataResponse();
			// SC is required. SC=1 means complete with OK. SC=0 with ST=F or ST=R means complete
			// with FAIL or RETRY, SC=0 without ST means incomplete, and any other ST throws. An SC
			// other than 0 or 1 sets neither completion nor result type.
			if(attributes.getValue("SC") != null) {
				if(attributes.getValue("SC").equalsIgnoreCase("1")) {
					mSendDataResponse.setIsComplete(true);
					mSendDataResponse.setResultType(MAPIConstants.ResultType.OK);
				}
				else if(attributes.getValue("SC").equalsIgnoreCase("0")) {
					if(attributes.getValue("ST") != null) {
						if(attributes.getValue("ST").equalsIgnoreCase("F")) {
							mSendDataResponse.setIsComplete(true);
							mSendDataResponse.setResultType(MAPIConstants.ResultType.FAIL);
						}
						else if(attributes.getValue("ST").equalsIgnoreCase("R")) {
							mSendDataResponse.setIsComplete(true);
							mSendDataResponse.setResultType(MAPIConstants.ResultType.RETRY);
						}
						else {
							throw new SAXException("Error, invalid Status on Send Data Response");
						}
					}
					else {
						mSendDataResponse.setIsComplete(false);
					}
				}
			}
			else {
				throw new SAXException("Error, no status provided on Send Data Response");
			}
			
			if(attributes.getValue("E") != null) {
				mSendDataResponse.setError(attributes.getValue("E"));
			}
			
			// Only T=1 marks pending MT data; a missing T or any other value gives false.
			if(attributes.getValue("T") != null) {
				mSendDataResponse.setPendingMT(attributes.getValue("T").equalsIgnoreCase("1"));
			}
			else {
				mSendDataResponse.setPendingMT(false);
			}
		}
		else if(name.equalsIgnoreCase("F") || name.equalsIgnoreCase("R")) {
			long id = -1;
			String error = null;
			
			if(attributes.getValue("I") != null) {
				id = Long.parseLong(attributes.getValue("I"));
			}
			if(attributes.getValue("E") != null) {
				error = attributes.getValue("E");
			}
			if(id >= 0 && error != null) {
				mResult = new Result();
				
				mResult.setId(id);
				mResult.setError(error);
				
				if(name.equalsIgnoreCase("F")) {
					mResult.setType(MAPIConstants.ResultType.FAIL);
				}
				else {
					mResult.setType(MAPIConstants.ResultType.RETRY);
				}
			}
		}
		else if(name.equalsIgnoreCase("GR")) {
			checkValidNodeStart();
			mGetDataResponse = new GetDataResponse();
			if(attributes.getValue("T") != null) {
				mGetDataResponse.setPendingMT(attributes.getValue("T").equalsIgnoreCase("1"));
			}
			else {
				mGetDataResponse.setPendingMT(false);
			}
		}
		else if(name.equalsIgnoreCase("P")) {
			mStringBuffer.setLength(0);
			long id = -1;
			int priority = 0;
			
			if(attributes.getValue("I") != null) {
				id = Long.parseLong(attributes.getValue("I"));
			}
			if(attributes.getValue("PR") != null) {
				priority = Integer.parseInt(attributes.getValue("PR"));
			}
			if(id >= 0) {
				mPacket = new Packet();
				mPacket.setId(id);
				mPacket.setPriority(priority);
			}
		}
		else if(name.equalsIgnoreCase("SSR")) {
			checkValidNodeStart();
			mSessionResponse = new SessionResponse();
			if(attributes.getValue("K") != null) {
				mSessionResponse.setKey(attributes.getValue("K"));
			}
			// X is Base64 without line breaks, and only its first four decoded bytes are used.
			// They are copied into a zeroed eight-byte array, so the little-endian long read by
			// seconds32ToTimeStamp equals their unsigned 32-bit value. Fewer than four decoded
			// bytes make arraycopy throw.
			if(attributes.getValue("X") != null) {
				byte[] extracted = Base64.decode(attributes.getValue("X"), Base64.NO_WRAP);
				byte[] mask = new byte[8];
				
				mask[0] = 0x00;
				mask[1] = 0x00;
				mask[2] = 0x00;
				mask[3] = 0x00;
				mask[4] = 0x00;
				mask[5] = 0x00;
				mask[6] = 0x00;
				mask[7] = 0x00;
				
				System.arraycopy(extracted, 0, mask, 0, 4);
				
				mSessionResponse.setExpiration(MAPITools.seconds32ToTimeStamp(mask));
			}
		}
		else if(name.equalsIgnoreCase("AR")) {
			checkValidNodeStart();
			mActivationResponse = new ActivationResponse();
			// ST=O gives OK, ST=R gives RETRY, and any other ST gives FAIL. Without ST, no result
			// type is set.
			if(attributes.getValue("ST") != null) {
				if(attributes.getValue("ST").equalsIgnoreCase("O")) {
					mActivationResponse.setResultType(MAPIConstants.ResultType.OK);
				}
				else if(attributes.getValue("ST").equalsIgnoreCase("R")){
					mActivationResponse.setResultType(MAPIConstants.ResultType.RETRY);
				}
				else {
					mActivationResponse.setResultType(MAPIConstants.ResultType.FAIL);
				}
			}
			// E is a decimal ordinal into ActivationErrorCode.values(); E=0 selects the first
			// constant, and an out-of-range number throws.
			if(attributes.getValue("E") != null) {
				mActivationResponse.setError(MAPIConstants.ActivationErrorCode.values()[Integer.parseInt(attributes.getValue("E"))]);
			}
			if(attributes.getValue("K") != null) {
				mActivationResponse.setKey(attributes.getValue("K"));
			}
			// The expiration is decoded exactly as in the SSR branch.
			if(attributes.getValue("X") != null) {
				byte[] extracted = Base64.decode(attributes.getValue("X"), Base64.NO_WRAP);
				byte[] mask = new byte[8];
				
				mask[0] = 0x00;
				mask[1] = 0x00;
				mask[2] = 0x00;
				mask[3] = 0x00;
				mask[4] = 0x00;
				mask[5] = 0x00;
				mask[6] = 0x00;
				mask[7] = 0x00;
				
				System.arraycopy(extracted, 0, mask, 0, 4);
				
				mActivationResponse.setExpiration(MAPITools.seconds32ToTimeStamp(mask));
			}
		}
		else if(name.equalsIgnoreCase("DAR")) {
			checkValidNodeStart();
			mDeactivationResponse = new DeactivationResponse();
			// Uses the same ST mapping as AR, and E indexes DeactivationErrorCode.values() in the
			// same way.
			if(attributes.getValue("ST") != null) {
				if(attributes.getValue("ST").equalsIgnoreCase("O")) {
					mDeactivationResponse.setResultType(MAPIConstants.ResultType.OK);
				}
				else if(attributes.getValue("ST").equalsIgnoreCase("R")) {
					mDeactivationResponse.setResultType(MAPIConstants.ResultType.RETRY);
				}
				else {
					mDeactivationResponse.setResultType(MAPIConstants.ResultType.FAIL);
				}
			}
			if(attributes.getValue("E") != null) {
				mDeactivationResponse.setError(MAPIConstants.DeactivationErrorCode.values()[Integer.parseInt(attributes.getValue("E"))]);
			}
		}
		else if(name.equalsIgnoreCase("PR")) {
			checkValidNodeStart();
			mPushInfoResponse = new PushInfoResponse();
			// Unlike AR and DAR, an ST other than O, R or F leaves the result type unset. E is
			// kept as free text.
			if(attributes.getValue("ST") != null) {
				if(attributes.getValue("ST").equalsIgnoreCase("O")) {
					mPushInfoResponse.setResultType(MAPIConstants.ResultType.OK);
				}
				else if(attributes.getValue("ST").equalsIgnoreCase("R")) {
					mPushInfoResponse.setResultType(MAPIConstants.ResultType.RETRY);
				}
				else if(attributes.getValue("ST").equalsIgnoreCase("F")) {
					mPushInfoResponse.setResultType(MAPIConstants.ResultType.FAIL);
				}
			}
			if(attributes.getValue("E") != null) {
				mPushInfoResponse.setErrorDescription(attributes.getValue("E"));
			}
		}
		else if(name.equalsIgnoreCase("CR")) {
			checkValidNodeStart();
			mCheckPlatformResponse = new CheckPlatformResponse();
			// Uses the same ST mapping and free-text E as PR.
			if(attributes.getValue("ST") != null) {
				if(attributes.getValue("ST").equalsIgnoreCase("O")) {
					mCheckPlatformResponse.setResultType(MAPIConstants.ResultType.OK);
				}
				else if(attributes.getValue("ST").equalsIgnoreCase("R")) {
					mCheckPlatformResponse.setResultType(MAPIConstants.ResultType.RETRY);
				}
				else if(attributes.getValue("ST").equalsIgnoreCase("F")) {
					mCheckPlatformResponse.setResultType(MAPIConstants.ResultType.FAIL);
				}
			}
			if(attributes.getValue("E") != null) {
				mCheckPlatformResponse.setErrorDescription(attributes.getValue("E"));
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		// End tags of top-level elements only check that the start created the response. The
		// object stays in its slot for getFinalResponse.
		if(name.equalsIgnoreCase("SR")) {
			if(mSendDataResponse == null) {
				throw new SAXException("SDRSP ended but not started");
			}
		}
		else if(name.equalsIgnoreCase("F") || name.equalsIgnoreCase("R")) {
			// F and R must sit inside SR. The finished result is added, then the slot is cleared
			// so the next F or R starts empty.
			if(mSendDataResponse == null) {
				throw new SAXException("FAIL ended but not Send Data started");
			}
			if(mResult == null) {
				if(name.equalsIgnoreCase("F")) {
					throw new SAXException("FAIL ended but not started");
				}
				else {
					throw new SAXException("RETRY ended but not started");
				}
			}
			
			mSendDataResponse.addResult(mResult);
			mResult = null;
		}
		else if(name.equalsIgnoreCase("GR")) {
			if(mGetDataResponse == null) {
				throw new SAXException("Get Data Response ended but not started");
			}
		}
		else if(name.equalsIgnoreCase("P")) {
			// P must sit inside GR and must have opened a packet.
			if(mGetDataResponse == null) {
				throw new SAXException("PACKET ended but not Get Data Response started");
			}
			if(mPacket == null) {
				throw new SAXException("PACKET ended but not started");
			}
			// The body is whatever text was buffered since P started, or since the last end tag inside P.
			mPacket.setBody(mStringBuffer.toString());
			mGetDataResponse.addPacket(mPacket);
			mPacket = null;
		}
		else if(name.equalsIgnoreCase("SSR")) {
			if(mSessionResponse == null) {
				throw new SAXException("SESSIONRESPONSE ended but not started");
			}
		}
		else if(name.equalsIgnoreCase("AR")) {
			if(mActivationResponse == null) {
				throw new SAXException("ACTIVATIONRESPONSE ended but not started");
			}
		}
		else if(name.equalsIgnoreCase("DAR")) {
			if(mDeactivationResponse == null) {
				throw new SAXException("DEACTIVATIONRESPONSE ended but not started");
			}
		}
		else if(name.equalsIgnoreCase("PR")) {
			if(mPushInfoResponse == null) {
				throw new SAXException("PUSHINFORESPONSE ended but not started");
			}
		}
		else if(name.equalsIgnoreCase("CR")) {
			if(mCheckPlatformResponse == null) {
				throw new SAXException("CHECKPLATFORMRESPONSE ended but not started");
			}
		}
		
		// Unrecognised elements are ignored apart from this clearing.
		mStringBuffer.setLength(0);
	}
	
	/**
	 * Throws if any response already exists, which limits the document to one response of one
	 * type.
	 */
	private void checkValidNodeStart() throws SAXException {
		if(mSendDataResponse != null || mGetDataResponse != null || mSessionResponse != null || mActivationResponse != null || mDeactivationResponse != null || mPushInfoResponse != null || mCheckPlatformResponse != null) {
			throw new SAXException("Error, two different xml types");
		}
	}
	
	/**
	 * With at most one slot set, this returns that response. It returns null when the document had
	 * no recognised top-level element, for example a root named X.
	 */
	public IResponse getFinalResponse() {
		return mSendDataResponse != null ? mSendDataResponse : mGetDataResponse != null ? mGetDataResponse : mSessionResponse != null ? mSessionResponse : mActivationResponse != null ? mActivationResponse : mDeactivationResponse != null ? mDeactivationResponse : mPushInfoResponse != null ? mPushInfoResponse : mCheckPlatformResponse != null ? mCheckPlatformResponse : null;
	}
}
