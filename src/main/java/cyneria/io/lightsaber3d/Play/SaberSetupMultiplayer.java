package cyneria.io.lightsaber3d.Play;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cyneria.io.lightsaber3d.ListViewAdapters.ShopHiltItems;
import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.R;

/**
 * Shows the opponent's saber on the multiplayer screen. There is no hum here; the only sound is
 * mpSaber.
 */
public class SaberSetupMultiplayer {
    // Declare our View variables
    View view;
    // Status saber
    boolean active = false;
    ImageView sBackground;
    // Hilt variables
    ImageView cover_bg, sColor, sShadow, sColor_dual, sShadow_dual, sColor_triple_left, sShadow_triple_left, sColor_triple_right, sShadow_triple_right, sHilt;
    TextView cover_txt;
    LinearLayout llMultiplayer;
    RelativeLayout rlMultiplayer;
    /*
        Hilt type
        0 : Normal
        1 : Dual
        2 : Dual + Stud
     */
    int typeHilt = 0;
    // Options from multiplayer activity
    String hilt, saber, background;

    MediaPlayer mpSaber;
    // Blade colour drawable of the opponent's saber; 0 keeps the layout's default blade
    int saberLight = 0;

    int isWide = 0;
    // Context
    Context context;

    /**
     * Creates the opponent saber setup
     */
    public SaberSetupMultiplayer(View view, Context context) {
        this.view = view;
        // No views or sounds are bound here, so load must run before the other methods.
        this.context = context;
    }

    /**
     * Binds the saber views and loads the saber sound
     */
    public void load() {
        // Saber object / setup default cover
        sBackground = (ImageView) view.findViewById(R.id.multiplayer_background);
        // The background and hilt are bound here and the single blade by setUserSaber; the dual
        // and triple blades are bound by initDualSaber and initTripleSaber.
        sHilt = (ImageView) view.findViewById(R.id.multiplayer_hilt_saber);
        // A player from an earlier load is freed
        FragPlayMultiplayer.release(mpSaber);
        mpSaber = MediaPlayer.create(this.context, R.raw.saber_on);

        setUserSaber();
    }

    public void hideOpponent() {
        if (getState()) {
            changeState(false);
        }
    }

    /**
     * Shows the opponent's choices; an item this phone doesn't know keeps the default.
     */
    public void displayOpponent(String hilt, String saber, String background) {
        this.hilt = hilt;
        this.saber = saber;
        this.background = background;
        ContentObject saberObj = MainActivity.db.getSaber(saber);
        if (saberObj != null) {
            saberLight = drawableId(saberObj.nume);
        }
        ShopHiltItems hiltObj = MainActivity.db.getHilt(hilt);
        if (hiltObj.url != null) {
            sHilt.setImageURI(android.net.Uri.parse(hiltObj.url));
            typeHilt = hiltObj.typeHilt;
        }
        if (typeHilt == 1) {
            initDualSaber();
        } else if (typeHilt == 2) {
            initTripleSaber();
        } else {
            setUserSaber();
            setSaberLight(new ImageView[][]{ {sColor, sShadow} });
        }
        ContentObject backgroundObj = MainActivity.db.getBackground(background);
        if (backgroundObj != null) {
            sBackground.setImageResource(drawableId(backgroundObj.nume));
        }
        cover_bg.setVisibility(View.GONE);
        cover_txt.setVisibility(View.GONE);
        changeState(true);
        playSound();
    }

