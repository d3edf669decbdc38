/*
 * Wires the play screen's controls. Four effect buttons fade a tint over a view and play a clip, a
 * toggle switches background music, and the bottom buttons open shop and settings panels or a duel
 * chooser. Starting an effect clip adds 15 to a static score shared by every instance, and a
 * floating text shows each gain at a random spot. Opening a panel turns off the parent's saber if
 * it was lit, and shouldExpandSaber carries that state until closePanel turns it back on. Panel
 * buttons close the panel and add their screen over the play screen through the activity's shared
 * fragment manager, and the stored user side picks the button and panel backgrounds.
 */
package cyneria.io.lightsaber3d.Play;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cyneria.io.lightsaber3d.Fragments.FragCustomSound;
import cyneria.io.lightsaber3d.Fragments.FragShare;
import cyneria.io.lightsaber3d.Fragments.FragShopGrid;
import cyneria.io.lightsaber3d.Fragments.FragShopHilt;
import cyneria.io.lightsaber3d.Fragments.FragShopSaber;
import cyneria.io.lightsaber3d.Fragments.duel;
import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.R;

import java.util.Random;

public class ButtonsEvents {
    Context context;
    /**
     * Static, so the total survives across play screens until resetScore; updateScore never leaves
     * it below zero.
     */
    private static int score = 0;
    ImageButton btnMagic_music, btnMagic_m1, btnMagic_m2, btnMagic_m3, btnMagic_m4;
    MediaPlayer[] mpMagic, mpMenu;
    Button btnColor, btnSound, btnRec, btnHilt, btnChange, btnBg, btnPrivacy, btnShare,
            btnBottom_duel, btnBottom_shop, btnBottom_settings;
    ValueAnimator anim;
    TextView tvScore;
    Random random;
    ViewGroup viewGroup;
    View view;
    Button bgSettings, bgShop;
    /**
     * May be null; then no duel listener is set, and the saber collapse and restore steps return
     * early.
     */
    private final FragPlay myParent;
    /**
     * Set only by collapseSaber when a panel opens, and cleared by every closePanel.
     */
    private boolean shouldExpandSaber;

    public ButtonsEvents(View view, Context context, ViewGroup viewGroup, FragPlay fragPlay) {
        this.view = view;
        this.context = context;
        this.viewGroup = viewGroup;
        this.myParent = fragPlay;
        load();
    }

    /**
     * Both init methods must run before setTemplateColorBySide, which reads the bottom buttons and
     * panel backgrounds they look up; tvScore and random are only used later, from click handlers.
     */
    public void load() {
        initTopButtons();
        initBottomButtons();
        setTemplateColorBySide();
        tvScore = (TextView) view.findViewById(R.id.textViewScore);
        random = new Random();
    }

