/*
 * Shows the station now playing, its status, favourite and recording icons, a music-volume slider
 * and an ad banner, and passes button taps to the host activity. The host pushes state in through
 * setData, updateAlbum and serviceCommunication. Each of these stores the station in radio, but
 * the views are repainted only once onCreateView has bound them, so a station set earlier is
 * painted at the end of onCreateView. The slider and the system music volume are kept in step both
 * ways: dragging sets the stream volume, and a settings observer moves the slider when the volume
 * changes elsewhere.
 */
package com.jalretor.en.linea.de.peru.fragments;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalretor.en.linea.de.peru.MainActivity;
import com.jalretor.en.linea.de.peru.R;
import com.jalretor.en.linea.de.peru.models.RadioEntity;
import com.jalretor.en.linea.de.peru.service.RadioService;
import com.jalretor.en.linea.de.peru.utils.ListaRadio;

public class PlayerFragment extends Fragment {

    private ImageView btnPlay;
    private ImageView btnNext;
    private ImageView btnBack;
    private ImageView btnRecord;
    private ImageView btnFavorite;


    private ImageView btnRec;
    private ImageView btnPausa;
    private ImageView btnDetener;

    private SeekBar volControl;

    private boolean play;
    /**
     * Whether the service is recording, copied from the service's record flag in setData and
     * serviceCommunication; updateAlbum reads it to choose the record icon.
     */
    private boolean grabando;
    private boolean actualizar;

    private TextView txtNombreRadio, txtEstado;
    private ImageView imgRadioLogo;
    private AudioManager audioManager;
    /**
     * Station currently shown; the play and favourite taps act on it, so it must be set before
     * those buttons are pressed.
     */
    private RadioEntity radio;
    private String LOG = "PlayerFragment";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private AdView adView;
    private Handler handler;

    private PlayerFragmentListener mListener;

    private ContentObserver mVolumeObserver;

