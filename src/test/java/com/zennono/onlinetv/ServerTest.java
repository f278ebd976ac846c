package com.zennono.onlinetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.stubs.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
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
     * Runs the steps while every request gets this HTTP status with an empty body, as a server in
     * trouble answers, then points the app back at the stand-in server.
     */
    protected static void whileServerFails(int status, Runnable steps) {
        throughServer(exchange -> {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        }, steps);
    }

    /**
     * Runs the steps with the app pointed at a server on this machine that answers every request
     * through the handler, then points it back at the stand-in server.
     */
    protected static void throughServer(HttpHandler handler, Runnable steps) {
        HttpServer other;
        try {
            other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        other.createContext("/", handler);
        other.start();
        System.setProperty("onlinetv.server", "http://127.0.0.1:" + other.getAddress().getPort());
        try {
            steps.run();
        } finally {
            System.setProperty("onlinetv.server", server.url());
            other.stop(0);
        }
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

    /** Builds the screen from its intent as the system would, and lets its requests finish. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Opens the screen that the given one started last, as the program joins them. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " was not started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Lets the app's requests in flight finish and runs their callbacks. */
    public static void settle() {
        OkHttpClient client = (OkHttpClient) ApiClient.getClient().callFactory();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
