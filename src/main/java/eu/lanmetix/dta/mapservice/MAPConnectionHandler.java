/*
 * Sends requests to a MAP server as JSON POST bodies and manages the session key used to encrypt
 * submits. doSession, doActivation and doDeactivation wrap a string as field "a" and post it over
 * HTTPS with client keys from the keystore loaded by initialize. doSubmit encrypts its payload
 * with the cached session key, posts it on the HTTP port, runs doSession first whenever that key
 * has expired, and retries once after a not-authorized reply. Credentials are shared through
 * MAPConnectionSecurity, keyed by the communication ID, and the last connection is kept in
 * mUrlConnection so abort and finalize can disconnect it. initialize must run before any post to
 * set the ports, the DNS cache TTL and the keystore.
 */
package eu.lanmetix.dta.mapservice;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import eu.lanmetix.aal.mapi.IResponse;
import eu.lanmetix.aal.mapi.ISession;
import eu.lanmetix.aal.mapi.ISessionResponse;
import eu.lanmetix.aal.mapi.MAPIConstants;
import eu.lanmetix.aal.mapi.MAPIManager;
import eu.lanmetix.aal.qfvcomm.QfvCommTools;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.BuildUtils;
import eu.lanmetix.dta.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public request method returns a MAPConnectionResponse with a numeric status and a body;
 * status 0 is the only value this class returns on success, and the body is null on every failure
 * path.
 */
public class MAPConnectionHandler implements IConnectionHandler {
    private static final String TAG = "MAPConnectionHandler";
    /**
     * Both post paths pass these to setConnectTimeout and setReadTimeout, and each limit applies
     * on its own, so connecting and reading may each wait up to 15 seconds.
     */
    private static final int HTTP_CONNECTION_TIMEOUT = (15 * 1000); // Tiempo máximo de espera para conexión http
    private static final int HTTP_READ_TIMEOUT = (15 * 1000); // Tiempo máximo de espera para lectura http
    /**
     * Appended only while GenericPreference.getUsingNewCommId() is false; a successful session
     * sets that flag, so later sessions send the plain ID. Submit encryption and the credential
     * store use the plain ID in every case.
     */
    private static final String COMMID_CRITICAL_CHANGE_SUFFIX = "++##"; // Sufijo que se añade al COMM ID en la primera sesión con un COMM ID nuevo
    /**
     * 600000 ms, which setSystemDnsTTL writes as 600 seconds; initialize raises any smaller
     * requested value to this floor and finalize restores it.
     */
    private static final long MIN_DNS_TTL = (10 * 60 * 1000); // Tiempo mínimo de caché DNS
    /**
     * Written after a failed connect, read or empty body, so cached host addresses are refreshed
     * sooner; a post that gets a non-empty body puts mMinDnsTtl back.
     */
    private static final long LOWER_DNS_TTL = (60 * 1000); // Tiempo de caché DNS tras una petición que no respondió
    
    /**
     * Builds the session request XML, parses session replies, and decides in doSubmit whether a
     * decrypted reply means the key was rejected.
     */
    private final MAPIManager mMapiManager; // Usado para interpretar string para convertir a los diferentes tipos de mensajes de respuesta a cuando se se mandó realizar diferentes peticiones a MAP
    /**
     * Reloaded from the shared store by getCredentials, and replaced by empty credentials when
     * nothing is stored or the server rejects the key; doSubmit reads key and expiry from it.
     */
    private MAPConnectionSecurity mMapConnectionSecurity; // Objeto que contiene la llave y tiempo de expiración de llave
    /**
     * Used as the key for storing and reading credentials, as part of every submit HMAC, and as
     * the ID in session requests; updateCommId may replace it, but only with a non-null value.
     */
    private String mCommunicationId;
    /**
     * Both ports stay 0 until initialize; each post rebuilds the URL with one of them, discarding
     * any port in the caller's URL.
     */
    private int mHttpPort = 0;
    private int mHttpsPort = 0;
    /**
     * Loaded by initialize; while it is null every HTTPS post fails because getKeyManagerFactory
     * returns null.
     */
    private KeyStore mKeyStore; // Almacén de llaves
    /**
     * Holds the last connection opened by either post path, so abort and finalize can disconnect
     * it; each new post overwrites it.
     */
    private HttpURLConnection mUrlConnection; // Conexión HTTP en curso
    /**
     * Once set, it stays true until initialize resets it.
     */
    private boolean mAborted; // Indica que se ha abortado; impide nuevas peticiones
    /**
     * In milliseconds, and at least MIN_DNS_TTL once initialize has run.
     */
    private long mMinDnsTtl; // Valor mínimo de TTL de caché DNS
    
    /**
     * Rejects a null ID at construction, so later getBytes calls and store lookups on
     * mCommunicationId always have a value; the MAPI manager is fixed to version V1 for the life
     * of the handler.
     */
    public MAPConnectionHandler(String communicationId) throws Exception {
        super();
        if (communicationId == null) {
            throw new Exception("MAPConnectionHandler: communicationId can not be null");
        }
        else {
            Log.i(TAG, "Setting COMM ID: " + communicationId);
            mCommunicationId = communicationId;
        }
        
        mMapiManager = new MAPIManager(MAPIConstants.Version.V1);
    }    
    
