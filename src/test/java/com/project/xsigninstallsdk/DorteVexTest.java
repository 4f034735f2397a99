/*
 * Robolectric tests that drive DorteVex and ApiClient against ServiceStub on a local port, reached
 * through the dortevex.server property. Some tests point at a throwaway server instead, one that
 * answers a fixed status. Requests go over real sockets on background threads while their
 * callbacks queue on Robolectric's paused main looper. For that reason await polls a condition and
 * idles the looper between polls. setUp clears the static state of DorteVex and ApiClient before
 * each test, so no test sees another's install or client.
 */
package com.project.xsigninstallsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.project.xsigninstallsdk.model.Transfer;
import com.sun.net.httpserver.HttpServer;

import io.dortevex.request.ApiClient;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class DorteVexTest {
    /**
     * Every server pointed at, so tearDown can stop all of them.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<Transfer> results = new ArrayList<>();
    private Application app;
    private ServiceStub stub;

    @Before
    public void setUp() throws Exception {
        // These statics survive between tests in the same JVM.
        DorteVex.isinit = false;
        DorteVex.isstart = false;
        DorteVex.mActivityCount = 0;
        ApiClient.instance = null;
        // Port 0 takes any free port; only "demo-key" is known to the stub.
        stub = new ServiceStub(0, "demo-key");
        point(stub.server);
        app = RuntimeEnvironment.getApplication();
        appKey("demo-key");
    }

    @After
    public void tearDown() {
        servers.forEach(server -> server.stop(0));
        System.clearProperty("dortevex.server");
    }

    @Test
    public void initStoresTheIssuedInstallIdAndCountsOneStart() throws Exception {
        DorteVex.init(app);
        await(() -> stub.installs.containsKey(installId()));
        // The second init asks for the install again, but the statistics report must stay at one.
        DorteVex.init(app);
        await(() -> count("demo-key Installation_with_parameters") == 2 && count("demo-key statistics") > 0);
        assertEquals(1, count("demo-key statistics"));
    }

    @Test
    public void initWithAnUnknownKeyNoContextOrAReplyWithoutAnId() throws Exception {
        // An unknown key makes the stub answer with its fixed id string, which is stored as the
        // install id.
        appKey("other-key");
        DorteVex.init(app);
        await(() -> installId().equals("unintegrate_error_no_install_id"));
        // Without a context the key is not read, so the stub counts the request under "null".
        DorteVex.init(null);
        await(() -> count("null Installation_with_parameters") == 1);
        // A 200 answer with empty data must leave the stored id unchanged.
        List<String> bodies = answering(200, "{\"code\":0,\"data\":{}}");
        DorteVex.init(app);
        await(() -> bodies.size() == 1);
        // There is no request to await here, so the test sleeps, then idles the looper to run any
        // late callback before asserting.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals("unintegrate_error_no_install_id", installId());
    }

    @Test
    public void getInstallWaitsWithoutAnInstallIdAndGoesAtOnceWithOne() throws Exception {
        // Queues inviter=42&room=7 on the stub for the next new install, which then carries it as
        // its data.
        new URL("http://127.0.0.1:" + stub.server.getAddress().getPort() + "/dis/link?app_key=demo-key&inviter=42&room=7").openStream().close();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        DorteVex.init(app);
        // Called while no install id is stored yet; the request is expected only after the looper
        // is moved on.
        DorteVex.getInstall(results::add);
        Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        await(() -> !installId().isEmpty());
        // Nothing is asked before the main looper's clock moves, even though the id has arrived.
        assertEquals(0, count("demo-key Get_config"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        await(() -> results.size() == 1);
        // describe gives "id channel data".
        assertEquals(installId() + " store inviter=42&room=7", describe(results.get(0)));
        // With an id stored, the answer comes without moving the clock.
        DorteVex.getInstall(results::add);
        await(() -> results.size() == 2);
    }

    @Test
    public void leavingTheAppCancelsTheWaitingGetInstall() throws Exception {
        DorteVex.init(app);
        DorteVex.getInstall(results::add);
        // The only activity leaves the front before the 3 s pass, so the waiting request must
        // never go out.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, count("demo-key Get_config"));
        assertTrue(results.isEmpty());
    }

    @Test
    public void registerReportsARegistration() throws Exception {
        initAndAwaitInstall();
        DorteVex.register();
        await(() -> count("demo-key register") == 1);
    }

    @Test
    public void registerWithACallbackGetsTheInstall() throws Exception {
        initAndAwaitInstall();
        DorteVex.register(results::add);
        await(() -> results.size() == 1);
        // No link was queued, so the data is empty.
        assertEquals(installId() + " store ", describe(results.get(0)));
    }

    @Test
    public void getWakeUpGetsTheLinkParametersAndSendsNothingWithoutData() throws Exception {
        DorteVex.init(app);
        // An intent without data sends nothing and calls back nothing.
        DorteVex.getWakeUp(new Intent(), results::add);
        DorteVex.getWakeUp(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://open?channel=spring&code=77")), results::add);
        await(() -> results.size() == 1);
        assertEquals("spring", results.get(0).getChannel());
        assertEquals("channel=spring&code=77", results.get(0).getData());
        assertEquals(1, count("demo-key wakeup"));
    }

    @Test
    public void anActivityInFrontFor35SecondsIsSentUnlessPausedBefore() throws Exception {
        initAndAwaitInstall();
        // Paused before 35 s, so 40 s later no record batch has been sent.
        Robolectric.buildActivity(Activity.class).setup().pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
        Thread.sleep(300);
        assertEquals(0, count("demo-key record"));
        Robolectric.buildActivity(Activity.class).setup();
        // Kept in front for the full 35 s, so one batch goes out, under "beforethirtyfive".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(35));
        await(() -> stub.batches.containsKey(installId()));
        String batch = stub.batches.get(installId()).get(0);
        assertTrue(batch, batch.matches("beforethirtyfive \\{\"android.app.Activity:Resumed\":\\d+,\"android.app.Activity:StandingTime\":\\d+}"));
        assertEquals(1, count("demo-key record"));
    }

    @Test
    public void failedBatchesAreKeptByEventAndResentAtTheNextStart() throws Exception {
        initAndAwaitInstall();
        // Every request from here on answers 500, so each batch fails.
        List<String> bodies = answering(500, "");
        ApiClient client = ApiClient.getInstance(app);
        // A failed batch under this event is not saved; the save check below sees only B.
        ApiClient.sendPending(client, "other", records("A"));
        await(() -> bodies.size() == 1);
        ApiClient.sendPending(client, "beforethirtyfive", records("B"));
        await(() -> saved().equals("{\"B\":1}"));
        ApiClient.sendPending(client, "thirtyfive", records("C"));
        // C is expected ahead of B in the saved JSON.
        await(() -> saved().equals("{\"C\":1,\"B\":1}"));
        // Back to the stub, so a new statistics client resends what was saved.
        point(stub.server);
        new ApiClient(app, "statistics");
        await(() -> stub.batches.containsKey(installId()));
        // The saved batches go out as one batch under "thirtyfive", and the saved copy is cleared.
        assertEquals("thirtyfive {\"C\":1,\"B\":1}", stub.batches.get(installId()).get(0));
        assertEquals("", saved());
    }

    @Test
    public void a503AsksForATemporaryDomain() throws Exception {
        // Every answer is 503; each such failure is expected to bring a "get_tmp_domain" request.
        List<String> bodies = answering(503, "");
        DorteVex.init(app);
        await(() -> domainRequests(bodies).size() == 1);
        ApiClient.sendPending(ApiClient.getInstance(app), "beforethirtyfive", records("A"));
        await(() -> domainRequests(bodies).size() == 2);
        for (Map<String, String> request : domainRequests(bodies)) {
            // Each domain request must carry a token the stub accepts.
            assertEquals(ServiceStub.token(request), request.get("token"));
        }
        // Nothing is saved for a batch that failed with 503.
        assertEquals("", saved());
    }

    private void initAndAwaitInstall() throws Exception {
        DorteVex.init(app);
        await(() -> !installId().isEmpty());
    }

    private void appKey(String appKey) {
        Bundle metaData = new Bundle();
        metaData.putString("DORTEVEX_APPKEY", appKey);
        metaData.putString("DORTEVEX_CHANNEL", "store");
        app.getApplicationInfo().metaData = metaData;
    }

    /**
     * The latest call wins, because HttpClient reads the property on each request.
     */
    private void point(HttpServer server) {
        servers.add(server);
        System.setProperty("dortevex.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** A server that answers every request with status and reply, and keeps the bodies. */
    private List<String> answering(int status, String reply) throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // -1 tells the server there is no body when the reply is empty.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        point(server);
        return bodies;
    }

    private static List<Map<String, String>> domainRequests(List<String> bodies) {
        List<Map<String, String>> requests = new ArrayList<>();
        for (String body : bodies) {
            Map<String, String> request = ServiceStub.parse(body);
            if (request.get("action").equals("get_tmp_domain")) {
                requests.add(request);
            }
        }
        return requests;
    }

    private static LinkedHashMap records(String name) {
        LinkedHashMap records = new LinkedHashMap();
        // A Long value, so Gson writes {"A":1}.
        records.put(name, 1L);
        return records;
    }

    private static String describe(Transfer transfer) {
        return transfer.getInstallId() + " " + transfer.getChannel() + " " + transfer.getData();
    }

    private String installId() {
        // "" when no id has been stored.
        return app.getSharedPreferences("config", 0).getString("config", "");
    }

    private String saved() {
        return app.getSharedPreferences("SendingFailure", 0).getString("recordSendingFailure", "");
    }

    private int count(String request) {
        return stub.counts.getOrDefault(request, 0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls of 10 ms, about 5 s, idling the main looper each time so posted
        // callbacks run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails with the condition still false.
        assertTrue(done.getAsBoolean());
    }
}
