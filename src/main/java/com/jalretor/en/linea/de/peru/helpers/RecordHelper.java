/*
 * Records microphone audio at 8000 Hz, 16-bit mono into files named by time in a folder on
 * external storage, and plays such files back, each on its own worker thread. start_rec and
 * start_play each stop the other activity before starting. The worker loops run while the volatile
 * recordRunFlag or playRunFlag is set. stop_rec and stop_play clear that flag, join the thread,
 * then release the AudioRecord or AudioTrack. Playback reports its progress through "STARTED" and
 * "STOPPED" broadcasts on the context it is given.
 */
package com.jalretor.en.linea.de.peru.helpers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.jalretor.en.linea.de.peru.models.RadioEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class RecordHelper {
	private AudioManager mAudioManager = null;

	private int mPlayChannelConfig = AudioFormat.CHANNEL_OUT_MONO;

	private AudioRecord recorder = null;

	private Thread recordingThread = null;

	private AudioTrack mAudioTrack = null;

	private boolean isRecording = false;

	/**
	 * The caller's thread writes these flags and the worker loops read them; volatile makes a
	 * cleared flag visible to the loop so it exits.
	 */
	public volatile boolean recordRunFlag = false;
	public volatile boolean playRunFlag = false;

	public static String folder = "radio_grabaciones";
	private int minPlayBuf;
	private Thread playThread = null;
	/**
	 * Chunk size for each read and write: 640 bytes are 320 16-bit samples, which is 40 ms of
	 * audio at 8000 Hz.
	 */
	private int bufferSizeInBytes = 640;
	private static final int RECORDER_SAMPLERATE = 8000;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	int BufferElements2Rec = 1024; // want to play 2048 (2K) since 2 bytes we
									// use only 1024
	int BytesPerElement = 2; // 2 bytes in 16bit format

	private String LOG = "RecordHelper";

	/**
	 * Resolved once when the helper is built, so a later change to the static folder name does not
	 * move an existing helper's files.
	 */
	private String carpeta = Environment.getExternalStorageDirectory() + "/"
			+ folder;
	private Context context;
	private int AUDIOSOURCE;

	private int AUDIOMODE;
	private int AUDIOSTREAM;

	// ////// RECORD /////

	public RecordHelper(Context context) {
		this.context = context;
		AUDIOSOURCE = MediaRecorder.AudioSource.DEFAULT;
		AUDIOSTREAM = AudioManager.STREAM_MUSIC;
		AUDIOMODE = AudioManager.MODE_NORMAL; // 0 para todos, 3 principal
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setMode(AUDIOMODE);
	}

	/**
	 * A recorder left from an earlier call is stopped first, which also ends its thread and closes
	 * its file.
	 */
	public void start_rec() {
		if (recorder != null)
			stop_rec();
		mAudioManager.setMode(AUDIOMODE);
		Log.d("rec@log", " AudioSource is:" + AUDIOSOURCE + " Stream:"
				+ AUDIOSTREAM + " Mode:" + AUDIOMODE);
		if (playRunFlag)
			stop_play();
		// we need to stop play
		int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
				RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
		// If construction throws, or the recorder fails to initialize below, the method returns
		// with recordRunFlag unchanged and no thread started.
		try {
			recorder = new AudioRecord(AUDIOSOURCE,
					RECORDER_SAMPLERATE, RECORDER_CHANNELS,
					RECORDER_AUDIO_ENCODING, bufferSize);
		} catch (Exception e) {
			Log.d("rec@log", "Exception:" + e);
			recorder = null;
			return;
		}
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			recorder.release();
			recorder = null;
		}

		if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED)
			recorder.startRecording();
		else
			return;

		// Set before the thread starts so that recordAudio's loop does not exit on its first
		// check.
		recordRunFlag = true;
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					recordAudio();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "RECORD THREAD");

		recordingThread.start();
	}

	/**
	 * Runs on the record thread. It creates the folder if needed, opens a new file named from the
	 * current time, and copies 640-byte chunks from the recorder into it until recordRunFlag is
	 * cleared.
	 */
	private void recordAudio() throws IOException {
		File folder = new File(carpeta);
		if (!folder.exists()) {
			folder.mkdir();
		}

		Calendar c = Calendar.getInstance();

		// The pattern is year_MM_DD__HH_mm_ss__millis. Calendar.MONTH is zero-based, hence the +1,
		// and each field below 10 gets a leading zero except milliseconds, which are not padded.
		String name = ""+
				c.get(Calendar.YEAR) + "_" +
				((c.get(Calendar.MONTH) + 1) < 10 ? "0" : "") +
				(c.get(Calendar.MONTH) + 1) + "_" + 
				((c.get(Calendar.DATE) < 10 ? "0" : "") + c.get(Calendar.DATE)) + "__" + 
				((c.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "")+ c.get(Calendar.HOUR_OF_DAY)) + "_" + 
				((c.get(Calendar.MINUTE) < 10 ? "0" : "") +c.get(Calendar.MINUTE)) + "_" + 
				((c.get(Calendar.SECOND) < 10 ? "0" : "")+c.get(Calendar.SECOND)) + "__" + 
				c.get(Calendar.MILLISECOND);

		byte capdata[] = new byte[bufferSizeInBytes];
		
		// The file holds the PCM samples exactly as read, with no header, under a .3gp extension;
		// playAudio reads them back the same way.
		File capfd = new File(carpeta + "/" + name + ".3gp");
		
		FileOutputStream capFile = new FileOutputStream(capfd);

		try {
			while (recordRunFlag) {
				// first check if Recorder is valid and active
				if (recorder != null) {// check readsize greater than 0
					// A read of zero or a negative error code skips the write, and the loop tries
					// again.
					if (recorder.read(capdata, 0, bufferSizeInBytes) > 0) {
						// write data to file if file is valid
						if (capFile != null) {
							capFile.write(capdata, 0, bufferSizeInBytes);
						}
					}
				}
			}
		} finally {
			// Runs whether the loop ends because the flag was cleared or because a write threw.
			if (capFile != null) {
				capFile.close();
			}
		}
	}

	/**
	 * The flag is cleared first so the recording loop ends and closes its file. The thread is
	 * joined before the recorder is released.
	 */
	public void stop_rec() {
		// update the flag
		recordRunFlag = false;

		if (recorder != null) {
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.stop();
			}
			join(recordingThread);
			recorder.release();
			recorder = null;
		}
		if (recordingThread != null) {
			recordingThread = null;
		}
	}

	// //// PLAY ////

	public void start_play(final RadioEntity radio, final Context context) {
		mAudioManager.setMode(AUDIOMODE);
		if (recordRunFlag)
			stop_rec();
		if (mAudioTrack != null)
			stop_play();

		minPlayBuf = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE,
				RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING);

		mAudioTrack = new AudioTrack(AUDIOSTREAM, RECORDER_SAMPLERATE,
				mPlayChannelConfig, RECORDER_AUDIO_ENCODING,
				BufferElements2Rec * BytesPerElement, AudioTrack.MODE_STREAM);

		if (mAudioTrack != null) {
			playRunFlag = true;
			playThread = new Thread(new Runnable() {
				public void run() {
					try {
						playAudio(radio, context);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, "PLAY_THREAD");
			playThread.start();
		}
	}

	/**
	 * Runs on the play thread. It opens the named file in the recordings folder, arms an end
	 * marker, starts the track, and streams 640-byte chunks into it until playRunFlag is cleared.
	 */
	private void playAudio(final RadioEntity radio, final Context context)
			throws IOException {
		byte pbbuff[] = new byte[bufferSizeInBytes];
		int pbBufSize = 0;
		File pbFile = new File(carpeta + "/" + radio.url);
		FileInputStream pbFileStrm;
		// 16-bit mono uses 2 bytes per frame, so the marker sits at the last frame. For example, a
		// 16000-byte file gives 8000 frames, one second at 8000 Hz, after which onMarkerReached
		// broadcasts STOPPED.
		mAudioTrack.setNotificationMarkerPosition((int) (pbFile.length() / BytesPerElement));
		mAudioTrack
				.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

					@Override
					public void onPeriodicNotification(AudioTrack track) {

					}

					@Override
					public void onMarkerReached(AudioTrack track) {
						Log.d(LOG, "terminoooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooo");
						context.sendBroadcast(new Intent("STOPPED"));
					}
				});

		mAudioTrack.play();
		
		// we need the file
		if (pbFile.exists()) {
			// When the named file is missing, a fixed fallback path is opened instead; if that is
			// missing too, FileInputStream throws and the thread ends through the catch in
			// start_play.
			pbFileStrm = new FileInputStream(pbFile);
		} else {
			File pbFile1 = new File("/mnt/sdcard/audioPB.raw");
			pbFileStrm = new FileInputStream(pbFile1);
		}

		Log.i(LOG, "playAudio() empez\u00f3 el while");
		context.sendBroadcast(new Intent("STARTED"));
		// Once the file is exhausted, read returns -1 and nothing more is written, but the loop
		// keeps running until stop_play clears the flag.
		while (playRunFlag) {
			if (mAudioTrack != null) {
				if (pbFileStrm != null) {
					pbBufSize = pbFileStrm.read(pbbuff, 0, bufferSizeInBytes);
				}

				if (pbBufSize > 0) {
					// In stream mode this write blocks until the track has room, which paces the
					// loop to the playback rate.
					mAudioTrack.write(pbbuff, 0, bufferSizeInBytes);
				}

			}
		}
		

		Log.i(LOG, "playAudio() termin\u00f3 el while");

		if (pbFileStrm != null) {
			pbFileStrm.close();
		}
	}

	/**
	 * The flag is cleared and the playback thread joined before the track is released, so the
	 * loop has stopped writing to it.
	 */
	public void stop_play() {
		playRunFlag = false;
		join(playThread);
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		if (recorder != null) {
			recorder = null;
		}
	}

	/**
	 * Waits with no time limit and skips a null thread. If interrupted, it prints the exception
	 * and returns, so the caller still goes on to release the device.
	 */
	private static void join(Thread thread) {
		try {
			if (thread != null)
				thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
