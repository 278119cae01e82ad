/*
 * Stand-in for the maker's network library (com.yy.grace), which no registry serves: request
 * headers, kept in an okhttp3.Headers.
 */
package com.yy.grace;

public final class Headers {
    private final okhttp3.Headers mHeaders;

    private Headers(okhttp3.Headers headers) {
        mHeaders = headers;
    }

    public okhttp3.Headers toOkHttpHeaders() {
        return mHeaders;
    }

    public static final class Builder {
        private final okhttp3.Headers.Builder mBuilder = new okhttp3.Headers.Builder();

        public Builder add(String name, String value) {
            mBuilder.add(name, value);
            return this;
        }

        public Headers build() {
            return new Headers(mBuilder.build());
        }
    }
}
