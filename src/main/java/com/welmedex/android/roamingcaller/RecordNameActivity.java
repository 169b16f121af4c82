/*
 * Records a name clip of up to 15 seconds from the microphone into an AMR file on external
 * storage, then offers to play the clip locally, upload it, or cancel. A separate player fetches
 * the copy stored on the server, caches its bytes and plays them with a seek bar and time label,
 * and the clear button asks the server to delete that copy. Uploads, deletes and downloads run on
 * background threads that report back through a handler on the main thread, which dismisses the
 * shared progress dialog and acts on the result. Most state is static so that recording, playback,
 * worker threads and the options dialog survive the activity being recreated, and onCreate
 * reattaches the new views to that state.
 */
package com.welmedex.android.roamingcaller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Records the user's name, plays it back, uploads it to the server and
 * deletes it from there.
 */
public class RecordNameActivity extends SherlockActivity {

    /**
     * Tag used for every Log call in this class.
     */
    private static final String LOG_TAG = "RecordName";

    /**
     * Message code a successful upload sends to UIHandler, where it only closes the progress
     * dialog.
     */
    private static final int SAVE_SUCCESS = 2;
    /**
     * Shares the value 2 with SAVE_SUCCESS, so a successful delete lands in the same UIHandler
     * case and likewise only closes the progress dialog.
     */
    private static final int CLEAR_SUCCESS = 2;

    /**
     * Message code for upload, delete and playback failures; UIHandler shows msg.obj as the text
     * of an "Error" dialog.
     */
    private static final int ERROR = 1;
    /**
     * Sent when the download thread has the clip's bytes in msg.obj; RECORD_LOADING_ERROR also
     * resets the play button's label.
     */
    private static final int RECORD_LOADED = 3;
    private static final int RECORD_LOADING_ERROR = 4;

    /**
     * Recording limit in milliseconds (15 seconds); MediaRecorder reports MAX_DURATION_REACHED and
     * the info listener then stops the recording.
     */
    private static final int MAX_DURATION = 15000;
    /**
     * Worker threads are static so that a recreated activity can see whether one is still running
     * and show its progress dialog again.
     */
    private static Thread saveThread = null;
    private static Thread deleteThread = null;
    private static Thread playThread = null;

    /**
     * True between a successful startRecording and stopRecording; the record button uses it to
     * choose which of the two to call.
     */
    private static boolean isRecording = false;
    /**
     * Path of the local recording, set again by every constructor call to the same file at the
     * external storage root.
     */
    private static String mFileName = null;
    /**
     * The one progress dialog currently on screen; UIHandler dismisses whatever this holds when
     * any message arrives.
     */
    private static ProgressDialog dialog = null;
    /**
     * Reassigned in each onCreate; worker threads read this field only when they send, so their
     * result reaches the current activity's handler.
     */
    private static UIHandler handler = null;

    private static MediaRecorder mRecorder = null;
    private static MediaPlayer mPlayer = null;
    /**
     * Set while the recorded-options dialog is open and cleared by its save and cancel buttons, so
     * onCreate can open the dialog again after recreation.
     */
    private static boolean showRecordedOptions = false;
    /**
     * Cached bytes of the server's copy of the clip; null forces the next play to download it
     * again.
     */
    private static byte[] buf;
    /**
     * elapsedRealtime value taken when recording started, kept so a recreated chronometer counts
     * from the same moment.
     */
    private static long chronometerBase;
    /**
     * Created with the activity on the main thread, so the progress updates it posts run where
     * they may touch views.
     */
    private final Handler seekHandler = new Handler();
    /**
     * Duration of the clip being played, read after prepare(); the seek bar maps positions to and
     * from percentages with it.
     */
    private static int mediaFileLengthInMilliseconds;

    private String ownNumber = null;
    private String password = null;

    private Button recordBtn = null;
    private Button recordedPlayBtn = null;
    private Button recordedClearBtn = null;
    private SeekBar recordedSeekBar = null;
    private Chronometer chronometer = null;
    private TextView playerTime = null;

