package com.jalretor.en.linea.de.peru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalretor.en.linea.de.peru.models.FavoritoDao;
import com.jalretor.en.linea.de.peru.service.RadioService;
import com.jalretor.en.linea.de.peru.utils.ListaRadio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: it creates RadioService for bindService,
 * gives the media player media info for every address, and delivers started intents.
 */
public class Host {
    public RadioService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    /** A new process: the app's singletons are dropped, as at a restart. */
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{ListaRadio.class, FavoritoDao.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        MainActivity.radioService = null;
    }

    public static Host start() throws Exception {
        newProcess();
        Host host = new Host();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Application app = RuntimeEnvironment.getApplication();
        host.service = Robolectric.buildService(RadioService.class).create().get();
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
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper until the condition holds, as the service works on its own thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    public String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }
}
