/*
 * Plays radio stations as an Android service. Bound clients and notification buttons ask for a
 * station; the service resolves playlist URLs, drives a MusicPlayer, keeps the current station and
 * a STATE string, and broadcasts each mode change as an Intent whose action is a MODE_ constant.
 * Stream requests from reproducir are queued on a single-thread executor, while recorded files and
 * recording go to RecordHelper. A phone-state listener pauses playback during calls and resumes it
 * afterwards, and the current station id is saved to and restored from default SharedPreferences.
 * Each playback change rebuilds the foreground notification, whose buttons come back through
 * onStartCommand.
 */
package com.jalretor.en.linea.de.peru.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.jalretor.en.linea.de.peru.MainActivity;
import com.jalretor.en.linea.de.peru.R;
import com.jalretor.en.linea.de.peru.helpers.RecordHelper;
import com.jalretor.en.linea.de.peru.models.RadioEntity;
import com.jalretor.en.linea.de.peru.utils.Constants;
import com.jalretor.en.linea.de.peru.utils.ListaRadio;
import com.jalretor.en.linea.de.peru.utils.MusicPlayer;
import com.jalretor.en.linea.de.peru.utils.PlsParser;

import io.vov.vitamio.MediaPlayer;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioService extends Service {
	public boolean nextOrBack;
	private final Handler handler = new Handler();

	/**
	 * These strings serve both as broadcast actions and as STATE values. STATE is only ever
	 * assigned these constants, so the == comparisons in reproducir match by identity.
	 */
	public static final String MODE_CREATED = "CREATED";
	public static final String MODE_DESTROYED = "DESTROYED";
	public static final String MODE_OFFLINE = "MODE_OFFLINE";
	public static final String MODE_BUFFERING_START = "BUFFERING_START";
	public static final String MODE_BUFFERING_END = "BUFFERING_END";
	public static final String MODE_COMPLETED = "COMPLETED";
	public static final String MODE_PREPARED = "PREPARED";
	public static final String MODE_STARTED = "STARTED";
	public static final String MODE_STOPPED = "STOPPED";
	public static final String MODE_PAUSED = "PAUSED";
	public static final String MODE_IDLE = "IDLE";
	public static final String MODE_ERROR = "ERROR";
	public static final String MODE_CONNECTING = "CONNECTING";
	public static final String MODE_INITIALIZED = "INITIALIZED";
	public static final String MODE_ALBUM_UPDATED = "ALBUM_UPDATED";
	public static final String MODE_METADATA_UPDATED = "METADATA_UPDATED";
	public static final String MODE_PLAYING = "PLAYING";
	public static final String MODE_START_PREPARING = "START_PREPARING";
	public static final String MODE_RECORDING_START = "RECORDING_START";
	public static final String MODE_RECORDING_STOP = "RECORDING_STOP";

	private final IBinder binder = new RadioBinder();
	/** Runs reproducir's state transitions one at a time, in the order they were asked for. */
	private final ExecutorService transitions = Executors.newSingleThreadExecutor();
	private String STATE;
	private ConnectivityManager cm;
	public int estado;
	public RadioEntity radioActual;
	private PlsParser parser;
	public int estado2;
	private boolean multiPlayerPlaying;
	private Notification status;
	private MusicPlayer musicPlayer;
	private boolean threadPlaying;
	private NotificationManager manager;

	public RecordHelper recordHelper;

	private String LOG = "RadioService";

	private TelephonyManager telephonyManager;
	private boolean wasPlayingBeforePhoneCall;

	private NetworkInfo netInfo;

	/**
	 * Uses the saved id as an index into the station list, with -1 (the default when nothing was
	 * saved) meaning the first station. This method and the prev/next methods rely on each
	 * station's id equalling its list position.
	 */
	private void establecerDefault() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		int current_station_id = prefs.getInt("current_station_id", -1);

		if (current_station_id == -1)
			radioActual = ListaRadio.instance(getApplicationContext()).lista
					.get(0);
		else
			radioActual = ListaRadio.instance(getApplicationContext()).lista
					.get(current_station_id);

		Log.i("RadioService", "establecerDefault " + radioActual.nombre);

	}

	private void guardarDefault() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the id is stored before fusedReproducir returns.
		editor.putInt("current_station_id", radioActual.id);
		editor.commit();
		
		
	}

	@Override
	public void onCreate() {
		Log.i("dudeee", "paso por aqui");

		musicPlayer = new MusicPlayer(getApplicationContext());
		recordHelper = new RecordHelper(getApplicationContext());
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// STATE starts at IDLE so that the first stream request takes the connect branch in
		// reproducir.
		STATE = MODE_IDLE;
		establecerDefault();
		sendBroadcast(new Intent(MODE_CREATED));

		// Any player error moves the service to OFFLINE; the next reproducir turns OFFLINE back
		// into IDLE and connects again from scratch.
		MusicPlayer.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				STATE = MODE_OFFLINE;
				sendBroadcast(new Intent(MODE_OFFLINE));
				switch (extra) {

				case -107:
					break;

				default:
					cm = (ConnectivityManager) getApplicationContext()
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					netInfo = cm.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isConnectedOrConnecting()) {
					}
				}

				return false;
			}
		});

		// Call-state events reach phoneStateListener until onDestroy unregisters it.
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * The RINGING state records whether a stream was playing, and IDLE resumes it only in that
	 * case, then clears the record. OFFHOOK pauses unconditionally.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			if (state == TelephonyManager.CALL_STATE_RINGING) {
				Log.i("ringgg", "RINGING");
				// Read before pausing, because pausing makes isPlaying false and the IDLE branch
				// would then never resume.
				wasPlayingBeforePhoneCall = isPlaying();

				if (isPlaying())
					fusedPausar();

			} else if ((state == TelephonyManager.CALL_STATE_IDLE)) {
				Log.i("ringgg", "IDLE");
				// Example: a call rings while station 2 plays, so STATE becomes PAUSED. At IDLE,
				// reproducir(station 2) hits the PAUSED branch with the same id, and
				// fusedReproducir resumes it.
				if (wasPlayingBeforePhoneCall)
					reproducir(radioActual);
				wasPlayingBeforePhoneCall = false;

			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				Log.i("ringgg", "OFFHOOK");
				// OFFHOOK leaves wasPlayingBeforePhoneCall alone, so an answered incoming call
				// still resumes at IDLE. An outgoing call skips RINGING, leaving the flag false.
				fusedPausar();

			}

		}
	};

	@Override
	public void onDestroy() {
		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		// shutdown lets queued transitions finish but rejects new ones, so a stream request to
		// reproducir after this throws RejectedExecutionException.
		transitions.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("RadioService", "onBind");
		return binder;

	}

	/**
	 * Stops the stream through fusedDetener before RecordHelper plays the file, so the two outputs
	 * do not overlap.
	 */
	public void reproducirGrabado(RadioEntity radio) {
		fusedDetener();

		radioActual = radio;
		radioActual.playing = true;
		sendBroadcast(new Intent(MODE_CONNECTING));
		recordHelper.start_play(radioActual, getApplicationContext());

	}

	public void reproducir(final RadioEntity radio) {
		if (radio != null) {
			Log.i("wude", "reproducir() " + radio.nombre);

			// Type "3gp" marks a recorded file and acts as a toggle: a running file playback is
			// stopped, otherwise the file starts.
			if (radio.tipo.equals("3gp")) {
				if (recordHelper.playRunFlag) {
					radioActual.playing = false;
					sendBroadcast(new Intent(MODE_STOPPED));
					recordHelper.stop_play();

				} else {
					radioActual = radio;
					radioActual.playing = true;
					recordHelper.start_play(radioActual,
							getApplicationContext());
					sendBroadcast(new Intent(MODE_CONNECTING));
				}
			} else {
				// Switching to a stream first stops any recorded-file playback, on the caller's
				// thread.
				if (recordHelper.playRunFlag) {
					recordHelper.stop_play();
				}

				// The state transition runs on the transitions thread, after the ones asked for
				// before it, so STATE and radioActual are written from a thread other than the caller's.
				transitions.execute(new Runnable() {
					public void run() {
						if (STATE == MODE_OFFLINE) {
							STATE = MODE_IDLE;
						}

						// CONNECTING is broadcast here, then fusedReproducir replaces it with
						// STARTED within the same task.
						if (STATE == MODE_IDLE) {
							STATE = MODE_CONNECTING; // AQUI LE MANDA
														// CONNECTING
							sendBroadcast(new Intent(MODE_CONNECTING));
							radioActual = radio;
							parchePLS();
							fusedReproducir(radioActual);
						} else if (STATE == MODE_INITIALIZED
								|| STATE == MODE_PREPARED) {

						} else if (STATE == MODE_STARTED) {
							// Asking again for the current station while started acts as a pause
							// toggle. Another station goes through fusedReproducir, which stops
							// the current one first.
							if (radio.id == radioActual.id)
								fusedPausar();
							else
								fusedReproducir(radio);

						} else if (STATE == MODE_PAUSED) {
							sendBroadcast(new Intent(MODE_CONNECTING));
							if (radio.id == radioActual.id) {
								fusedReproducir(radioActual);
							} else {
								fusedDetener();
								fusedReproducir(radio);
							}
						} else if (STATE == MODE_STOPPED) {
							fusedReproducir(radio);
						} else if (STATE == MODE_ERROR) {

						}
					}
				});

			}
		}

	}

	/**
	 * Stops the current station if it is marked playing and marks the new one. It then broadcasts
	 * STARTED before playback begins, resolves playlists, starts the player, refreshes the
	 * notification, and saves the id for the next onCreate.
	 */
	private void fusedReproducir(RadioEntity radio) {
		if (radioActual.playing)
			fusedDetener();

		radio.playing = true;
		radioActual = radio;

		STATE = MODE_STARTED;

		sendBroadcast(new Intent(MODE_STARTED));
		parchePLS();

		Log.i("wude", "fusedReproducir() " + radio.nombre);

		musicPlayer.play(radio);
		showNotification();

		guardarDefault();

	}

	/**
	 * For playlist types, parses the playlist at url and overwrites url with its first entry, so
	 * the station object itself now carries the stream URL. An empty or null list leaves url as it
	 * was.
	 */
	void parchePLS() {
		if (radioActual.tipo.toLowerCase().contains("pls")
				|| radioActual.tipo.toLowerCase().contains("m3u")
				|| radioActual.tipo.toLowerCase().contains("m3u8")
				|| radioActual.tipo.toLowerCase().contains("xspf")
				|| radioActual.tipo.toLowerCase().contains("txt")) {
			parser = new PlsParser(radioActual.url);

			ArrayList<String> list = parser.getUrls();

			if (list != null && list.size() != 0) {
				radioActual.url = list.get(0);
				for (String n : list) {
					Log.i("listaAa", n);
				}
			} else {
				System.out.println("Playlist: No file found");
				Log.i("listaAa", "vacioooo");
			}
		}
	}

	public boolean fusedIsPlaying() {
		return musicPlayer.isPlaying();
	}

	/**
	 * Stops the player and sets PAUSED with a broadcast; a later reproducir of the same station
	 * resumes through the PAUSED branch.
	 */
	public void fusedPausar() {
		musicPlayer.stop();

		Log.i("ringgg", "fusedPausar()");
		STATE = MODE_PAUSED;
		radioActual.playing = false;
		sendBroadcast(new Intent(MODE_PAUSED));
		showNotification();

	}

	/**
	 * Pauses the player and sets STOPPED without a broadcast, leaving the caller to announce the
	 * next state.
	 */
	private void fusedDetener() {
		musicPlayer.pause();
		radioActual.playing = false;
		showNotification();

		STATE = MODE_STOPPED;

	}

	/**
	 * Example: current id 3 plays list entry 2; at id 0 nothing happens.
	 */
	public void reproducirAnterior() {
		int position = radioActual.id;
		if (position > 0) {

			reproducir(ListaRadio.instance(getApplicationContext()).lista
					.get(position - 1));

		}

	}

	public boolean isPlaying() {
		return musicPlayer.isPlaying();
	}

	public void reproducirSiguiente() {

		int position = radioActual.id;

		// Example: with 10 stations, id 9 fails this check and nothing plays.
		if ((position + 1) < ListaRadio.instance(getApplicationContext()).lista
				.size()) {
			reproducir(ListaRadio.instance(getApplicationContext()).lista
					.get(position + 1));

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A sticky restart can deliver a null intent. It and intents with no action are ignored,
		// and the service stays sticky.
		if (intent == null || intent.getAction() == null)
			return Service.START_STICKY;
		Log.i(LOG, "onStartCommand " + intent.getAction());

		// Actions come from the notification buttons built in showNotification. Any exception
		// while handling them is printed, so the service keeps running.
		try {
			if (intent.getAction().equals("com.marothiatechs.customnotification.action.startforeground")) {

			} else if (intent.getAction().equals("com.marothiatechs.customnotification.action.prev")) {
				reproducirAnterior();

			} else if (intent.getAction().equals("com.marothiatechs.customnotification.action.play")) {
				reproducir(radioActual);
			} else if (intent.getAction().equals("com.marothiatechs.customnotification.action.next")) {

				reproducirSiguiente();
			} else if (intent.getAction().equals(
					"com.marothiatechs.customnotification.action.stopforeground")) {

				// The close button drops foreground status and cancels every notification from
				// this manager without stopping playback.
				stopForeground(true);

				manager.cancelAll();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return START_STICKY;
	}

	/**
	 * Bound clients receive the service instance itself and call its methods directly.
	 */
	public class RadioBinder extends Binder {
		public RadioService getService() {
			return RadioService.this;
		}

	}

	/**
	 * Both the collapsed and expanded layouts show the station's image and name. The play button
	 * shows a pause icon while radioActual.playing is true.
	 */
	private void showNotification() {
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.status_bar);
		RemoteViews bigViews = new RemoteViews(getPackageName(),
				R.layout.status_bar_expanded);

		views.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
		views.setViewVisibility(R.id.status_bar_album_art, View.GONE);

		views.setImageViewBitmap(R.id.status_bar_icon, Constants.getDefaultAlbumArt(this, radioActual.imagenRes));

		bigViews.setImageViewBitmap(R.id.status_bar_album_art, Constants.getDefaultAlbumArt(this, radioActual.imagenRes));

		views.setImageViewBitmap(
				R.id.status_bar_play,
				Constants.getDefaultAlbumArt(this,
						radioActual.playing ? R.drawable.apollo_holo_dark_pause: R.drawable.apollo_holo_dark_play));
		bigViews.setImageViewBitmap(
				R.id.status_bar_play,
				Constants.getDefaultAlbumArt(this,
						radioActual.playing ? R.drawable.apollo_holo_dark_pause: R.drawable.apollo_holo_dark_play));

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction("com.marothiatechs.customnotification.action.main");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// All four service PendingIntents use request code 0, but their actions differ, so each
		// stays a distinct PendingIntent.
		Intent previousIntent = new Intent(this, RadioService.class);
		previousIntent.setAction("com.marothiatechs.customnotification.action.prev");
		PendingIntent ppreviousIntent = PendingIntent
				.getService(this, 0, previousIntent, 0);

		Intent playIntent = new Intent(this, RadioService.class);
		playIntent.setAction("com.marothiatechs.customnotification.action.play");
		PendingIntent pplayIntent = PendingIntent.getService(this, 0,
				playIntent, 0);

		Intent nextIntent = new Intent(this, RadioService.class);
		nextIntent.setAction("com.marothiatechs.customnotification.action.next");
		PendingIntent pnextIntent = PendingIntent.getService(this, 0,
				nextIntent, 0);

		Intent closeIntent = new Intent(this, RadioService.class);
		closeIntent.setAction("com.marothiatechs.customnotification.action.stopforeground");
		PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
				closeIntent, 0);

		views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

		views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

		views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

		views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
		bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

		views.setTextViewText(R.id.status_bar_track_name, radioActual.nombre);
		bigViews.setTextViewText(R.id.status_bar_track_name, radioActual.nombre);

		views.setTextViewText(R.id.status_bar_artist_name, "Artist Name");
		bigViews.setTextViewText(R.id.status_bar_artist_name, "Artist Name");

		bigViews.setTextViewText(R.id.status_bar_album_name, "Album Name");

		status = new Notification.Builder(getApplicationContext()).build();
		status.contentView = views;
		status.bigContentView = bigViews;
		status.icon = radioActual.imagenRes;
		status.contentIntent = pendingIntent;

		// startForeground and notify share id 101, so each call replaces the one notification
		// rather than adding another.
		startForeground(101, status);
		manager.notify(101, status);

	}

	/**
	 * Toggles recording based on RecordHelper's flag; the broadcast goes out before the start or
	 * stop call.
	 */
	public void grabar() {
		if (recordHelper.recordRunFlag) {
			sendBroadcast(new Intent(MODE_RECORDING_STOP));

			recordHelper.stop_rec();

			Log.i(LOG, "grabar() stop");
		} else {
			sendBroadcast(new Intent(MODE_RECORDING_START));
			recordHelper.start_rec();

			Log.i(LOG, "grabar() play");
		}
	}
}
