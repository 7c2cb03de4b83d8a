/*
 * Robolectric tests of MainActivity as Host starts it. They cover the tab bar, the selected tab,
 * the binding to the service and the player's texts. They also check that after a rotation the
 * screen still shows the playback state the service holds.
 */
package com.jalretor.en.linea.de.peru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensFiveTabsOnThePlayerBoundToTheService() throws Exception {
        Host host = Host.start();
        TabLayout tabs = host.find(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) assertNotNull(tabs.getTabAt(i).getIcon());
        // Tab 1 is the player, and the station list is tab 0.
        assertEquals(1, tabs.getSelectedTabPosition());
        // Checks identity with == so the activity is bound to Host's own instance and not to
        // another service.
        assertTrue(MainActivity.radioService == host.service);
        assertEquals("Radio Lima (muestra)", host.text(R.id.txtNombreRadio));
        assertEquals("Pausa", host.text(R.id.txtEstado));
    }

    @Test
    public void afterRotationThePlayerOnScreenFollowsTheService() throws Exception {
        Host host = Host.start();
        host.find(R.id.btnPlay).performClick();
        Host.waitFor(() -> host.service.isPlaying() && host.text(R.id.txtEstado).equals("Reproduciendo"));
        Configuration landscape = new Configuration(host.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Applies a landscape configuration through the controller. Any services started during
        // the change are delivered next.
        host.controller.configurationChange(landscape);
        host.deliverStartedIntents();

        assertEquals(5, ((TabLayout) host.find(R.id.tabs)).getTabCount());
        assertEquals(1, ((ViewPager) host.find(R.id.viewpager)).getCurrentItem());
        assertEquals("Radio Lima (muestra)", host.text(R.id.txtNombreRadio));
        // Playback went on through the change, and the screen reports it.
        assertEquals("Reproduciendo", host.text(R.id.txtEstado));
        host.find(R.id.btnPlay).performClick();
        // Pressing play again pauses, which shows the screen still drives the same service.
        Host.waitFor(() -> host.text(R.id.txtEstado).equals("Pausa") && !host.service.isPlaying());
    }
}
