/*
 * Hosts a UnityPlayer as the content view, with a FrameLayout inside it that holds the app's
 * fragments. It sets the shared statics (preferences, database, files path, fragment manager)
 * before any fragment is added. Background music is one static MediaPlayer, rebuilt by
 * setBackgroundSound and paused, resumed and released with the activity's lifecycle. Activity
 * results go to the Facebook callback manager and to a purchase check. The activity also offers
 * helpers that screens call through it: ads, unlock checks, rating, click sounds and sound
 * reloads. It also has the entry points that receive Unity's catalogue and endless-mode scores.
 */
package cyneria.io.lightsaber3d;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cyneria.io.lightsaber3d.Fragments.FragReward;
import cyneria.io.lightsaber3d.Handlers.HandlerSQLite;
import cyneria.io.lightsaber3d.Handlers.HandlerSharedPreferences;
import cyneria.io.lightsaber3d.Handlers.ResourceFiles;
import cyneria.io.lightsaber3d.Others.PopupLeaderboardScore;
import cyneria.io.lightsaber3d.Others.PopupScoreEndlessMove;
import cyneria.io.lightsaber3d.Play.FragPlay;
import cyneria.io.lightsaber3d.Play.FragPlayMultiplayer;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the Unity view with the app's screens over it. The statics are set in onCreate, before any
 * screen runs.
 */
public class MainActivity extends AppCompatActivity {
    public static HandlerSharedPreferences sp;
    public static HandlerSQLite db;
    public static String resourceFilesPath;
    public static FragmentManager fragmentManager;
    /**
     * Static so the static setBackgroundSound can replace it. It is null while music is off, after
     * onDestroy, or when MediaPlayer.create failed.
     */
    static MediaPlayer backgroundPlayer;
    private static final String storeLink = "https://play.google.com/store/apps/details?id=cyneria.io.lightsaber3d";

