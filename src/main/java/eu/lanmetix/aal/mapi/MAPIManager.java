/*
 * Entry point for building request objects and parsing server replies. The createNew methods pass
 * their arguments straight to the matching request constructors; the three push-info variants
 * differ only in the notification type they pass. parseXML runs a reply through a SAX parser with
 * a fresh MAPIHandler and returns the response it built.
 */
package eu.lanmetix.aal.mapi;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class MAPIManager {


	private final MAPIConstants.Version mVersion;
	
	public MAPIManager(final MAPIConstants.Version pVersion) {
		mVersion = pVersion;
	}
	
	public ISendData createNewSendData(String pRQT, String pDFT, String pBody) {
		return new SendData(pRQT, pDFT, pBody);
	}

	public IGetData createNewGetData(String pRQT, String pDFT, String pUI) {
		return new GetData(pRQT, pDFT, pUI);
	}
	
	public IGetDataACK createNewGetDataACK(String pLLM, String pMSN, String pError) {
		return new GetDataACK(pLLM, pMSN, pError);
	}
	
	public IActivation createNewActivation(String pRQT, String pFUI, String pBN, String pDID, String pKey, String pDNA, int pDTy, String pVersion) {
		return new Activation(pRQT, pFUI, pBN, pDID, pKey, pDNA, pDTy, pVersion);
	}

	public ISession createNewSession(String pRQT, String pUI, String pK, String pBody) {
		return new Session(pRQT, pUI, pK, pBody);
	}

	public IDeactivation createNewDeactivation(String pRQT, String pFUI, String pBN, String pDID, String pKey, int pDTy, long pDTm, String pVersion) {
		return new Deactivation(pRQT, pFUI, pBN, pDID, pKey, pDTy, pDTm, pVersion);
	}
	
	@Deprecated
	public IPushInfo createNewPushInfo(String pRQT, String pUI, String pBN, String pAIPA) {
		return new PushInfo(pRQT, pUI, pBN, pAIPA, PushInfo.PushNotificationType.GCM);
	}
	
	public IPushInfo createNewPushInfoForFirebase(String pRQT, String pUI, String pBN, String pAIPA) {
		return new PushInfo(pRQT, pUI, pBN, pAIPA, PushInfo.PushNotificationType.FIREBASE);
	}
	
	public IPushInfo createNewPushInfoForPushyMe(String pRQT, String pUI, String pBN, String pAIPA) {
		return new PushInfo(pRQT, pUI, pBN, pAIPA, PushInfo.PushNotificationType.PUSHY);
	}
	
	public ICheckPlatform createNewCheckPlatform(String pRQT, String pFUI, String pBN) {
		return new CheckPlatform(pRQT, pFUI, pBN);
	}

	public IResponse parseXML(String pXml) {
		IResponse returningResponse;
		
		// Null, empty or whitespace-only input throws IllegalArgumentException before any parsing.
		if(pXml == null || pXml.trim().equals("")) {
			throw new IllegalArgumentException("XML not provided");
		}
		
		// The bare <NA/> reply, matched whole and case-insensitively, is answered without parsing.
		// With surrounding whitespace it reaches the parser instead, where no handler branch knows
		// NA, so the result is null.
		if(pXml.equalsIgnoreCase("<NA/>")) {
			return new NotAuthorizedResponse();
		}
		
		// External entities are turned off at the factory as well as in the handler's
		// resolveEntity. An unsupported feature name throws a SAXException subclass, which is
		// reported as a parsing error below.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = spf.newSAXParser();
			
			MAPIHandler handler = new MAPIHandler();
			
			// getBytes encodes the reply with the platform default charset.
			parser.parse(new ByteArrayInputStream(pXml.getBytes()), handler);
			
			// This can be null when no recognised top-level element was found.
			returningResponse = handler.getFinalResponse();
		} catch (SAXException e) {
			throw new RuntimeException("Error during sax parsing process", e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Error with the parser configuration", e);
		} catch (IOException e) {
			throw new RuntimeException("IO Exception during sax parsing process", e);
		}

		return returningResponse;
	}

	/**
	 * Applies the same whole-string <NA/> test as parseXML; a null body throws
	 * NullPointerException.
	 */
	public boolean isNotAuthorizedRsp(String pBody) {
		return pBody.equalsIgnoreCase("<NA/>");
	}
}
