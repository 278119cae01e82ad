/*
 * Stand-in for the maker's network library (com.yy.grace), which no registry serves: a request's
 * method, url and headers. T is the type of the response body.
 */
package com.yy.grace;

public final class Request {
    private final String mMethod;
    private final String mUrl;
    private final Headers mHeaders;

    private Request(String method, String url, Headers headers) {
        mMethod = method;
        mUrl = url;
        mHeaders = headers;
    }

    public String method() {
        return mMethod;
    }

    public String url() {
        return mUrl;
    }

    public Headers headers() {
        return mHeaders;
    }

    public static class Builder<T> {
        private String mMethod = "GET";
        private String mUrl;
        private Headers mHeaders = new Headers.Builder().build();

        public Builder<T> get() {
            mMethod = "GET";
            return this;
        }

        public Builder<T> headers(Headers headers) {
            mHeaders = headers;
            return this;
        }

        public Builder<T> url(String url) {
            mUrl = url;
            return this;
        }

        public Request build() {
            return new Request(mMethod, mUrl, mHeaders);
        }
    }
}