    /**
     * Only the path is set here; the file itself is created by MediaRecorder when recording
     * starts.
     */
    public RecordNameActivity() {
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileName += "/SampleCoRecordName.amr";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_name);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.pr_record_title);
        // Must exist before any worker thread started from this instance finishes, since they post
        // to the static handler.
        handler = new UIHandler();

        // If a thread from an earlier instance is still running, show a fresh progress dialog so
        // its result message has a dialog to dismiss.
        if (saveThread != null && saveThread.isAlive()) {
            dialog = ProgressDialog.show(this, "", getResources().getString(R.string.hint_saving), true);
        }
        if (deleteThread != null && deleteThread.isAlive()) {
            dialog = ProgressDialog.show(this, "", getResources().getString(R.string.hint_deleting), true);
        }
        if (playThread != null && playThread.isAlive()) {
            dialog = ProgressDialog.show(this, "", getResources().getString(R.string.hint_loading), true);
        }

        // Number and password are stored under the "ROAMING_CALLER" preferences; either may be
        // null, and they are sent as-is to the server calls below.
        SharedPreferences prefs = getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE);
        ownNumber = prefs.getString("OwnNumber", null);
        password = prefs.getString("Password", null);

        recordBtn = (Button) findViewById(R.id.rn_record_btn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single button both starts and stops recording, decided by the static
                // isRecording flag.
                if (isRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });
        // The chronometer is added hidden and serves only as a one-second ticker that drives the
        // playerTime label during recording.
        chronometer = new Chronometer(this);
        chronometer.setVisibility(View.GONE);
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed time since the base, e.g. a base 7,400 ms earlier shows "00:00:07".
                long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                playerTime.setText(getTimeString(elapsedMillis));
            }
        });
        LinearLayout layout = (LinearLayout) findViewById(R.id.recordNameRoot);
        layout.addView(chronometer);
        playerTime = (TextView) findViewById(R.id.playerTime);
        recordedClearBtn = (Button) findViewById(R.id.rn_clear_btn);
        recordedClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearRecordedName();
            }
        });
        // Stopping here releases the player outright rather than pausing, so the next press starts
        // a new playback from the beginning.
        recordedPlayBtn = (Button) findViewById(R.id.rn_play_btn);
        recordedPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    recordedPlayBtn.setText("Play");
                    mPlayer.release();
                    mPlayer = null;
                    recordedSeekBar.setProgress(0);
                } else {
                    recordedPlayBtn.setText("Stop");
                    playRecorded();
                }
            }
        });
        recordedSeekBar = (SeekBar) findViewById(R.id.rn_seek_bar);
        // Progress is treated as a percentage of the clip length by the updater and the seek
        // handler.
        recordedSeekBar.setMax(99); // It means 100% .0-99
        // Returning false lets the SeekBar handle the touch itself as well; the seek is applied to
        // the player on each touch event.
        recordedSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                seekMediaPlayerToSeekBarTouch(v);
                return false;
            }
        });

        // Reopens the options dialog if it was open when the previous instance went away.
        if (showRecordedOptions) {
            showRecordedOptions();
        }

        // A recording still running from an earlier instance: restore the button label and restart
        // the ticker from the saved base.
        if (mRecorder != null) {
            recordBtn.setText("Stop");
            chronometer.setBase(chronometerBase);
            chronometer.start();
        }
        // The listeners of a still-playing player refer to the old instance's views, so they are
        // registered again here and the progress loop restarted against the new seek bar.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    secondarySeekBarProgressUpdater(percent);
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    songPlayingComplete();
                }
            });
            primarySeekBarProgressUpdater();
            recordedPlayBtn.setText("Stop");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home arrow is handled; it closes the activity. Every item is
        // reported as consumed.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
        }
        return true;
    }

    /**
     * Sets up a MediaRecorder for microphone input in AMR narrowband, writing to mFileName; the
     * setter order (source, format, encoder, file) is the order MediaRecorder requires before
     * prepare().
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setMaxDuration(MAX_DURATION);
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                switch (what) {
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                    stopRecording();
                    break;
                }
            }
        });
        // On prepare failure the recorder is released and nulled so the rest of the code sees no
        // recording, and the user gets an error dialog.
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            message("Can not record name!", true);
            return;
        }
        // UI state and the ticker base are set before mRecorder.start() so the label begins at
        // "00:00:00".
        playerTime.setText(getTimeString(0));
        recordBtn.setText("Stop");
        isRecording = true;

        chronometerBase = SystemClock.elapsedRealtime();
        chronometer.setBase(chronometerBase);
        chronometer.start();
        mRecorder.start();
    }

    /**
     * Called from the record button or from the recorder's own max-duration event; either way the
     * recorder is released afterwards and the field cleared, which onCreate relies on.
     */
    private void stopRecording() {
        recordBtn.setText("Record");
        isRecording = false;
        boolean recorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Nothing was captured yet, so there is nothing to offer.
            Log.e(LOG_TAG, "stop() failed");
            recorded = false;
        }
        // Release happens whether or not stop() succeeded, so the microphone is freed in both
        // cases.
        mRecorder.release();
        mRecorder = null;

        chronometer.stop();
        // The options dialog is offered only when stop() succeeded.
        if (recorded) {
            showRecordedOptions();
        }
    }

    /**
     * Builds a dialog around record_name_options with play, save and cancel buttons; play here
     * uses the local file, unlike the main play button, which uses the server copy.
     */
    private void showRecordedOptions() {
        showRecordedOptions = true;
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.record_name_options, (ViewGroup) findViewById(R.id.recorded_options_root));
        final AlertDialog opDialog = new AlertDialog.Builder(this).setTitle("Recorded options").setIcon(R.drawable.icon)
                .setView(layout).create();
        // Toggles local playback of mFileName using the shared static mPlayer; completion resets
        // the label and releases the player.
        final Button playBtn = (Button) layout.findViewById(R.id.rno_play_btn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null && mPlayer.isPlaying()) {
                    playBtn.setText("Play");
                    mPlayer.release();
                    mPlayer = null;
                } else {
                    playBtn.setText("Stop");
                    mPlayer = new MediaPlayer();
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playBtn.setText("Play");
                            mPlayer.release();
                            mPlayer = null;
                        }
                    });
                    try {
                        mPlayer.setDataSource(mFileName);
                        mPlayer.prepare();
                        mPlayer.start();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "prepare() failed");
                    }
                }
            }
        });
        // Save closes the dialog and starts the upload of the local file.
        Button saveBtn = (Button) layout.findViewById(R.id.rno_save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecordedOptions = false;
                opDialog.dismiss();
                saveRecordedName();
            }
        });
        // Cancel only closes the dialog; the local file stays until the next recording overwrites
        // it.
        Button cancelBtn = (Button) layout.findViewById(R.id.rno_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecordedOptions = false;
                opDialog.dismiss();
            }
        });
        opDialog.show();
    }

    /**
     * Uploads the local recording on a background thread and reports the result through UIHandler.
     */
    private void saveRecordedName() {
        dialog = ProgressDialog.show(this, "", getResources().getString(R.string.hint_saving), true);
        // Clearing the cache makes the next play download the newly uploaded clip instead of the
        // previous server copy.
        buf = null;
        saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The whole file is read into memory, sized by available(); this local array
                    // is separate from the static buf cache.
                    FileInputStream is = new FileInputStream(mFileName);
                    int size = is.available();
                    byte buf[] = new byte[size];
                    is.read(buf);
                    is.close();

                    HttpURLConnection.setFollowRedirects(true);
                    // The raw AMR bytes are POSTed with the caller number and password sent as
                    // request headers.
                    URL url = new URL(ParamConstants.getConfServerHost() + "/clicktodial/upload_name_file");
                    conn = HttpUtils.openConnection(url);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "audio/amr");
                    conn.setRequestProperty("Content-Length", String.valueOf(buf.length));
                    conn.setRequestProperty("Connection", "close");
                    conn.setRequestProperty("callerId", ownNumber);
                    conn.setRequestProperty("password", password);

                    OutputStream os = conn.getOutputStream();
                    os.write(buf);

                    // Only HTTP 200 counts as success; any other status becomes an ERROR message
                    // with fixed text.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Message msg = handler.obtainMessage();
                        msg.what = SAVE_SUCCESS;
                        msg.sendToTarget();
                    } else {
                        Message msg = handler.obtainMessage(ERROR);
                        msg.obj = "Can not upload file!";
                        msg.sendToTarget();
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    Message msg = handler.obtainMessage(ERROR);
                    msg.obj = ex.getMessage();
                    msg.sendToTarget();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Message msg = handler.obtainMessage(ERROR);
                    msg.obj = ex.getMessage();
                    msg.sendToTarget();
                } finally {
                    // Disconnect is attempted in every outcome, and any failure while
                    // disconnecting is ignored.
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });
        saveThread.start();
    }

    /**
     * Asks for confirmation first; only "yes" starts the server delete, and "no" just cancels the
     * dialog.
     */
    private void clearRecordedName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.record_name_delete_confirm)).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleFromServer();
                    }
                }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Sends a GET to the callback script for service 34 with the number and password as query
     * parameters, on a background thread.
     */
    private void deleFromServer() {
        dialog = ProgressDialog.show(this, "", getResources().getString(R.string.hint_deleting), true);
        deleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append(ParamConstants.getConfServerHost()).append("/clicktodial/roamingcaller_cb.php?sSign=YOUR_SIGN_KEY");
                    // 34 = delete recorded name service
                    sb.append("&sService=").append(34);
                    sb.append("&sExt=").append(ParamConstants.urlEncode(ownNumber));
                    // A null password is appended as the literal text "null"; otherwise it is
                    // UTF-8 URL-encoded.
                    sb.append("&sPassword=").append(password == null ? null : URLEncoder.encode(password, "UTF-8"));
                    URL url = new URL(sb.toString());
                    conn = HttpUtils.openConnection(url);

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // On success the cached bytes are dropped so playback no longer plays the
                        // deleted clip from memory.
                        buf = null;
                        Message msg = handler.obtainMessage();
                        msg.what = CLEAR_SUCCESS;
                        msg.sendToTarget();
                    } else {
                        Message msg = handler.obtainMessage(ERROR);
                        msg.obj = "Can not delete recorded name!";
                        msg.sendToTarget();
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    Message msg = handler.obtainMessage(ERROR);
                    msg.obj = ex.getMessage();
                    msg.sendToTarget();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Message msg = handler.obtainMessage(ERROR);
                    msg.obj = ex.getMessage();
                    msg.sendToTarget();
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        });
        deleteThread.start();
    }

    /**
     * Plays from the cached bytes when present; otherwise downloads them first and plays once
     * UIHandler receives RECORD_LOADED.
     */
    private void playRecorded() {
        if (buf != null && buf.length > 0) {
            playRecorded(buf);
        } else {
            // Download path: a progress dialog plus a thread that calls service 33 with the same
            // parameters as the delete call.
            dialog = ProgressDialog.show(this, "", getResources().getString(R.string.hint_loading), true);
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuffer sb = new StringBuffer();
                        sb.append(ParamConstants.getConfServerHost()).append("/clicktodial/roamingcaller_cb.php?sSign=YOUR_SIGN_KEY");
                        // 33 = get recorded name service
                        sb.append("&sService=").append(33);
                        sb.append("&sExt=").append(ParamConstants.urlEncode(ownNumber));
                        sb.append("&sPassword=").append(password == null ? null : URLEncoder.encode(password, "UTF-8"));
                        URL url = new URL(sb.toString());
                        HttpURLConnection conn = HttpUtils.openConnection(url);

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // The server marks failure with an "error-response" header even on
                            // HTTP 200; only when it is absent is the body treated as audio.
                            String err = conn.getHeaderField("error-response");
                            if (err == null) {
                                InputStream is = conn.getInputStream();
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // The body is copied one byte at a time until read() returns -1,
                                // so an empty body gives a zero-length array.
                                for (int next = is.read(); next > -1; next = is.read()) {
                                    bos.write(next);
                                }
                                bos.flush();
                                byte[] buf = bos.toByteArray();
                                is.close();

                                // The bytes travel in msg.obj; UIHandler stores them in the static
                                // cache and plays them on the main thread.
                                Message msg = handler.obtainMessage();
                                msg.what = RECORD_LOADED;
                                msg.obj = buf;
                                msg.sendToTarget();
                            } else {
                                err = URLDecoder.decode(err, "UTF-8");
                                Message msg = handler.obtainMessage(RECORD_LOADING_ERROR);
                                msg.obj = "Can not read recorded name!";
                                msg.sendToTarget();
                            }
                        } else {
                            Message msg = handler.obtainMessage(RECORD_LOADING_ERROR);
                            msg.obj = "Can not read recorded name!";
                            msg.sendToTarget();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        Message msg = handler.obtainMessage(RECORD_LOADING_ERROR);
                        msg.obj = "Can not read recorded name!";
                        msg.sendToTarget();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Message msg = handler.obtainMessage(RECORD_LOADING_ERROR);
                        msg.obj = "Can not read recorded name!";
                        msg.sendToTarget();
                    }
                }
            });
            playThread.start();
        }
    }

    /**
     * Writes the bytes to a temporary file in the cache directory and plays it through its file
     * descriptor, wiring the buffering and completion listeners to the seek bar.
     */
    private void playRecorded(byte[] buf) {
        try {
            // A new temp file is created for every playback; deleteOnExit removes it only when the
            // process ends.
            File tempMp3 = File.createTempFile("sampleco_record_name", "mp3", getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(buf);
            fos.close();

            mPlayer = new MediaPlayer();
            mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    secondarySeekBarProgressUpdater(percent);
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    songPlayingComplete();
                }
            });
            // Reading the duration requires the player to be prepared first, and the progress loop
            // needs that duration.
            FileInputStream fis = new FileInputStream(tempMp3);
            mPlayer.setDataSource(fis.getFD());
            mPlayer.prepare(); // Prepares the player
            mediaFileLengthInMilliseconds = mPlayer.getDuration(); // Gets the
                                                                   // song
                                                                   // length in
                                                                   // milliseconds
            mPlayer.start();
            // Starts the once-a-second loop that moves the seek bar and time label.
            primarySeekBarProgressUpdater();
        } catch (IOException e) {
            // On failure the play button goes back to "Play" so the user can retry.
            e.printStackTrace();
            Message msg = handler.obtainMessage(ERROR);
            msg.obj = "Can not read recorded name!";
            msg.sendToTarget();
            recordedPlayBtn.setText("Play");
        }
    }

    /**
     * Updates the label and seek bar from the player position, then reposts itself every 1000 ms
     * while playing; the loop ends once the player is released or stops playing.
     */
    private void primarySeekBarProgressUpdater() {
        if (mPlayer != null) {
            playerTime.setText(getTimeString(mPlayer.getCurrentPosition()));
            // Position as a percentage of length, e.g. 6,170 of 12,340 ms gives 50.
            recordedSeekBar.setProgress((int)(((float)mPlayer.getCurrentPosition()/mediaFileLengthInMilliseconds)*100)); // This
                                                                                                                        // math
                                                                                                                        // construction
                                                                                                                        // give
                                                                                                                        // a
                                                                                                                        // percentage
                                                                                                                        // of
                                                                                                                        // "was playing"/"song
                                                                                                                        // length"
            if (mPlayer.isPlaying()) {
                Runnable notification = new Runnable() {
                    @Override
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                seekHandler.postDelayed(notification, 1000);
            }
        }
    }

    /**
     * The secondary bar shows the buffered percentage the player reports.
     */
    private void secondarySeekBarProgressUpdater(int percent) {
        recordedSeekBar.setSecondaryProgress(percent);
    }

    /**
     * Applied only while playing; moves the player to the touched percentage of the clip.
     */
    private void seekMediaPlayerToSeekBarTouch(View v) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            SeekBar sb = (SeekBar) v;
            // Length is divided by 100 before multiplying, e.g. 12,340 ms gives 123 ms per step,
            // so progress 50 seeks to 6,150 ms.
            int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();
            mPlayer.seekTo(playPositionInMillisecconds);
        }
    }

    /**
     * Completion handler for server playback: resets the button, frees the player and rewinds the
     * seek bar.
     */
    private void songPlayingComplete() {
        recordedPlayBtn.setText("Play");
        mPlayer.release();
        mPlayer = null;
        recordedSeekBar.setProgress(0);
    }

    /**
     * Formats milliseconds as HH:MM:SS; e.g. 3,725,000 gives hours 1, minutes 2, seconds 5, so
     * "01:02:05".
     */
    private String getTimeString(long millis) {
        StringBuffer buf = new StringBuffer();
        long hours = millis / (1000 * 60 * 60);

        long minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);

        long seconds = ((millis % (1000 * 60 * 60)) % (1000 * 60)) / 1000;

        buf.append(String.format("%02d", hours)).append(":").append(String.format("%02d", minutes)).append(":")
                .append(String.format("%02d", seconds));
        return buf.toString();
    }

    /**
     * Shows a dialog without a button listener, so "Ok" just closes it.
     */
    private void message(String msg, boolean showAction) {
        message(msg, showAction, null);
    }

    /**
     * showAction only picks the title, "Error" when true and "Info" otherwise.
     */
    private void message(String msg, boolean showAction, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(showAction ? "Error" : "Info").setMessage(msg).setNeutralButton("Ok", listener)
                .create().show();
    }

    /**
     * Runs on the main thread, where the worker threads' results may update views and dialogs.
     */
    class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Every message closes the progress dialog first, whatever its outcome.
            if (dialog != null) {
                dialog.dismiss();
            }

            switch (msg.what) {
            case ERROR:
                message((String) msg.obj, true);
                break;
            // Also reached by a successful delete, since CLEAR_SUCCESS has the same value.
            case SAVE_SUCCESS:
                break;
            // Caches the downloaded bytes so later plays skip the download, then starts playback.
            case RECORD_LOADED:
                buf = (byte[]) msg.obj;
                playRecorded(buf);
                break;
            case RECORD_LOADING_ERROR:
                message((String) msg.obj, true);
                recordedPlayBtn.setText("Play");
                break;
            }
        }
    }
}
