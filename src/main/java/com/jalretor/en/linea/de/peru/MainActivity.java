/*
 * Hosts a five-tab pager and connects it to RadioService. onCreate binds to the service, builds
 * the tabs and also starts the service, so it can keep playing after the activity unbinds. When
 * the binding connects, the static radioService field is set and the player tab receives the
 * current station. While the activity is resumed, each playback broadcast is passed to the player
 * tab. Tab and list actions are forwarded to the service, and favourite changes are pushed to the
 * first three tabs.
 */
package com.jalretor.en.linea.de.peru;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jalretor.en.linea.de.peru.adapter.ViewPagerAdapter;
import com.jalretor.en.linea.de.peru.fragments.ChatFragment;
import com.jalretor.en.linea.de.peru.fragments.FavoriteFragment;
import com.jalretor.en.linea.de.peru.fragments.ListFragment;
import com.jalretor.en.linea.de.peru.fragments.PlayerFragment;
import com.jalretor.en.linea.de.peru.fragments.RecordsFragment;
import com.jalretor.en.linea.de.peru.models.FavoritoDao;
import com.jalretor.en.linea.de.peru.models.RadioEntity;
import com.jalretor.en.linea.de.peru.service.RadioService;
import com.jalretor.en.linea.de.peru.utils.ListaRadio;
import com.jalretor.en.linea.de.peru.utils.MusicPlayer;

import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.ContextUtils;

