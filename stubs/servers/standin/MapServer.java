// A stand-in for the MAP server, for tests and the start command. It answers what
// dta/mapservice/MAPConnectionHandler sends: Session, Activation and Deactivation over HTTPS on
// 127.0.0.1:443 (the client's certificate required), and Submit (CheckPlatform, PushInfo, GetData,
// GetDataACK, SendData) over HTTP on 127.0.0.1:755, framed with the session key as Crypto and
// HmacCalculator do. GetData hands out the MT payloads found in a folder (one raw payload per
// file, sorted by name, files starting with "." skipped) and GetDataACK removes the answered ones;
// every MO packet and file that SendData brings, each push token and each deactivation's data is
// written to another folder, one file each, under names that keep their order (an MO packet that
// cannot be written there is answered as failed).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class MapServer {

    // bound where the hosts file (stubs/hosts) points the name
    private static final String HOST = "ecp.example";
    private static final int HTTPS_PORT = 443;
    private static final int HTTP_PORT = 755;
    private static final String SECURITY_PATH = "/wcfMAPSec/wcfMAPSec.svc/rest/";
    private static final String SUBMIT_PATH = "/wcfMAP/wcfMAP.svc/rest/Submit";

    // HmacCalculator's shared key
    private static final byte[] HMAC_KEY = "HMAC_SHARED_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    // Seconds32 values (session expiry X, the Submit time stamp) count from 2002-01-01 UTC
    private static final long SECONDS32_EPOCH = 1009843200000L;
    // Added by the client to its COMM ID in its first session with a new one
    private static final String NEW_COMM_ID_SUFFIX = "++##";
    private static final int PACKETS_PER_GET_DATA = 10;
    // File name extensions by MAPIConstants.FileType code
    private static final String[] FILE_EXTENSIONS = {"bin", "tif", "png", "jpg", "gif", "xls", "doc", "pdf",
            "html", "xml", "csv", "txt", "rtf", "zip", "zlib"};

    private static class Session {
        final byte[] key;
        final String commId;
        long expiration;

        Session(byte[] key, String commId, long expiration) {
            this.key = key;
            this.commId = commId;
            this.expiration = expiration;
        }
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Session> mSessions = new HashMap<>(); // by MSISDN
    private final Map<String, Long> mPacketIds = new HashMap<>(); // MT file name -> packet id handed out
    private final List<String> mSubmitted = new ArrayList<>();
    private long mNextPacketId = System.currentTimeMillis();
    private long mSessionSeconds = 3600;
    private int mSessionsOpened;
    private int mOutCounter;
    private File mMtInDir;
    private File mMoOutDir;
    private HttpsServer mHttpsServer;
    private HttpServer mHttpServer;

    /**
     * Starts serving; after stop() it may be started again, keeping its sessions.
     */
    public synchronized void start(File mtInDir, File moOutDir) throws IOException {
        mMtInDir = mtInDir;
        mMoOutDir = moOutDir;
        mtInDir.mkdirs();
        moOutDir.mkdirs();
        mOutCounter = 0;
        for (String name : moOutDir.list()) {
            if (name.matches("\\d{6}-.*")) {
                mOutCounter = Math.max(mOutCounter, Integer.parseInt(name.substring(0, 6)));
            }
        }

        mHttpsServer = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
        mHttpsServer.setHttpsConfigurator(Tls.configurator(true));
        mHttpsServer.createContext(SECURITY_PATH, handler(this::security));
        mHttpsServer.start();
        mHttpServer = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        mHttpServer.createContext(SUBMIT_PATH, handler(this::submit));
        mHttpServer.start();
    }

    // Not synchronized: HttpServer.stop waits for the request in hand, whose handler takes this lock
    public void stop() {
        if (mHttpsServer != null) {
            mHttpsServer.stop(0);
            mHttpsServer = null;
        }
        if (mHttpServer != null) {
            mHttpServer.stop(0);
            mHttpServer = null;
        }
    }

    /**
     * Kinds of the Submit requests read so far, in order: C (CheckPlatform), P (PushInfo), G
     * (GetData), GA (GetDataACK), S (SendData).
     */
    public synchronized List<String> submitted() {
        return new ArrayList<>(mSubmitted);
    }

    public synchronized int sessionsOpened() {
        return mSessionsOpened;
    }

    /**
     * Lifetime of the session keys issued from now on (the client renews a key 30 s before it ends).
     */
    public synchronized void setSessionSeconds(long seconds) {
        mSessionSeconds = seconds;
    }

    /**
     * Ends every session: the next Submit of each client is answered with &lt;NA/&gt;.
     */
    public synchronized void expireSessions() {
        for (Session session : mSessions.values()) {
            session.expiration = 0;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private interface Exchange {
        void handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    private HttpHandler handler(Exchange exchange) {
        return httpExchange -> {
            try {
                byte[] body = httpExchange.getRequestBody().readAllBytes();
                synchronized (this) {
                    exchange.handle(httpExchange, body);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(httpExchange, 500, "");
            } finally {
                httpExchange.close();
            }
        };
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The reply body is a JSON string; the client drops its quotes and every backslash
    private static void sendString(HttpExchange exchange, String value) throws IOException {
        send(exchange, 200, "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
    }

    private void security(HttpExchange exchange, byte[] body) throws Exception {
        String method = exchange.getRequestURI().getPath().substring(SECURITY_PATH.length());
        String reply;
        if (method.equals("Session")) {
            reply = session(parseXml(jsonField(body, "a")));
        } else if (method.equals("Activation")) {
            // The licence check: this stand-in knows no company and refuses every activation
            // (ActivationErrorCode 2, UNKNOWN_COMPANY)
            reply = "<AR ST=\"F\" E=\"2\"/>";
        } else if (method.equals("Deactivation")) {
            reply = deactivation(parseXml(jsonField(body, "a")));
        } else {
            send(exchange, 404, "");
            return;
        }
        if (reply == null) {
            send(exchange, 400, "");
        } else {
            sendString(exchange, reply);
        }
    }

    private String session(Element request) {
        if (request == null || !request.getTagName().equals("SS")
                || request.getAttribute("D").isEmpty() || request.getAttribute("C").isEmpty()) {
            return null;
        }
        String commId = request.getAttribute("C");
        if (commId.endsWith(NEW_COMM_ID_SUFFIX)) {
            commId = commId.substring(0, commId.length() - NEW_COMM_ID_SUFFIX.length());
        }
        byte[] key = new byte[16];
        mRandom.nextBytes(key);
        long seconds = (System.currentTimeMillis() + mSessionSeconds * 1000 - SECONDS32_EPOCH) / 1000;
        mSessions.put(request.getAttribute("D"), new Session(key, commId, SECONDS32_EPOCH + seconds * 1000));
        mSessionsOpened++;
        byte[] expiration = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) seconds).array();
        return "<SSR K=\"" + base64(key) + "\" X=\"" + base64(expiration) + "\"/>";
    }

    private String deactivation(Element request) throws IOException {
        if (request == null || !request.getTagName().equals("DA") || request.getAttribute("D").isEmpty()) {
            return "<DAR ST=\"F\" E=\"1\"/>";
        }
        if (request.getAttribute("C").isEmpty()) {
            return "<DAR ST=\"F\" E=\"2\"/>";
        }
        byte[] data = decode(request.getTextContent());
        if (data == null) {
            return "<DAR ST=\"F\" E=\"1\"/>";
        }
        writeOut("deactivation", "bin", data);
        Session session = mSessions.get(request.getAttribute("D"));
        if (session != null) {
            session.expiration = 0;
        }
        return "<DAR ST=\"O\"/>";
    }

    private void submit(HttpExchange exchange, byte[] body) throws Exception {
        String msisdn = jsonField(body, "a");
        byte[] object = decode(jsonField(body, "b"));
        if (msisdn == null || object == null || object.length < 8 + 16) {
            send(exchange, 400, "");
            return;
        }
        // Without the session the client keyed this with, no reply it can read can be made
        Session session = mSessions.get(msisdn);
        byte[] iv = Arrays.copyOfRange(object, 4, 8);
        byte[] encrypted = Arrays.copyOfRange(object, 8, object.length);
        byte[] plain = null;
        if (session != null && Arrays.equals(hmac(Arrays.copyOfRange(object, 4, object.length), session.commId),
                Arrays.copyOf(object, 4))) {
            try {
                plain = aes(Cipher.DECRYPT_MODE, session.key, iv, encrypted);
            } catch (GeneralSecurityException e) {
                plain = null;
            }
        }
        if (plain == null || plain.length < 4) {
            send(exchange, 403, "");
            return;
        }

        String reply;
        if (System.currentTimeMillis() >= session.expiration) {
            reply = "<NA/>";
        } else {
            // The first four bytes are the client's seconds32 time stamp
            reply = submitted(parseXml(new String(plain, 4, plain.length - 4, StandardCharsets.UTF_8)));
            if (reply == null) {
                send(exchange, 400, "");
                return;
            }
        }
        byte[] encryptedReply = aes(Cipher.ENCRYPT_MODE, session.key, iv, reply.getBytes(StandardCharsets.UTF_8));
        byte[] replyObject = new byte[4 + encryptedReply.length];
        System.arraycopy(hmac(encryptedReply, session.commId), 0, replyObject, 0, 4);
        System.arraycopy(encryptedReply, 0, replyObject, 4, encryptedReply.length);
        sendString(exchange, base64(replyObject));
    }

    private String submitted(Element request) throws IOException {
        if (request == null) {
            return null;
        }
        mSubmitted.add(request.getTagName());
        switch (request.getTagName()) {
            case "C":
                return "<CR ST=\"O\"/>";
            case "P":
                return pushInfo(request);
            case "G":
                return getData();
            case "GA":
                return getDataAck(request);
            case "S":
                return sendData(request);
            default:
                return null;
        }
    }

    private String pushInfo(Element request) throws IOException {
        for (String attribute : new String[] {"FT", "G", "P"}) {
            if (!request.getAttribute(attribute).isEmpty()) {
                writeOut("push-token", "txt", request.getAttribute(attribute).getBytes(StandardCharsets.UTF_8));
                return "<PR ST=\"O\"/>";
            }
        }
        return "<PR ST=\"F\" E=\"No registration id\"/>";
    }

    private String getData() throws IOException {
        List<File> files = mtFiles();
        StringBuilder reply = new StringBuilder();
        reply.append("<GR T=\"").append(files.size() > PACKETS_PER_GET_DATA ? 1 : 0).append("\">");
        for (File file : files.subList(0, Math.min(files.size(), PACKETS_PER_GET_DATA))) {
            Long id = mPacketIds.get(file.getName());
            if (id == null) {
                id = mNextPacketId++;
                mPacketIds.put(file.getName(), id);
            }
            reply.append("<P I=\"").append(id).append("\" PR=\"0\">")
                    .append(base64(Files.readAllBytes(file.toPath()))).append("</P>");
        }
        return reply.append("</GR>").toString();
    }

    // OK and FAIL are final: the payload's file is removed. RETRY keeps it for the next GetData.
    private String getDataAck(Element request) {
        for (Element result : children(request)) {
            if (!result.getTagName().equals("O") && !result.getTagName().equals("F")) {
                continue;
            }
            Iterator<Map.Entry<String, Long>> handedOut = mPacketIds.entrySet().iterator();
            while (handedOut.hasNext()) {
                Map.Entry<String, Long> entry = handedOut.next();
                if (String.valueOf(entry.getValue()).equals(result.getAttribute("I"))) {
                    if (result.getTagName().equals("F")) {
                        System.err.println("MapServer: the app failed MT " + entry.getKey() + ": " + result.getAttribute("E"));
                    }
                    new File(mMtInDir, entry.getKey()).delete();
                    handedOut.remove();
                }
            }
        }
        return "<GR T=\"" + (mtFiles().isEmpty() ? 0 : 1) + "\"/>";
    }

    private String sendData(Element request) throws IOException {
        StringBuilder failures = new StringBuilder();
        for (Element item : children(request)) {
            byte[] data = decode(item.getTextContent());
            String id = item.getAttribute("I");
            if (data == null) {
                failures.append("<F I=\"").append(id).append("\" E=\"Invalid data\"/>");
            } else if (item.getTagName().equals("P")) {
                // A packet that cannot be stored is answered as failed, not taken
                try {
                    writeOut("mo-" + id, "bin", data);
                } catch (IOException e) {
                    failures.append("<F I=\"").append(id).append("\" E=\"Not stored\"/>");
                }
            } else if (item.getTagName().equals("FL")) {
                int type = Integer.parseInt(item.getAttribute("FT"));
                writeOut("file-" + id, type >= 0 && type < FILE_EXTENSIONS.length ? FILE_EXTENSIONS[type] : "bin", data);
            }
        }
        String pending = mtFiles().isEmpty() ? "0" : "1";
        if (failures.length() == 0) {
            return "<SR SC=\"1\" T=\"" + pending + "\"/>";
        }
        return "<SR SC=\"0\" T=\"" + pending + "\">" + failures + "</SR>";
    }

    // ---------------------------------------------------------------------------------------------

    private List<File> mtFiles() {
        File[] files = mMtInDir.listFiles(file -> file.isFile() && !file.getName().startsWith("."));
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    // Written under a hidden name first, so a reader of the folder sees only whole files
    private void writeOut(String kind, String extension, byte[] data) throws IOException {
        String name = String.format("%06d-%s.%s", ++mOutCounter, kind, extension);
        File temporary = new File(mMoOutDir, "." + name);
        Files.write(temporary.toPath(), data);
        Files.move(temporary.toPath(), new File(mMoOutDir, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private static String jsonField(byte[] body, String name) {
        try {
            JsonObject object = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            return object.has(name) ? object.get(name).getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Element parseXml(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // reports by throwing, without printing
            return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            System.err.println("MapServer: unreadable XML: " + e.getMessage());
            return null;
        }
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] decode(String base64) {
        try {
            return base64 == null ? null : Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // AES/CBC with the IV the client derives from its four random bytes (MD5 of them)
    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(MessageDigest.getInstance("MD5").digest(iv)));
        return cipher.doFinal(data);
    }

    // First four bytes of HMAC-SHA256 over the data followed by the COMM ID
    private static byte[] hmac(byte[] data, String commId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HMAC_KEY, "HmacSHA256"));
            mac.update(data);
            mac.update(commId.getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(mac.doFinal(), 4);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