    /**
     * Re-reads the ID through Utils.getCommId and adopts it only when it is non-null and
     * different, returning true only in that case. After a change, getCredentials looks up a
     * different store entry, so the next submit starts from whatever is cached under the new ID.
     */
    public boolean updateCommId(Context context) {
    	boolean returnValue = false;
    	
    	String newCommId = Utils.getCommId(context);
    	
    	if ((newCommId != null) && (!newCommId.equals(mCommunicationId))) {
    		Log.i(TAG, "Updating communication ID from " + mCommunicationId + " to " + newCommId);
    		mCommunicationId = newCommId;
    		returnValue = true;
    	}
    	else {
    		Log.i(TAG, "Not changing communication ID because the new one (" + newCommId + ") is null or the same as " + mCommunicationId);
    	}

    	return returnValue;
    }
    
    /**
     * Must be called before any post: it stores the ports, clamps the DNS TTL, clears a previous
     * abort and loads the keystore, returning false when loading fails. Example: minDnsTtl 300000
     * is raised to 600000 and written as 600 seconds, while 900000 is kept and written as 900. The
     * stream is closed here even when loading fails, so the caller hands it over and must not pass
     * null; an IOException from close propagates.
     */
    public boolean initialize(int httpPort, int httpsPort, long minDnsTtl, InputStream keyStoreInput) throws IOException {
        mHttpPort = httpPort;
        mHttpsPort = httpsPort;
        if (minDnsTtl <= MIN_DNS_TTL) {
            mMinDnsTtl = MIN_DNS_TTL;
        }
        else {
            mMinDnsTtl = minDnsTtl;
        }
        setSystemDnsTTL(mMinDnsTtl);
        mAborted = false;
        mKeyStore = getKeyStore(keyStoreInput);
        keyStoreInput.close();
        
        if (mKeyStore == null) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Converts milliseconds to whole seconds with integer division, so 90000 becomes "90" and any
     * value under 1000 becomes "0". The value is a process-wide system property, so every handler
     * instance writes the same setting.
     */
    private void setSystemDnsTTL(long newValue) {
        System.setProperty("networkaddress.cache.ttl" , String.valueOf(newValue / 1000));
    }
    
    /**
     * Creates a BKS keystore and loads it with the same literal password that getKeyManagerFactory
     * later uses to unlock its keys, so the two must stay equal. Any failure is logged and yields
     * null, which initialize reports as false.
     */
    private KeyStore getKeyStore(InputStream keyStoreInputStream) {
        KeyStore localKeyStore = null;
        try {
            localKeyStore = KeyStore.getInstance("BKS");
        } catch (KeyStoreException e) {
            Log.w(TAG, "Exception creating keystore object for doHttpsUrlPost (KeyStoreException): " + e.getMessage());
            return null;
        }
        try {
            localKeyStore.load(keyStoreInputStream, "KEYSTORE_PASSWORD".toCharArray());
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "Exception loading keystore object for doHttpsUrlPost (NoSuchAlgorithmException): " + e.getMessage());
            return null;
        } catch (CertificateException e) {
            Log.w(TAG, "Exception loading keystore object for doHttpsUrlPost (CertificateException): " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.w(TAG, "Exception loading keystore object for doHttpsUrlPost (IOException): " + e.getMessage());
            return null;
        }

        return localKeyStore;
    }
    
    /**
     * Overrides Object.finalize, so the garbage collector may call it at an unspecified time; it
     * sets the process-wide DNS TTL back to 600 seconds and disconnects the last connection.
     */
    public void finalize() {
        setSystemDnsTTL(MIN_DNS_TTL);
        if (mUrlConnection != null) {
            mUrlConnection.disconnect();
        }
    }
     
    /**
     * The flag is set before disconnecting, so any post started afterwards is refused by the
     * mAborted check in doUrlPost or doHttpsUrlPost.
     */
    public void abort() {
        mAborted = true;
        if (mUrlConnection != null) {
            mUrlConnection.disconnect();
        }
    }
    
    /**
     * Sends one encrypted submit: it makes sure a session key is valid, encrypts submitString with
     * it, posts the packet through doUrlPost on the HTTP port and decrypts the reply. The loop
     * runs at most twice: a first not-authorized reply discards the key and loops again, and a
     * second one returns status 2. A missing password or url, a local preparation error or a
     * transport failure returns status 3, and a failed session returns 2.
     */
    public MAPConnectionResponse doSubmit(String password, String url, String sessionUrl, String submitString) {
        if ((password == null) || (url == null)) {
            Log.e(TAG, "doSubmit called without arguments");
            return new MAPConnectionResponse(3, null);
        }
        
        // Loads cached credentials for the current ID before the first expiry check; with no
        // stored entry, empty credentials are checked instead.
        getCredentials();
        
        boolean sessionRetried = false;
        
        while(true) {
            // After a successful doSession the new key is read back from the shared store, because
            // doSession writes it there and not into this field.
            if (mMapConnectionSecurity.hasExpired()) {
                ISession sessionRequest;
                try {
                    // The flag stays false until a first session succeeds, so that first request
                    // carries the ID with COMMID_CRITICAL_CHANGE_SUFFIX appended; an ID "X" is
                    // sent as "X++##".
                    if(GenericPreference.getUsingNewCommId()){
                        sessionRequest = mMapiManager.createNewSession(password, "1", BuildUtils.getFirmwareForEcp(), mCommunicationId);
                    }else {
                        Log.e(TAG, "First time doing a session with new commid, adding 2 extra codes to commid to identify that case");
                        sessionRequest = mMapiManager.createNewSession(password, 
                                                                       "1", 
                                                                       BuildUtils.getFirmwareForEcp(),                                        
                                                                       mCommunicationId + COMMID_CRITICAL_CHANGE_SUFFIX);
                    }
                }
                catch(Exception e) {
                    Log.e(TAG, "Error creating ISession (doSubmit): " + e.getMessage());
                    return new MAPConnectionResponse(3, null);
                }
                
                // doSession stores the new key under mCommunicationId without the suffix, which is
                // the entry getCredentials reads a few lines below.
                MAPConnectionResponse sessionResponse = doSession(sessionUrl, sessionRequest.toXML());
                if (sessionResponse.getStatus() != 0) {                    
                    return new MAPConnectionResponse(2, null);
                }
                else {
                    // The flag is set only after success, so a failed first session keeps the
                    // suffix for the next attempt.
                    GenericPreference.setUsingNewCommId(true);
                }
                
                getCredentials();
            }

            final Crypto crypt;
            try {
                // A new Crypto is built on each pass, so a retry after re-authentication encrypts
                // with the new key; the same instance later decrypts the reply, since it was built
                // from the key used for this request.
                crypt = new Crypto(mMapConnectionSecurity.getKey(), true);
            } catch (Exception e) {
                Log.e(TAG, "Error creating crypto (doSubmit)");
                return new MAPConnectionResponse(3, null);
            }

            Log.d(TAG, "Data to be sent for submit: " + submitString);

            // An empty string is the failure signal from encryptSubmitData; a successful result
            // encodes at least 8 bytes, so its Base64 text is never empty.
            String encryptedData = encryptSubmitData(crypt, submitString);
            if (encryptedData.isEmpty()) {
                return new MAPConnectionResponse(3, null);
            }
            
            // The password goes beside the encrypted packet as a separate JSON field, not inside
            // it.
            JSONObject  jsonData = getSubmitDataAsJson(password, encryptedData);
            if (jsonData == null) {
                return new MAPConnectionResponse(3, null);
            }
            
            String newUrl = createUrlMethod(url, "Submit");
            MAPConnectionResponse urlPostResponse = doUrlPost(newUrl, jsonData.toString());
            // A transport failure that doUrlPost reports as status 1 is returned to the caller as
            // 3.
            if (urlPostResponse.getStatus() != 0) {
                return new MAPConnectionResponse(3, null);
            }
            
            String responseString = "";
            
            // A body that formatContentResponse reduced to nothing, such as a bare pair of quotes,
            // skips decryption and is checked below as an empty string.
            if (!urlPostResponse.getResponse().isEmpty()) {
                responseString = decodeSubmitResponse(crypt, urlPostResponse);
                if (responseString.isEmpty()) {
                    return new MAPConnectionResponse(3, null);
                }
            }
            
            // Any reply that isNotAuthorizedRsp does not flag, decrypted or empty, is returned
            // with status 0.
            if (!mMapiManager.isNotAuthorizedRsp(responseString)) {                
                return new MAPConnectionResponse(urlPostResponse.getStatus(), responseString);
            }else {
                // Si no está autorizado se invalidan las credenciales y se reintenta la sesión una sola vez
                mMapConnectionSecurity = new MAPConnectionSecurity("", 0L);
                // Only the in-memory credentials were replaced; the stored entry is left as it
                // was, and the next pass checks hasExpired on the empty credentials without
                // calling getCredentials again.
                if (sessionRetried) {
                    return new MAPConnectionResponse(2, null);
                }
                sessionRetried = true;
            }
        }
    }
    
    /**
     * Reads the entry stored for the current ID; when none exists, empty credentials with
     * expiration 0 are used, so later calls on mMapConnectionSecurity need no null check.
     */
    private void getCredentials() {
        mMapConnectionSecurity = MAPConnectionSecurity.getMapConnectionSecurity(mCommunicationId);
        if (mMapConnectionSecurity == null) {
            mMapConnectionSecurity = new MAPConnectionSecurity("", 0L);
        }
    }
    
    /**
     * Adds the method name as the last path segment, inserting a slash only when url lacks one:
     * ".../api" and ".../api/" both give ".../api/Submit".
     */
    private String createUrlMethod(String url, String method) {
        String response;
        
        if (url.endsWith("/")) {
            response = url.concat(method);
        }
        else {
            response = url.concat("/" + method);
        }
        
        return response;
    }
    
    /**
     * Builds the Base64 submit packet: a 4-byte tag at offset 0, the IV at offset 4 and the
     * ciphertext from offset 8, with the tag taken from an HMAC over IV, ciphertext and
     * communication ID. Any exception, including a copy out of bounds, yields an empty string,
     * which doSubmit treats as failure.
     */
    private String encryptSubmitData(Crypto crypt, String submitString) {
        String response;
        
        try {
            // The plaintext is the timestamp prefix from getSubmitDataBytesToBeEncrypted followed
            // by the UTF-8 submit body.
            final byte[] bytesToEncrypt = getSubmitDataBytesToBeEncrypted(submitString);
            final byte[] encryptedData = crypt.encryptRandomly(bytesToEncrypt);
            // This layout expects a 4-byte IV, as do the 4-byte slot reserved for it in the HMAC
            // input and the offset 8 at which the ciphertext starts.
            final byte[] objectToSend = new byte[encryptedData.length + 8];
            
            final byte[] PFXcommunicationId;
            try {
                PFXcommunicationId = mCommunicationId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException getting bytes from communicationId string: " + e.getMessage());
                return "";
            } 
            
            // El HMAC cubre IV, datos cifrados y COMM ID
            final byte[] bytesToBeHMACProtected = new byte[4 + encryptedData.length + PFXcommunicationId.length];
            
            // The HMAC input is the IV, then the ciphertext, then the communication ID;
            // decodeSubmitResponse rebuilds the same order from the bytes that follow the tag in a
            // reply.
            System.arraycopy(crypt.getIV(),         0,                  bytesToBeHMACProtected, 0, crypt.getIV().length);
            System.arraycopy(encryptedData,         0,                  bytesToBeHMACProtected, crypt.getIV().length, encryptedData.length);
            System.arraycopy(PFXcommunicationId,    0,                  bytesToBeHMACProtected, encryptedData.length + crypt.getIV().length , PFXcommunicationId.length);
            
            final byte[] hmac = HmacCalculator.calculateHmacSHA256(bytesToBeHMACProtected);
            
            // Se envía HMAC desde el byte 0, IV desde el byte 4 y datos cifrados desde el byte 8
            System.arraycopy(hmac,                  0,                  objectToSend, 0, hmac.length);
            // Copying the IV at offset 4 overwrites any HMAC bytes beyond the first four, so only
            // those four reach the server, matching the 4-byte comparison made on replies.
            System.arraycopy(crypt.getIV(),         0,                  objectToSend, 4, crypt.getIV().length);
            System.arraycopy(encryptedData,         0,                  objectToSend, 8, encryptedData.length);
            
            // NO_WRAP keeps the Base64 text on one line for the JSON field "b".
            response = Base64.encodeToString(objectToSend, Base64.NO_WRAP);
        }
        catch(Exception e) {
            Log.e(TAG, "Exception during submit data encryption (sending data): " + e.getMessage());
            return "";
        }
        return response;
    }
    
    /**
     * Places the send time, converted by QfvCommTools.timestampToSeconds32, before the UTF-8 body;
     * because the body is copied at offset 4, this layout expects a 4-byte timestamp array.
     */
    private byte[] getSubmitDataBytesToBeEncrypted(String submitString) throws UnsupportedEncodingException {
        byte[] response;
        
        final byte[] PFXsubmitBody = submitString.getBytes("UTF-8");
        
        final byte[] submitDataTimeStamp = QfvCommTools.timestampToSeconds32((new Date().getTime()));
        
        response = new byte[submitDataTimeStamp.length + PFXsubmitBody.length];
        
        System.arraycopy(submitDataTimeStamp,   0,  response, 0, submitDataTimeStamp.length);
        System.arraycopy(PFXsubmitBody,         0,  response, 4, PFXsubmitBody.length);
        
        return response;
    }
    
    /**
     * Puts the password in field "a" and the Base64 packet in field "b"; the byte-length sum only
     * feeds a debug log. A JSONException yields null, which doSubmit turns into status 3.
     */
    private JSONObject getSubmitDataAsJson(String password, String encryptedData) {
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject();
            jsonData.put("a", password);
            jsonData.put("b", encryptedData);

            try {
            	long txLength = password.getBytes("UTF-8").length + encryptedData.getBytes("UTF-8").length;
                Log.d(TAG, "Submit data for tx body length: " + txLength);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException getting bytes from submit string");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception creating submit JSon object: " + e.getMessage());
            jsonData = null;
        }
        return jsonData;
    }
    
