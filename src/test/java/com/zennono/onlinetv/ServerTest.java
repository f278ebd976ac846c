package com.zennono.onlinetv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.stubs.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

/**
 * Base of the tests that run the app's screens against the stand-in server: it starts a fresh
 * server for each test class and points ApiClient at it.
 */
public abstract class ServerTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        useServer(new StandInServer(0));
    }

    /** Replaces the running server, e.g. with one whose payments settle. */
    protected static void useServer(StandInServer standIn) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = standIn;
        server.start();
        System.setProperty("onlinetv.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
        System.clearProperty("onlinetv.server");
    }

    /**
     * Runs the main looper until the condition holds: Retrofit answers on its own threads and
     * posts the callbacks to the main looper.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's requests in flight finish and runs their callbacks. */
    public static void settle() {
        OkHttpClient client = (OkHttpClient) ApiClient.getClient().callFactory();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
