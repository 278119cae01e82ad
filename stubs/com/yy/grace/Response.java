/*
 * Stand-in for the maker's network library (com.yy.grace), which no registry serves: the server's
 * answer to a request, kept in an okhttp3.Response.
 */
package com.yy.grace;

public class Response {
    private final okhttp3.Response mResponse;

    public Response(okhttp3.Response response) {
        mResponse = response;
    }

    @Override
    public String toString() {
        return String.valueOf(mResponse);
    }
}
