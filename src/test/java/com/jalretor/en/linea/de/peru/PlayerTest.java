/*
 * Robolectric tests of playback through MainActivity and RadioService as Host wires them. They
 * cover starting a station from the list, pausing, next and previous at the list's ends, playlist
 * stations, stream errors, restoring the last station, the notification's actions, calls, quick
 * repeated taps and the volume bar. Playback is asynchronous, so checks go through Host.waitFor,
 * which runs the main looper until the texts and the service agree and the service's threads have
 * ended.
 */
package com.jalretor.en.linea.de.peru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalretor.en.linea.de.peru.service.RadioService;
import com.jalretor.en.linea.de.peru.utils.ListaRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static void playing(Host host, String nombre) throws InterruptedException {
        // A station counts as playing only when the service, the state text and the station name
        // all agree and the play button shows the pause icon.
        Host.waitFor(() -> host.service.isPlaying() && host.text(R.id.txtEstado).equals("Reproduciendo")
                && host.text(R.id.txtNombreRadio).equals(nombre));
        assertEquals(R.drawable.btn_pause_active, icon(host, R.id.btnPlay));
    }

    private static int icon(Host host, int id) {
        return shadowOf(((ImageView) host.find(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappingAStationPlaysItOnThePlayerTab() throws Exception {
        Host host = Host.start();
        ((ViewPager) host.find(R.id.viewpager)).setCurrentItem(0);
        ListView list = host.find(R.id.listaRadios);
        assertEquals(4, list.getAdapter().getCount());
        // Row 3 is the fourth station, Radio Trujillo, and tapping it should also switch the pager
        // back to the player tab.
        list.getChildAt(3).performClick();

        assertEquals(1, ((ViewPager) host.find(R.id.viewpager)).getCurrentItem());
        playing(host, "Radio Trujillo (muestra)");
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last two broadcasts must be connecting and then started, in that order.
        assertEquals(RadioService.MODE_CONNECTING, sent.get(sent.size() - 2).getAction());
        assertEquals(RadioService.MODE_STARTED, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void playButtonPausesAndPlaysAgain() throws Exception {
        Host host = Host.start();
        host.find(R.id.btnPlay).performClick();
        playing(host, "Radio Lima (muestra)");

        // The second tap on the same button pauses, and the third plays the same station again.
        host.find(R.id.btnPlay).performClick();
        Host.waitFor(() -> host.text(R.id.txtEstado).equals("Pausa"));
        assertFalse(host.service.isPlaying());
        assertEquals(R.drawable.btn_play_active, icon(host, R.id.btnPlay));

        host.find(R.id.btnPlay).performClick();
        playing(host, "Radio Lima (muestra)");
    }

    /** Taps a button past the end of the list: the current station stays. */
    private static void tapPastTheEnd(Host host, int button) throws InterruptedException {
        int station = host.service.radioActual.id;
        host.find(button).performClick();
        // The sleep lets any thread the tap started run before the looper is idled and the station
        // is compared.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(station, host.service.radioActual.id);
    }

    @Test
    public void nextAndPreviousStopAtTheEndsOfTheList() throws Exception {
        Host host = Host.start();
        // At start station 0 is current, so back goes past the start. Next then moves to station
        // 1, Radio Cusco.
        tapPastTheEnd(host, R.id.btnBack);
        host.find(R.id.btnNext).performClick();
        playing(host, "Radio Cusco (muestra)");

        // Jumps straight to the last of the four stations, so next goes past the end and back
        // reaches station 2.
        host.activity.reproducir(ListaRadio.instance(host.activity).lista.get(3));
        playing(host, "Radio Trujillo (muestra)");
        tapPastTheEnd(host, R.id.btnNext);
        host.find(R.id.btnBack).performClick();
        playing(host, "Radio Arequipa (muestra)");
    }

    @Test
    public void aPlaylistStationPlaysItsFirstStream() throws Exception {
        Host host = Host.start();
        host.find(R.id.btnNext).performClick();
        playing(host, "Radio Cusco (muestra)");
        // Cusco's address is the PLS playlist served by Host, so after play the service holds that
        // playlist's first FileN entry as the station's url.
        assertEquals(Host.server() + "/live/cusco", host.service.radioActual.url);
    }

    @Test
    public void aStreamErrorShowsOfflineAndTheNextPlayRetries() throws Exception {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
        // Schedules an error 1 ms into playback, with MEDIA_ERROR_IO as the extra code.
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        Host host = Host.start();
        // The provider is set after start, so only data sources set from here on are broken.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> broken);
        host.find(R.id.btnPlay).performClick();
        Host.waitFor(() -> host.text(R.id.txtEstado).equals("Fuera de Linea"));
        assertFalse(host.service.isPlaying());

        // With healthy media again, the next tap of play must reconnect rather than stay offline.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        host.find(R.id.btnPlay).performClick();
        playing(host, "Radio Lima (muestra)");
    }

    @Test
    public void theLastStationPlayedIsShownWhenTheServiceIsCreatedAgain() throws Exception {
        Host host = Host.start();
        host.activity.reproducir(ListaRadio.instance(host.activity).lista.get(3));
        playing(host, "Radio Trujillo (muestra)");
        // With the singletons dropped, a newly created service must still come up on station 3, so
        // the choice outlives the in-memory list.
        Host.newProcess();
        assertEquals(3, Robolectric.buildService(RadioService.class).create().get().radioActual.id);
    }

    /** Taps an action in the notification; the host hands its intent to the service. */
    private static void tap(Host host, android.view.View notification, int action) {
        notification.findViewById(action).performClick();
        host.deliverStartedIntents();
    }

    @Test
    public void theNotificationShowsTheStationAndItsActionsWork() throws Exception {
        Host host = Host.start();
        host.find(R.id.btnPlay).performClick();
        playing(host, "Radio Lima (muestra)");
        NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(101);
        Context app = RuntimeEnvironment.getApplication();
        // The notification's contentView is inflated into a real view so its text can be read and
        // its buttons clicked.
        android.view.View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Radio Lima (muestra)", ((TextView) view.findViewById(R.id.status_bar_track_name)).getText().toString());

        // Next goes to station 1, play pauses it, previous goes back to station 0 and plays, and
        // collapse removes the notification.
        tap(host, view, R.id.status_bar_next);
        playing(host, "Radio Cusco (muestra)");
        tap(host, view, R.id.status_bar_play);
        Host.waitFor(() -> host.text(R.id.txtEstado).equals("Pausa"));
        tap(host, view, R.id.status_bar_prev);
        playing(host, "Radio Lima (muestra)");
        tap(host, view, R.id.status_bar_collapse);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void aCallPausesThePlayingStationAndItsEndResumesIt() throws Exception {
        Host host = Host.start();
        host.find(R.id.btnPlay).performClick();
        playing(host, "Radio Lima (muestra)");
        TelephonyManager telephony = (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing phone pauses playback. Returning to idle resumes it because the pause came
        // from the call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.waitFor(() -> host.text(R.id.txtEstado).equals("Pausa"));
        assertFalse(host.service.isPlaying());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        playing(host, "Radio Lima (muestra)");

        // Paused by hand, the station stays paused through a later outgoing call.
        host.find(R.id.btnPlay).performClick();
        Host.waitFor(() -> host.text(R.id.txtEstado).equals("Pausa"));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The sleep and idle give any resume a chance to happen before the test asserts that none
        // did.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pausa", host.text(R.id.txtEstado));
    }

    @Test
    public void twoStationsTappedQuicklyEndWithTheSecondPlaying() throws Exception {
        Host host = Host.start();
        ((ViewPager) host.find(R.id.viewpager)).setCurrentItem(0);
        ListView list = host.find(R.id.listaRadios);
        list.getChildAt(1).performClick();
        // The second tap comes before the first station has started. Only the second station may
        // end up playing, and the first one's playing flag must be cleared.
        list.getChildAt(3).performClick();
        playing(host, "Radio Trujillo (muestra)");
        assertFalse(ListaRadio.instance(host.activity).lista.get(1).playing);
    }

    @Test
    public void theVolumeBarFollowsTheMusicStreamBothWays() throws Exception {
        Host host = Host.start();
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = host.find(R.id.volumebar);
        // The bar's progress maps one to one onto the music stream's volume index, so 3 on the bar
        // is 3 on the stream.
        bar.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The change is announced on the settings address for music volume, and the bar must then
        // show 7.
        host.activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, bar.getProgress());
    }
}
