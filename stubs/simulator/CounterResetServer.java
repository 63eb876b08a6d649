// SERVER STAND-IN: the counter-reset server (post-issuance protocol 1 over HTTP on 127.0.0.1:18082).
package simulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SERVER STAND-IN: the counter-reset server (tsm_counter_reset_url), post-issuance protocol 1 over plain HTTP on
 * 127.0.0.1:18082, as IssuerUpdateSession speaks it. Three messages, told apart by X-PostIssuance-MessageType:
 * <ul>
 * <li>UIA-Unpredictable-Number-Request: a new session (ServerMessageID) and a random 4-byte unpredictable number;</li>
 * <li>UIA-Authorization-Request (form ChipDataRequest = the chip's TLV data): checks that 9F37 is the number
 * issued for the session and that the chip asked for an ARQC (9F27 = 80), then answers status 90F0 (issuer
 * authentication data and a script; every advice wanted), IssuerAuthenticationData = ARPC || ARC "3030" with
 * ARPC = the first 8 bytes of SHA-256(9F26 || ARC), and IssuerScript = 72 {9F18 id, 86 PUT DATA 84 DA 9F 13
 * (last online ATC := the ATC of 9F36, which resets the offline counters) || MAC}, MAC = the first 4 bytes of
 * SHA-256(9F26 || command header || value); any other chip data gets status 2000 (verification failed);</li>
 * <li>UIA-Authorization-Advice (X-PostIssuance-AdviceCode, form CVR): recorded, 204.</li>
 * </ul>
 * Requests without the protocol header, of an unknown type or of an unknown session get 400.
 */
public final class CounterResetServer {

    public static final int PORT = 18082;
    public static final String PATH = "/counter-reset";
    static final String PROTOCOL = "acme.post-issuance.UIA-messaging/1.0";
    /** The vendor segment of the protocol's media types, as the agent library writes them. */
    static final String MEDIA = "application/vnd.gemalto.post-issuance.";

    /** One session, from the unpredictable number to the advice. */
    public static final class Session {
        public final String unpredictableNumber;
        public String status;
        public final List<String> advices = new ArrayList<String>();

        Session(String unpredictableNumber) {
            this.unpredictableNumber = unpredictableNumber;
        }
    }

    private static HttpServer server;
    private static final Map<String, Session> sessions = new HashMap<String, Session>();
    private static final SecureRandom random = new SecureRandom();

    private CounterResetServer() {
    }

    /** Starts the server; does nothing if it runs. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext(PATH, CounterResetServer::handle);
        server.start();
    }

    /** Stops the server and forgets its sessions; does nothing if it is not running. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        synchronized (sessions) {
            sessions.clear();
        }
    }

    /** The session with this ServerMessageID, or null. */
    public static Session getSession(String serverMessageId) {
        synchronized (sessions) {
            return sessions.get(serverMessageId);
        }
    }

    /** The sessions opened so far (one per unpredictable number issued). */
    public static List<Session> getSessions() {
        synchronized (sessions) {
            return new ArrayList<Session>(sessions.values());
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = WalletServer.read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("X-PostIssuance-MessageType");
        String messageId = exchange.getRequestHeaders().getFirst("X-PostIssuance-ServerMessageID");
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (!PROTOCOL.equals(exchange.getRequestHeaders().getFirst("X-PostIssuance-Protocol")) || type == null) {
            reply(exchange, 400, null);
            return;
        }
        if (type.equals("UIA-Unpredictable-Number-Request")) {
            byte[] id = new byte[8];
            byte[] un = new byte[4];
            random.nextBytes(id);
            random.nextBytes(un);
            messageId = WalletServer.hex(id);
            synchronized (sessions) {
                sessions.put(messageId, new Session(WalletServer.hex(un)));
            }
            exchange.getResponseHeaders().set("X-PostIssuance-MessageType", "PIMS-Unpredictable-Number-Response");
            exchange.getResponseHeaders().set("Content-Type", MEDIA + "unpredictable-nbr;version=1.0");
            exchange.getResponseHeaders().set("X-PostIssuance-ServerMessageID", messageId);
            reply(exchange, 200, "UnpredictableNumber=" + WalletServer.hex(un) + "\r\n");
            return;
        }
        Session session = messageId == null ? null : getSession(messageId);
        if (session == null) {
            reply(exchange, 400, null);
        } else if (type.equals("UIA-Authorization-Request")) {
            Map<String, String> chip = parseTlv(form.get("ChipDataRequest"));
            String ac = chip.get("9F26");
            StringBuilder answer = new StringBuilder();
            if (ac != null && "80".equals(chip.get("9F27")) && chip.get("9F36") != null
                    && session.unpredictableNumber.equalsIgnoreCase(chip.get("9F37"))) {
                session.status = "90F0";
                String arc = "3030";
                String arpc = sha256(ac + arc).substring(0, 16);
                String header = "84DA9F13";
                String value = chip.get("9F36");
                String mac = sha256(ac + header + value).substring(0, 8);
                byte[] command = WalletServer.unhex(header + "06" + value + mac);
                ByteArrayOutputStream script = new ByteArrayOutputStream();
                byte[] scriptId = new byte[4];
                random.nextBytes(scriptId);
                script.write(0x9F);
                script.write(TsmServer.tlv(0x18, scriptId), 0, 6);
                byte[] c = TsmServer.tlv(0x86, command);
                script.write(c, 0, c.length);
                answer.append("IssuerAuthenticationData=").append(arpc).append(arc).append("\r\n");
                answer.append("IssuerScript=").append(WalletServer.hex(TsmServer.tlv(0x72, script.toByteArray())))
                        .append("\r\n");
            } else {
                session.status = "2000";
            }
            exchange.getResponseHeaders().set("X-PostIssuance-MessageType", "PIMS-Authorization-Response");
            exchange.getResponseHeaders().set("X-PostIssuance-RequestReasonCode",
                    String.valueOf(exchange.getRequestHeaders().getFirst("X-PostIssuance-RequestReasonCode")));
            exchange.getResponseHeaders().set("Content-Type", MEDIA + "authorization-response;version=1.0");
            exchange.getResponseHeaders().set("X-PostIssuance-ServerMessageID", messageId);
            exchange.getResponseHeaders().set("X-PostIssuance-ResponseStatusCode", session.status);
            reply(exchange, 200, answer.toString());
        } else if (type.equals("UIA-Authorization-Advice")) {
            synchronized (sessions) {
                session.advices.add(exchange.getRequestHeaders().getFirst("X-PostIssuance-AdviceCode")
                        + " CVR=" + form.get("CVR"));
            }
            reply(exchange, 204, null);
        } else {
            reply(exchange, 400, null);
        }
    }

    /** Hex BER-TLV (one- or two-byte tags, short or 81 lengths) → tag → hex value; empty if it does not parse. */
    private static Map<String, String> parseTlv(String hex) {
        Map<String, String> tags = new HashMap<String, String>();
        try {
            for (Map.Entry<Integer, byte[]> tlv : SimulatedSecureElement.Tlv.values(WalletServer.unhex(hex)).entrySet()) {
                tags.put(String.format(tlv.getKey() > 0xFF ? "%04X" : "%02X", tlv.getKey()), WalletServer.hex(tlv.getValue()));
            }
        } catch (RuntimeException e) {
            tags.clear();
        }
        return tags;
    }

    private static String sha256(String hex) {
        try {
            return WalletServer.hex(MessageDigest.getInstance("SHA-256").digest(WalletServer.unhex(hex)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }
}
