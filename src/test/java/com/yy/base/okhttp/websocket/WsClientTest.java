/*
 * Tests WsClient's lifecycle the way a caller uses it. Each callback is recorded as a short string
 * in mEvents, and the tests assert their order. The server's sockets and the close frames it
 * receives go into queues of their own. MockWebServer answers requests in the order they were
 * queued, so upgrade() and refuse() set what the next connect gets. Retry timing is driven by
 * advancing Robolectric's clock. Network changes are made by swapping the shadow
 * ConnectivityManager's active network and broadcasting CONNECTIVITY_ACTION. setUp builds a client
 * that watches the network, and tearDown destroys it before shutting the server down.
 */
package com.yy.base.okhttp.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.yy.base.env.RuntimeContext;
import com.yy.grace.Headers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Drives WsClient as a caller does, against a MockWebServer that echoes, with Robolectric's
 * ConnectivityManager and clock.
 */
@RunWith(OkHttpRealTimeTestRunner.class)
public class WsClientTest {
    private final MockWebServer mServer = new MockWebServer();
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> mServerCloses = new LinkedBlockingQueue<>();
    private final BlockingQueue<WebSocket> mServerSockets = new LinkedBlockingQueue<>();
    /**
     * Volatile because the client reads it through isEnableBackgroundReconnect on threads other
     * than the test's.
     */
    private volatile boolean mBackgroundReconnect;
    private ConnectivityManager mConnectivity;
    /**
     * The default active network, kept so setNetwork(true) can put it back.
     */
    private NetworkInfo mNetwork;
    private WsClient mClient;

    /**
     * Extends the example's echo listener so each server socket and each close frame it receives
     * is recorded.
     */
    private final WebSocketListener mEcho = new WsClientExample.EchoListener() {
        @Override
        public void onOpen(WebSocket ws, okhttp3.Response response) {
            mServerSockets.add(ws);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            mServerCloses.add(code + " " + reason);
            // The parent sends the close back and completes the handshake.
            super.onClosing(ws, code, reason);
        }
    };

    @Before
    public void setUp() {
        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        mConnectivity = (ConnectivityManager) RuntimeContext.sApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetwork = mConnectivity.getActiveNetworkInfo();
        newClient();
    }

    @After
    public void tearDown() throws Exception {
        mClient.destroy();
        mServer.shutdown();
    }

    private void newClient() {
        mClient = new WsClient(mServer.url("/").toString().replace("http", "ws"));
        mClient.setWsCallback(new WsCallback() {
            public void onConnecting(WsClient client, String url, int code) {
                mEvents.add("connecting");
            }

            public void onConnectSucceed(WsClient client, String url) {
                mEvents.add("succeed");
            }

            public void onConnectFailed(WsClient client, String url, int code) {
                mEvents.add("failed " + code);
            }

            public void onDisconnect(WsClient client, String url, int code) {
                mEvents.add("disconnect " + code);
            }

            public void onError(WsClient client, String url, int code, String msg) {
                mEvents.add("error " + code);
            }

            public void onResponse(WsClient client, String url, String text) {
                mEvents.add("text " + text);
            }

            public void onResponse(WsClient client, String url, byte[] bytes) {
                mEvents.add("bytes " + new String(bytes));
            }

            public boolean isEnableBackgroundReconnect(WsClient client, String url) {
                return mBackgroundReconnect;
            }
        });
        mClient.watchNetChange();
    }

    private void upgrade() {
        mServer.enqueue(new MockResponse().withWebSocketUpgrade(mEcho));
    }

    private void refuse() {
        mServer.enqueue(new MockResponse().setResponseCode(500));
    }

    /**
     * Polls each event in turn for up to five seconds. A timeout gives null, which fails the
     * assertEquals.
     */
    private void expect(String... events) throws InterruptedException {
        for (String event : events) {
            assertEquals(event, mEvents.poll(5, TimeUnit.SECONDS));
        }
    }

    /**
     * Passes when no event arrives within 300 ms, showing that nothing was sent or retried.
     */
    private void expectQuiet() throws InterruptedException {
        assertNull(mEvents.poll(300, TimeUnit.MILLISECONDS));
    }

    private void connect() throws InterruptedException {
        upgrade();
        mClient.open();
        expect("connecting", "succeed");
    }

