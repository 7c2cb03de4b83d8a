/*
 * Each test calls start once. It resets the singletons first, so nothing carries over from an
 * earlier test, and it rewrites the stations' addresses before the activity is set up, so the
 * activity only sees local ones. The server and BODIES are static and shared by every test in the
 * process. A Host keeps the service, controller and activity that find, text and
 * deliverStartedIntents work on, and waitFor lets tests wait for the service's own threads.
 */
package com.jalretor.en.linea.de.peru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalretor.en.linea.de.peru.models.FavoritoDao;
import com.jalretor.en.linea.de.peru.models.RadioEntity;
import com.jalretor.en.linea.de.peru.service.RadioService;
import com.jalretor.en.linea.de.peru.utils.ListaRadio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: it creates RadioService for bindService,
 * gives the media player media info for every address, delivers started intents, and serves the
 * stations' playlists and streams on 127.0.0.1 in place of their sample addresses.
 */
public class Host {
    private static HttpServer server;
    public RadioService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** A new process: the app's singletons are dropped, as at a restart. */
    public static void newProcess() throws Exception {
        // Clears each class's private static instance field by reflection, so the next instance()
        // call rebuilds it. The database file stays, which is how saved favourites come back after
        // a restart.
        for (Class<?> type : new Class<?>[]{ListaRadio.class, FavoritoDao.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        MainActivity.radioService = null;
    }

    /** What the test server answers at each path; any other path is an endless stream. */
    public static final Map<String, String> BODIES = new ConcurrentHashMap<>();

    /** A server on 127.0.0.1, for the playlists and streams that the stations' addresses name. */
    public static synchronized String server() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back below.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String body = BODIES.get(exchange.getRequestURI().getPath());
                // A length of 0 sends a chunked body of no fixed length, which the unknown-path
                // stream needs.
                exchange.sendResponseHeaders(200, body == null ? 0 : body.length());
                // Writes fail once the client closes early, as PlsParser does past its limit, and
                // the catch ignores that.
                try (OutputStream out = exchange.getResponseBody()) {
                    // Unknown paths get 1000 blocks of 1024 zero bytes, about 1 MB and well past
                    // PlsParser's 16 KiB limit, so they read as streams.
                    for (int i = 0; body == null && i < 1000; i++) out.write(new byte[1024]);
                    if (body != null) out.write(body.getBytes());
                } catch (IOException closedByTheClient) {
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static Host start() throws Exception {
        newProcess();
        for (RadioEntity radio : ListaRadio.instance(RuntimeEnvironment.getApplication()).lista) {
            radio.url = radio.url.replace("http://radio.example.com", server());
        }
        // The station whose address ends in cusco.pls gets a PLS playlist and arequipa.m3u gets an
        // M3U one, each naming one stream path on this same server.
        BODIES.put("/cusco.pls", "[playlist]\nFile1=" + server() + "/live/cusco\nTitle1=Cusco\n");
        BODIES.put("/arequipa.m3u", "#EXTM3U\n" + server() + "/live/arequipa\n");
        Host host = new Host();
        // Every data source is an hour-long media with no preparation delay, so any address
        // prepares and plays.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Application app = RuntimeEnvironment.getApplication();
        host.service = Robolectric.buildService(RadioService.class).create().get();
        // After this, bindService for RadioService hands back host.service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), host.service.onBind(null));
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = host.controller.get();
        host.deliverStartedIntents();
        return host;
    }

    /** Hands each intent started for RadioService to its onStartCommand, then idles. */
    public void deliverStartedIntents() {
        Application app = RuntimeEnvironment.getApplication();
        // The looper is idled first so intents started by posted work are queued before the loop
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Each delivery may start more intents, and the loop takes those as well.
            service.onStartCommand(intent, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the main looper, 10 ms at a time, until the condition holds and the threads that
     * RadioService starts have ended.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms sleep plus 10 ms of looper time, about five seconds
        // in all.
        for (int i = 0; i < 500 && !(condition.getAsBoolean() && serviceThreadsEnded()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Only the condition decides the outcome, so service threads still running after the last
        // round do not fail the wait.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    private static boolean serviceThreadsEnded() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A thread running code of RadioService's nested or anonymous classes has a frame
                // whose class name starts with RadioService$.
                if (frame.getClassName().startsWith(RadioService.class.getName() + "$")) return false;
            }
        }
        return true;
    }

    public <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    public String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }
}
