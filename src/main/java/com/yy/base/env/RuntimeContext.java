package com.yy.base.env;

import android.content.Context;

/**
 * The application's context, set by the app that uses the library.
 */
public class RuntimeContext {
    /**
     * Null until the app sets it; NetworkUtils registers its receiver on it, so set it first.
     */
    public static Context sApplicationContext;
}
