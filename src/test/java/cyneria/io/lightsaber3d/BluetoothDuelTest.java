/*
 * Drives the app's Bluetooth duel screen end to end under Robolectric, using shadow adapters,
 * devices and sockets in place of a real radio. Each test starts the activity through the base
 * class and opens the duel screen from the bottom bar. It then either picks the single bonded
 * device in the device list or leaves it unpicked. Once connected, sent() drains what the app
 * wrote to the shadow socket and receive() feeds JSON to it, then idles until the expected toast,
 * dialog or popup appears. Message types 2, 3, 6 and 7 stand for invite, reply, score and setup,
 * as the assertions show.
 */
package cyneria.io.lightsaber3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cyneria.io.lightsaber3d.Multiplayer.BluetoothChatService;
import cyneria.io.lightsaber3d.Multiplayer.DeviceListActivity;
import cyneria.io.lightsaber3d.Play.FragPlay;
import cyneria.io.lightsaber3d.Play.FragPlayMultiplayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BluetoothDuelTest extends AppTestBase {
    /**
     * A duel invite exactly as the app writes it. Tests compare it with what sent() reads and also
     * feed it back to act as the other side's invite.
     */
    private static final String INVITE = "{\"type\":2,\"boolean\":true}";
    /**
     * Set by connect(); sent() and receive() reach the app's Bluetooth traffic through this
     * socket's shadow streams, so they need a prior connect().
     */
    private BluetoothSocket socket;

    @After
    public void closeApp() {
        // Some tests never start the activity, so the controller may still be null here.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * The adapter must be enabled before start so the duel screen does not ask to turn Bluetooth
     * on. An accelerometer is registered so that getDefaultSensor finds one when the round test
     * sends its swing.
     */
    private void startApp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private Intent openDuel() {
        // Starts the app only if no earlier step has done so, which lets pickDevice be used from a
        // fresh test.
        if (activity == null) startApp();
        return chooseBluetoothDuel();
    }

    /**
     * The negative button of the dialog that follows the duel button is the choice that leads to
     * the Bluetooth duel. The screen then asks for a device through startActivityForResult, and
     * that intent is returned so it can be replayed to DeviceListActivity.
     */
    private Intent chooseBluetoothDuel() {
        click(R.id.btnBottom_duel);
        button(DialogInterface.BUTTON_NEGATIVE);
        top(FragPlayMultiplayer.class);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no device list offered", picker);
        assertEquals(DeviceListActivity.class.getName(), picker.intent.getComponent().getClassName());
        return picker.intent;
    }

    private BluetoothDevice device() {
        // A fixed address, so the list entry checked in pickDevice reads as the name, a newline,
        // then this address.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /**
     * Waits for the connected toast before reading the service state, because connecting happens
     * off the main looper. State 3 is what these tests treat as connected.
     */
    private FragPlayMultiplayer connect() throws Exception {
        pickDevice();
        idleUntil(() -> "Connected to R2D2".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, state());
        socket = device().createRfcommSocketToServiceRecord(UUID.randomUUID());
        return top(FragPlayMultiplayer.class);
    }

    /**
     * Makes the one device bonded and named before the list is built, so the list shows exactly
     * one row. Clicking that row must finish the list, and its result is then handed back to the
     * main activity as the picker's answer.
     */
    private void pickDevice() {
        BluetoothDevice device = device();
        shadowOf(device).setName("R2D2");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        Intent picker = openDuel();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, picker).setup();
        ListView devices = list.get().findViewById(R.id.devices);
        assertEquals(1, devices.getCount());
        assertEquals("R2D2\n00:11:22:33:44:55", devices.getItemAtPosition(0));
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        assertTrue(list.get().isFinishing());
        shadowOf(activity).receiveResult(picker, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
    }

    /**
     * Reads the service through the duel fragment's static mChatService field. It therefore needs
     * the duel screen to have created that service first.
     */
    private static int state() {
        return ReflectionHelpers.<BluetoothChatService>getStaticField(FragPlayMultiplayer.class, "mChatService").getState();
    }

    /**
     * Drains every byte written so far, so each call sees only what was sent since the last one;
     * with nothing pending it gives "". Math.max stops a -1 from read at end of stream from
     * reaching the String constructor.
     */
    private String sent() throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        int n = sink.read(bytes);
        return new String(bytes, 0, Math.max(n, 0), "UTF-8");
    }

    /**
     * The JSON is written to the socket's input as one write, so two objects can arrive together.
     * shown is the condition that proves the app has handled them.
     */
    private void receive(String json, Callable<Boolean> shown) throws Exception {
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(json.getBytes("UTF-8"));
        feeder.flush();
        idleUntil(shown);
    }

    /**
     * Waits for any new dialog by identity, for cases where the dialog text itself is under test
     * afterwards.
     */
    private void receiveForDialog(String json) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        receive(json, () -> ShadowDialog.getLatestDialog() != before);
    }

    /**
     * False while no dialog exists, while it has no standard message view, or while it is hidden.
     */
    private static boolean dialogSays(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message != null && d.isShowing() && text.equals(message.getText().toString());
    }

    /**
     * Only works while the latest dialog is a support AlertDialog. Idling afterwards lets the
     * click's follow-up work run before the next assertion.
     */
    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Advances the main looper's clock, so the delayed tasks and round timers run without real
     * waiting.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connect and send our setup with the picked background; the other's setup (with a 2nd object in one write) shows its saber and background; reopening offers the list. */
    @Test
    public void connectsSendsSetupAndShowsOpponent() throws Exception {
        // A one-entry catalogue with one type-3 background, test4, is loaded before the shop grid
        // is built. Picking it makes b1 the background sent in the setup.
        startApp();
        activity.setUnityObjects("[{\"type\":3,\"id\":\"b1\",\"img_name\":\"test4\",\"availabilityStatus\":\"0\"}]");
        click(R.id.btnBottom_shop);
        click(R.id.btnBg);
        AdapterView<?> backgrounds = (AdapterView<?>) activity.findViewById(R.id.gridview);
        backgrounds.performItemClick(backgrounds.getAdapter().getView(0, null, backgrounds), 0, 0);
        idle();
        View view = connect().getView();
        // The first write after connecting is our setup, type 7.
        JSONObject setup = new JSONObject(sent());
        assertEquals(7, setup.getInt("type"));
        assertEquals(MainActivity.sp.getUserHilt(), setup.getString("hilt"));
        assertEquals(MainActivity.sp.getUserSaber(), setup.getString("saber"));
        assertEquals("b1", setup.getString("background"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.cover_bg).getVisibility());

        // The setup and a refusal arrive in a single write. Waiting for the refusal dialog shows
        // that both objects were parsed from one read.
        receive("{\"type\":7,\"hilt\":\"h\",\"saber\":\"s\",\"background\":\"b1\"}{\"type\":3,\"boolean\":false}",
                () -> dialogSays("The opponent refused the duel."));
        assertEquals(R.drawable.test4,
                shadowOf(((ImageView) view.findViewById(R.id.multiplayer_background)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, view.findViewById(R.id.cover_bg).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.cover_txt).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.multiplayer_inside_saber).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.multiplayer_hilt_saber).getVisibility());

        // Backing out and choosing the duel again must again launch the device picker.
        activity.onBackPressed();
        idle();
        chooseBluetoothDuel();
    }

    /** A connection that fails is told to the user and the service listens again; so is a lost one. */
    @Test
    public void failedConnectionIsToldAndListensAgain() throws Exception {
        // A closed socket refuses to connect
        device().createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        // The picked device's connection fails on the closed socket, and state 1 below is the
        // service back to listening.
        pickDevice();
        idleUntil(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, state());
    }

    @Test
    public void lostConnectionIsToldAndListensAgain() throws Exception {
        connect();
        // Closing the feeder ends the socket's input, and the app reports that as a lost
        // connection.
        shadowOf(socket).getInputStreamFeeder().close();
        idleUntil(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, state());
    }

    /** Our invite refused; the other side's invites: Refuse and Accept answer with type 3. */
    @Test
    public void invitesAndReplies() throws Exception {
        connect();
        // Drops the setup that connect() sent, so the next read holds only the invite.
        sent();
        click(R.id.btnBottom_duel);
        assertEquals(INVITE, sent());
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Waiting opponent...", shadowOf(waiting).getMessage().toString());
        receive("{\"type\":3,\"boolean\":false}", () -> dialogSays("The opponent refused the duel."));
        // The refusal replaces the waiting dialog.
        assertTrue(!waiting.isShowing());
        button(DialogInterface.BUTTON_POSITIVE);

        // Waits on a new dialog rather than its text, because the text asserted right after it is
        // the one under test.
        receiveForDialog(INVITE);
        assertTrue("after a refusal the next invite is read as an acceptance",
                dialogSays("You have been invited by R2D2."));
        button(DialogInterface.BUTTON_NEGATIVE);
        // Refuse answers with a type 3 false, and Accept answers with type 3 true.
        assertEquals("{\"type\":3,\"boolean\":false}", sent());
        receive(INVITE, () -> dialogSays("You have been invited by R2D2."));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("{\"type\":3,\"boolean\":true}", sent());
    }

    /** Round: from 0, one score out, the popup; Play closes it and re-invites; an early score ends round 2 at once; Disconnect closes. */
    @Test
    public void roundSendsOneScoreAndShowsPopup() throws Exception {
        connect();
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // Clears the setup; the m1 click then scores points before the round, which the asserted
        // score must leave out.
        sent();
        // points from before the round don't count in it
        click(R.id.btnMagic_m1);
        click(R.id.btnBottom_duel);
        assertEquals(INVITE, sent());
        receive("{\"type\":3,\"boolean\":true}", () -> dialogSays("Start game!"));
        button(DialogInterface.BUTTON_POSITIVE);
        // Lets the 3.1 s after Start pass before the swing, so that it lands inside the round.
        idleFor(3100);
        // One accelerometer reading of gravity plus 10.5 on the z axis is the round's only swing.
        // After the 30 s that follows, exactly one score of 3 has been sent.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 0, SensorManager.GRAVITY_EARTH + 10.5f}).build());
        idleFor(30000);
        assertEquals("{\"type\":6,\"score\":3}", sent());

        // The opponent's score of 40 against our 3 opens the popup, whose Play button shows the
        // try-again image.
        receive("{\"type\":6,\"score\":40}", () -> popup() != null);
        View popup = popup().getView();
        assertEquals("3", ((TextView) popup.findViewById(R.id.textView_score_me)).getText().toString());
        assertEquals("40", ((TextView) popup.findViewById(R.id.textView_score_opponent)).getText().toString());
        assertEquals(R.drawable.scoreboard_btn_try,
                shadowOf(popup.findViewById(R.id.btnMultiplayerPlay).getBackground()).getCreatedFromResId());
        // A further minute produces no second score message.
        idleFor(60000);
        assertEquals("", sent());

        popup.findViewById(R.id.btnMultiplayerPlay).performClick();
        idle();
        assertNull(popup());
        // Play closes the popup and sends a fresh invite.
        assertEquals(INVITE, sent());
        receiveForDialog("{\"type\":3,\"boolean\":true}");
        assertTrue("the yes to Play's invite is shown as a new invite", dialogSays("Start game!"));
        button(DialogInterface.BUTTON_POSITIVE);
        idleFor(3100);
        // Receiving the opponent's score 5 right after the start makes the app send its own score
        // at once, and that score is 0 because this round had no swing.
        receive("{\"type\":6,\"score\":5}", () -> "{\"type\":6,\"score\":0}".equals(sent()));
        idleFor(60000);
        assertEquals("", sent());

        popup().getView().findViewById(R.id.btnMultiplayerDisconnect).performClick();
        idle();
        assertNull(popup());
        // Disconnect closes the popup and leaves the service at state 0.
        assertEquals(0, state());
    }

    /**
     * The saber object's humplayer field; tests re-read it because the player can be swapped when
     * the screen pauses or resumes.
     */
    private static MediaPlayer hum(Object saber) {
        return ReflectionHelpers.getField(saber, "humplayer");
    }

    /** Music and hum stop while the app is away and come back; the Bluetooth duel stops the play screen's hum, Back brings one. */
    @Test
    public void soundsStopWithTheirScreen() {
        startApp();
        Fragment play = top(FragPlay.class);
        Object saber = ReflectionHelpers.getField(play, "Saber");
        MediaPlayer music = MainActivity.backgroundPlayer;
        // Both background music and the play screen's hum must be running right after start.
        assertTrue(music.isPlaying() && hum(saber).isPlaying());
        MediaPlayer hum = hum(saber);
        controller.pause();
        assertFalse(music.isPlaying() || hum.isPlaying());
        controller.resume();
        // Hum is read again after resume, since the one held before pause may no longer be the
        // saber's player.
        assertTrue(music.isPlaying() && hum(saber).isPlaying());

        hum = hum(saber);
        chooseBluetoothDuel();
        assertFalse(hum.isPlaying());
        activity.onBackPressed();
        idle();
        // Back rebuilds the play screen with a new saber whose hum plays. The old saber's hum must
        // be gone or stopped.
        Object newSaber = ReflectionHelpers.getField(top(FragPlay.class), "Saber");
        assertTrue(hum(newSaber).isPlaying());
        assertTrue(hum(saber) == null || !hum(saber).isPlaying());
    }

    /**
     * The score popup is looked up by its tag in the activity's shared fragment manager; null
     * means it is closed.
     */
    private static DialogFragment popup() {
        return (DialogFragment) MainActivity.fragmentManager.findFragmentByTag("Popup Score");
    }

    /** A touch shows the lightning with its looping sound; lifting the finger hides it and stops the sound. */
    @Test
    public void touchShowsLightning() {
        openDuel();
        FragPlayMultiplayer duel = top(FragPlayMultiplayer.class);
        View root = duel.getView();
        View lightning = root.findViewById(R.id.lightning_view);
        long now = SystemClock.uptimeMillis();
        // Touching the middle of the duel view is enough; the down event must be consumed for the
        // up to be delivered.
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        assertTrue(root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)));
        assertEquals(View.VISIBLE, lightning.getVisibility());
        MediaPlayer sound = ReflectionHelpers.getField(duel, "mp");
        assertTrue(sound.isPlaying());
        assertTrue(sound.isLooping());
        assertEquals(R.raw.electric, shadowOf(sound).getSourceResId());
        // After 150 ms of looper time the lightning view has an image.
        idleFor(150);
        assertNotNull(((ImageView) lightning).getDrawable());

        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.INVISIBLE, lightning.getVisibility());
        // Lifting the finger releases the sound player fully, which the shadow reports as END
        // rather than merely paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    /** Without Bluetooth the duel screen says so and the play screen comes back. */
    @Test
    public void withoutBluetoothThePlayScreenComesBack() {
        // With Bluetooth unsupported the adapter is missing, so the duel screen shows a toast and
        // the play fragment is put back on top.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        click(R.id.btnBottom_duel);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        top(FragPlay.class);
    }

    /** The flash camera is freed while the duel screen is away and opened again when it comes back. */
    @Test
    public void flashCameraIsFreedWhileAway() {
        // Declaring a camera flash makes the duel screen open a camera. Pausing must release it,
        // and resuming must store a camera in the field again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        openDuel();
        FragPlayMultiplayer duel = top(FragPlayMultiplayer.class);
        Camera camera = ReflectionHelpers.getField(duel, "camera");
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertNotNull(ReflectionHelpers.getField(duel, "camera"));
    }
}
