/*
 * Adapts OkHttp's WebSocket to the grace WebSocket and listener types. newWebSocket copies a grace
 * Request's method, url and headers into an okhttp3.Request and opens it on the client that the
 * Builder configured. One OkWebSocket is built per call. It passes sends, closes and queueSize on
 * to the OkHttp socket it holds. It also passes each OkHttp event on to the grace listener,
 * wrapping okhttp3 responses in grace Response.
 */
package com.yy.base.okhttp.websocket.ws;

import com.yy.grace.Request;
import com.yy.grace.Response;
import com.yy.grace.WebSocket;
import com.yy.grace.WebSocketListener;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okio.ByteString;

/**
 * Opens grace WebSockets through an OkHttpClient.
 */
public class OkHttpWsClientWrap {
    private final OkHttpClient mClient;

    private OkHttpWsClientWrap(OkHttpClient client) {
        mClient = client;
    }

    public WebSocket newWebSocket(Request request, WebSocketListener listener) {
        // The body is null because an upgrade request carries none.
        okhttp3.Request okRequest = new okhttp3.Request.Builder()
                .method(request.method(), null)
                .url(request.url())
                .headers(request.headers().toOkHttpHeaders())
                .build();
        OkWebSocket ws = new OkWebSocket(listener);
        // The OkHttp socket is set only after newWebSocket returns, so the wrapper exists before
        // any OkHttp callback can name it.
        ws.mWebSocket = mClient.newWebSocket(okRequest, ws);
        return ws;
    }

    /**
     * One object is both the grace WebSocket handed to the caller and OkHttp's listener, so every
     * event reaches the grace listener with the same socket that newWebSocket returned.
     */
    private static class OkWebSocket extends okhttp3.WebSocketListener implements WebSocket {
        private final WebSocketListener mListener;
        /**
         * Volatile because it is written on the thread that calls newWebSocket and read on
         * whatever thread later sends or closes.
         */
        private volatile okhttp3.WebSocket mWebSocket;

        OkWebSocket(WebSocketListener listener) {
            mListener = listener;
        }

        @Override
        public boolean send(String text) {
            // OkHttp returns false instead of throwing once the socket is closing, closed or
            // failed, or when its outgoing queue is full.
            return mWebSocket.send(text);
        }

        @Override
        public boolean send(ByteString bytes) {
            return mWebSocket.send(bytes);
        }

        @Override
        public boolean close(int code, String reason) {
            return mWebSocket.close(code, reason);
        }

        @Override
        public long queueSize() {
            // The count of message bytes OkHttp has queued and not yet sent.
            return mWebSocket.queueSize();
        }

        @Override
        public void onOpen(okhttp3.WebSocket webSocket, okhttp3.Response response) {
            // OkHttp does not tell the remote address here; the listener only logs it.
            mListener.onOpen(this, new Response(response), null);
        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, String text) {
            mListener.onMessage(this, text);
        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
            mListener.onMessage(this, bytes);
        }

        @Override
        public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
            mListener.onClosing(this, code, reason);
        }

        @Override
        public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
            mListener.onClosed(this, code, reason);
        }

        @Override
        public void onFailure(okhttp3.WebSocket webSocket, Throwable t, okhttp3.Response response) {
            // OkHttp gives no response when the failure came before any HTTP answer, such as a
            // refused connect, so the wrapper is built only when there is one.
            mListener.onFailure(this, t, response != null ? new Response(response) : null);
        }
    }

    public static class Builder {
        /**
         * Each Builder owns its own OkHttpClient.Builder, so each build() makes a separate client
         * with its own connection pool and dispatcher.
         */
        private final OkHttpClient.Builder mBuilder = new OkHttpClient.Builder();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            mBuilder.connectTimeout(timeout, unit);
            return this;
        }

        /**
         * OkHttp pings at this interval and fails the socket when a pong does not come back in
         * time.
         */
        public Builder pingInterval(long interval, TimeUnit unit) {
            mBuilder.pingInterval(interval, unit);
            return this;
        }

        public OkHttpWsClientWrap build() {
            return new OkHttpWsClientWrap(mBuilder.build());
        }
    }
}