    private int drawableId(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public void unsetOpponent() {
        cover_bg.setVisibility(View.VISIBLE);
        cover_txt.setVisibility(View.VISIBLE);
    }

    public boolean getStatus() {
        return active;
    }

    public void setStatus(Boolean status) {
        rlMultiplayer.setVisibility(status ? View.VISIBLE : View.GONE);
        active = status;
    }

    private void changeState(Boolean status) {
        // typeHilt picks the animation: 1 is dual, 2 is dual with stud, and any other value uses
        // the single blade.
        if (typeHilt == 1) {
            changeStateDual(status);
        } else if (typeHilt == 2) {
            changeStateTriple(status);
        } else {
            animImageView(new ImageView[][]{ {sColor, sShadow} }, status);
        }
        // INVISIBLE hides the hilt but keeps its layout space.
        sHilt.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
    }

    public Boolean getState() {
        // Reads sColor, which is whichever inside blade the last init bound. After a switch-off
        // animation it is INVISIBLE, so this returns false.
        return sColor.getVisibility() == View.VISIBLE;
    }

    private void playSound() {
        // Unlike the singleplayer sound, a sound that is already playing is left to finish rather
        // than restarted.
        if (!mpSaber.isPlaying()) {
            mpSaber.start();
        }
    }

    private void setUserSaber() {
        // Single blade; initDualSaber and initTripleSaber rebind sColor and sShadow
        typeHilt = 0;
        sColor = (ImageView) view.findViewById(R.id.multiplayer_inside_saber);
        sShadow = (ImageView) view.findViewById(R.id.multiplayer_outside_saber);
        cover_bg = (ImageView) view.findViewById(R.id.cover_bg);
        cover_txt = (TextView) view.findViewById(R.id.cover_txt);
        rlMultiplayer = (RelativeLayout) view.findViewById(R.id.rlMultiplayer);
        llMultiplayer = (LinearLayout) view.findViewById(R.id.llMultiplayer);
    }

    private void setSaberLight(ImageView[][] iv)
    {
        if (saberLight == 0)
            return;
        for (ImageView[] im : iv)
            for (ImageView img : im)
                img.setImageResource(saberLight);
    }

    /**
     * Convert dp to pixel
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Same scale as SaberSetup: 8 dp at 320 xdpi gives 16 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    // Dual saber initialization
    private void initDualSaber() {
        // sColor and sShadow are rebound to the top dual blade, so changeState and getState act on
        // it.
        typeHilt = 1;
        sColor         = (ImageView) view.findViewById(R.id.multiplayer_inside_saber_dual_top);
        sShadow        = (ImageView) view.findViewById(R.id.multiplayer_outside_saber_dual_top);
        sColor_dual    = (ImageView) view.findViewById(R.id.multiplayer_inside_saber_dual);
        sShadow_dual   = (ImageView) view.findViewById(R.id.multiplayer_outside_saber_dual);
        // Row 0 is the top blade and row 1 the bottom blade. changeStateDual passes the same
        // order.
        setSaberLight(new ImageView[][]{ {sColor, sShadow}, {sColor_dual, sShadow_dual} });
    }

    // Dual saber state changer / with animation
    private void changeStateDual(Boolean status) {
        animImageViewDual(new ImageView[][]{ {sColor, sShadow}, {sColor_dual, sShadow_dual} }, status);
    }

    // Triple saber : left and right hilt
    private void initTripleSaber() {
        // Here sColor and sShadow hold the centre blade.
        typeHilt = 2;
        sColor                = (ImageView) view.findViewById(R.id.multiplayer_inside_saber);
        sShadow               = (ImageView) view.findViewById(R.id.multiplayer_outside_saber);
        sColor_triple_left    = (ImageView) view.findViewById(R.id.multiplayer_inside_saber_triple_left);
        sShadow_triple_left   = (ImageView) view.findViewById(R.id.multiplayer_outside_saber_triple_left);
        sColor_triple_right   = (ImageView) view.findViewById(R.id.multiplayer_inside_saber_triple_right);
        sShadow_triple_right  = (ImageView) view.findViewById(R.id.multiplayer_outside_saber_triple_right);
        setSaberLight(new ImageView[][]{ {sColor, sShadow}, {sColor_triple_left, sShadow_triple_left},
                {sColor_triple_right, sShadow_triple_right} });
    }

    // Triple saber state changer / with animation
    private void changeStateTriple(Boolean status) {
        // Row order must match animImageViewTriple: 0 centre, 1 left, 2 right.
        animImageViewTriple(new ImageView[][]{ {sColor, sShadow}, {sColor_triple_left, sShadow_triple_left},
                {sColor_triple_right, sShadow_triple_right} }, status);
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
        // Multiplayer animations have no listeners, so nothing starts or stops a hum.
        if (status) {
            anim = AnimationUtils.loadAnimation(context, R.anim.slide_up);
        } else {
            anim = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        }
        // Show Saber handle and Saber color
        if (status) {
            // Views are made visible first so the slide-up is drawn from its first frame.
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
            // Views are hidden after the slide-down starts. The running animation still draws
            // until it ends.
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
        } else {
            anim = AnimationUtils.loadAnimation(context, R.anim.dual_top_slide_down);
            anim2 = AnimationUtils.loadAnimation(context, R.anim.dual_bottom_slide_down);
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
        // Row 1 gets its own animation so the bottom blade slides the opposite way to the top.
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
        if (status) {
            anim_left = AnimationUtils.loadAnimation(context, R.anim.triple_left_slide_up);
            anim_right = AnimationUtils.loadAnimation(context, R.anim.triple_right_slide_up);
        } else {
            anim_left = AnimationUtils.loadAnimation(context, R.anim.triple_left_slide_down);
            anim_right = AnimationUtils.loadAnimation(context, R.anim.triple_right_slide_down);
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
