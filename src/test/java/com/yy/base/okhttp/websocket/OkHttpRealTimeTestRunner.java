package com.yy.base.okhttp.websocket;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with OkHttp and okio loaded outside the sandbox: inside it their
 * System.nanoTime() follows Robolectric's paused clock, so their timers and MockWebServer's
 * shutdown would wait forever. Android's SystemClock, and so WsClient, keep Robolectric's clock.
 */
public class OkHttpRealTimeTestRunner extends RobolectricTestRunner {
    public OkHttpRealTimeTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default config, so android classes and the project's stay instrumented;
        // only these packages leave the sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("okhttp3.")
                .doNotAcquirePackage("okio.")
                .build();
    }
}
