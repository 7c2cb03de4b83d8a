/*
 * Drives the recordings feature through the whole activity that Host starts. It records with the
 * record button into radio_grabaciones on external storage, lists those files in the tab at pager
 * index 3, plays one on the player page, replaces and stops playback, and deletes a file after a
 * confirmation dialog. It also checks the chat tab at index 4. Recordings are made either through
 * a faked audio source or by writing zero-filled .3gp files directly. Background work is awaited
 * with Host.waitFor or by idling the main looper, and worker threads are counted by name to show
 * that recording or playback has ended.
 */
package com.jalretor.en.linea.de.peru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalretor.en.linea.de.peru.models.RadioEntity;
import com.jalretor.en.linea.de.peru.utils.ListaRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * The folder that the tests write recordings into and that the assertions read back; the tests
     * only create it and add to it, never clear it.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "radio_grabaciones");

    /**
     * Switching the pager to page 3 and idling the main looper for 100 ms lets the page build its
     * list before the ListView is looked up.
     */
    private static ListView openRecordingsTab(Host host) {
        ((ViewPager) host.find(R.id.viewpager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return host.find(R.id.listaGrabaciones);
    }

    /** Two recordings of one second, the older one saved last, shown in the recordings tab. */
    private ListView twoRecordings(Host host) throws Exception {
        folder.mkdirs();
        // The February file is written first, yet the tab lists it first and the January file
        // second, so the order of rows does not follow the order in which the files were saved.
        for (String name : new String[]{"2026_02_05__10_00_00__7.3gp", "2026_01_05__10_00_00__7.3gp"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                // Zero bytes are enough, because the tests only need non-empty files under these
                // names.
                out.write(new byte[16000]);
            }
        }
        return openRecordingsTab(host);
    }

    /**
     * getChildAt counts the rows on screen, which covers every row here because each list holds at
     * most two recordings.
     */
    private static String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void theRecordButtonRecordsAFileThatTheRecordingsTabLists() throws Exception {
        // Every read waits 40 ms and then reports the whole buffer as filled, so the recorder
        // receives data at a steady pace. A read that is interrupted returns 0 bytes.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        Host host = Host.start();
        ImageView button = host.find(R.id.btnRec);
        button.performClick();
        // Waits until there is exactly one file and it has grown past zero bytes, so audio has
        // been written before the second tap stops the recording.
        Host.waitFor(() -> folder.list() != null && folder.list().length == 1 && folder.listFiles()[0].length() > 0);
        assertEquals(R.drawable.grabarstop, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        // Idling runs the work posted to the main thread by the stop, which sets the button's
        // image back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.grabar, shadowOf(button.getDrawable()).getCreatedFromResId());
        String name = folder.list()[0];
        assertTrue(name.endsWith(".3gp"));
        ListView list = openRecordingsTab(host);
        assertEquals(1, list.getAdapter().getCount());
        // The row title is the file name without its .3gp ending.
        assertEquals(name.replace(".3gp", ""), title(list, 0));
    }

    @Test
    public void aRecordingTappedInTheTabPlaysOnThePlayerUntilThePlayButtonStopsIt() throws Exception {
        Host host = Host.start();
        ListView list = twoRecordings(host);
        assertEquals("2026_02_05__10_00_00__7", title(list, 0));
        assertEquals("2026_01_05__10_00_00__7", title(list, 1));

        // Tapping the second row, which is the January file, moves the pager to page 1 and starts
        // playing that file there.
        list.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) host.find(R.id.viewpager)).getCurrentItem());
        Host.waitFor(() -> host.text(R.id.txtEstado).equals("Reproduciendo")
                && host.text(R.id.txtNombreRadio).equals("2026_01_05__10_00_00__7"));
        assertTrue(host.service.recordHelper.playRunFlag);

        host.find(R.id.btnPlay).performClick();
        Host.waitFor(() -> host.text(R.id.txtEstado).equals("Detenido"));
        assertFalse(host.service.recordHelper.playRunFlag);
    }

    /**
     * Counts the live threads whose name equals the given one exactly.
     */
    private static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals(name)).count();
    }

    @Test
    public void aQuickSecondTapOnRecordStopsTheRecording() throws Exception {
        Host host = Host.start();
        ImageView button = host.find(R.id.btnRec);
        // The two taps come one right after the other, with no wait in between, so the stop
        // arrives while the recording is still starting. After idling, the button must show grabar
        // again and no thread named RECORD THREAD may be left.
        button.performClick();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.grabar, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(0, threads("RECORD THREAD"));
    }

    @Test
    public void anotherRecordingTappedWhileOnePlaysTakesItsPlace() throws Exception {
        // A device's track takes 40 ms to play the 640 bytes of each write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> LockSupport.parkNanos(40_000_000));
        Host host = Host.start();
        // Plays the January file first, then reopens the tab and taps the February file while the
        // first one is still playing.
        twoRecordings(host).getChildAt(1).performClick();
        Host.waitFor(() -> host.text(R.id.txtEstado).equals("Reproduciendo"));
        openRecordingsTab(host).getChildAt(0).performClick();
        Host.waitFor(() -> host.text(R.id.txtNombreRadio).equals("2026_02_05__10_00_00__7"));
        // Exactly one PLAY_THREAD shows that the earlier playback ended instead of running
        // alongside the new one.
        assertEquals(1, threads("PLAY_THREAD"));

        host.find(R.id.btnPlay).performClick();
        // The count is taken right after the click with no waiting, so the playback thread must
        // already be gone when the click returns.
        assertEquals(0, threads("PLAY_THREAD"));
    }

    @Test
    public void aRecordingHandedToReproducirPlaysInPlaceOfTheStation() throws Exception {
        Host host = Host.start();
        // getItem(1) is the January recording as a RadioEntity, the same type as a station, which
        // is why it can be passed to reproducir.
        RadioEntity recording = (RadioEntity) twoRecordings(host).getAdapter().getItem(1);
        host.activity.reproducir(recording);
        Host.waitFor(() -> host.text(R.id.txtEstado).equals("Reproduciendo")
                && host.text(R.id.txtNombreRadio).equals(recording.nombre));
        // The first station in ListaRadio must not be marked as playing while the recording plays.
        assertFalse(ListaRadio.instance(host.activity).lista.get(0).playing);
        host.find(R.id.btnPlay).performClick();
        assertEquals(0, threads("PLAY_THREAD"));
    }

    @Test
    public void deletingARecordingAsksFirstAndSiDeletesIt() throws Exception {
        Host host = Host.start();
        ListView list = twoRecordings(host);

        // In a recording row the imgFavorito view acts as the delete button, and it opens a
        // confirmation dialog.
        list.getChildAt(0).findViewById(R.id.imgFavorito).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Seguro de querer eliminarlo?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button leaves both files in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, folder.list().length);

        list.getChildAt(0).findViewById(R.id.imgFavorito).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, idling 100 ms lets the list refresh. Only the February file,
        // the first row, is then gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, folder.list().length);
        assertTrue(new File(folder, "2026_01_05__10_00_00__7.3gp").exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("2026_01_05__10_00_00__7", title(list, 0));
    }

    @Test
    public void theChatTabShowsTheChatRoomsPage() throws Exception {
        Host host = Host.start();
        ((ViewPager) host.find(R.id.viewpager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        WebView page = webView(host.find(R.id.viewpager));
        assertEquals("https://example.com/chat", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.isShown());
    }

    /**
     * Depth-first search that returns the first WebView found in the tree, or null if there is
     * none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
