/*
 * Runs AgentSession and AdminEngine against an in-process HttpServer on the loopback address and a
 * fake secure element connection. Each test queues canned answers, and the server's handler takes
 * one per request, in order. The handler also records each exchange and its body as hex for the
 * assertions. runSession waits on a latch for the session's end code, so a test can check what
 * reached the SE and what was posted back.
 */
package com.calnelio.tsm.agentlibrary.apdu;

import static org.junit.Assert.assertEquals;

import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.sim.FakeSecureElementConnection;
import com.calnelio.tsm.util.HexUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GlobalPlatform remote-admin session against a loopback HTTP server and the SE simulator. */
@RunWith(RobolectricTestRunner.class)
public class AgentSessionTest {

    private static final String PROTOCOL = "globalplatform-remote-admin/1.0";
    private static final String SCRIPT_TYPE = "application/vnd.globalplatform.card-content-mgt;version=1.0";

    private HttpServer server;
    /**
     * A null entry in an answer leaves that header out, or sends an empty body.
     */
    private final Deque<String[]> answers = new ArrayDeque<>();
    private final List<HttpExchange> requests = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which runSession reads back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange);
            bodies.add(HexUtils.bytesToHexSeparated(readAll(exchange.getRequestBody()), ""));
            // answer: status, protocol, content type, next URI, body hex
            String[] a = answers.poll();
            for (int i = 1; i <= 3; i++) {
                if (a[i] != null) {
                    // Index i picks the header name from this array, so entry 0 is never used and
                    // i matches the answer's header slots 1 to 3.
                    exchange.getResponseHeaders().add(new String[] {"", "X-Admin-Protocol", "Content-Type", "X-Admin-Next-URI"}[i], a[i]);
                }
            }
            byte[] body = a[4] == null ? new byte[0] : bytes(a[4]);
            int status = Integer.parseInt(a[0]);
            // For 204 the length -1 tells HttpServer no body follows and nothing is written; other
            // statuses send the body with its exact length.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
            if (status != 204) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static byte[] bytes(String hex) {
        try {
            return HexUtils.hexToBytes(hex);
        } catch (Exception e) {
            throw new IllegalArgumentException(hex, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static SEConnection simulatedSe(String... script) {
        SEConfiguration cfg = new SEConfiguration();
        cfg.setContactlessMode(3);
        cfg.setSlot(1);
        SEConnection se = SEConnectionFactory.getInstance(cfg, FakeSecureElementConnection.class);
        se.setSimulationScript(script);
        return se;
    }

    private int runSession() throws InterruptedException {
        // -100 stays if the callback does not fire within the 20-second wait, since the await
        // result is ignored; a hung session then fails the assertion instead of blocking.
        final int[] end = {-100};
        final CountDownLatch done = new CountDownLatch(1);
        AgentSession session = AgentSession.createInstance(new AgentConfig(), code -> {
            end[0] = code;
            done.countDown();
        }, null, true);
        session.startPull(new RequestConfig("http://127.0.0.1:" + server.getAddress().getPort() + "/admin"));
        done.await(20, TimeUnit.SECONDS);
        return end[0];
    }

    @Test
    public void scriptIsPlayedToTheSeAndItsResponsesPostedUntil204() throws Exception {
        SEConnection se = simulatedSe("OPEN: OK", "CLOSE: OK", "OPEN: OK",
                "EXCHANGE: 9F7F029A019000", "EXCHANGE: 9000", "CLOSE: OK");
        // AA with length 0x11 (17) covers two 22-tagged commands: 22 05 plus 5 bytes (7) and 22 08
        // plus 8 bytes (10).
        answers.add(new String[] {"200", PROTOCOL, SCRIPT_TYPE, "/admin/next",
                "AA11" + "220580CA9F7F00" + "220880F24000024F0000"});
        answers.add(new String[] {"204", null, null, null, null});

        assertEquals(0, runSession());

        // The fake SE sees one OPEN and CLOSE before the script is played, then both commands in
        // order, each answered by the next EXCHANGE line.
        assertEquals("OPEN CLOSE OPEN 80CA9F7F00 80F24000024F0000 CLOSE", se.getLastCommand());
        assertEquals(2, requests.size());
        HttpExchange first = requests.get(0);
        assertEquals("POST", first.getRequestMethod());
        assertEquals(PROTOCOL, first.getRequestHeaders().getFirst("X-Admin-Protocol"));
        assertEquals("00010203040506070809", first.getRequestHeaders().getFirst("X-Admin-From"));
        assertEquals("application/octet-stream", first.getRequestHeaders().getFirst("Content-Type"));
        HttpExchange second = requests.get(1);
        assertEquals("/admin/next", second.getRequestURI().getPath());
        assertEquals("ok", second.getRequestHeaders().getFirst("X-Admin-Script-Status"));
        assertEquals("application/vnd.globalplatform.card-content-mgt-response;version=1.0",
                second.getRequestHeaders().getFirst("Content-Type"));
        // AB with length 0x11 holds the 80 item 0002 (4 bytes), the first response as 23 07 plus 7
        // bytes (9), and the second as 23 02 9000 (4).
        assertEquals("AB11800200022307" + "9F7F029A019000" + "23029000", bodies.get(1));
    }

    @Test
    public void wrongProtocolHeaderOrContentTypeEndsWithItsCode() throws Exception {
        // AA 07 wraps one 22-tagged command: 2 header bytes plus 5 = 7.
        String script = "AA07220580CA9F7F00";
        // Each case holds the expected end code, then the status, X-Admin-Protocol and
        // Content-Type of its single answer; only one of the two headers is off.
        String[][] cases = {
            {"1021", "200", "globalplatform-remote-admin/2.0", SCRIPT_TYPE},
            {"1022", "200", PROTOCOL, "application/octet-stream"},
        };
        for (String[] c : cases) {
            simulatedSe("OPEN: OK", "CLOSE: OK");
            answers.add(new String[] {c[1], c[2], c[3], "/admin/next", script});
            assertEquals(Integer.parseInt(c[0]), runSession());
        }
    }

    @Test
    public void engineWithNoPendingSessionReportsFive() throws Exception {
        final int[] end = {-100};
        final CountDownLatch done = new CountDownLatch(1);
        // The engine runs on its own thread with no session started and must report 5 through its
        // callback within 10 seconds.
        new Thread(new AdminEngine(new AgentConfig(), code -> {
            end[0] = code;
            done.countDown();
        }, null)).start();
        done.await(10, TimeUnit.SECONDS);
        assertEquals(5, end[0]);
    }
}
