/*
 * Robolectric tests of the play screen: magic-button scoring, the release of every sound player
 * when the activity is destroyed, the bottom panels that open the shop and settings screens, the
 * side switch and its art, the saber being put away when a menu opens, and accelerometer swings
 * that play effects and add score. The score is static state read through ButtonsEvents, so each
 * test that checks it calls resetScore first. Messages to the 3D view are read back from the log
 * tag "Unity".
 */
package cyneria.io.lightsaber3d.Play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cyneria.io.lightsaber3d.AppTestBase;
import cyneria.io.lightsaber3d.Fragments.FragCustomSound;
import cyneria.io.lightsaber3d.Fragments.FragShare;
import cyneria.io.lightsaber3d.Fragments.FragShopGrid;
import cyneria.io.lightsaber3d.Fragments.FragShopHilt;
import cyneria.io.lightsaber3d.Fragments.FragShopSaber;
import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class PlayScreenTest extends AppTestBase {

    /**
     * Returns the newest message logged under the Unity tag; it throws when nothing has been
     * logged.
     */
    private static String lastUnityMessage() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void magicButtonsFlashPlayAndScoreFifteen() {
        start();
        // The score is static and can be left over from an earlier test.
        ButtonsEvents.resetScore();
        int[] buttons = {R.id.btnMagic_m1, R.id.btnMagic_m2, R.id.btnMagic_m3, R.id.btnMagic_m4};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertTrue(FragPlay.btnEvents.mpMagic[i].isPlaying());
            // A button whose sound still plays adds nothing
            activity.findViewById(buttons[i]).performClick();
            // Each distinct button adds 15, so after i + 1 buttons the score is 15 * (i + 1), 60
            // after all four.
            assertEquals(15 * (i + 1), ButtonsEvents.getScore());
            assertEquals("+15", ((TextView) activity.findViewById(R.id.textViewScore)).getText().toString());
        }
        // After the last tap the shared view_magic background must be at alpha 0x80.
        assertEquals(0x80, ((ColorDrawable) activity.findViewById(R.id.view_magic).getBackground()).getAlpha());
    }

    @Test
    public void soundPlayersAreFreedWithTheScreen() {
        start();
        FragPlay play = top(FragPlay.class);
        // The players are collected before destroy, because the screen's references to them cannot
        // be checked afterwards.
        List<MediaPlayer> players = new ArrayList<>(Arrays.asList(play.mpSaberEffect));
        players.addAll(Arrays.asList(FragPlay.btnEvents.mpMagic));
        players.addAll(Arrays.asList(FragPlay.btnEvents.mpMenu));
        players.addAll(Arrays.asList(play.Saber.mpSaberOn, play.Saber.mpSaberOff));
        // Pausing, stopping and destroying the activity must release each collected player,
        // leaving each one in state END.
        controller.pause().stop().destroy();
        for (MediaPlayer player : players)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void panelButtonsOpenTheirScreensOverThePlayScreen() {
        start();
        // Each row lists the bottom button, the panel item it shows, and the screen that the item
        // opens.
        Object[][] panels = {
                {R.id.btnBottom_shop, R.id.btnHilt, FragShopHilt.class},
                {R.id.btnBottom_shop, R.id.btnColor, FragShopSaber.class},
                {R.id.btnBottom_shop, R.id.btnBg, FragShopGrid.class},
                {R.id.btnBottom_settings, R.id.btnRec, FragCustomSound.class},
                {R.id.btnBottom_settings, R.id.btnShare, FragShare.class}};
        for (Object[] p : panels) {
            click((Integer) p[0]);
            assertEquals(View.VISIBLE, activity.findViewById((Integer) p[1]).getVisibility());
            click((Integer) p[1]);
            // Clicking an item hides the panel item again and leaves its screen on top; popping
            // the back stack must return to FragPlay.
            assertEquals(View.GONE, activity.findViewById((Integer) p[1]).getVisibility());
            Fragment screen = top((Class<? extends Fragment>) p[2]);
            // The background shop reuses FragShopGrid, so its store type must be the background
            // store.
            if (screen instanceof FragShopGrid)
                assertEquals(FragShopGrid.StoreType.STORE_BACKGROUND, ((FragShopGrid) screen).storeType);
            MainActivity.fragmentManager.popBackStackImmediate();
            top(FragPlay.class);
        }
    }

    @Test
    public void changeSideFlipsRedAndBlueAndTheArt() {
        start();
        // Each press of Change flips the side, first to blue and then back to red; blue uses the
        // light art and red the dark art.
        for (String side : new String[]{"blue", "red"}) {
            click(R.id.btnBottom_settings);
            click(R.id.btnChange);
            assertEquals(side, MainActivity.sp.getUserSide());
            int art = side.equals("blue") ? R.drawable.btn_bottom_light : R.drawable.btn_bottom_dark;
            assertEquals(art, shadowOf(activity.findViewById(R.id.btnBottom_shop).getBackground()).getCreatedFromResId());
            int panel = side.equals("blue") ? R.drawable.bg_store_light : R.drawable.bg_store_dark;
            assertEquals(panel, shadowOf(activity.findViewById(R.id.bgSettings).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void aMenuPutsTheSaberAwayWithTheScoreAndBringsItBack() {
        start();
        FragPlay play = top(FragPlay.class);
        ButtonsEvents.resetScore();
        // One magic tap gives 15 points, which the score popup must show once the shop panel puts
        // the saber away.
        click(R.id.btnMagic_m2);
        click(R.id.btnBottom_shop);
        assertFalse(play.Saber.getState());
        assertEquals("MySaber.setSaberStatusOff()", lastUnityMessage());
        // The popup shows within 600 ms; by then the score has moved into it and the counter is
        // back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        DialogFragment popup = (DialogFragment) MainActivity.fragmentManager.findFragmentByTag("Popup Score");
        assertEquals("15", ((TextView) popup.getView().findViewById(R.id.textView_score_me)).getText().toString());
        assertEquals(0, ButtonsEvents.getScore());
        // After three more seconds the popup has closed by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(MainActivity.fragmentManager.findFragmentByTag("Popup Score"));

        // A second click on the shop button brings the saber back, and the On message goes to
        // Unity.
        click(R.id.btnBottom_shop);
        assertTrue(play.Saber.getState());
        assertEquals("MySaber.setSaberStatusOn()", lastUnityMessage());
        // Put away with no score: no popup
        click(R.id.btnBottom_settings);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(MainActivity.fragmentManager.findFragmentByTag("Popup Score"));
    }

    @Test
    public void swingsPlayTheEffectOfTheirStrengthAndScore() {
        ShadowSensorManager shadow = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        FragPlay play = top(FragPlay.class);
        ButtonsEvents.resetScore();
        // A z of 9.5 adds nothing, 15 plays effect 0 and adds 1, and 30 plays effect 6 and adds 4,
        // making 5 in all.
        swing(shadow, 9.5f);
        assertEquals(0, ButtonsEvents.getScore());
        swing(shadow, 15f);
        assertTrue(play.mpSaberEffect[0].isPlaying());
        assertEquals(1, ButtonsEvents.getScore());
        swing(shadow, 30f);
        assertTrue(play.mpSaberEffect[6].isPlaying());
        assertFalse(play.mpSaberEffect[2].isPlaying() || play.mpSaberEffect[4].isPlaying());
        assertEquals(5, ButtonsEvents.getScore());
    }

    /**
     * Sends one accelerometer event with only a z value to every registered listener.
     */
    private static void swing(ShadowSensorManager shadow, float z) {
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, z}).build());
    }
}
