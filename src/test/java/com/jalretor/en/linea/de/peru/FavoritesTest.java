/*
 * Robolectric tests that favourite marks set from the station list, the player's button and the
 * favourites tab agree across the list, the tab, the player and the database. Each test starts the
 * app through Host and taps marks. It then drops the singletons with Host.newProcess to check that
 * a ListaRadio rebuilt from the database carries the same flags.
 */
package com.jalretor.en.linea.de.peru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalretor.en.linea.de.peru.models.RadioEntity;
import com.jalretor.en.linea.de.peru.utils.ListaRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private static void tapMark(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.imgFavorito).performClick();
        // Idles the main looper for 100 ms so the work posted by the click has run before rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int mark(ListView list, int row) {
        ImageView mark = list.getChildAt(row).findViewById(R.id.imgFavorito);
        // Gives the resource id the mark's drawable was created from, read through Robolectric's
        // shadow.
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    private static String favourites(Host host) {
        ListView list = host.find(R.id.listaFavoritos);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Ids are appended without a separator, so favourites 0 and 2 read "02". This holds
            // while every id is one digit.
            names.append(((RadioEntity) list.getAdapter().getItem(i)).id);
        }
        return names.toString();
    }

    private static List<RadioEntity> stationsAfterARestart() throws Exception {
        Host.newProcess();
        return ListaRadio.instance(RuntimeEnvironment.getApplication()).lista;
    }

    @Test
    public void stationsMarkedInTheListAndThePlayerAreFavouritesEverywhereAfterARestart() throws Exception {
        Host host = Host.start();
        ListView stations = host.find(R.id.listaRadios);
        tapMark(stations, 2);
        host.find(R.id.btFavorite).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Station 0 is the one shown on the player tab at start, so btFavorite marked it, while
        // station 2 was marked from the list.
        assertEquals("02", favourites(host));
        assertEquals(R.drawable.icono_guardado, mark(stations, 0));
        assertEquals(R.drawable.icono_no_guardado, mark(stations, 1));
        // Row 1 of the favourites tab is station 2, the second of the two favourites.
        assertEquals(R.drawable.icono_guardado, mark(host.find(R.id.listaFavoritos), 1));
        ImageView playerMark = host.find(R.id.btFavorite);
        assertEquals(R.drawable.favoritos1, shadowOf(playerMark.getDrawable()).getCreatedFromResId());

        List<RadioEntity> lista = stationsAfterARestart();
        assertTrue(lista.get(0).favorito && lista.get(2).favorito);
        assertFalse(lista.get(1).favorito || lista.get(3).favorito);
    }

    @Test
    public void theMarkInTheFavouritesTabTakesAStationOff() throws Exception {
        Host host = Host.start();
        ListView stations = host.find(R.id.listaRadios);
        tapMark(stations, 1);
        tapMark(stations, 3);
        // Row 0 of the favourites tab is station 1, so this tap takes 1 off and leaves only 3.
        tapMark(host.find(R.id.listaFavoritos), 0);

        assertEquals("3", favourites(host));
        assertEquals(R.drawable.icono_no_guardado, mark(stations, 1));
        assertFalse(stationsAfterARestart().get(1).favorito);
    }
}