    /**
     * Checks and decrypts a submit reply laid out as a 4-byte tag followed by IV and ciphertext.
     * The tag must equal the first four bytes of an HMAC over everything after it plus the
     * communication ID; a mismatch or any exception returns an empty string. Example: a 20-byte
     * decoded reply leaves 16 bytes, which are hashed with the ID appended and then passed to
     * crypt.decrypt. With a reply under 4 bytes, an array size or copy length goes negative, and
     * the exception is caught.
     */
    private String decodeSubmitResponse(Crypto crypt, MAPConnectionResponse urlPostResponse) {
        try {
            Log.d(TAG, "Encrypted submit data received");
            byte[] receivedObject = Base64.decode(urlPostResponse.getResponse(), Base64.NO_WRAP);
            
            final byte[] PFXcommunicationId;
            try {
                PFXcommunicationId = mCommunicationId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException getting bytes from communicationId string: " + e.getMessage());
                return "";
            } 

            byte[] bytesToBeHMACProtected = new byte[receivedObject.length - 4 + PFXcommunicationId.length];
            
            System.arraycopy(receivedObject,        4,      bytesToBeHMACProtected, 0, receivedObject.length - 4);
            System.arraycopy(PFXcommunicationId,    0,      bytesToBeHMACProtected, receivedObject.length - 4, PFXcommunicationId.length);
            
            final byte[] hmac = HmacCalculator.calculateHmacSHA256(bytesToBeHMACProtected);

            // Only indexes 0 to 3 are compared, matching the four tag bytes the sender keeps.
            for(int index = 0; index <= 3; index++) {
                if (hmac[index] != receivedObject[index]) {
                    Log.e(TAG, "HMAC is not the same after communication");
                    return "";
                }
            }
            
            // The bytes passed to decrypt still begin with the IV, the same bytes that went into
            // the HMAC.
            byte[] encryptedData = new byte[receivedObject.length - 4];
            System.arraycopy(receivedObject,  4,  encryptedData, 0, receivedObject.length - 4);
            byte[] rxBytes = crypt.decrypt(encryptedData);
            // The decrypted bytes are read as UTF-8, the encoding used for the submit body.
            final String response = new String(rxBytes, "UTF-8");
            Log.d(TAG, "Submit decrypted data received: " + response);
            return response;
        }
        catch(Exception e) {
            Log.e(TAG, "Exception during submit data received decryption: " + e.getMessage());
            return "";
        }     
    }
    
