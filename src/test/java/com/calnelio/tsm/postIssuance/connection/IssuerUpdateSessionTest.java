/*
 * Runs one counter-reset request (PIMS type 17) through PaymentClient against a local HTTP server
 * and the simulated secure element. It then checks the headers the server received, the result
 * codes the client reported and the last command the SE saw. The server answers every request with
 * the same unpredictable-number reply, and only its Content-Type changes, set by each test before
 * the run. counterReset() queues the request and pumps the main looper until an error or
 * completion code arrives; the assertions read the state it leaves behind.
 */
package com.calnelio.tsm.postIssuance.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.calnelio.tsm.postIssuance.callback.ResultCallback;
import com.calnelio.tsm.postIssuance.client.ClientConfig;
import com.calnelio.tsm.postIssuance.client.ClientHolder;
import com.calnelio.tsm.postIssuance.client.PaymentClient;
import com.calnelio.tsm.postIssuance.datastructure.PimsRequest;
import com.calnelio.tsm.postIssuance.datastructure.RetryPolicy;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.calnelio.tsm.secureElementLayer.sim.FakeSecureElementConnection;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The counter-reset (post-issuance protocol 1) session against a loopback server and the SE simulator. */
@RunWith(RobolectricTestRunner.class)
public class IssuerUpdateSessionTest {

    /**
     * The ApplicationID header carries this AID split after its fifth byte, as the first test
     * checks.
     */
    private static final String AID = "A0000000041010AA";

    private HttpServer server;
    /**
     * The server's handler thread appends to this list and the test thread reads it, hence the
     * synchronized list.
     */
    private final List<Headers> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by each test before counterReset(); volatile because the handler reads it on the server
     * thread.
     */
    private volatile String unpredictableNumberType;
    /**
     * Filled by the client callback, one tagged entry per report, in the order the reports arrive.
     */
    private final List<String> codes = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free loopback port; counterReset() reads the actual port
        // back from getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders());
            // The request body is read to its end before the reply is written.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "UnpredictableNumber=1A2B3C4D\r\n".getBytes(StandardCharsets.US_ASCII);
            Headers h = exchange.getResponseHeaders();
            h.add("X-PostIssuance-MessageType", "PIMS-Unpredictable-Number-Response");
            h.add("Content-Type", unpredictableNumberType);
            h.add("X-PostIssuance-ServerMessageID", "0042");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs one counter reset and returns the SE; the codes reported land in {@link #codes}. */
    private SEConnection counterReset() throws Exception {
        SEConfiguration cfg = new SEConfiguration();
        cfg.setSlot(1);
        SEConnection se = SEConnectionFactory.getInstance(cfg, FakeSecureElementConnection.class);
        PaymentClient client = ClientHolder.initialize(RuntimeEnvironment.getApplication(), new ClientConfig());
        // Each callback appends its code with a tag; onCancel is recorded as "complete", and
        // finished() takes that entry or any error as the end of the run.
        client.setCallback(new ResultCallback() {
            public void onSuccess(int code, Object param) {
                codes.add("stage " + code);
            }

            public void onError(int code, Object param, Exception e) {
                codes.add("error " + code);
            }

            public void onProgress(int code, Object param) {
                codes.add("progress " + code);
            }

            public void onCancel(int code, Object param) {
                codes.add("complete " + code);
            }
        });
        PimsRequest request = new PimsRequest(AID, PimsRequest.PIMS_TYPE_17,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/pims");
        // The request carries its own RetryPolicy, built here with the values 1, 10 and 5000.
        request.setRetryPolicy(new RetryPolicy(1, 10, 5000));
        client.addRequest(request);
        // Waits at most 20 s, idling the Robolectric main looper each round so that callbacks
        // posted to it run; after a timeout it returns anyway and the assertions fail.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline && !finished()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return se;
    }

    private boolean finished() {
        for (String c : codes) {
            if (c.startsWith("error") || c.startsWith("complete")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unpredictableNumberIsFetchedThenTheCardIsAskedForItsCryptogram() throws Exception {
        unpredictableNumberType = "application/vnd.gemalto.post-issuance.unpredictable-nbr;version=1.0";
        SEConnection se = counterReset();
        Headers first = requests.get(0);
        assertEquals("UIA-Unpredictable-Number-Request", first.getFirst("X-PostIssuance-MessageType"));
        // A0000000041010AA is sent as A000000004 / 1010AA: the first five bytes, then the
        // remaining three.
        assertEquals("//aid/A000000004/1010AA", first.getFirst("X-PostIssuance-ApplicationID"));
        // 4096 is 0x1000; the message shows the whole code list if it is missing.
        assertTrue(codes.toString(), codes.contains("stage 4096"));
        // 16417 is 0x4021; with the other content type, the next test ends in 16416 (0x4020)
        // instead.
        assertEquals("error 16417", codes.get(codes.size() - 1));
        // The last APDU sent to the simulated SE has class 80 and instruction A8.
        assertTrue(se.getLastCommand(), se.getLastCommand().startsWith("80A8"));
    }

    @Test
    public void unexpectedUnpredictableNumberResponseFails() throws Exception {
        unpredictableNumberType = "text/plain";
        counterReset();
        assertEquals("error 16416", codes.get(codes.size() - 1));
    }
}
