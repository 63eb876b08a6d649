// SERVER STAND-IN: the TSM provisioning server (GlobalPlatform remote admin over HTTP on 127.0.0.1:18081).
package simulator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * SERVER STAND-IN: the TSM provisioning server (tsm_provisioning_url), GlobalPlatform remote administration
 * over plain HTTP on 127.0.0.1:18081, as the agent library (com.calnelio.tsm.agentlibrary) speaks it.
 * POST /tsm/provisioning?serviceID=…&action=INSTALL|UPDATE|DELETE|LOCK|UNLOCK answers 200 with an expanded
 * command script (AA … {22 len C-APDU}) for the service's applet (AID from the service list, res/raw/service)
 * and X-Admin-Next-URI /tsm/session/&lt;id&gt;; the agent posts the card's response script (AB …) there and
 * the session ends with 204 and X-GTO-ResultCode 10 (every command answered 9000) or 11. An unknown service
 * gets 404, an unknown action or a request without the remote-admin protocol header 400.
 * Commands (no secure channel): SELECT of the ISD A000000151000000; INSTALL and UPDATE run in two scripts of the
 * session: first DELETE 80 E4 00 00 4F AID of an instance left on the card (a download stopped inside its
 * script leaves one; its 6A88 "not found" is accepted), then, posted in answer to that response script with the
 * next X-Admin-Next-URI, SELECT of the ISD, INSTALL [for install and make
 * selectable] 80 E6 0C 00 (load file and module AIDs empty, instance AID = the service's AID, C9 00), INSTALL [for
 * personalization] 80 E6 20 00 and STORE DATA 80 E2 00 00 of DGI 0101 (record 1 of SFI 1: 50 service name, 9F08
 * version, 5A PAN ending in the service id's last 4 digits, 5F34 PSN, 8C CDOL1, 8D CDOL2) and DGI DF51
 * (13 zero bytes: the transaction context of a new card), then the last block 80 E2 80 01 of DGI DF47 (card-info
 * template contents computed for the service, see {@link #cardInfo}); DELETE 80 E4 00 00 4F AID; LOCK / UNLOCK:
 * SET STATUS 80 F0 40 80 / 80 F0 40 00 AID.
 */
public final class TsmServer {

    public static final int PORT = 18081;
    public static final String PROVISIONING = "/tsm/provisioning";
    static final String SESSION = "/tsm/session/";
    static final String PROTOCOL = "globalplatform-remote-admin/1.0";
    static final String SCRIPT_TYPE = "application/vnd.globalplatform.card-content-mgt;version=1.0";
    static final byte[] ISD_AID = WalletServer.unhex("A000000151000000");
    /** The card's CDOL1 (amounts, country, TVR, currency, date, type, unpredictable number) and CDOL2 (ARC, issuer authentication data). */
    static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F3704";
    static final String CDOL2 = "8A02910A";

    /** One service of the list: AID, name, version. */
    static final class Service {
        final String aid;
        final String name;
        final String version;

        Service(String aid, String name, String version) {
            this.aid = aid;
            this.name = name;
            this.version = version;
        }
    }

    private static HttpServer server;
    private static final Map<String, Service> services = new LinkedHashMap<String, Service>();
    /** One script of a session sent to the card: its number of commands, and the script that follows it, or null. */
    private static final class Step {
        final int sent;
        final byte[] next;
        final int nextCount;

        Step(int sent, byte[] next, int nextCount) {
            this.sent = sent;
            this.next = next;
            this.nextCount = nextCount;
        }
    }

    /** Open admin sessions: id → the script last sent. */
    private static final Map<String, Step> sessions = new HashMap<String, Step>();

    private TsmServer() {
    }

    /** Starts the server (loading res/raw/service if no list was given); does nothing if it runs. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        File list = new File("src/main/res/raw/service");
        if (services.isEmpty() && list.isFile()) {
            InputStream in = new FileInputStream(list);
            try {
                loadServices(in);
            } finally {
                in.close();
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext(PROVISIONING, TsmServer::handleStart);
        server.createContext(SESSION, TsmServer::handleNext);
        server.start();
    }

    /** Stops the server; does nothing if it is not running. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        synchronized (sessions) {
            sessions.clear();
        }
    }

    /**
     * Reads a service list in the format of res/raw/service: num_of_service, service_1..n =
     * name,aid,paymentType,serviceLogoName,serviceId,serviceVersion,serviceName.
     */
    public static void loadServices(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        int n = Integer.parseInt(p.getProperty("num_of_service", "0").trim());
        synchronized (services) {
            for (int i = 1; i <= n; i++) {
                String[] f = p.getProperty("service_" + i, "").split(",");
                if (f.length >= 7) {
                    services.put(f[4].trim(), new Service(f[1].trim(), f[6].trim(), f[5].trim()));
                }
            }
        }
    }

    /** The service id of the service with this AID, or null. */
    static String serviceIdOf(String aid) {
        synchronized (services) {
            for (Map.Entry<String, Service> e : services.entrySet()) {
                if (e.getValue().aid.equalsIgnoreCase(aid)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    private static void handleStart(HttpExchange exchange) throws IOException {
        WalletServer.read(exchange.getRequestBody());
        if (!PROTOCOL.equals(exchange.getRequestHeaders().getFirst("X-Admin-Protocol"))) {
            end(exchange, 400, null);
            return;
        }
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        Service service;
        synchronized (services) {
            service = services.get(query.get("serviceID"));
        }
        if (service == null) {
            end(exchange, 404, null);
            return;
        }
        byte[] aid = WalletServer.unhex(service.aid);
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        int count = 0;
        String action = String.valueOf(query.get("action"));
        script.write(tlv(0x22, apdu(0x00, 0xA4, 0x04, 0x00, ISD_AID)));
        count++;
        byte[] first = null;
        if (action.equals("INSTALL") || action.equals("UPDATE")) {
            script.write(tlv(0x22, apdu(0x80, 0xE4, 0x00, 0x00, tlv(0x4F, aid))));
            first = tlv(0xAA, script.toByteArray());
            script.reset();
            script.write(tlv(0x22, apdu(0x00, 0xA4, 0x04, 0x00, ISD_AID)));
            ByteArrayOutputStream install = new ByteArrayOutputStream();
            install.write(new byte[] {0x00, 0x00});
            install.write(lv(aid));
            install.write(new byte[] {0x01, 0x00, 0x02, (byte) 0xC9, 0x00, 0x00});
            script.write(tlv(0x22, apdu(0x80, 0xE6, 0x0C, 0x00, install.toByteArray())));
            ByteArrayOutputStream perso = new ByteArrayOutputStream();
            perso.write(new byte[] {0x00, 0x00});
            perso.write(lv(aid));
            perso.write(new byte[] {0x00, 0x00, 0x00});
            script.write(tlv(0x22, apdu(0x80, 0xE6, 0x20, 0x00, perso.toByteArray())));
            String version = query.get("serviceVersion") != null ? query.get("serviceVersion") : service.version;
            int v = version.replaceAll("\\D", "").isEmpty() ? 0 : Integer.parseInt(version.replaceAll("\\D", ""));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(tlv(0x50, service.name.getBytes(StandardCharsets.US_ASCII)));
            data.write(new byte[] {(byte) 0x9F, 0x08, 0x02, (byte) (v >> 8), (byte) v});
            data.write(tlv(0x5A, WalletServer.unhex("541333000000" + lastDigits(query.get("serviceID")))));
            data.write(new byte[] {0x5F, 0x34, 0x01, 0x01});
            data.write(tlv(0x8C, WalletServer.unhex(CDOL1)));
            data.write(tlv(0x8D, WalletServer.unhex(CDOL2)));
            ByteArrayOutputStream dgi = new ByteArrayOutputStream();
            dgi.write(new byte[] {0x01, 0x01, (byte) data.size()});
            dgi.write(data.toByteArray());
            dgi.write(new byte[] {(byte) 0xDF, 0x51, 13});
            dgi.write(new byte[13]);
            script.write(tlv(0x22, apdu(0x80, 0xE2, 0x00, 0x00, dgi.toByteArray())));
            byte[] cardInfo = cardInfo(query.get("serviceID"), service);
            dgi.reset();
            dgi.write(new byte[] {(byte) 0xDF, 0x47, (byte) cardInfo.length});
            dgi.write(cardInfo);
            script.write(tlv(0x22, apdu(0x80, 0xE2, 0x80, 0x01, dgi.toByteArray())));
            count += 4;
        } else if (action.equals("DELETE")) {
            script.write(tlv(0x22, apdu(0x80, 0xE4, 0x00, 0x00, tlv(0x4F, aid))));
            count++;
        } else if (action.equals("LOCK") || action.equals("UNLOCK")) {
            script.write(tlv(0x22, apdu(0x80, 0xF0, 0x40, action.equals("LOCK") ? 0x80 : 0x00, aid)));
            count++;
        } else {
            end(exchange, 400, null);
            return;
        }
        if (first != null) {
            send(exchange, new Step(2, tlv(0xAA, script.toByteArray()), count), first);
        } else {
            send(exchange, new Step(count, null, 0), tlv(0xAA, script.toByteArray()));
        }
    }

    /** Opens the next step of a session and answers 200 with its script. */
    private static void send(HttpExchange exchange, Step step, byte[] script) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        synchronized (sessions) {
            sessions.put(id, step);
        }
        exchange.getResponseHeaders().set("X-Admin-Next-URI", SESSION + id);
        exchange.getResponseHeaders().set("X-GTO-TotalApdu", String.valueOf(step.sent));
        end(exchange, 200, script);
    }

    /**
     * The card's response script: the session ends with result code 10 if every command of the script ran
     * and every answer in the response script gave 9000; a step with a script after it (the DELETE before an
     * INSTALL) also accepts 6A88 as its last answer and goes on with that script.
     */
    private static void handleNext(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring(SESSION.length());
        byte[] body = readBytes(exchange.getRequestBody());
        Step step;
        synchronized (sessions) {
            step = sessions.remove(id);
        }
        if (step == null) {
            end(exchange, 404, null);
            return;
        }
        boolean ok = false;
        boolean notFound = false;
        try {
            // AB len 80 02 count {23 len data SW1 SW2}
            int pos = 1;
            pos += lengthSize(body, pos);
            int count = ((body[pos + 2] & 0xFF) << 8) | (body[pos + 3] & 0xFF);
            pos += 4;
            ok = count == step.sent;
            boolean before = ok;
            // The agent leaves out the answers of the commands before the last that gave 9000 and no data.
            while (pos < body.length) {
                before = ok;
                int len = length(body, pos + 1);
                pos += 1 + lengthSize(body, pos + 1) + len;
                ok &= body[pos - 2] == (byte) 0x90 && body[pos - 1] == 0x00;
            }
            notFound = before && pos == body.length && body[pos - 2] == 0x6A && body[pos - 1] == (byte) 0x88;
            ok &= pos == body.length;
        } catch (RuntimeException e) {
            ok = false;
        }
        if (step.next != null && (ok || notFound)) {
            send(exchange, new Step(step.nextCount, null, 0), step.next);
            return;
        }
        exchange.getResponseHeaders().set("X-GTO-ResultCode", ok ? "10" : "11");
        end(exchange, 204, null);
    }

    private static void end(HttpExchange exchange, int status, byte[] script) throws IOException {
        exchange.getResponseHeaders().set("X-Admin-Protocol", PROTOCOL);
        if (script != null) {
            exchange.getResponseHeaders().set("Content-Type", SCRIPT_TYPE);
        }
        exchange.sendResponseHeaders(status, script == null ? -1 : script.length);
        if (script != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(script);
        }
        exchange.close();
    }

    /**
     * The card-info template contents for a new card of the service: DF03 partial PAN (the last 4 digits of the
     * service id), DF05 the issuer's hotline, 5F24 expiry (end of the month 3 years on, YYMMDD BCD), 5F45 holder
     * (the service name), 5F50 the service's page on this server.
     */
    private static byte[] cardInfo(String serviceId, Service service) throws IOException {
        String digits = lastDigits(serviceId);
        java.time.LocalDate expiry = java.time.LocalDate.now().plusYears(3).withDayOfMonth(1).plusMonths(1).minusDays(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0xDF, 0x03, 4});
        out.write(digits.getBytes(StandardCharsets.US_ASCII));
        byte[] phone = ("+8522" + digits + "000").getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) 0xDF, 0x05, (byte) phone.length});
        out.write(phone);
        out.write(new byte[] {0x5F, 0x24, 3});
        out.write(WalletServer.unhex(expiry.format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd"))));
        byte[] holder = service.name.toUpperCase().getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {0x5F, 0x45, (byte) holder.length});
        out.write(holder);
        byte[] url = ("http://127.0.0.1:" + PORT + "/tsm/service/" + serviceId).getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {0x5F, 0x50, (byte) url.length});
        out.write(url);
        return out.toByteArray();
    }

    /** The last 4 digits of the service id: the end of the card's PAN. */
    private static String lastDigits(String serviceId) {
        String digits = "0000" + serviceId.replaceAll("\\D", "");
        return digits.substring(digits.length() - 4);
    }

    private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data) {
        byte[] apdu = new byte[5 + data.length];
        apdu[0] = (byte) cla;
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[3] = (byte) p2;
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        return apdu;
    }

    private static byte[] lv(byte[] value) {
        byte[] out = new byte[1 + value.length];
        out[0] = (byte) value.length;
        System.arraycopy(value, 0, out, 1, value.length);
        return out;
    }

    /** BER-TLV with a one-byte tag and a definite length (short, 81 or 82 form). */
    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = value.length;
        if (n > 0xFF) {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n);
        } else if (n > 0x7F) {
            out.write(0x81);
            out.write(n);
        } else {
            out.write(n);
        }
        out.write(value, 0, n);
        return out.toByteArray();
    }

    private static int lengthSize(byte[] b, int pos) {
        return (b[pos] & 0x80) == 0 ? 1 : 1 + (b[pos] & 0x7F);
    }

    private static int length(byte[] b, int pos) {
        if ((b[pos] & 0x80) == 0) {
            return b[pos];
        }
        int n = 0;
        for (int i = 1; i <= (b[pos] & 0x7F); i++) {
            n = (n << 8) | (b[pos + i] & 0xFF);
        }
        return n;
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        return body.toByteArray();
    }
}