public class MainActivity extends AppCompatActivity implements PlayerFragment.PlayerFragmentListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String LOG = "MainActivity";
    private boolean wasPlayingBeforePhoneCall;
    private RadioUpdateReceiver radioUpdateReceiver;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; the forwarding
     * methods below call it directly, so they expect the binding to have connected.
     */
    public static RadioService radioService;
    /**
     * Kept so onDestroy can pass the same intent to stopService.
     */
    private Intent bindIntent;
    private ViewPagerAdapter adapter;
    private MusicPlayer music;
    private int permisos;
    public static final int WRITE_REQUEST_CODE = 102;
    public static final int RECORD_REQUEST_CODE = 101;
    private InterstitialAd mInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ctmr", ContextUtils.getDataDir(getApplicationContext()) + " gg");
        Vitamio.isInitialized(getApplicationContext());
        Log.i(LOG, "onCreate()");
        setContentView(R.layout.activity_main);

        // The connection callback arrives later on the main thread, after addTabs below has set
        // adapter, which onServiceConnected reads; a bind failure is printed and the tabs are
        // still built.
        try {
            bindIntent = new Intent(getApplicationContext(), RadioService.class);

            bindService(bindIntent, radioConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }



        crearIntersitial();
        addTabs();

        ini();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations take the same path: re-inflate the layout and rebuild the pager with
        // new fragment instances, replacing adapter so getFrag returns the new ones; ini calls
        // startService again, which sends another start command to the running service rather than
        // creating a second one.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_main);

            addTabs();
            ini();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_main);
            addTabs();
            ini();
        }
        // The rebuilt player gets the bound service's station, as on connection.
        if (radioService != null) {
            ((PlayerFragment) adapter.getFrag(1)).setData(radioService.radioActual, radioService);
        }
    }

    private void ini() {
        startService(new Intent(this, RadioService.class));
    }

    /**
     * The order of addFrag calls fixes the indexes used with getFrag elsewhere: 0 list, 1 player,
     * 2 favourites, 3 recordings, 4 chat.
     */
    private void addTabs() {

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        adapter = new ViewPagerAdapter(getSupportFragmentManager(), tabLayout);
        adapter.addFrag(new ListFragment(), R.drawable.listaradios);
        adapter.addFrag(new PlayerFragment(), R.drawable.playradio);
        adapter.addFrag(new FavoriteFragment(), R.drawable.favoritosmenu);
        adapter.addFrag(new RecordsFragment(), R.drawable.rec);

        adapter.addFrag(new ChatFragment(), R.drawable.chatcito);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager, which recreates the tabs from the adapter and would drop
        // icons set earlier; the pager then opens on the player tab at index 1.
        adapter.setIcons();
        viewPager.setCurrentItem(1);

    }

    /**
     * The binder is cast to RadioService.RadioBinder to reach the service instance; the logs read
     * recordHelper.recordRunFlag, so they expect recordHelper to exist once connected.
     */
    private final ServiceConnection radioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("MainActivity", "onServiceConnected radioService vinculado a MainActivity");
            radioService = ((RadioService.RadioBinder) service).getService();
            Log.i("MainActivity", "onServiceConnected radioService vinculado aa MainActivity radioService " + (radioService == null ? "null" : "existe"));
            Log.i("MainActivity", "onServiceConnected radioService recordHelper " + (radioService.recordHelper == null ? "null" : "existe"));
            Log.i("MainActivity", "onServiceConnected radioService recordHelper recordRunFlag " + radioService.recordHelper.recordRunFlag);

            ((PlayerFragment) adapter.getFrag(1)).setData(radioService.radioActual, radioService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            radioService = null;
        }
    };


    @Override
    protected void onResume() {
        Log.i(LOG, "onResume()");
        super.onResume();

        // One receiver instance is created once and reused across resumes.
        if (radioUpdateReceiver == null) radioUpdateReceiver = new RadioUpdateReceiver();

        // Each call adds a separate registration of the same receiver with one action;
        // unregisterReceiver in onPause removes all of them together, so updates reach the tabs
        // only between onResume and onPause.
        registerReceiver(radioUpdateReceiver, new IntentFilter("CREATED"));
        registerReceiver(radioUpdateReceiver, new IntentFilter("DESTROYED"));

        registerReceiver(radioUpdateReceiver, new IntentFilter("STARTED"));
        registerReceiver(radioUpdateReceiver, new IntentFilter("CONNECTING"));
        registerReceiver(radioUpdateReceiver, new IntentFilter("START_PREPARING"));
        registerReceiver(radioUpdateReceiver, new IntentFilter("PREPARED"));

        registerReceiver(radioUpdateReceiver, new IntentFilter("PLAYING"));
        registerReceiver(radioUpdateReceiver, new IntentFilter("PAUSED"));
        registerReceiver(radioUpdateReceiver, new IntentFilter("STOPPED"));
        registerReceiver(radioUpdateReceiver, new IntentFilter("COMPLETED"));

        registerReceiver(radioUpdateReceiver, new IntentFilter("ERROR"));

        registerReceiver(radioUpdateReceiver, new IntentFilter("BUFFERING_START"));
        registerReceiver(radioUpdateReceiver, new IntentFilter("BUFFERING_END"));

        registerReceiver(radioUpdateReceiver, new IntentFilter("METADATA_UPDATED"));
        registerReceiver(radioUpdateReceiver, new IntentFilter("ALBUM_UPDATED"));

        registerReceiver(radioUpdateReceiver, new IntentFilter("RECORDING_START"));
        registerReceiver(radioUpdateReceiver, new IntentFilter("RECORDING_STOP"));

        registerReceiver(radioUpdateReceiver, new IntentFilter("MODE_OFFLINE"));
    }

    @Override
    protected void onPause() {
        Log.i(LOG, "onPause()");
        super.onPause();

        if (radioUpdateReceiver != null) unregisterReceiver(radioUpdateReceiver);
    }

    /**
     * Every received action goes to the player tab together with the current service; a recording
     * stop also makes the recordings tab rebuild its list so the new file appears.
     */
    private class RadioUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            ((PlayerFragment) adapter.getFrag(1)).serviceCommunication(intent.getAction(), radioService);

            if ("RECORDING_STOP".equals(intent.getAction())) {
                ((RecordsFragment) adapter.getFrag(3)).crearLista();
            }
        }
    }

    /**
     * The PlayerFragmentListener callbacks (next, previous, record) forward straight to the bound
     * service.
     */
    @Override
    public void siguiente() {

        radioService.reproducirSiguiente();

    }

    @Override
    public void anterior() {
        radioService.reproducirAnterior();

    }

    @Override
    public void grabar() {

        radioService.grabar();

    }

    /**
     * Starts the station on the service and then switches to the player tab; reproducirGrabado
     * does the same for a recording, switching first.
     */
    public void reproducir(RadioEntity radio) {
        radioService.reproducir(radio);
        viewPager.setCurrentItem(1);
    }

    public void reproducirGrabado(RadioEntity radio) {
        viewPager.setCurrentItem(1);
        radioService.reproducirGrabado(radio);
    }

    @Override
    protected void onDestroy() {
        Log.i(LOG, "onDestroy()");
        super.onDestroy();
        // The service is stopped only when nothing is playing; while it plays, it keeps running
        // after the activity is destroyed. The activity unbinds from it either way.
        if (radioService != null && !radioService.isPlaying()) {
            radioService.stopSelf();
            radioService.stopService(bindIntent);
        }
        // Unbinding is done only while radioService is set, that is between connection and
        // disconnection.
        if (radioService != null) {
            unbindService(radioConnection);
        }
    }


    /**
     * Walks the tree depth-first, clearing each background drawable's callback and emptying each
     * group after its children are handled; any exception is printed and swallowed.
     */
    private void unbindDrawables(View view) {
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FavoritoDao.procesar handles the id before ListaRadio reloads favourites, so the list,
     * player and favourites tabs (indexes 0 to 2) refresh from the updated state.
     */
    public void actualizarFavoritos(int id) {

        FavoritoDao.getInstance(getApplicationContext()).procesar(id);
        ListaRadio.instance(getApplicationContext()).actualizarFavoritos(getApplicationContext());
        ((ListFragment) adapter.getFrag(0)).actualizarFavoritos();
        ((PlayerFragment) adapter.getFrag(1)).actualizarFavoritos();
        ((FavoriteFragment) adapter.getFrag(2)).actualizarFavoritos();
    }


    /**
     * The ad unit id comes from a string resource; once the ad loads, a Handler on the thread
     * delivering onAdLoaded shows it 8000 ms (eight seconds) later.
     */
    private void crearIntersitial() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.id_admob_intersitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {

                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        mInterstitialAd.show();
                    }
                }, 8000);



            }
        });
    }

}