    private void initTopButtons() {
        btnMagic_music = (ImageButton) view.findViewById(R.id.btnMagic_music);
        btnMagic_m1 = (ImageButton) view.findViewById(R.id.btnMagic_m1);
        btnMagic_m2 = (ImageButton) view.findViewById(R.id.btnMagic_m2);
        btnMagic_m3 = (ImageButton) view.findViewById(R.id.btnMagic_m3);
        btnMagic_m4 = (ImageButton) view.findViewById(R.id.btnMagic_m4);

        // Slot i belongs to button m(i+1), because playSound indexes with magicBtn - 1.
        mpMagic = new MediaPlayer[4];
        mpMagic[0] = MediaPlayer.create(context, R.raw.btn_magic4);
        mpMagic[1] = MediaPlayer.create(context, R.raw.btn_magic2);
        mpMagic[2] = MediaPlayer.create(context, R.raw.btn_magic3);
        mpMagic[3] = MediaPlayer.create(context, R.raw.btn_magic1);

        //Music
        setMusicButton(MainActivity.sp.getBackgroundMusic());
        btnMagic_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored flag is flipped before setBackgroundSound is called, and the
                // activity's isMusicPlaying and the icon are set to the same new value.
                if (MainActivity.sp.getBackgroundMusic()) { //sound has been activated
                    ((MainActivity) context).isMusicPlaying = false;
                    MainActivity.sp.setBackgroundMusic(false);
                    MainActivity.setBackgroundSound();
                    setMusicButton(false);
                } else { //sound has been disabled
                    ((MainActivity) context).isMusicPlaying = true;
                    MainActivity.sp.setBackgroundMusic(true);
                    MainActivity.setBackgroundSound();
                    setMusicButton(true);
                }
            }
        });

        //Magic Buttons
        btnMagic_m1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Colors are #AARRGGBB with alpha 0x80, so each tint starts at about half opacity
                // over the screen.
                loadMagicScreenEffect("#80FF00FF");
                playSound(1);
            }
        });
        btnMagic_m2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMagicScreenEffect("#80FF4500");
                playSound(2);
            }
        });
        btnMagic_m3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMagicScreenEffect("#8000FFFF");
                playSound(3);
            }
        });
        btnMagic_m4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMagicScreenEffect("#8080FF00");
                playSound(4);
            }
        });
    }

    private void playSound(int magicBtn) {
        // A clip that is still playing is neither restarted nor scored, so tapping m2 twice
        // quickly yields +15 once.
        if (!mpMagic[magicBtn - 1].isPlaying()) {
            mpMagic[magicBtn - 1].start();
            updateScore(+15);
        }
    }

    public static int getScore() {
        return score;
    }

    public static void resetScore() {
        score = 0;
    }

    public void updateScore(int val) {
        score += val;
        // Text shows only for a gain that leaves a positive total. Example: at 10, adding -25
        // gives -15, which is clamped to 0 with no text; at 0, adding 15 gives 15 and shows "+15".
        if (score > 0 && val > 0) notifyTextView(val);
        if (score <= 0) score = 0;
    }

    private void notifyTextView(int val) {
        RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // x lands in [w/4, 3w/4) and y in [0, h/2) of the measured group, e.g. width 800 gives x
        // from 200 to 599. nextInt needs a positive bound, so the group must measure at least 2
        // pixels each way.
        textViewLayoutParams.setMargins(random.nextInt(viewGroup.getMeasuredWidth() / 2) + viewGroup.getMeasuredWidth() / 4,
                random.nextInt(viewGroup.getMeasuredHeight() / 2), 0, 0);
        tvScore.setLayoutParams(textViewLayoutParams);
        int color = Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256));
        if (val < 0)
            tvScore.setTextColor(Color.RED);
        else
            tvScore.setTextColor(color);
        tvScore.setTextSize(20 + random.nextInt(10));

        // Positive values get a leading plus sign; zero and negatives print as they are.
        tvScore.setText((val > 0 ? "+" : "") + val);
        animTextView(tvScore);
    }

    private void animTextView(TextView tv) {
        AnimationSet replaceAnimation = new AnimationSet(false);
        // Fill-after keeps the end state, scale zero, so the text stays invisible until the next
        // gain restarts the animation.
        replaceAnimation.setFillAfter(true);
        ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 0f);
        scale.setDuration(600);
        // Type 0 is Animation.ABSOLUTE. The end point is a fresh random spot in the same middle
        // band, shifted by the group's left and top, so over 600 ms the text shrinks to nothing
        // while drifting there.
        TranslateAnimation trans = new TranslateAnimation(0, 0f, 0,
                random.nextInt(viewGroup.getMeasuredWidth() / 2) + viewGroup.getMeasuredWidth() / 4 - viewGroup.getLeft(),
                0, 0f, 0, random.nextInt(viewGroup.getMeasuredHeight() / 2) - viewGroup.getTop());
        trans.setDuration(600);
        replaceAnimation.addAnimation(scale);
        replaceAnimation.addAnimation(trans);
        tv.startAnimation(replaceAnimation);
    }

    private void loadMagicScreenEffect(String c) {
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.view_magic);
        int color = Color.parseColor(c);
        // Animates the view's background from the tint to 0, fully transparent, over 5 seconds.
        // ArgbEvaluator blends each channel separately rather than the packed int.
        anim = ObjectAnimator.ofInt(rl, "backgroundColor", color, 0);
        anim.setDuration(5000);
        anim.setEvaluator(new ArgbEvaluator());
        anim.start();
    }

    private void setMusicButton(Boolean status) {
        if (status)
            btnMagic_music.setImageResource(R.drawable.volume_on);
        else
            btnMagic_music.setImageResource(R.drawable.volume_off);
    }

    private void initBottomButtons() {
        btnBottom_shop = (Button) view.findViewById(R.id.btnBottom_shop);
        btnBottom_duel = (Button) view.findViewById(R.id.btnBottom_duel);
        btnBottom_settings = (Button) view.findViewById(R.id.btnBottom_settings);

        mpMenu = new MediaPlayer[3];
        mpMenu[0] = MediaPlayer.create(context, R.raw.menu_on);
        mpMenu[1] = MediaPlayer.create(context, R.raw.menu_off);
        mpMenu[2] = MediaPlayer.create(context, R.raw.menu_click);

        bgShop = (Button) view.findViewById(R.id.bgShop);
        btnHilt = (Button) view.findViewById(R.id.btnHilt);
        btnColor = (Button) view.findViewById(R.id.btnColor);
        btnBg = (Button) view.findViewById(R.id.btnBg);
        bgSettings = (Button) view.findViewById(R.id.bgSettings);
        btnRec = (Button) view.findViewById(R.id.btnRec);
        btnShare = (Button) view.findViewById(R.id.btnShare);
        btnChange = (Button) view.findViewById(R.id.btnChange);

        btnBottom_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shop and settings share togglePanel; only the panel background and its three
                // buttons differ.
                togglePanel(bgShop, btnHilt, btnColor, btnBg);
            }
        });
        btnBottom_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(bgSettings, btnRec, btnShare, btnChange);
            }
        });
        btnHilt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(new FragShopHilt());
            }
        });
        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(new FragShopSaber());
            }
        });
        btnBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragShopGrid grid = new FragShopGrid();
                grid.storeType = FragShopGrid.StoreType.STORE_BACKGROUND;
                openScreen(grid);
            }
        });
        btnRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(new FragCustomSound());
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(new FragShare());
            }
        });
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePanel(mpMenu[2]);
                // Only "blue" becomes "red"; any other stored side becomes "blue". The bottom
                // colors are refreshed at once.
                MainActivity.sp.setUserSide(MainActivity.sp.getUserSide().equals("blue") ? "red" : "blue");
                setTemplateColorBySide();
            }
        });

        // The multiplayer screen sets its own duel button
        if (myParent != null) {
            btnBottom_duel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseDuel();
                }
            });
        }
    }

    private void togglePanel(Button panel, Button... buttons) {
        // With either panel open, any bottom tap just closes both with the off sound, so moving
        // from shop to settings takes two taps.
        if (bgShop.getVisibility() == View.VISIBLE || bgSettings.getVisibility() == View.VISIBLE) {
            closePanel(mpMenu[1]);
            return;
        }
        mpMenu[0].start();
        // The saber state is saved before the panel shows, so closePanel knows whether to relight
        // it.
        collapseSaber();
        panel.setVisibility(View.VISIBLE);
        for (Button b : buttons)
            b.setVisibility(View.VISIBLE);
    }

    private void closePanel(MediaPlayer sound) {
        sound.start();
        // All eight panel views of both panels are hidden whatever was open, then the saber is
        // restored if it had been lit.
        for (Button b : new Button[]{bgShop, btnHilt, btnColor, btnBg, bgSettings, btnRec, btnShare, btnChange})
            b.setVisibility(View.GONE);
        expandSaberIfRequired();
    }

    // A panel button closes the panel and opens its screen over the play screen
    private void openScreen(Fragment screen) {
        closePanel(mpMenu[2]);
        // add rather than replace keeps the play screen underneath; the back-stack entry lets back
        // remove the new screen and return to play.
        MainActivity.fragmentManager.beginTransaction().add(R.id.fragment_container, screen)
                .addToBackStack(null).commit();
    }

    private void chooseDuel() {
        new AlertDialog.Builder(context)
                .setMessage("Choose your duel")
                .setPositiveButton("Online duel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        duel onlineDuel = new duel();
                        // The online duel gets the play fragment, which is null when this object
                        // was built without a parent.
                        onlineDuel.parent = myParent;
                        MainActivity.fragmentManager.beginTransaction().add(R.id.fragment_container, onlineDuel)
                                .addToBackStack(null).commit();
                    }
                })
                .setNegativeButton("Bluetooth duel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replaces the play screen, so only the duel screen listens to the swings
                        MainActivity.fragmentManager.beginTransaction().replace(R.id.fragment_container, new FragPlayMultiplayer())
                                .addToBackStack(null).commit();
                    }
                })
                .show();
    }

    private void collapseSaber() {
        if (myParent == null)
            return;
        // Only a lit saber is turned off, and the flag remembers that it was.
        shouldExpandSaber = myParent.Saber.getState();
        if (shouldExpandSaber)
            myParent.Saber.changeState(false);
    }

    private void expandSaberIfRequired() {
        if (myParent == null)
            return;
        if (shouldExpandSaber)
            myParent.Saber.changeState(true);
        // Cleared so that a later close without a new collapse does not relight the saber.
        shouldExpandSaber = false;
    }

    private void setTemplateColorBySide() {
        // "blue" selects the light drawables; any other side gets the dark ones.
        boolean light = MainActivity.sp.getUserSide().equals("blue");
        for (Button b : new Button[]{btnBottom_duel, btnBottom_shop, btnBottom_settings})
            b.setBackgroundResource(light ? R.drawable.btn_bottom_light : R.drawable.btn_bottom_dark);
        bgShop.setBackgroundResource(light ? R.drawable.bg_store_light : R.drawable.bg_store_dark);
        bgSettings.setBackgroundResource(light ? R.drawable.bg_store_light : R.drawable.bg_store_dark);
    }
}
