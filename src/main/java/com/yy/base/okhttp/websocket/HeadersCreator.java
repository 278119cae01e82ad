package com.yy.base.okhttp.websocket;

import com.yy.grace.Headers;

/**
 * Gives the headers that every connect sends with the upgrade request.
 */
public interface HeadersCreator {
    Headers headers();
}
