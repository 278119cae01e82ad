package com.yy.base.okhttp.websocket;

import com.yy.base.env.RuntimeContext;
import com.yy.grace.Headers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

/**
 * The library's example: an app's use of WsClient against a local echo server, each step
 * printed. Run it with: mvn -q test -Dtest=WsClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class WsClientExample {
    /**
     * The server's side: sends back what it gets, and answers a close.
     */
    static class EchoListener extends WebSocketListener {
        /**
         * Counts down once the client's close frame reaches the server.
         */
        final CountDownLatch mClosed = new CountDownLatch(1);

        @Override
        public void onMessage(WebSocket ws, String text) {
            ws.send(text);
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            ws.send(bytes);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            System.out.println("server: closed by the client with " + code + " " + reason);
            // Sends the same code back, which completes the close handshake from the server's
            // side.
            ws.close(code, null);
            mClosed.countDown();
        }
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, and so every MLog line from the client, to stdout, where
        // it mixes with the example's own prints.
        ShadowLog.stream = System.out;
        MockWebServer server = new MockWebServer();
        EchoListener echo = new EchoListener();
        // Only one upgrade is queued, so the example expects a single connect.
        server.enqueue(new MockResponse().withWebSocketUpgrade(echo));

        RuntimeContext.sApplicationContext = RuntimeEnvironment.getApplication();
        WsClient.setHeadersCreator(() -> new Headers.Builder().add("X-Example", "1").build(), false);
        WsClient client = new WsClient(server.url("/").toString().replace("http", "ws"));
        CountDownLatch connected = new CountDownLatch(1);
        // Two echoes are expected, one for the text and one for the bytes.
        CountDownLatch answers = new CountDownLatch(2);
        client.setWsCallback(new WsCallback() {
            public void onConnecting(WsClient client, String url, int code) {
                System.out.println("example: connecting to " + url);
            }

            public void onConnectSucceed(WsClient client, String url) {
                System.out.println("example: connected to " + url);
                connected.countDown();
            }

            public void onConnectFailed(WsClient client, String url, int code) {
                System.out.println("example: gave up connecting, " + code);
            }

            public void onDisconnect(WsClient client, String url, int code) {
                System.out.println("example: the server closed with " + code);
            }

            public void onError(WsClient client, String url, int code, String msg) {
                System.out.println("example: error " + code + " " + msg);
            }

            public void onResponse(WsClient client, String url, String text) {
                System.out.println("example: text back: " + text);
                answers.countDown();
            }

            public void onResponse(WsClient client, String url, byte[] bytes) {
                System.out.println("example: bytes back: " + ByteString.of(bytes).hex());
                answers.countDown();
            }

            // False keeps the client from reconnecting after it has been in the background for
            // over three minutes.
            public boolean isEnableBackgroundReconnect(WsClient client, String url) {
                return false;
            }
        });
        // Lets the client react to connectivity changes while the example runs.
        client.watchNetChange();
        client.open();

        // Sending waits for the connect, because a send before it is refused.
        connected.await(5, TimeUnit.SECONDS);
        System.out.println("example: send text: " + client.send("hello"));
        System.out.println("example: send bytes: " + client.send(new byte[]{1, 2, 3}));
        answers.await(5, TimeUnit.SECONDS);
        // Closes the socket. The wait that follows lets the server finish the close handshake
        // before shutdown.
        client.destroy();
        echo.mClosed.await(5, TimeUnit.SECONDS);
        server.shutdown();
        System.out.println("example: done");
    }
}