    private void advanceSeconds(long seconds) {
        // Moves only Android's SystemClock, which the client's retry delays follow. OkHttp keeps
        // real time under the custom runner.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    private void setNetwork(boolean connected) {
        // A null active network makes NetworkUtils report type -1 and isNetworkAvailable false.
        shadowOf(mConnectivity).setActiveNetworkInfo(connected ? mNetwork : null);
        RuntimeContext.sApplicationContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the broadcast reaches the receiver before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensSendsAndReceivesWithTheCreatorsHeaders() throws Exception {
        WsClient.setHeadersCreator(() -> new Headers.Builder().add("X-Token", "t1").build(), false);
        connect();
        assertEquals(WsStatus.CONNECT_SUCCESS, mClient.getStatuse());
        assertTrue(mClient.send("hello"));
        expect("text hello");
        assertTrue(mClient.send("hi".getBytes()));
        expect("bytes hi");
        // takeRequest returns the first request, which is the upgrade that carried the headers.
        assertEquals("t1", mServer.takeRequest().getHeader("X-Token"));
        WsClient.setHeadersCreator(null, false);
    }

    @Test
    public void sendIsRefusedBeforeConnectingAndForEmptyBytes() throws Exception {
        assertFalse(mClient.send("hello"));
        assertFalse(mClient.send("hi".getBytes()));
        connect();
        // An empty byte array is refused even while connected.
        assertFalse(mClient.send(new byte[0]));
    }

    @Test
    public void closeByClientSendsCloseCodeAndANewConnectTakesANewSeq() throws Exception {
        connect();
        int seq = mClient.identifySeq();
        mClient.close(true, "test");
        assertEquals(WsStatus.CONNECT_NONE, mClient.getStatuse());
        // A close made by the client reaches the server as code 1000 with the reason "close by
        // myself".
        assertEquals("1000 close by myself", mServerCloses.poll(5, TimeUnit.SECONDS));
        assertFalse(mClient.send("hello"));
        // With no socket, queueSize reports -1.
        assertEquals(-1, mClient.queueSize());
        // A close that the client makes itself raises no disconnect callback.
        expectQuiet();
        connect();
        assertNotEquals(seq, mClient.identifySeq());
    }

    @Test
    public void serverKickOffStopsReconnectsUntilOpen() throws Exception {
        connect();
        // MLog logs the reason in a message of its own, so its '%' must not be taken as a format
        mServerSockets.poll(5, TimeUnit.SECONDS).close(WsClient.KICKOFF_CODE, "kicked off 100%");
        // The server's KICKOFF_CODE, 4000, reaches the caller as a disconnect and leaves the
        // status at CONNECT_FAIL.
        expect("disconnect 4000");
        assertEquals(WsStatus.CONNECT_FAIL, mClient.getStatuse());
        upgrade();
        setNetwork(false);
        setNetwork(true);
        mClient.changeToForeground();
        expectQuiet();
        // Neither the network's return nor going to the foreground made a request, so only the
        // first connect was counted.
        assertEquals(1, mServer.getRequestCount());
        // An explicit open still connects, using the upgrade queued before the network change.
        mClient.open();
        expect("connecting", "succeed");
    }

    @Test
    public void failedUpgradeRetriesAfterBackoffAndGivesUpAfterMax() throws Exception {
        mClient.setMaxReconnectTime(2);
        // The first request gets a 500 and the retry gets the upgrade.
        refuse();
        upgrade();
        mClient.open();
        // A failed upgrade is reported as error -1.
        expect("connecting", "error -1");
        // the first retry waits 500 ms on the clock
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        expectQuiet();
        advanceSeconds(1);
        // a retry that connects resets the count, so two more retries follow the next failure
        expect("connecting", "succeed");
        // Shutting the server down breaks the open socket, which counts as a failure and starts
        // the retries again.
        mServer.shutdown();
        expect("error -1");
        // From here each retry comes after the next two seconds of clock time. The second retry
        // goes past the limit of 2 and ends with "failed 0".
        advanceSeconds(2);
        expect("connecting", "error -1");
        advanceSeconds(2);
        expect("connecting", "failed 0", "error -1");
        advanceSeconds(20);
        // After giving up, the client makes no further retry.
        expectQuiet();
    }

    @Test
    public void networkLossClosesAndItsReturnReconnectsUntilRemoved() throws Exception {
        connect();
        setNetwork(false);
        // Losing the network makes the client close the socket itself, with code 1000.
        assertEquals("1000 close by myself", mServerCloses.poll(5, TimeUnit.SECONDS));
        assertEquals(WsStatus.CONNECT_NONE, mClient.getStatuse());
        upgrade();
        // When the network comes back, the client reconnects with no open call.
        setNetwork(true);
        expect("connecting", "succeed");
        // Once the watch is removed, losing the network leaves the connection as it is.
        mClient.removeWatchNet();
        setNetwork(false);
        expectQuiet();
        assertEquals(WsStatus.CONNECT_SUCCESS, mClient.getStatuse());
    }

    @Test
    public void backgroundSkipsLateReconnectsUnlessEnabledAndForegroundReconnects() throws Exception {
        mClient.changeToBackground();
        // 181 seconds is past the three minutes after which the background check applies.
        advanceSeconds(181);
        // Enabled, so the retry still runs while in the background.
        mBackgroundReconnect = true;
        refuse();
        upgrade();
        mClient.open();
        expect("connecting", "error -1");
        advanceSeconds(1);
        expect("connecting", "succeed");

        // Disabled, so the retry due a second later is skipped.
        mBackgroundReconnect = false;
        mClient.close(true, "test");
        refuse();
        mClient.open();
        expect("connecting", "error -1");
        advanceSeconds(1);
        expectQuiet();
        upgrade();
        // Going to the foreground reconnects at once, using the upgrade queued just before.
        mClient.changeToForeground();
        expect("connecting", "succeed");
    }

    @Test
    public void destroyClosesAndDropsTheReconnectAndTheNetworkListener() throws Exception {
        connect();
        mClient.destroy();
        assertEquals("1000 close by myself", mServerCloses.poll(5, TimeUnit.SECONDS));
        assertEquals(WsStatus.CONNECT_NONE, mClient.getStatuse());

        // A second client whose retry is still pending when it is destroyed.
        newClient();
        refuse();
        mClient.open();
        expect("connecting", "error -1");
        mClient.destroy();
        upgrade();
        advanceSeconds(1);
        setNetwork(false);
        setNetwork(true);
        expectQuiet();
        // Two requests: the first client's upgrade and the refused one. Neither the retry nor the
        // network's return made a third.
        assertEquals(2, mServer.getRequestCount());
    }
}
