package by.renvitro.iptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import deltaserver.DeltaServer;

/** Starts the content server stand-in once per class loader and drives the main looper. */
public final class Harness {

    /**
     * Null until the first startServer call and never reset, so every later test reuses the same
     * running server.
     */
    public static DeltaServer server;
    /**
     * Root address returned by start; tests build the links they expect from it.
     */
    public static String base;

    private Harness() {
    }

    /** Starts the stand-in on the sample folder (or -Ddelta.data) and points the app at it. */
    public static synchronized String startServer() throws IOException {
        // The null check inside a synchronized method ensures at most one server per class loader.
        if (server == null) {
            server = new DeltaServer(new File(System.getProperty("delta.data", "stubs/delta-data")));
            base = server.start();
            // Both properties are derived from base, so the app's links and the links tests expect
            // always point at the same server.
            System.setProperty("delta.base", base + "/delta");
            System.setProperty("epg.url", base + "/files/guia.xml");
        }
        return base;
    }

    /** Starts a test's own HTTP server on a free loopback port. */
    public static HttpServer startLocalServer(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the default. Callers read
        // the port through getAddress and must stop the server themselves.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * Starts an activity whose background work, as over a real network, ends only after its
     * first frames are drawn (the options menu is made on a frame).
     */
    public static <T extends Activity> T startShown(Class<T> activityClass, Intent intent) {
        List<Runnable> held = new ArrayList<>();
        // The executor is replaced by the list's add method, so AsyncTasks started during setup
        // are only recorded, not run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Advances the looper clock by 100 ms so the first frames, and the options menu made on
        // one, exist before any background result arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Passing null gives later tasks the normal executor again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable work : held) {
            // Held tasks go to the real thread pool in the order they were started.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(work);
        }
        return activity;
    }

    /** Runs the main looper and its clock until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The ten-second deadline is measured in wall time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round advances the looper clock by 20 ms before checking, so delayed callbacks
            // get to fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting");
            }
            try {
                // A real sleep gives pool threads and server threads time to run; an interruption
                // becomes a test failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
