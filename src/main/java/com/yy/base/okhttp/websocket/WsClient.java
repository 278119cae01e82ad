/*
 * Keeps one WebSocket connection to a fixed URL open, rebuilding it after failures, network
 * changes and returns to the foreground. open() and tryReconnect close any current socket and then
 * call connect, which creates the socket with mWebSocketListener. The listener's onOpen, onFailure
 * and onClosing update mCurStatus, report to the WsCallback and, after a failure, schedule another
 * attempt with a growing delay. Each socket event is compared with mWebSocket, so events from a
 * socket that was already replaced are ignored. watchNetChange, onChange or changeToForeground
 * must run before open(), because only they set mNetValid, which starts out false.
 */
package com.yy.base.okhttp.websocket;

import android.net.NetworkInfo;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.okhttp.websocket.ws.OkHttpWsClientWrap;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.network.NetworkChangeListener;
import com.yy.base.utils.network.NetworkUtils;
import com.yy.grace.Headers;
import com.yy.grace.Request;
import com.yy.grace.Response;
import com.yy.grace.ResponseBody;
import com.yy.grace.WebSocket;
import com.yy.grace.WebSocketListener;

import java.util.concurrent.TimeUnit;

import okio.ByteString;

/**
 * For WebSocket client
 */
public class WsClient implements NetworkChangeListener {
    private static final String TAG = "WsClient";
    private static final String TAG_CONNECT = "长连接状态";

    private final static long PING_INTERVAL = 20; //定时ping 心跳包， 单位秒
    private final static long CONNECT_TIMEOUT = 30;//连接超时时间 单位s
    /**
     * 180000 ms, compared with the difference of two SystemClock.elapsedRealtime() readings in
     * tryReconnect.
     */
    private final static long BACKGROUND_MAX_TIME_RECONNECT = 1000 * 60 * 3;//3分钟外的重连不做

    private final static int DEFAULT_RECONNECT_COUNT_MAX = 8;
    private final static String MYSELF_CLOSE_REASON = "close by myself";  //表示是自己主动关闭连接

    /**
     * Static, so every WsClient uses the same creator and gzip flag; connect asks it for new
     * headers on every attempt.
     */
    private static HeadersCreator mHeadersCreator;
    private final String mUri;
    /**
     * 是否支持返回数据压缩
     */
    private static volatile boolean mUseGzip = false;

    private final OkHttpWsClientWrap mHagoWsClient;
    private volatile WebSocket mWebSocket;
    private WsCallback mWsCallback;

    /**
     * Volatile because send and checkWs read it without the lock that connect holds.
     */
    private volatile WsStatus mCurStatus = WsStatus.CONNECT_NONE;
    /**
     * Attempts made since the last successful open; tryReconnect(String) raises it after each
     * connect, and onOpen and a network recovery in onChange set it back to 0.
     */
    private int mCurReconnectCount = 0;
    /**
     * -1 means unlimited attempts. With 0, or any other negative value, tryReconnect(long, String)
     * never schedules an attempt, and reconnectInterval falls back to the default of 8.
     */
    private int mMaxReconnect = DEFAULT_RECONNECT_COUNT_MAX;
    public int mConnectSeq = 0;
    public static int sSeq = 0;

    public static int newSocketSeq() {
        // Returns the value and then increments it, so the first connection of the process gets 0;
        // the counter is shared by all instances.
        return sSeq++;
    }

    public final static int KICKOFF_CODE = 4000;
    public final static int KICKOFF_CODE_BY_OUR_OTHER_APP = 4004;
    public final static int BANNED_CODE = 4002;
    public final static int TOKEN_PARSE_FAIL = 4101;
    public final static int MYSELF_CLOSE_CODE = 1000;//本地主动关闭
    public final static int TEST_ENV_NOT_IN_WHITE_LIST = 4010; //测试环境不在灰度列表里面
    public final static int UNKNOWN_DISCONNECT = 0;

    /**
     * The close code the server sent in onClosing. Any value other than UNKNOWN_DISCONNECT stops
     * tryReconnect(String) until open() clears it.
     */
    private int disconnectReason = UNKNOWN_DISCONNECT;

    public static final int NETWORK_UNAVAILABLE_CODE = -2;
    public static final int UNKNOWN_CODE = -1;
    public static final int NO_TOKEN = 100;
    public static final int ERROR_URL = 101;
    public static final int CONNECT_SUCCESS = 102;
    public static final int CONNECTING = 103;


