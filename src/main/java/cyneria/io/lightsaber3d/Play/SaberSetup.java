package cyneria.io.lightsaber3d.Play;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.Others.PopupScoreSingleplayer;
import cyneria.io.lightsaber3d.R;

import com.unity3d.player.UnityPlayer;

/**
 * Holds the saber sound players and the blade animations for each hilt type. In singleplayer it
 * also switches the Unity saber on and shows the score popup.
 */
public class SaberSetup {
    // Declare our View variables
    View view;
    /*
        Hilt type
        0 : Normal
        1 : Dual
        2 : Dual + Stud
     */
    int typeHilt = 0;
    // Multiplayer mode
    Boolean multiplayer;
    // Enable sound FX
    MediaPlayer mpSaberOn;
    MediaPlayer mpSaberOff;
    // Context
    Context context;

    int isWide = 0;

    private MediaPlayer humplayer;

    // Saber switched on or off
    private boolean active = false;

    /**
     * Creates the saber setup and loads its sounds
     */
    public SaberSetup(View view, Context context, Boolean multiplayer) {
        this.view = view;
        this.context = context;
        this.multiplayer = multiplayer;
        // Sounds are loaded at construction, so playSound and playHum find their players already
        // created.
        load();
    }

    /**
     * Loads the sound effects and, in singleplayer mode, switches the Unity saber on
     */
    public void load() {
        // Players from an earlier load are freed
        FragPlayMultiplayer.release(mpSaberOn, mpSaberOff, humplayer);
        mpSaberOn = MediaPlayer.create(this.context, R.raw.saber_on);
        mpSaberOff = MediaPlayer.create(this.context, R.raw.saber_off);
        humplayer = MediaPlayer.create(this.context, R.raw.hum1);
        // The hum repeats until stopHum stops it.
        humplayer.setLooping(true);
        if (!multiplayer) {
            // Only singleplayer switches the Unity saber on here. Multiplayer leaves it untouched.
            UnityPlayer.UnitySendMessage("MySaber", "setSaberStatusOn", "");
        }
    }

    /**
     * Start hum sound
     */
    void playHum() {
        // stopHum drops the player, so the next hum needs a new one.
        if (humplayer == null) {
            humplayer = MediaPlayer.create(context, R.raw.hum1);
            humplayer.setLooping(true);
            humplayer.start();
        } else {
            if (humplayer.isPlaying()) {
                // If the hum is already playing, rewind it so it restarts from the beginning
                // instead of carrying on.
                humplayer.seekTo(0);
            }
            humplayer.start();
        }
    }

    /**
     * Stop hum sound
     */
    void stopHum() {
        if (humplayer != null) {
            if (humplayer.isPlaying()) {
                humplayer.stop();
            }
            // A stopped MediaPlayer cannot start again until it is prepared, so it is released
            // and playHum creates a new player.
            humplayer.release();
            humplayer = null;
        }
    }

    public Boolean getState() {
        return active;
    }

    /**
     * On: on-sound and the looping hum. Off: off-sound and the hum stopped. In singleplayer the
     * Unity saber follows, and switching off shows the score popup.
     */
    public void changeState(Boolean status) {
        active = status;
        playSound(status);
        if (status) {
            playHum();
        } else {
            stopHum();
        }
        if (!multiplayer) {
            UnityPlayer.UnitySendMessage("MySaber", status ? "setSaberStatusOn" : "setSaberStatusOff", "");
            if (!status) {
                displayScore();
            }
        }
    }

    public float getRotationX() {
        // The dual hilt (type 1) uses 0.5. The normal hilt and the dual hilt with stud use 0.9.
        return typeHilt == 1 ? 0.5f : 0.90f;
    }

    /**
     * Play sound effect
     */
    private void playSound(Boolean status) {
        if (status) {
            // A sound that is still playing is rewound, so a quick toggle replays it from the
            // start.
            if (mpSaberOn.isPlaying()) {
                mpSaberOn.seekTo(0);
            }
            mpSaberOn.start();
        }
        else {
            if (mpSaberOff.isPlaying()) {
                mpSaberOff.seekTo(0);
            }
            mpSaberOff.start();
        }
    }