    /**
     * Posts a session request over HTTPS and, on success, stores the returned key and expiration
     * under the current communication ID, where getCredentials will find them. Missing arguments
     * or a JSON error give status 3; a transport failure, a null or blank body, or an unparsable
     * or non-session reply gives status 2. On success the reply text is returned with status 0.
     */
    public MAPConnectionResponse doSession(String url, String sessionString) {
        if ((url == null) || (sessionString == null)) {
            Log.e(TAG, "doSession called without arguments");
            return new MAPConnectionResponse(3, null);
        }        
        
        Log.d(TAG, "Data to be sent for Session: " + sessionString);
        
        JSONObject jsonSession = getSessionDataAsJson(sessionString);
        if (jsonSession == null) {
           return new MAPConnectionResponse(3, null);
        }

        String newUrl = createUrlMethod(url, "Session");
        MAPConnectionResponse urlPostResponse = doHttpsUrlPost(newUrl, jsonSession.toString());
        if ((urlPostResponse.getStatus() != 0) || (urlPostResponse.getResponse() == null)) {
            Log.e(TAG, "Error during doSession, no response");
            return new MAPConnectionResponse(2, null);
        }
        else {
            // trim makes a body of only whitespace count as empty.
            if (urlPostResponse.getResponse().trim().isEmpty()) {
                Log.e(TAG, "Error during doSession, no response (empty)");
                return new MAPConnectionResponse(2, null);
            }
            else {
                Log.d(TAG, "Data received by Session");
                // parseSessionResponse returns null both for a parse error and for a reply of
                // another type, and both become status 2.
                ISessionResponse sessionResponse = parseSessionResponse(urlPostResponse.getResponse());
                if (sessionResponse == null) {                    
                    return new MAPConnectionResponse(2, null);
                }
                // The entry is stored under the plain ID even when the request carried the suffix,
                // so doSubmit's next getCredentials finds it.
                MAPConnectionSecurity mapSessionSecurity = new MAPConnectionSecurity(sessionResponse.getKey(), sessionResponse.getExpiration());
                MAPConnectionSecurity.setMapConnectionSecurity(mCommunicationId, mapSessionSecurity);
                return new MAPConnectionResponse(0, urlPostResponse.getResponse());
            }
        }
    }
    