    private final static int RECONNECT_MAX_TIME = 0;
    private boolean mNetValid;
    private boolean mOpen = false;//是否打开
    /**
     * -1 while in the foreground; otherwise the elapsedRealtime reading from when the app went to
     * the background.
     */
    private long mBackgroundTime = -1;


    public static void setHeadersCreator(HeadersCreator headersMaker, boolean isUseGzip) {
        mHeadersCreator = headersMaker;
        mUseGzip = isUseGzip;
    }

    public static boolean isUseSupportGzip() {
        return mUseGzip;
    }

    public WsClient(@NonNull String url) {
        MLog.debug(TAG, "ws client init: " + url);
        mUri = url;
        // The connect timeout and the ping interval are set here once and are used by every socket
        // this client creates.
        mHagoWsClient = new OkHttpWsClientWrap.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .pingInterval(PING_INTERVAL, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 返回当前socket是属于哪次连接
     */
    public int identifySeq() {
        return mConnectSeq;
    }

    // 客户端主动调用打开长连接
    public void open() {
        // Without open() the network listener never reconnects. The stored server close code is
        // also cleared here, so reconnects are allowed again. A socket that is still connecting or
        // connected is closed first, as tryReconnect does, so it is not left open.
        mOpen = true;
        disconnectReason = UNKNOWN_DISCONNECT;
        // mNetValid is false until a network check has run, so open() before watchNetChange only
        // logs, and the listener does not connect later either, because onChange acts only on a
        // change of state.
        if (mNetValid) {
            MLog.info(TAG_CONNECT, "打开");
            close(true, "打开：先关闭连接，再连接");
            connect("打开");
        } else {
            MLog.info(TAG_CONNECT, "打开：失败，网络未连接");
        }
    }

    public void watchNetChange() {
        // Stores the current state so that onChange can tell a real transition from a repeated
        // notification.
        mNetValid = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        NetworkUtils.addNetworkChangeListener(this);
    }

    public void removeWatchNet() {
        NetworkUtils.removeNetworkChangeListener(this);
    }

    @Override
    public void onChange(int networkType, NetworkInfo info) {
        boolean available = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        if (available == mNetValid) //网络变化了再处理
            return;
        mNetValid = available;
        //open 调用后才会尝试重连
        if (!mOpen) {
            return;
        }

        if (mNetValid) {
            MLog.info(TAG, "the network is connected, tryReconnect right now");
            // After the network comes back, the full attempt budget is available again.
            mCurReconnectCount = 0;
            // A delay of 0 makes tryReconnect run tryReconnect(String) at once, on the thread that
            // delivered the network event.
            tryReconnect(0, "发起重连：网络连接状态变成已连接");
        } else {
            MLog.info(TAG, "the network  disconnected");
            // No attempt is scheduled here; the next change to available starts the reconnect.
            close(true, "网络连接状态变成未连接，关闭长连接; 等待网络连接再重试");
        }
    }


    /**
     * 主动发起发基于字符串的消息
     */
    public boolean send(String text) {
        // The socket and status are copied into locals, so the check and the send use the same
        // socket even if another thread replaces mWebSocket in between.
        final WebSocket ws = mWebSocket;
        final WsStatus status = mCurStatus;
        if (!checkWs(ws, status))
            return false;
        return ws.send(text);
    }

    /**
     * 主动发起发基于字节的消息
     */
    public boolean send(byte[] bodyData) {
        // Null or empty data returns false without touching the socket.
        if (bodyData == null || bodyData.length == 0)
            return false;

        final WebSocket ws = mWebSocket;
        final WsStatus status = mCurStatus;
        if (!checkWs(ws, status))
            return false;
        return ws.send(ByteString.of(bodyData));
    }

    public boolean send(ByteString byteString) {
        final WebSocket ws = mWebSocket;
        final WsStatus status = mCurStatus;
        if (!checkWs(ws, status))
            return false;
        return ws.send(byteString);
    }

    public void close(boolean updateStatus, String reason) {
        MLog.info(TAG, "close resetState: %b, reasonLog: %s, mWebSocket: %s, mCurStatus: %s, mUri: %s",
                updateStatus, reason, mWebSocket, mCurStatus, mUri);
        final WebSocket ws = mWebSocket;
        // The field is cleared before close is called, so the listener's later onClosing for this
        // socket fails the ws == mWebSocket check and does not store a server close code or call
        // onDisconnect.
        mWebSocket = null;
        // 没有连接过不关闭
        if (ws != null) {

            MLog.info(TAG_CONNECT, "关闭连接,原因-%s 连接地址-%s 关闭前状态-%s", reason, mUri, mCurStatus);
            // onClosing and onFailure pass false because they set CONNECT_FAIL themselves right
            // after this call.
            if (updateStatus) {
                setStatus(WsStatus.CONNECT_NONE);
            }
            ws.close(MYSELF_CLOSE_CODE, MYSELF_CLOSE_REASON); //正常自己关闭
        }
    }

    public long queueSize() {
        final WebSocket ws = mWebSocket;
        if (ws != null) {
            return ws.queueSize();
        }
        // -1 means no socket exists.
        return -1;
    }

    /**
     * 销毁长连接
     */
    public void destroy() {
        //reset
        YYTaskExecutor.removeTask(mReConnectTask);
        // Steps in order: cancel any pending reconnect, stop network notifications, close the
        // socket, then drop the callback so that later listener events reach no one.
        removeWatchNet();
        close(true, "销毁该条长连接");
        mWsCallback = null;
    }

    public void setWsCallback(WsCallback wsCallback) {
        mWsCallback = wsCallback;
    }

    public void setMaxReconnectTime(int maxTime) {
        mMaxReconnect = maxTime;
    }

    /**
     * Reads the fields directly. The private overload below checks the snapshot that the send
     * methods took.
     */
    public boolean checkWs() {
        if (mWebSocket == null) {
            MLog.error(TAG, "web socket had not create");
            return false;
        }
        if (mCurStatus != WsStatus.CONNECT_SUCCESS) {
            MLog.error(TAG, "web socket had not connected");
            return false;
        }
        return true;
    }

    private boolean checkWs(WebSocket ws, WsStatus status) {
        if (ws == null) {
            MLog.error(TAG, "web socket had not create");
            return false;
        }
        if (status != WsStatus.CONNECT_SUCCESS) {
            MLog.error(TAG, "web socket had not connected");
            return false;
        }
        return true;
    }

    /**
     * Synchronized together with currentWebSocket, so onOpen and onFailure cannot test a socket
     * until mWebSocket holds the one created here.
     */
    public synchronized void connect(final String logType) {
        mConnectSeq = newSocketSeq();
        MLog.info(TAG_CONNECT, "开始连接：%s, seq: %s, 创建连接url: %s", logType, mConnectSeq, mUri);
        //create correct headers
        Headers headers = null;
        // Without a creator the request goes out with an empty header set.
        if (mHeadersCreator != null) {
            headers = mHeadersCreator.headers();
        } else {
            headers = new Headers.Builder().build();
        }

        final Request request = new Request.Builder<ResponseBody>() {
        }
                .get()
                .headers(headers)
                .url(mUri)
                .build();
        // mWebSocket is set before the status becomes CONNECTING and before onConnecting. connect is
        // synchronized and onOpen and onFailure read the socket through currentWebSocket(), so a
        // callback that arrives before connect returns waits for it and then matches this socket.
        mWebSocket = mHagoWsClient.newWebSocket(request, mWebSocketListener);
        setStatus(WsStatus.CONNECTING);
        // The callback receives the CONNECTING code (103).
        if (mWsCallback != null) {
            mWsCallback.onConnecting(this, mUri, CONNECTING);
        }
        final WebSocket ws = mWebSocket;
        // If the wrapper returns no socket, this counts as a failed attempt. reconnectInterval is
        // always at least 500 ms, so the retry is queued and never calls connect again inside this
        // call.
        if (ws == null) {
            setStatus(WsStatus.CONNECT_FAIL);
            tryReconnect(reconnectInterval(), "发起重连：创建连接异常");
            MLog.info(TAG, "url: %s", mUri);
        } else {
            MLog.info(TAG, "[Socket:%s] connect url: %s", ws.hashCode(), mUri);
        }
    }

    public abstract class MyRunnable implements Runnable {
        public String tryLog;
    }
    /**
     * A single reusable task. tryLog is overwritten each time the task is scheduled, and
     * tryReconnect removes the task before queuing it, so at most one attempt is pending.
     */
    private final MyRunnable mReConnectTask = new MyRunnable() {
        @Override
        public void run() {
            WsClient.this.tryReconnect(tryLog);
        }
    };

    // mMaxReconnect 为 -1 时无限重连
    private void tryReconnect(long delay, final String logType) {
        // The limit is checked only here. tryReconnect(String), when called directly from
        // changeToForeground or by other callers, ignores it.
        if (mMaxReconnect != -1 && mCurReconnectCount >= mMaxReconnect) {
            // Only a positive limit that has been used up is reported as onConnectFailed. A limit
            // of 0 or below only logs.
            if (mCurReconnectCount >= mMaxReconnect && mMaxReconnect > 0) {
                if (mWsCallback != null) {
                    mWsCallback.onConnectFailed(this, mUri, UNKNOWN_DISCONNECT);
                }
                MLog.info(TAG, "connect failed after try max times: %d", mCurReconnectCount);
            } else {
                MLog.info(TAG, "tryReconnect failed, the status wrong %s", mCurStatus);
            }
            return;
        }

        MLog.info(TAG, "tryReconnect url: %s, delay:%d", mUri, delay);

        // Cancels an earlier pending attempt, so the newest delay and log text win.
        YYTaskExecutor.removeTask(mReConnectTask);
        if (delay <= 0) {
            tryReconnect(logType);
        } else {
            mReConnectTask.tryLog = logType;
            YYTaskExecutor.execute(mReConnectTask, delay);
        }
    }

    public void tryReconnect(final String logType) {
        //服务器主动断开后不再重连
        if (disconnectReason != UNKNOWN_DISCONNECT) {
            MLog.info(TAG, "disconnectReason is %d ,stop reconnecting", disconnectReason);
            return;
        }

        //网络状态为不可用，不进行重连
        if (!mNetValid) {
            MLog.info(TAG, "as the network is invalid, stop reconnecting");
            return;
        }
        long cur = SystemClock.elapsedRealtime();
        long stayBackground;
        // Skipped only when all three hold: the app is in the background, the callback is missing
        // or does not allow reconnects in the background, and the app has been in the background
        // for more than 180000 ms. Example: background at 1000000, now 1200000, gives 200000, so
        // no reconnect.
        if (mBackgroundTime > 0 && (mWsCallback == null || !mWsCallback.isEnableBackgroundReconnect(this, mUri)) &&
                (stayBackground = Math.abs(cur - mBackgroundTime)) > BACKGROUND_MAX_TIME_RECONNECT) {
            MLog.info(TAG, "tryReconnect mBackgroundTime: %d, stay background: %d, exceed BACKGROUND_MAX_TIME_RECONNECT： %d",
                    mBackgroundTime, stayBackground, BACKGROUND_MAX_TIME_RECONNECT);
            return;
        }
        // The count rises even if connect fails at once, because connect returns normally and
        // reports failures through the listener.
        close(true, "重连：先关闭连接，再重连");
        connect(logType);
        mCurReconnectCount++;

    }

    private void setStatus(WsStatus status) {
        mCurStatus = status;
        switch (status) {
            case CONNECTING:
                MLog.info(TAG_CONNECT, "长连接连接中...");
                break;
            case CONNECT_FAIL:
                MLog.info(TAG_CONNECT, "长连接连接失败");
                break;
            case CONNECT_SUCCESS:
                MLog.info(TAG_CONNECT, "长连接连接成功");
                break;
            // Falls through to default, which only breaks; this state is logged under TAG, not
            // TAG_CONNECT.
            case CONNECT_NONE:
                MLog.info(TAG, "长连接状态重置");
            default:
                break;
        }

    }

    public WsStatus getStatuse() {
        return mCurStatus;
    }

    /**
     * Base delays in milliseconds, chosen by the attempt count.
     */
    private final long[] intervals = new long[]{500, 1000, 3000, 5000, 8000, 12000};

    private long reconnectInterval() {
        long delay = 500;
        long increase = 0;
        int nMaxTimes = DEFAULT_RECONNECT_COUNT_MAX;
        if (mMaxReconnect > 0)
            nMaxTimes = mMaxReconnect;

        // Example with a limit of 8: count 3 gives rc 3, so 5000 plus a random 0–1500. Count 6
        // gives rc 6, which is past the end of the table, so the delay is a flat 500 with no
        // random part. With unlimited attempts, count 9 gives rc 1, so 1000 plus up to 4500.
        int rc = mCurReconnectCount % nMaxTimes;
        if (intervals.length > rc) {
            delay = intervals[rc];
            increase = (long) (500 * Math.random() * mCurReconnectCount);
        }
        return delay + increase;
    }

    public void changeToForeground() {
        MLog.info(TAG, "前后台发生变化");
        // Clearing the background time turns off the background limit in tryReconnect.
        mBackgroundTime = -1;

        mNetValid = NetworkUtils.isNetworkAvailable(RuntimeContext.sApplicationContext);
        //网络状态为不可用，关闭长链接
        if (!mNetValid) {
            close(true, "前后台切换：切到前台，当网络未连接时，关闭长连接");
        } else {
            // 切到前台时，如果连接成功不进行重连
            if (!checkWs()) {
                tryReconnect("发起重连：前后台切换：切到前台");
            }
        }

    }

    public void changeToBackground() {
        // elapsedRealtime is positive after boot, so mBackgroundTime > 0 marks the background
        // state.
        mBackgroundTime = SystemClock.elapsedRealtime();
    }

    private final WebSocketListener mWebSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(final WebSocket ws, Response response, String remoteIp) {
            super.onOpen(ws, response, remoteIp);
            MLog.info(TAG, "[socket:%d] onOpen url: %s, remoteIp: %s, response: %s", getHashCode(ws), mUri, remoteIp, response);
            // Goes through the synchronized getter, so an onOpen that arrives while connect is
            // still running waits for it to finish.
            if (ws != currentWebSocket()) {
                if (!MLog.isLogLevelAboveDebug())
                    MLog.debug(TAG, "not current websocket onOpen");
                return;
            }
            // A successful open cancels any attempt still queued.
            YYTaskExecutor.removeTask(mReConnectTask);
            setStatus(WsStatus.CONNECT_SUCCESS);
            mCurReconnectCount = 0;
            if (mWsCallback != null) {
                mWsCallback.onConnectSucceed(WsClient.this, mUri);
            }
        }

        @Override
        public void onMessage(WebSocket ws, final String text) {
            super.onMessage(ws, text);
            // This error is logged for every text frame; the text is still passed to onResponse
            // when it comes from the current socket.
            MLog.error(TAG, "服务器返回错误的格式");
            if (ws != mWebSocket) {
                if (!MLog.isLogLevelAboveDebug())
                    MLog.debug(TAG, "not current websocket onMessage.text");
                return;
            }
            if (mWsCallback != null)
                mWsCallback.onResponse(WsClient.this, mUri, text);
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            super.onMessage(ws, bytes);
            if (ws != mWebSocket) {
                if (!MLog.isLogLevelAboveDebug())
                    MLog.debug(TAG, "not current websocket onMessage.bytes");
                return;
            }
            if (mWsCallback != null) {
                // toByteArray gives the callback its own copy of the frame bytes.
                mWsCallback.onResponse(WsClient.this, mUri, bytes.toByteArray());
            }
        }

        @Override
        public void onClosing(WebSocket ws, final int code, final String reason) {
            super.onClosing(ws, code, reason);
            MLog.info(TAG, "[socket:%d] onClosing url: %s, code: %d, reason: %s", getHashCode(ws), mUri, code, reason);
            if (ws != mWebSocket) {
                if (!MLog.isLogLevelAboveDebug())
                    MLog.debug(TAG, "not current websocket onClosed");
                return;
            }
            // Clears mWebSocket and answers with close code 1000, leaving the status unchanged so
            // that the next line sets it.
            if (mWebSocket != null) {
                WsClient.this.close(false, "服务器主动关闭");
            }

            setStatus(WsStatus.CONNECT_FAIL);
            MLog.error(TAG, "服务器自己关闭, code:" + code + ", reason:" + reason);
            // Storing the code stops automatic reconnects until open() runs again.
            disconnectReason = code;
            if (mWsCallback != null) {
                mWsCallback.onDisconnect(WsClient.this, mUri, code);
            }
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            super.onClosed(ws, code, reason);
            // Only logged; the status and callback work for a server close happens in onClosing.
            MLog.info(TAG, "[socket:%d] onClosed url: %s, code: %d, reason: %s", getHashCode(ws), mUri, code, reason);
        }

        @Override
        public void onFailure(WebSocket ws, final Throwable t, final Response response) {
            super.onFailure(ws, t, response);
            MLog.info(TAG, "[socket:%d] onFailure url: %s, throwable: %s, response: %s", getHashCode(ws), mUri, t, response);
            if (ws != currentWebSocket()) {
                return;
            }
            // Clears the failed socket so that its later callbacks count as stale.
            if (mWebSocket != null) {
                WsClient.this.close(false, "连接服务器失败，关闭后重试");
            }
            setStatus(WsStatus.CONNECT_FAIL);
            // The attempt count is not raised here; tryReconnect(String) raises it when the queued
            // task runs.
            tryReconnect(reconnectInterval(), "发起重连：服务器连接失败");
            if (mWsCallback != null) {
                mWsCallback.onError(WsClient.this, mUri, UNKNOWN_CODE, t != null ? t.toString() : "");
            }
        }

    };

    /**
     * Shares the instance lock with connect; see connect.
     */
    private synchronized WebSocket currentWebSocket() {
        return mWebSocket;
    }

    private int getHashCode(@Nullable WebSocket ws) {
        // A null socket is logged as 0.
        return ws == null ? 0 : ws.hashCode();
    }

}
