/*
 * Stand-in for the maker's network library (com.yy.grace), which no registry serves: an open
 * WebSocket.
 */
package com.yy.grace;

import okio.ByteString;

public interface WebSocket {
    boolean send(String text);

    boolean send(ByteString bytes);

    boolean close(int code, String reason);

    long queueSize();
}