    /**
     * Wraps the session XML as field "a"; the length computation only feeds a log, and its failure
     * leaves the object intact.
     */
    private JSONObject getSessionDataAsJson(String sessionString) {
        JSONObject jsonSession = null;
        
        try {
            jsonSession = new JSONObject();
            jsonSession.put("a", sessionString);
            
            try {
                Log.d(TAG, "Session data for tx body length: " + sessionString.getBytes("UTF-8").length);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException getting bytes from session string");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception creating session JSon object: " + e.getMessage());
            jsonSession = null;
        }
        
        return jsonSession;
    }
    
    private ISessionResponse parseSessionResponse(String responseString) {
        ISessionResponse response = null;
        IResponse sessionResponse;
        try {
            sessionResponse = mMapiManager.parseXML(responseString);

            // parseXML may return any response type; only SESSION_RESPONSE is cast, and anything
            // else leaves the result null.
            if (sessionResponse.getResponseType() != MAPIConstants.ResponseType.SESSION_RESPONSE) {
                Log.e(TAG, "Error parsing SessionResponse, unexpected response: " + responseString);
            }
            else {
                response = (ISessionResponse) sessionResponse;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing SessionResponse: " + e.getMessage());
        }
        
        return response;
    }
    
    /**
     * Posts an activation string over HTTPS and returns the transport response unchanged on
     * success, so its body is the text produced by formatContentResponse and is not parsed here. A
     * null argument or JSON error gives status 3; a transport failure or null body gives 2.
     */
    public MAPConnectionResponse doActivation(String url, String activationString) {
        if ((url == null) || (activationString == null)) {
            Log.e(TAG, "doActivation called without arguments");
            return new MAPConnectionResponse(3, null);
        }  
        
        Log.d(TAG, "Data to be sent for Activation: " + activationString);
        
        JSONObject jsonActivation = getActivationDataAsJson(activationString);
        
        if (jsonActivation == null) {
           return new MAPConnectionResponse(3, null);
        }

        String newUrl = createUrlMethod(url, "Activation");
        MAPConnectionResponse urlPostResponse = doHttpsUrlPost(newUrl, jsonActivation.toString());
        // Se verifican las mismas condiciones que en el caso del método doSession
        if ((urlPostResponse.getStatus() != 0) || (urlPostResponse.getResponse() == null)) {
            Log.e(TAG, "Error during doActivation, no response: status: " + MAPConnectionResponseStatus.statusToString(urlPostResponse.getStatus()));
            return new MAPConnectionResponse(2, null);
        }
        else {
            Log.d(TAG, "Data received by Activation: " + urlPostResponse.getResponse());
            return urlPostResponse;
        }
    }
    
    private JSONObject getActivationDataAsJson(String activationString) {
        JSONObject jsonActivation = null;
        
        try {
            jsonActivation = new JSONObject();
            jsonActivation.put("a", activationString);
            
            try {
                Log.d(TAG, "Activation data tx body length: " + activationString.getBytes("UTF-8").length);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException getting bytes from activation string");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception creating activation JSon object: " + e.getMessage());
            jsonActivation = null;
        }    
        
        return jsonActivation;
    }
    
    /**
     * Unlike the other requests, a null deactivationString is accepted: org.json removes a key
     * that is put with a null value, so the posted body is then "{}". Otherwise this behaves like
     * doActivation.
     */
    public MAPConnectionResponse doDeactivation(String url, String deactivationString) {
        if (url == null) {
            Log.e(TAG, "doDeactivation called without arguments");
            return new MAPConnectionResponse(3, null);
        }
        
        Log.d(TAG, "Data to be sent for Deactivation: " + deactivationString);
        
        JSONObject jsonDeactivation = getDeactivationDataAsJson(deactivationString);
        
        if (jsonDeactivation == null) {
           return new MAPConnectionResponse(3, null);
        }
        
        String newUrl = createUrlMethod(url, "Deactivation");
        MAPConnectionResponse urlPostResponse = doHttpsUrlPost(newUrl, jsonDeactivation.toString());
        if ((urlPostResponse.getStatus() != 0) || (urlPostResponse.getResponse() == null)) {
            Log.e(TAG, "Error during doDeactivation, no response: status: " + MAPConnectionResponseStatus.statusToString(urlPostResponse.getStatus()));
            return new MAPConnectionResponse(2, null);
        }
        else {
            Log.d(TAG, "Data received by Deactivation: " + urlPostResponse.getResponse());
            return urlPostResponse;
        }  
    }
    
    private JSONObject getDeactivationDataAsJson(String deactivationString) {
        JSONObject jsonDeactivation = null;
        
        try {
            jsonDeactivation = new JSONObject();
            jsonDeactivation.put("a", deactivationString);
            
            try {
                // The null check here covers the null deactivationString that doDeactivation lets
                // through.
                Log.d(TAG, "Deactivation data for tx body length: " + ((deactivationString == null) ? 0 : deactivationString.getBytes("UTF-8").length));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException getting bytes from deactivation string");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception creating deactivation JSon object: " + e.getMessage());
            jsonDeactivation = null;
        }        
        
        return jsonDeactivation;
    }
    
    /**
     * Runs one POST on mHttpPort and returns status 0 with the unquoted body only for a non-empty
     * 200 reply. Bad arguments and a previous abort give 3 without touching the network. A
     * connect, read or empty-body failure gives 1 and lowers the DNS TTL to 60 seconds; a non-200
     * code or formatting error also gives 1, but the TTL has already been restored before the code
     * is checked.
     */
    private MAPConnectionResponse doUrlPost(String postUrl, String postData) {
        if (postUrl == null) {
            Log.e(TAG, "doUrlPost called without urlMethod argument");
            return new MAPConnectionResponse(3, null);
        }
        if (postData == null) {
            Log.e(TAG, "doUrlPost called without data argument");
            return new MAPConnectionResponse(3, null);
        }
        
        // The request is refused before a new connection is created, so mUrlConnection still holds
        // the connection that abort disconnected.
        if (mAborted) {
            Log.w(TAG, "doUrlPost not executed, aborted request before");
            return new MAPConnectionResponse(3, null);
        }
        
        if (!executeHttpUrlPost(postUrl, postData)) {
            setSystemDnsTTL(LOWER_DNS_TTL);
            return new MAPConnectionResponse(1, null);
        }
        
        String response;
        try {
            // getInputStream throws IOException for HTTP codes of 400 and above, so those replies
            // end here and not at the response-code check below.
            response = getContentResponse(mUrlConnection.getInputStream());
        } catch (IOException e) {
            Log.e(TAG, "IOException processing getting input stream from http url post connection: " + e.getMessage());
            mUrlConnection.disconnect();
            setSystemDnsTTL(LOWER_DNS_TTL);
            return new MAPConnectionResponse(1, null);
        }
        // An empty body counts as a failure whatever the response code.
        if (response.isEmpty()) {
            Log.e(TAG, "Http URL post content response is empty.");
            setSystemDnsTTL(LOWER_DNS_TTL);
            return new MAPConnectionResponse(1, null);
        }
        
        mUrlConnection.disconnect();
        setSystemDnsTTL(mMinDnsTtl);
        
        try {
            // A body shorter than two characters after trimming makes formatContentResponse throw,
            // which the catch below turns into status 1.
            if(mUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {                
                response = formatContentResponse(response);
                try {
                    Log.d(TAG, "Http URL post data rx body length: " + response.getBytes("UTF-8").length);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "UnsupportedEncodingException getting bytes from Http URL Post data rx string.");
                }
            }
            else {
                Log.e(TAG, "No OK Status received from server (HttpUrlPost)" + Integer.toString(mUrlConnection.getResponseCode()) + " : " + response);
                return new MAPConnectionResponse(1, null);
            }
        }
        catch(Exception e) {
            Log.w(TAG, "Exception parsing response from UrlPost: " + e.getMessage());
            return new MAPConnectionResponse(1, null);
        }
        
        return new MAPConnectionResponse(0, response);
    }
    
    /**
     * Opens a connection and sends the POST without TLS settings, keeping the protocol, host and
     * path of newUrl but using mHttpPort. Returns false on any setup or write failure, in which
     * case mUrlConnection may hold the failed connection; true means the body was written and the
     * response can be read from mUrlConnection.
     */
    private boolean executeHttpUrlPost(String newUrl, String postData) {
        URL urlObject;
        
        try {
            URL originalUrlObject = new URL(newUrl); 
            urlObject = new URL(originalUrlObject.getProtocol(), originalUrlObject.getHost(), mHttpPort, originalUrlObject.getFile());
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException creating URL for HttpUrlPost : " + e.getMessage());
            return false;
        }
        
        try {
            // openConnection only creates the connection object; no network traffic happens until
            // connect.
            mUrlConnection = (HttpURLConnection) urlObject.openConnection();
        } catch (IOException e) {
            Log.e(TAG, "Exception open HttpUrlPost connection: " + e.getMessage());
            return false;
        }
        
        // Output, method, timeouts and headers must all be set before connect; getOutputStream
        // refuses to write on a connection whose output was not enabled.
        mUrlConnection.setDoInput(true);
        mUrlConnection.setDoOutput(true);
        
        try {
            mUrlConnection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException setting POST method for HttpUrlPost connection: " + e.getMessage());
            return false;
        }
        
        mUrlConnection.setUseCaches(false);
        mUrlConnection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
        mUrlConnection.setReadTimeout(HTTP_READ_TIMEOUT);
        mUrlConnection.setRequestProperty("Content-Type", "application/json");
                
        try {
            mUrlConnection.connect();
            
            // The body is written as UTF-8 bytes to match the JSON content type, and closing the
            // stream completes the request before the response is read.
            DataOutputStream outputBuffer = new DataOutputStream(mUrlConnection.getOutputStream());
            outputBuffer.write(postData.getBytes("UTF-8"));
            outputBuffer.flush();
            outputBuffer.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException connecting to HttpUrlPost: " + e.getMessage());
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads the body line by line and joins the lines with no separator, so line breaks in the
     * reply are dropped; the reader uses the platform default charset. Any read or close error
     * returns an empty string, which the callers treat as a failed post.
     */
    private String getContentResponse(InputStream connectionInputStream) {
        BufferedReader connectionContent; 
        try {
            connectionContent = new BufferedReader(new InputStreamReader(connectionInputStream));
        }
        catch(IllegalStateException e) {
            Log.e(TAG, "IllegalStateException opening buffer for reading the response: " + e.getMessage());
            return "";
        }
        
        StringBuilder response = new StringBuilder();
        String readLine;
        try {
            while((readLine = connectionContent.readLine()) != null) {
                response.append(readLine);
            }
        }
        catch(IOException e) {
            Log.e(TAG, "IOException reading the buffer with the response: " + e.getMessage());
            return "";
        }
        
        try {
            connectionContent.close();
        }
        catch(IOException e) {
            Log.e(TAG, "IOException closing buffer with the response: " + e.getMessage());
            return "";
        }
        
        return (response.toString());
    }
    
    // Quita las comillas que rodean la respuesta y las barras de escape
    private String formatContentResponse(String response) {
        // Example: the seven characters quote, a, backslash, slash, b, quote, space are trimmed to
        // six, lose the outer quotes to become a\/b, and end as a/b once every backslash is
        // removed.
        String formattedResponse = response.trim();
        return formattedResponse.substring(1, formattedResponse.length() - 1).replace("\\", "");
    }
    
    /**
     * HTTPS counterpart of doUrlPost, with the same status codes and DNS TTL updates, used by the
     * session, activation and deactivation requests; it differs only in calling
     * executeHttpsUrlPost.
     */
    private MAPConnectionResponse doHttpsUrlPost(String postUrl, String postData) {
        if (postUrl == null) {
            Log.e(TAG, "doHttpsUrlPost called without urlMethod argument");
            return new MAPConnectionResponse(3, null);
        }
        if (postData == null) {
            Log.e(TAG, "doHttpsUrlPost called without data argument");
            return new MAPConnectionResponse(3, null);
        }        
        
        if (mAborted) {
            Log.w(TAG, "doHttpsUrlPost not executed, aborted request before");
            return new MAPConnectionResponse(3, null);
        }
        
        if (!executeHttpsUrlPost(postUrl, postData)) {
            setSystemDnsTTL(LOWER_DNS_TTL);
            return new MAPConnectionResponse(1, null);
        }
        
        String response;
        try {
            response = getContentResponse(mUrlConnection.getInputStream());
        } catch (IOException e) {
            Log.e(TAG, "IOException processing getting input stream from https url post connection: " + e.getMessage());
            mUrlConnection.disconnect();
            setSystemDnsTTL(LOWER_DNS_TTL);
            return new MAPConnectionResponse(1, null);
        }
        if (response.isEmpty()) {
            Log.e(TAG, "Https URL post content response is empty.");
            setSystemDnsTTL(LOWER_DNS_TTL);
            return new MAPConnectionResponse(1, null);
        }
        
        mUrlConnection.disconnect();
        setSystemDnsTTL(mMinDnsTtl);
        
        try {
            if(mUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                response = formatContentResponse(response);
                Log.d(TAG, "Https URL Post data received");
                try {
                    Log.d(TAG, "Https URL post data rx body length: " + response.getBytes("UTF-8").length);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "UnsupportedEncodingException getting bytes from Https URL Post data rx string.");
                }
            }
            else {
                Log.e(TAG, "No OK Status received from server (HttpsUrlPost)" + Integer.toString(mUrlConnection.getResponseCode()) + " : " + response);
                return new MAPConnectionResponse(1, null);
            }
        }
        catch(Exception e) {
            Log.e(TAG, "Exception parsing response from HttpsUrlPost: " + e.getMessage());
            return new MAPConnectionResponse(1, null);
        }
        
        return new MAPConnectionResponse(0, response);
    }
    
    /**
     * Sets up the request as executeHttpUrlPost does, but on mHttpsPort and with a TLS context
     * whose key managers come from the loaded keystore, so the client can present a key when the
     * server asks; passing null leaves trust managers and randomness to the platform defaults.
     * newUrl must use https, since the connection is cast to HttpsURLConnection and a
     * ClassCastException is not caught here.
     */
    private boolean executeHttpsUrlPost(String newUrl, String postData) {
        URL urlObject;
        
        try {
            URL originalUrlObject = new URL(newUrl); 
            urlObject = new URL(originalUrlObject.getProtocol(), originalUrlObject.getHost(), mHttpsPort, originalUrlObject.getFile());
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException creating URL for HttpsUrlPost : " + e.getMessage());
            return false;
        }
        
        try {
            mUrlConnection = (HttpsURLConnection) urlObject.openConnection();
        } catch (IOException e) {
            Log.e(TAG, "Exception open HttpsUrlPost connection: " + e.getMessage());
            return false;
        }
        
        mUrlConnection.setDoInput(true);
        mUrlConnection.setDoOutput(true);
        
        try {
            mUrlConnection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException setting POST method for HttpsUrlPost connection: " + e.getMessage());
            return false;
        }

        mUrlConnection.setUseCaches(false);
        mUrlConnection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
        mUrlConnection.setReadTimeout(HTTP_READ_TIMEOUT);              
        mUrlConnection.setRequestProperty("Content-Type", "application/json");
                
        // The factory is rebuilt from mKeyStore on every call; a null result, including when
        // initialize never loaded a keystore, ends the post with false.
        KeyManagerFactory kmf = getKeyManagerFactory();
        if (kmf == null) {
            return false;
        }
        
        SSLContext sslContext;
        
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException getting SSLContext instance: " + e.getMessage());
            return false;
        }
        
        try {
            sslContext.init(kmf.getKeyManagers(), null, null);
        } catch (KeyManagementException e) {
            Log.e(TAG, "KeyManagementException initiating SSLContext: " + e.getMessage());
            return false;
        }
        
        // The socket factory must be set before connect, because the TLS handshake happens during
        // connect.
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        ((HttpsURLConnection)mUrlConnection).setSSLSocketFactory(sslSocketFactory);
        
        try {
            mUrlConnection.connect();
            
            DataOutputStream outputBuffer = new DataOutputStream(mUrlConnection.getOutputStream());
            outputBuffer.write(postData.getBytes("UTF-8"));
            outputBuffer.flush();
            outputBuffer.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException connecting to HttpsUrlPost: " + e.getMessage());
            return false;
        }
        
        return true;
    }
    
    /**
     * Unlocks the keys of mKeyStore with the same literal password used to load it, using the
     * platform's default key manager algorithm. Returns null when no keystore is loaded or when
     * initialization fails, and each failure is logged.
     */
    private KeyManagerFactory getKeyManagerFactory() {
        if (mKeyStore == null) {
            return null;
        }
        
        String keyManagerFactoryDefaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory kmf;
        
        try {
            kmf = KeyManagerFactory.getInstance(keyManagerFactoryDefaultAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception creating key manager factory for doHttpsUrlPost (NoSuchAlgorithmException): " + e.getMessage());
            return null;
        }

        try {
            kmf.init(mKeyStore, "KEYSTORE_PASSWORD".toCharArray());
        } catch (KeyStoreException e) {
            Log.w(TAG, "Exception initiating key manager factory for doHttpsUrlPost (KeyStoreException): " + e.getMessage());
            return null;
        } catch (NoSuchAlgorithmException e) {
            Log.w(TAG, "Exception initiating key manager factory for doHttpsUrlPost (NoSuchAlgorithmException): " + e.getMessage());
            return null;
        } catch (UnrecoverableKeyException e) {
            Log.w(TAG, "Exception initiating key manager factory for doHttpsUrlPost (UnrecoverableKeyException): " + e.getMessage());
            return null;
        }

        return kmf;
    }
}