    /**
     * Becomes null again if the connection is suspended, so callers must check it before each use.
     */
    public GoogleApiClient mClient;
    private GoogleApiClient gamesClient;
    public RequestQueue mRequestQueue;
    public CallbackManager cManager;
    /**
     * Read from preferences once in onCreate. onResume restarts the music from this field, not
     * from the preference, so later changes must update it too.
     */
    public boolean isMusicPlaying;
    UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setBackgroundSound at the end of onCreate, which creates its player
        // through LSingleton.getActivity().
        LSingleton.init(this);
        // These statics are set before ResourceFiles and the first fragment are made, because
        // LoadStaticFiles reads db, sp and resourceFilesPath statically.
        sp = new HandlerSharedPreferences(this);
        db = new HandlerSQLite(this);
        resourceFilesPath = getFilesDir().getAbsolutePath();
        fragmentManager = getSupportFragmentManager();
        mRequestQueue = Volley.newRequestQueue(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        cManager = CallbackManager.Factory.create();
        // Prima rulare copiaza fisierele din assets, altfel sincronizeaza cu serverul
        new ResourceFiles(this);

        // Ecranele aplicatiei stau peste view-ul Unity
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        FrameLayout container = new FrameLayout(this);
        // The id lets fragment transactions target R.id.fragment_container, which sits inside the
        // Unity view.
        container.setId(R.id.fragment_container);
        mUnityPlayer.addView(container);
        // On recreation the fragment manager restores its fragments itself. Adding here as well
        // would stack a second FragPlay.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.fragment_container, new FragPlay()).commit();
        }
        isMusicPlaying = sp.getBackgroundMusic();
        setBackgroundSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        // The music comes back as it was when the app left the screen
        if (isMusicPlaying && backgroundPlayer != null) {
            backgroundPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        mUnityPlayer.pause();
        // Pauses only a playing player. Whether music resumes is decided by isMusicPlaying in
        // onResume, not by what was playing here.
        if (backgroundPlayer != null && backgroundPlayer.isPlaying()) {
            backgroundPlayer.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.quit();
        if (backgroundPlayer != null) {
            // Released and nulled because the static field outlives this activity. A later
            // onResume or setBackgroundSound then sees null instead of a released player.
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first, whatever its request code.
        cManager.onActivityResult(requestCode, resultCode, data);
        // 1001: cumpararea versiunii pro pornita din FragReward
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            try {
                JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
                // Only the pro_version product sets the flag. A missing extra or productId ends in
                // the catch and changes nothing.
                if (purchase.getString("productId").equals("pro_version")) {
                    sp.setProVersion(true);
                }
            } catch (JSONException | NullPointerException e) {
                Log.d("Billing", "purchase data unreadable");
            }
        }
    }

    /**
     * Plays the user's background sound in a loop while music is on; stops it otherwise.
     */
    public static void setBackgroundSound() {
        // The old player is released first, so toggling or changing the sound never leaves two
        // loops playing.
        if (backgroundPlayer != null) {
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
        if (sp.getBackgroundMusic()) {
            String sound = sp.getUserBackgroundSound();
            // The value default selects the bundled raw track; any other value is treated as a
            // file path. MediaPlayer.create returns null if the source cannot be prepared, hence
            // the check below.
            backgroundPlayer = sound.equals("default")
                    ? MediaPlayer.create(LSingleton.getActivity(), R.raw.background_music)
                    : MediaPlayer.create(LSingleton.getActivity(), Uri.fromFile(new File(sound)));
            if (backgroundPlayer != null) {
                backgroundPlayer.setLooping(true);
                backgroundPlayer.start();
            }
        }
    }

    /**
     * One id for this install, made on first use and kept.
     */
    public static synchronized String id(Context context) {
        // Uses the same preferences file as HandlerSharedPreferences.
        SharedPreferences prefs = context.getSharedPreferences(HandlerSharedPreferences.MyPREFERENCES, Context.MODE_PRIVATE);
        String id = prefs.getString("installId", null);
        // synchronized ensures two first callers cannot make two ids. commit writes synchronously,
        // so the id is stored before it is returned.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installId", id).commit();
        }
        return id;
    }

    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo is null when there is no active network, which counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * mClient is set only once the games client has connected.
     */
    public void initPlayGamesLogin() {
        gamesClient = new GoogleApiClient.Builder(this)
                .addApi(Games.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        mClient = gamesClient;
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        mClient = null;
                    }
                })
                .build();
        gamesClient.connect();
    }

    public void loadAdInShopView(View view) {
        // Pro users get no banner. The view must be a ViewGroup, or the cast below throws.
        if (sp.getIsProVersion()) {
            return;
        }
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        ((ViewGroup) view).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public boolean checkIfObjectNameUnlocked(String name) {
        JSONArray saved = sp.getSavedItems();
        // A linear scan comparing each entry as a string; an empty array means nothing is
        // unlocked.
        for (int i = 0; i < saved.length(); i++) {
            if (saved.optString(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void showFragmentReward(Object object, Fragment parent) {
        FragReward reward = new FragReward();
        reward.object = object;
        reward.myParent = parent;
        // On the back stack, so Back removes the reward screen and shows its parent again.
        fragmentManager.beginTransaction().add(R.id.fragment_container, reward).addToBackStack(null).commit();
    }

    public void doShowRate() {
        new AlertDialog.Builder(this)
                .setMessage("Do you like the app? Rate it and unlock these hilts.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btnPressed_rate();
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
    }

    public void btnPressed_rate() {
        // The flag is set before the store opens, whether or not the user actually leaves a
        // rating.
        sp.setHasRatedApp(true);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)));
    }

    public void playScrollSound() {
        MediaPlayer click = MediaPlayer.create(this, R.raw.menu_click);
        if (click != null) {
            // Each tap has its own player, freed when its sound ends
            click.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            click.start();
        }
    }

    /**
     * The play screens reload their swing sounds, e.g. after a recorded sound was selected.
     */
    public void updateSounds() {
        // Every loaded FragPlay or FragPlayMultiplayer reloads its sounds; other fragments are
        // skipped.
        for (Fragment f : fragmentManager.getFragments()) {
            if (f instanceof FragPlay) {
                ((FragPlay) f).initSaberSoundsEffect();
            } else if (f instanceof FragPlayMultiplayer) {
                ((FragPlayMultiplayer) f).initSaberSoundsEffect();
            }
        }
    }

    /**
     * Called by Unity with its catalogue of selectable objects (sabers and backgrounds) as JSON.
     */
    public void setUnityObjects(String json) {
        try {
            // On unreadable JSON the previous catalogue is kept.
            db.arr_unity_objects = new JSONArray(json);
        } catch (JSONException e) {
            Log.d("Unity", "catalogue unreadable: " + e.getMessage());
        }
    }

    /**
     * Called by Unity when an endless round ends.
     */
    public void endlessDidFinishWithScore(final int score) {
        // Unity calls this from its own thread, so the popup is shown on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEndlessScore(score);
            }
        });
    }

    private void showEndlessScore(final int score) {
        final PopupScoreEndlessMove popup = new PopupScoreEndlessMove();
        popup.theScore = score;
        popup.show(fragmentManager, "Popup Endless");
        // Runs the dialog's pending show so its view and buttons exist before they are touched
        // below; without this, the btn_ fields could still be null.
        fragmentManager.executePendingTransactions();
        // There is no peer to disconnect from in endless mode.
        popup.btn_disconnect.setVisibility(View.GONE);
        popup.btn_leaderboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupLeaderboardScore leaderboard = new PopupLeaderboardScore();
                leaderboard.isEndlessMode = true;
                // Pe back stack, ca butonul lui de inchidere (onBackPressed) sa il scoata
                leaderboard.show(fragmentManager.beginTransaction().addToBackStack(null), "Leaderboard");
            }
        });
        popup.btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The subject carries the score and the body carries the store link.
                i.putExtra(Intent.EXTRA_SUBJECT, "My score on Lightsaber is " + score);
                i.putExtra(Intent.EXTRA_TEXT, storeLink);
                startActivity(Intent.createChooser(i, "Share URL"));
            }
        });
        // One listener is shared by try again and close; both only dismiss the popup.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        };
        popup.btn_tryAgain.setOnClickListener(close);
        popup.btn_close.setOnClickListener(close);
    }
}