    public PlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_player, container, false);

        btnPlay     = view.findViewById(R.id.btnPlay);
        btnNext     = view.findViewById(R.id.btnNext);
        btnBack     = view.findViewById(R.id.btnBack);
        btnFavorite = view.findViewById(R.id.btFavorite);

        txtNombreRadio  = view.findViewById(R.id.txtNombreRadio);
        txtEstado       = view.findViewById(R.id.txtEstado);
        imgRadioLogo    = view.findViewById(R.id.imgRadioLogo);
        volControl      = view.findViewById(R.id.volumebar);
        btnRecord       = view.findViewById(R.id.btnRec);

        // The play and favourite taps cast the host to MainActivity and the others cast it to
        // PlayerFragmentListener, so the host activity must be both.
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).reproducir(radio);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayerFragmentListener)getActivity()).siguiente();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayerFragmentListener)getActivity()).anterior();
            }
        });

        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).actualizarFavoritos(radio.id);
            }
        });

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PlayerFragmentListener)getActivity()).grabar();
            }
        });

        audioManager      = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume     = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume     = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The slider range equals the stream's number of volume steps, so progress maps one to one
        // onto a volume index; with a maximum of 15, progress 7 sets index 7.
        volControl.setMax(maxVolume);
        volControl.setProgress(curVolume);
        volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs when the observer below calls setProgress, which writes back the
                // volume it just read; flag 0 asks for no system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        Handler mHandler = new Handler();
        // Any change under Settings.System, descendant URIs included, re-reads the music volume
        // and moves the slider to match; the Handler built here delivers the callback on the
        // thread that ran onCreateView.
        mVolumeObserver  = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (volControl != null && audioManager != null) {
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volControl.setProgress(volume);
                }
            }
        };
        getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mVolumeObserver);


        // setData may run before the views exist, so the station it stored is painted here.
        if (radio != null) {
            updateAlbum(radio);
        }


        crearPublicidadBanner(view);
        return view;
    }

    /**
     * Maps a service state message to the status text and icons. The recording flag is refreshed
     * from the service first, so the repaint below shows the current record icon; RECORDING_START
     * and RECORDING_STOP then override it. Nothing is drawn when the views are not created yet or
     * when service is null. Other messages only repaint the station.
     */
    public void serviceCommunication(String message,RadioService service){
        Log.i("PlayerFragment", "serviceCommunication() message " + message);

        if (message.equals("CREATED")) {
        }


        if(service!=null){
            grabando = service.recordHelper.recordRunFlag;
        }

        if(txtEstado !=null && service != null){

            updateAlbum(service.radioActual);
            Log.i(LOG, "serviceCommunication grabando "+grabando+" message "+message);
            if (message.equals("STARTED")) {

                txtEstado.setText("Reproduciendo");
                // The repaint above ran before this flag was set, so repainting again switches the
                // play button to the pause icon.
                service.radioActual.playing = true;
                updateAlbum(service.radioActual);
            }
            else if (message.equals("PAUSED")) {
                txtEstado.setText("Pausa");
            }
            else if (message.equals("STOPPED")) {
                // The flag is cleared before the repaint. Detenido is written after it because
                // updateAlbum sets Pausa for any station that is not playing.
                service.radioActual.playing = false;
                updateAlbum(service.radioActual);

                txtEstado.setText("Detenido");
            }
            else if (message.equals("CONNECTING")) {
                txtEstado.setText("Cargando");
            }
            else if (message.equals("ERROR")) {
                txtEstado.setText("Error");
            }
            else if (message.equals("RECORDING_START")) {
                Log.i("probb", "5 "+grabando);
                grabando = true;
                btnRecord.setImageResource(R.drawable.grabarstop);
                Log.i("probb", "6 "+grabando);
            }
            else if (message.equals("RECORDING_STOP")) {
                grabando = false;
                btnRecord.setImageResource(R.drawable.grabar);
            }
            else if (message.equals("MODE_OFFLINE")) {
                btnPlay.setImageResource(R.drawable.btn_play_active);
                txtEstado.setText("Fuera de Linea");
            }




            Log.i("probb", "3 "+grabando);
        } else {
            Log.i("PlayerFragment", "radioService null");
        }
    }

    /**
     * Reads the favourite flag from the shared ListaRadio list, indexed by radio.id, rather than
     * from radio itself. radio must be set and its id must be a valid index into that list.
     */
    public void actualizarFavoritos()
    {
        btnFavorite.setImageResource((ListaRadio.instance(getActivity()).lista.get(radio.id).favorito ? R.drawable.favoritos1 : R.drawable.favoritos));
    }

    /**
     * service must be non-null because its record flag is read. The views are repainted only when
     * radio is non-null and the views exist.
     */
    public void setData(RadioEntity radio, RadioService service){
        this.radio = radio;
        grabando   = service.recordHelper.recordRunFlag;
        Log.i("probb",  "0 "+grabando);


        if(radio!=null){
            updateAlbum(radio);
        }
    }

    /**
     * radio must be non-null because it is logged first. txtNombreRadio stands in for all the
     * views, since onCreateView binds them together. A playing station shows Reproduciendo and the
     * pause icon; any other shows Pausa and the play icon.
     */
    public void updateAlbum(RadioEntity radio){

        Log.i("PlayerFragment", "updateAlbum() "+radio.nombre+" "+radio.id+" "+radio.playing);

        this.radio = radio;


        if(txtNombreRadio != null){
            txtNombreRadio.setText(radio.nombre);
            btnFavorite.setImageResource((radio.favorito ? R.drawable.favoritos1 : R.drawable.favoritos));
            imgRadioLogo.setImageResource(radio.imagenRes);


            if(radio.playing){

                txtEstado.setText("Reproduciendo");
                btnPlay.setImageResource(R.drawable.btn_pause_active);

            } else {
                txtEstado.setText("Pausa");
                btnPlay.setImageResource(R.drawable.btn_play_active);
            }// fin del else

            Log.i("probb", "1 "+grabando);
            btnRecord.setImageResource(grabando ? R.drawable.grabarstop : R.drawable.grabar);


        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface PlayerFragmentListener {
        public void anterior();
        public void siguiente();
        public void grabar();
    }

    /**
     * Loads the banner in the admob view with a default request built without options.
     */
    private void crearPublicidadBanner(View view){
        adView = view.findViewById(R.id.admob);

        AdRequest adRequest = new AdRequest.Builder()
            .build();

        adView.loadAd(adRequest);
    }

}