    /**
     * Convert dp to pixel
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the screen's horizontal dpi against the 160 dpi baseline. For example, 8 dp at
        // 320 xdpi gives 8 × 2 = 16 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Display current score for singleplayer mode
     */
    private void displayScore() {
        int score = ButtonsEvents.getScore();
        // A zero score shows no popup.
        if (score > 0 ) {
            // The score is cleared before the popup is queued, so a second call does not show the
            // same score again.
            ButtonsEvents.resetScore();
            final PopupScoreSingleplayer dFragment = new PopupScoreSingleplayer();
            Bundle args = new Bundle();
            args.putInt("score", score);
            dFragment.setArguments(args);

            // Handler binds to the calling thread's Looper, so this must run on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The popup appears after 500 ms.
                    dFragment.show(MainActivity.fragmentManager, "Popup Score");
                }
            }, 500);

            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Dismissal runs at 3000 ms, so the popup shows for about 2.5 s. The check
                    // skips a popup that the player already closed or that never appeared.
                    if (dFragment.isVisible()) {
                        dFragment.dismiss();
                    }
                }
            }, 3000);
        }
    }


    /**
     * Classic animation for a saber, taking ImageView pattern
     */
    private void animImageView(ImageView[][] iv, boolean status) {
        // For this function to show "true" or "false"
        //     if "true"  - enable lightsaber object
        //     if "false" - disable lightsaber object
        //

        // Declaring
        Animation anim;
        if (status) {
            anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            // The hum starts only once the slide-up has finished.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    playHum();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                    playHum();
                }
            });
        } else {
            anim = AnimationUtils.loadAnimation(context, R.anim.slide_down);
            anim.setAnimationListener(new Animation.AnimationListener() {
                // The hum stops as soon as the slide-down begins.
                @Override
                public void onAnimationStart(Animation animation) {
                    stopHum();
                }
                @Override
                public void onAnimationEnd(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {
                    stopHum();
                }
            });
        }
        // Show Saber handle and Saber color
        if (status) {
            // Views are made visible before the slide-up starts, so the animation is drawn from
            // its first frame.
            for (ImageView[] im : iv)
                for (ImageView img : im)
                    img.setVisibility(View.VISIBLE);
        }

        // Execute animation
        for (ImageView[] im : iv)
            for (ImageView img : im)
                img.startAnimation(anim);

        // Hide Saber tip
        if (!status) {
            // Views are hidden after the slide-down starts. A view with a running animation is
            // still drawn until the animation ends.
            for (ImageView[] im : iv)
                for (ImageView view : im)
                    view.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Animation for a dual saber
     */
    private void animImageViewDual(ImageView[][] iv, boolean status) {
        // For this function to show "true" or "false"
        //     if "true"  - enable lightsaber object
        //     if "false" - disable lightsaber object
        //

        // Declaring top and bottom lightsaber animations
        Animation anim, anim2;
        if (status) {
            anim = AnimationUtils.loadAnimation(context, R.anim.dual_top_slide_up);
            anim2 = AnimationUtils.loadAnimation(context, R.anim.dual_bottom_slide_up);
            // Only the top animation has a listener, so the hum starts once for both blades.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    playHum();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            anim = AnimationUtils.loadAnimation(context, R.anim.dual_top_slide_down);
            anim2 = AnimationUtils.loadAnimation(context, R.anim.dual_bottom_slide_down);
            // Switching off stops the hum when the top slide-down begins.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    stopHum();
                }
                @Override
                public void onAnimationEnd(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        // Show Saber handle and Saber color
        if (status) {
            for (ImageView[] im : iv)
                for (ImageView img : im)
                    img.setVisibility(View.VISIBLE);
        }

        // Execute animation
        for (ImageView im : iv[0])
            im.startAnimation(anim);
        for (ImageView im : iv[1])
            im.startAnimation(anim2);

        // Hide Saber tip
        if (!status) {
            for (ImageView[] im : iv)
                for (ImageView view : im)
                    view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Animation for a dual saber with stud
     */
    private void animImageViewTriple(ImageView[][] iv, boolean status) {
        // Declaring simple saber
        animImageView(new ImageView[][]{ {iv[0][0], iv[0][1]} }, status);
        // Declaring left and right lightsaber animations
        Animation anim_left, anim_right;
        // iv rows are 0 for the centre blade, 1 for the left and 2 for the right, and row 0 needs
        // at least two views. Row 0 is animated by animImageView, which has its own hum listener.
        if (status) {
            anim_left = AnimationUtils.loadAnimation(context, R.anim.triple_left_slide_up);
            anim_right = AnimationUtils.loadAnimation(context, R.anim.triple_right_slide_up);
            // The hum is tied to the left blade. The right blade has no listener.
            anim_left.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    playHum();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            anim_left = AnimationUtils.loadAnimation(context, R.anim.triple_left_slide_down);
            anim_right = AnimationUtils.loadAnimation(context, R.anim.triple_right_slide_down);
            // Switching off stops the hum when the left slide-down begins.
            anim_left.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    stopHum();
                }
                @Override
                public void onAnimationEnd(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        // Show Saber handle and Saber color
        if (status) {
            for (ImageView[] im : iv)
                for (ImageView img : im)
                    img.setVisibility(View.VISIBLE);
        }

        // Execute animation
        for (ImageView im : iv[1])
            im.startAnimation(anim_left);
        for (ImageView im : iv[2])
            im.startAnimation(anim_right);

        // Hide Saber tip
        if (!status) {
            for (ImageView[] im : iv)
                for (ImageView view : im)
                    view.setVisibility(View.INVISIBLE);
        }
    }
}
