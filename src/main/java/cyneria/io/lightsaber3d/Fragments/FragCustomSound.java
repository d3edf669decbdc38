/*
 * Lets the user record short microphone clips, list them, play one while flagging it in the
 * database, and delete one after confirming. onActivityCreated switches background music off,
 * creates the CustomSounds folder, loads the saved rows from MainActivity.db into the adapter and
 * wires the list and button listeners. The record button toggles between startRecording and
 * stopRecording, and a Handler ends any recording after three seconds. stopRecording writes the
 * finished clip's row to the database. The callbacks share mp, mRecorder and mRecording, and
 * onPause ends both playback and recording.
 */
package cyneria.io.lightsaber3d.Fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cyneria.io.lightsaber3d.ListViewAdapters.SettingsRecordAdapter;
import cyneria.io.lightsaber3d.ListViewAdapters.ShopBackgroundItems;
import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.R;

import com.google.android.gms.games.Games;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FragCustomSound extends Fragment {

    ArrayList<ShopBackgroundItems> shopItem;
    SettingsRecordAdapter shopAdapter;
    /**
     * Player for the clip being previewed; releaseMediaPlayer frees it before each new playback
     * and on pause, so at most one player is held at a time.
     */
    MediaPlayer mp;
    ListView list;
    Button rec;
    ViewGroup container;
    LayoutInflater inflater;
    /**
     * Holds the pending three-second auto-stop; stopRecording clears its queued callbacks so an
     * old timer cannot end a later recording.
     */
    Handler handler;


    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static final int RECORDER_ENCODING_BIT = 16;
    private static final int RECORDER_CHANNELS = 1;
    private static final int RECORDER_SAMPLE_RATE = 44100;
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 1;
    private static final int MAX_DECIBELS = 120;

    private String mFileName;
    private MediaRecorder mRecorder = null;
    private View view;
    /**
     * Set only after the permission check passes in startRecording, cleared again if prepare()
     * fails, and cleared first thing in stopRecording.
     */
    boolean mRecording = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.frag_custom_sound, container, false);


        // The empty listener makes the root view clickable, so taps on blank areas are consumed by
        // the fragment instead of reaching views behind it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        this.inflater = inflater;
        this.container = container;

        return view;
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The background-music setting is turned off in preferences first and then applied through
        // setBackgroundSound.
        MainActivity.sp.setBackgroundMusic(false);

        MainActivity.setBackgroundSound();


        File file = new File(MainActivity.resourceFilesPath + "/CustomSounds/");
        // mkdirs does nothing when the folder already exists; every recording file is written into
        // it.
        file.mkdirs();

        shopItem = new ArrayList<ShopBackgroundItems>();

        final Button btn_close = (Button) view.findViewById(R.id.btn_close_custom_sound);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });


        // Rows are copied into shopItem, which backs the adapter.
        List<ShopBackgroundItems> allCustomSound = MainActivity.db.getCustomSounds();

        for (ShopBackgroundItems i : allCustomSound) {
            shopItem.add(i);
        }

        shopAdapter = new SettingsRecordAdapter(getContext(), shopItem);
        checkEmptyAdapter();

        list = (ListView) view.findViewById(R.id.listViewShop);
        list.setAdapter(shopAdapter);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes deletes the clip file at the item's url and its database row
                                // by name, then re-evaluates the empty state.
                                File f = new File(shopAdapter.getItem(position).url);
                                f.delete();
                                MainActivity.db.deleteRowByName(shopAdapter.getItem(position).name);
                                shopAdapter.notifyDataSetChanged();
                                checkEmptyAdapter();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure?").setPositiveButton("Yes, detele!", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();

                return true;
            }
        });


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Any preview still playing is stopped and released before this tap is handled.
                releaseMediaPlayer();

                // price acts as a 1/0 flag here: an item at 1 is set to 0 without playing,
                // otherwise the clip plays and is set to 1; either way MainActivity.updateSounds
                // runs afterwards.
                if (shopAdapter.getItem(position).price == 1) {
                    MainActivity.db.updateCustomSound(shopAdapter.getItem(position).name, 0);
                } else {
                    // A running recording is ended and saved before playback begins.
                    if (mRecording)
                        stopRecording();
                    mp = MediaPlayer.create(getContext(), Uri.parse(shopAdapter.getItem(position).url));
                    // MediaPlayer.create returns null when the clip cannot be opened; nothing
                    // plays then, but the flag is still set to 1.
                    if (mp != null)
                        mp.start();
                    MainActivity.db.updateCustomSound(shopAdapter.getItem(position).name, 1);
                }
                ((MainActivity) getActivity()).updateSounds();
                shopAdapter.notifyDataSetChanged();
            }
        });


        rec = (Button) view.findViewById(R.id.btnShopSave);
        rec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                if (!mRecording) {

                    // recordings stop automatically after three seconds
                    handler = new Handler();
                    // Posted before startRecording runs; if the permission is missing and
                    // recording never starts, the runnable finds mRecording false and does
                    // nothing.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (mRecording)
                                stopRecording();
                        }
                    }, 3000);


                    startRecording();
                } else {
                    handler.removeCallbacksAndMessages(null);
                    stopRecording();
                }
            }
        });
    }

    /**
     * Shows the help frame and the close button only while the adapter is empty, and hides both
     * otherwise; called again after each add or delete.
     */
    private void checkEmptyAdapter() {
        FrameLayout recordMessage = (FrameLayout) view.findViewById(R.id.fl_recordHelp);
        Button btn_close = (Button) view.findViewById(R.id.btn_close_custom_sound);

        if (shopAdapter.getCount() == 0) {
            recordMessage.setVisibility(View.VISIBLE);
            btn_close.setVisibility(View.VISIBLE);
        } else {
            recordMessage.setVisibility(View.GONE);
            btn_close.setVisibility(View.GONE);
        }


    }


    @Override
    public void onPause() {
        // Ending a running recording here also saves it, and the preview player is released, so
        // neither the microphone nor the player stays held while paused.
        if (mRecording)
            stopRecording();
        releaseMediaPlayer();
        super.onPause();
    }

    private void releaseMediaPlayer() {
        if (mp != null) {
            if (mp.isPlaying())
                mp.stop();
            mp.release();
            mp = null;
        }
    }


    private void startRecording() {


        // Without RECORD_AUDIO the permission is requested and nothing is recorded; the user has
        // to press record again once it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.RECORD_AUDIO)) {
                // Refused once: the user is told why and asked again
                Toast.makeText(getContext(), "Recording needs the microphone", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        21222);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        21222);
            }
        } else {

            // The achievement is unlocked only when the activity's games client exists and is
            // connected.
            if (((MainActivity) getActivity()).mClient != null && ((MainActivity) getActivity()).mClient.isConnected())
                Games.Achievements.unlock(((MainActivity) getActivity()).mClient, "CgkIiqjM-4oPEAIQBG");

            Random rand = new Random();

            // Name uses count plus one and a random 0–99 suffix: with two clips listed and nextInt
            // returning 7, the file is CustomSound3_7.3gp; the suffix makes a repeated name less
            // likely when the count falls after deletions.
            mFileName = MainActivity.resourceFilesPath + "/CustomSounds/CustomSound" + (shopAdapter.getCount() + 1) + "_" + rand.nextInt(100) + ".3gp";

            mRecording = true;
            ((TextView) getView().findViewById(R.id.txt_record_label)).setText("stop recording");
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, then prepare(), then start().
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            try {
                mRecorder.prepare();
            } catch (IOException e) {
                Log.e("CustomSound", "prepare() failed");
                // Nothing is recorded: the recorder is freed and the button offers recording again
                mRecorder.release();
                mRecorder = null;
                mRecording = false;
                ((TextView) getView().findViewById(R.id.txt_record_label)).setText("start recording");
                return;
            }

            // Reached only after prepare() succeeds, so stopRecording later finds mRecording true
            // and a live recorder.
            mRecorder.start();
        }
    }

    private void stopRecording() {
        // The flag is cleared first; stop() is called only if a recording was running, and the
        // recorder is released either way. A stop that fails (almost nothing recorded) keeps no
        // clip.
        boolean wasRecording = mRecording;
        mRecording = false;
        // A pending automatic stop would end the next recording early
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        ((TextView) getView().findViewById(R.id.txt_record_label)).setText("start recording");
        try {
            if (mRecorder != null) {
                try {
                    if (wasRecording) {
                        mRecorder.stop();

                    }
                } finally {
                    mRecorder.release();
                    mRecorder = null;
                }
            }
        } catch (Exception e) {
            new File(mFileName).delete();
            return;
        }

        // The last path segment is the display name, e.g. ".../CustomSounds/CustomSound3_7.3gp"
        // gives "CustomSound3_7.3gp".
        String[] name = mFileName.split("/");

        // The row is stored with price 0, so the first tap on it plays the clip and sets the flag
        // to 1; url holds the absolute path.
        MainActivity.db.addCustomSound(new ShopBackgroundItems(name[name.length - 1], new File(mFileName).getAbsolutePath(), "", 0));

        shopAdapter.notifyDataSetChanged();
        checkEmptyAdapter();
    }

}
