package com.yy.base.okhttp.websocket;

/**
 * The caller's callback for a WsClient, called on OkHttp's, the task executor's and the main thread.
 */
public interface WsCallback {
    void onConnecting(WsClient client, String url, int code);

    void onConnectSucceed(WsClient client, String url);

    /**
     * The tests see code 0 here once the retries reach their maximum.
     */
    void onConnectFailed(WsClient client, String url, int code);

    /**
     * code is the peer's close code, as 4000 for a kick-off.
     */
    void onDisconnect(WsClient client, String url, int code);

    void onError(WsClient client, String url, int code, String msg);

    void onResponse(WsClient client, String url, String text);

    void onResponse(WsClient client, String url, byte[] bytes);

    /**
     * 是否允许在后台超过3分钟后继续重连
     */
    boolean isEnableBackgroundReconnect(WsClient client, String url);
}
