/*
 * Runs a two-player Bluetooth duel screen. Touches draw a looping lightning animation with an
 * electric sound under the finger, and accelerometer swings play graded saber sounds that add to
 * the score while a round runs. The fragment lifecycle checks for an adapter, asks for Bluetooth
 * to be enabled, creates a BluetoothChatService that reports back through mHandler, and opens
 * DeviceListActivity so the user can pick a peer to connect to. Peers exchange JSON messages for
 * user setup, invite, invite response and score, and the handler drives the invite dialogs, the
 * 3-second countdown, the 30-second round and the score popup. The chat service, the activity and
 * the invite flag are static, so the static sendMessage, sendInvite and disconnectDevice helpers
 * can use them without an instance.
 */
package cyneria.io.lightsaber3d.Play;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cyneria.io.lightsaber3d.ListViewAdapters.ShopBackgroundItems;
import cyneria.io.lightsaber3d.MainActivity;
import cyneria.io.lightsaber3d.Multiplayer.BluetoothChatService;
import cyneria.io.lightsaber3d.Multiplayer.Constants;
import cyneria.io.lightsaber3d.Multiplayer.DeviceListActivity;
import cyneria.io.lightsaber3d.Others.PopupScoreMultiplayer;
import cyneria.io.lightsaber3d.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are overwritten by each new instance's onCreateView and onActivityCreated, so
 * they always refer to the most recently created screen.
 */
public class FragPlayMultiplayer extends Fragment {

    public static View view;
    public static ViewGroup group;
    /**
     * True once this side has sent an invite or accepted one. The handler uses it to tell an
     * acceptance of our invite from an invitation by the opponent. It is cleared when a round
     * starts or when our invite is refused.
     */
    private static boolean myInviteStatus = false;
    /**
     * Kept static because the static sendMessage needs a context for its "not connected" toast,
     * and the handler's dialogs are built on it.
     */
    private static Activity activity;
    public static ButtonsEvents btnEvents;
    public static Context context;

    /**
     * Looping electric player for the current touch. It is null when no touch is active.
     */
    private MediaPlayer mp;
    private boolean isFlashOn;
    private boolean hasFlash;
    private Camera camera;
    Camera.Parameters params;
    /**
     * True from the end of the 3-second countdown until stopGame. It gates scoring and decides
     * whether a received opponent score ends our round first.
     */
    private boolean isPlaying = false;

    SaberSetup Saber;
    Random random;

    private static final String TAG = "MultiplayerFragment";

    // Variables for saber sound effect
    MediaPlayer[] mpSaberEffect;
    /**
     * Number of players per swing level, so a level can sound twice at once. Level n uses slots
     * n*2 and n*2+1, which gives 8 slots for the 4 levels.
     */
    int playerMultiply = 2;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_ENABLE_BT = 3;

    // Layout
    private Button btnDuel;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private static BluetoothChatService mChatService = null;
    // Layout for view all saber
    private static RelativeLayout SaberLayout;
    SaberSetupMultiplayer saberMultiplayer;

    // elements for lightsaber clash effects
    private ImageView lightning_view;
    private ArrayList<Bitmap> lightnings;
    /**
     * Index of the next lightning frame to show. It is kept across touches, so a new touch
     * continues the cycle where the last one stopped.
     */
    private int lightningindex = 0;
    CountDownTimer timerLightning;
    private int _xDelta;
    public int _yDelta;
    /**
     * Progress dialog shown while waiting for the opponent. It is null when none is shown.
     */
    ProgressDialog dialog;
    private boolean isSaberAnimating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_play, container, false);
        // Registering even an empty listener marks the root view as clickable.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        // The container is kept so ButtonsEvents can be built with it in onActivityCreated.
        group = container;
        context = getContext();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than in onCreateView so that getActivity() is attached when sendMessage
        // and the dialogs use it.
        activity = getActivity();

        // Init duel button and set listener
        btnDuel = (Button) view.findViewById(R.id.btnBottom_duel);
        // Placeholder listener. setDuelButtonAction replaces it on every Bluetooth state change.
        btnDuel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Init lightning elements
        lightnings = new ArrayList<Bitmap>();
        // Each frame is decoded in its own try block, so running out of memory on one frame still
        // keeps the others. The list may therefore hold fewer than six bitmaps, and
        // doAnimLightning cycles over whatever loaded.
        try {
            lightnings.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.test0));
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        try {
            lightnings.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.test1));
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        try {
            lightnings.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.test4));
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        try {
            lightnings.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.test6));
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        try {
            lightnings.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.test8));
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        try {
            lightnings.add(BitmapFactory.decodeResource(getResources(),
                    R.drawable.test9));
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        lightning_view = (ImageView) view.findViewById(R.id.lightning_view);
        // The view stays hidden until a finger goes down.
        lightning_view.setVisibility(View.INVISIBLE);


        // Set the on touch listener to the view
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used, so the position does not depend on which child
                // view received the touch.
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();

                // Masking strips the pointer index from multi-touch actions, so the cases below
                // match regardless of which finger triggered them.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        lightning_view.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) lightning_view.getLayoutParams();
                        _xDelta = 0;
                        _yDelta = 0;
                        // Centres the image horizontally on the finger and puts its bottom edge at
                        // the finger. For example, a width of 200 at X 500 gives a left margin of
                        // 400, and a height of 300 at Y 900 gives a top margin of 600.
                        lParams.leftMargin = X - (int) (lightning_view.getWidth() / 2.0);
                        lParams.topMargin = Y - lightning_view.getHeight();
                        // Negative right and bottom margins let the view extend past the parent's
                        // edges instead of being squeezed when the finger is near them.
                        lParams.rightMargin = -250;
                        lParams.bottomMargin = -250;
                        lightning_view.setLayoutParams(lParams);
                        // Animation and sound start only on touch-down. Moves only reposition the
                        // view.
                        startAnimLightning();
                        startLightningSound();
                        break;


                    case MotionEvent.ACTION_MOVE:
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lightning_view.getLayoutParams();
                        layoutParams.leftMargin = X - (int) (lightning_view.getWidth() / 2.0);
                        layoutParams.topMargin = Y - lightning_view.getHeight();
                        layoutParams.rightMargin = -250;
                        layoutParams.bottomMargin = -250;
                        lightning_view.setLayoutParams(layoutParams);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    // Cancel is handled like up, so an interrupted gesture also hides the view and
                    // frees the looping sound.
                    case MotionEvent.ACTION_UP:
                        lightning_view.setVisibility(View.INVISIBLE);
                        stopAnimLightning();
                        stopLightningSound();
                        break;
                }
                view.invalidate();
                // Returning true consumes the down event, which is needed for the move and up
                // events of the same gesture to keep arriving here.
                return true;
            }
        });

        // Set animating saber to false (init attribute)
        isSaberAnimating = false;
        // Init random for play sound
        random = new Random();
        // Init all the button events
        btnEvents = new ButtonsEvents(view, context, group, null);
        Saber = new SaberSetup(view, context, true);
        saberMultiplayer = new SaberSetupMultiplayer(view, context);
        saberMultiplayer.load();
        saberMultiplayer.setStatus(true);
        // Must run after context is set in onCreateView, because the players are created with it.
        initSaberSoundsEffect(); // Init saber sounds effect

        // Check if the device has a camera flash
        hasFlash = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
        // The camera is opened only on devices that report a flash.
        if (hasFlash)
            getCamera();

        // Init sensor
        mSensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        // onResume registers the same listener again, and onPause unregisters it.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        mAccel = 0.0f;
        // Both readings start at resting gravity and mAccel starts at 0. A device at rest
        // reporting 9.81 therefore produces no swing on its first event.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        // Init layout for view
        SaberLayout = (RelativeLayout) view.findViewById(R.id.view_saber);
    }

    //
    // Functions for lightning clashing
    //
    public void startLightningSound() {
        // A new looping player is created on every touch-down and plays until stopLightningSound
        // frees it.
        mp = MediaPlayer.create(getActivity(), R.raw.electric);
        // MediaPlayer.create returns null when the player cannot be created, and then the touch
        // plays no sound.
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.setLooping(true);
            mp.start();
        }
    }

    /**
     * Stops and frees the player and nulls the field, so a second call does nothing.
     */
    public void stopLightningSound() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    /**
     * A 100 ms countdown whose onFinish shows the next frame and restarts the timer, so frames
     * change about ten times per second until stopAnimLightning cancels it. The timer is built
     * once and reused.
     */
    private void startAnimLightning() {

        if (timerLightning == null) {
            // 10 FPS to set the lightning bitmap
            timerLightning = new CountDownTimer(100, 50) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    doAnimLightning();
                    startAnimLightning();
                }
            };
        }
        // Cancelling before starting restarts the countdown from zero if it was already running.
        timerLightning.cancel();
        timerLightning.start();
    }

    private void stopAnimLightning() {
        if (timerLightning != null)
            timerLightning.cancel();

    }

    private void doAnimLightning() {
        // Wraps the index. With six frames, index 5 shows frame 5 and moves to 6, and the next
        // call resets it to 0.
        if (lightningindex == lightnings.size())
            lightningindex = 0;

        // If no frame loaded, the size is 0: the index is reset to 0, this test fails, and nothing
        // is shown.
        if (lightningindex < lightnings.size())
            lightning_view.setImageBitmap(lightnings.get(lightningindex++));

    }

    // Flash the camera on flash trigger
    private void flashBlink() {
        if (hasFlash) {
            // Turns the torch on and immediately off on a separate thread, so the camera calls do
            // not block the caller.
            Runnable runnable = new Runnable() {
                public void run() {
                    turnOnFlash();
                    turnOffFlash();
                }
            };

            Thread t = new Thread(runnable);
            t.start();
        }
    }

    // Get the device camera
    private void getCamera() {
        // Opens the camera only when none is held. On failure, camera and params stay null, which
        // makes turnOnFlash and turnOffFlash return early.
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException e) {
                Log.e("Camera Error", e.getMessage());
            }
        }
    }

    // Turn on the flash
    private void turnOnFlash() {
        if (!isFlashOn) {
            if (camera == null || params == null) {
                return;
            }
            // Parameters are read fresh from the camera before the flash mode is changed.
            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            // Torch mode is applied together with a preview start. turnOffFlash stops the preview
            // again.
            camera.startPreview();
            isFlashOn = true;
        }
    }

    // Turn off the flash
    private void turnOffFlash() {
        if (isFlashOn) {
            if (camera == null || params == null) {
                return;
            }


            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            isFlashOn = false;

        }
    }


    // Create the media players for the saber sound effects
    public void initSaberSoundsEffect() {
        // The players of the sounds chosen before are freed
        if (mpSaberEffect != null)
            release(mpSaberEffect);
        // Earlier players are freed first, so calling this again to pick up a new sound choice
        // does not leave the old ones allocated.
        mpSaberEffect = loadSaberSoundsEffect(context, playerMultiply);
    }

    // Shared with the single-player screen (FragPlay)
    static MediaPlayer[] loadSaberSoundsEffect(Context context, int playerMultiply) {
        // Custom sounds whose price field is 1 fill the levels in database order, up to four of
        // them. Each chosen sound fills every slot from its level to the end, and the next chosen
        // sound overwrites the higher slots. With two chosen sounds A and B, A first fills slots 0
        // to 7, then B frees and refills slots 2 to 7, so level 0 plays A and levels 1 to 3 play
        // B. With one chosen sound, all four levels use it.
        List<ShopBackgroundItems> dbSounds = MainActivity.db.getCustomSounds();
        int soundsEffect = 4;
        // 2 players per level times 4 levels gives 8 slots.
        MediaPlayer[] mpSaberEffect = new MediaPlayer[playerMultiply * soundsEffect];

        int i = 0;
        for (ShopBackgroundItems sound : dbSounds) {
            if (sound.price == 1 && i < soundsEffect) {
                for (int j = i * playerMultiply; j < playerMultiply * soundsEffect; j++) {
                    // An overwritten slot's player is freed
                    release(mpSaberEffect[j]);
                    mpSaberEffect[j] = MediaPlayer.create(context, Uri.parse(sound.url));
                }
                i++;
            }
        }

        int[] soundsUrl = {R.raw.saber_spin_lvl1, R.raw.saber_spin_lvl2, R.raw.saber_spin_lvl3, R.raw.saber_spin_lvl4};
        // If no custom sound select those one
        if (i == 0)
            for (int z = 0; z < soundsEffect; z++)
                for (int j = z * playerMultiply; j < (z + 1) * playerMultiply; j++)
                    mpSaberEffect[j] = MediaPlayer.create(context, soundsUrl[z]);
        return mpSaberEffect;
    }

    // Play the saber effect
    public void playSound(int id) {
        playSound(mpSaberEffect, playerMultiply, id);
    }

    static void playSound(MediaPlayer[] mpSaberEffect, int playerMultiply, int id) {
        // Starts the first idle player of the level. For level 3, slots 6 and 7 are tried. If both
        // are already playing, this swing makes no sound.
        for (int j = id * playerMultiply; j < (id + 1) * playerMultiply; j++)
            if (!mpSaberEffect[j].isPlaying()) {
                mpSaberEffect[j].start();
                break;
            }
    }

    // Frees players a screen no longer needs; a slot may hold none
    static void release(MediaPlayer... players) {
        // Varargs, so one call can free an array or several single players. Null entries are
        // skipped.
        for (MediaPlayer player : players)
            if (player != null)
                player.release();
    }

    /**
     * Pauses every playing player across all 8 slots. A paused player resumes from its position
     * the next time it is started.
     */
    public void stopSound() {
        int soundsEffect = 4;
        for (int z = 0; z < soundsEffect; z++) {
            for (int j = z * playerMultiply; j < (z + 1) * playerMultiply; j++) {
                if (mpSaberEffect[j].isPlaying())
                    mpSaberEffect[j].pause();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Compute the acceleration
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        // The flash camera is opened again after a pause released it
        if (hasFlash)
            getCamera();
        // Init for play screen
        if (mChatService != null) {
            // Only if the state is 0 (none), do we know that we haven't started already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    @Override
    public void onPause() {
        // Stop sensor
        mSensorManager.unregisterListener(mSensorListener);
        // Other apps may use the camera while this screen is away
        if (camera != null) {
            // The camera is released so other apps can use it while this screen is away.
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The screen's sound players go with its view
        Saber.stopHum();
        release(btnEvents.mpMagic);
        release(btnEvents.mpMenu);
        release(mpSaberEffect);
        // mp may be null when no touch is active, and release skips it.
        release(Saber.mpSaberOn, Saber.mpSaberOff, saberMultiplayer.mpSaber, mp);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the Bluetooth chat services
        if (mChatService != null) mChatService.stop();
        // A new duel screen sets up its own service, with its own handler
        mChatService = null;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and add the scan and discoverable items.
        setHasOptionsMenu(true);
        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // Leaves the screen. The adapter stays null, which onStart checks.
            MainActivity.fragmentManager.popBackStack();
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without Bluetooth onCreate has already asked to leave this screen
        if (mBluetoothAdapter == null)
            return;
        // If BT is not on, request that it be enabled.
        // setupChat() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            // The result arrives in onActivityResult with REQUEST_ENABLE_BT, where the chat
            // service is created.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            // Otherwise, setup the chat session
        } else {
            // Creates the service only once per static lifetime. When onStart runs again, for
            // example after returning from DeviceListActivity, the existing service is kept.
            if (mChatService == null) {
                setupChat();
                // Launch the DeviceListActivity to see devices and do scan
                Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            }
        }
    }

    /**
     * Called on every connection state change. Without a connection, the button opens the device
     * picker. With one, its background follows the user's side and a click sends an invite and
     * waits for the reply.
     */
    public void setDuelButtonAction() {
        // State 3: connected
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            btnDuel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                }
            });
        } else {
            if (MainActivity.sp.getUserSide().equals("blue"))
                btnDuel.setBackgroundResource(R.drawable.btn_bottom_duel_start_light);
            else
                btnDuel.setBackgroundResource(R.drawable.btn_bottom_duel_start);
            btnDuel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Set before sending, so when the reply arrives the handler treats it as an
                    // answer to our own invite.
                    myInviteStatus = true;
                    // Send the duel invite
                    sendMessage(Constants.MESSAGE_INVITE);
                    // The dialog is dismissed by the next invite reply or state change the handler
                    // receives.
                    loadingDialog(true);
                }
            });
        }
    }

    private void setupChat() {
        Log.d(TAG, "setupChat()");
        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(getActivity(), mHandler);
    }

    private void ensureDiscoverable() {
        // Asks the system for 180 seconds of discoverability, unless the adapter is already
        // connectable and discoverable.
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 180);
            startActivity(discoverableIntent);
        }
    }

    // Types: 2 invite, 3 invite response, 6 score, 7 user setup
    private static void sendMessage(int type) {
        // Check that we're actually connected (state 3) before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
            // Nothing is written while disconnected. Callers such as stopGame still go on with
            // their own steps.
            Toast.makeText(activity, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each message is one JSON object with a type key and its payload. A type outside the four
        // handled here writes an empty object.
        JSONObject jsonData = new JSONObject();
        if (type == Constants.MESSAGE_USER_SETUP) {
            try {
                jsonData.put(Constants.MESSAGE_TYPE, Constants.MESSAGE_USER_SETUP);
                jsonData.put(Constants.OP_BACKGROUND, MainActivity.sp.getUserBackgroundImage());
                jsonData.put(Constants.OP_HILT, MainActivity.sp.getUserHilt());
                jsonData.put(Constants.OP_SABER, MainActivity.sp.getUserSaber());
            } catch (JSONException e) {
                Log.d("Bluetooth sendMessage ", "[USER SETUP]" + e.toString());
            }
        } else if (type == Constants.MESSAGE_SCORE) {
            try {
                jsonData.put(Constants.MESSAGE_TYPE, Constants.MESSAGE_SCORE);
                jsonData.put(Constants.SCORE, ButtonsEvents.getScore());
            } catch (JSONException e) {
                Log.d("Bluetooth sendMessage", "[USER SCORE]" + e.toString());
            }
        } else if (type == Constants.MESSAGE_INVITE) {
            try {
                jsonData.put(Constants.MESSAGE_TYPE, Constants.MESSAGE_INVITE);
                // Send my invite status to other side
                jsonData.put(Constants.BOOLEAN, true);
            } catch (JSONException e) {
                Log.d("Bluetooth sendMessage", "[USER INVITE]" + e.toString());
            }
        } else if (type == Constants.MESSAGE_RESPONSE_INVITE) {
            try {
                jsonData.put(Constants.MESSAGE_TYPE, Constants.MESSAGE_RESPONSE_INVITE);
                // Send my invite status to other side
                jsonData.put(Constants.BOOLEAN, myInviteStatus);
            } catch (JSONException e) {
                Log.d("Bluetooth sendMessage", "[USER RESPONSE INVITE]" + e.toString());
            }
        }
        // Get the message bytes and tell the BluetoothChatService to write
        byte[] send = jsonData.toString().getBytes();
        mChatService.write(send);
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the screen has gone are dropped
            if (!isAdded()) return;
            switch (msg.what) {
                // Connection state changed
                case Constants.MESSAGE_STATE_CHANGE:
                    // The button is rebuilt for the new state. Losing the connection also hides
                    // and clears the opponent's saber, and any waiting dialog is closed.
                    setDuelButtonAction();
                    if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
                        saberMultiplayer.hideOpponent();
                        saberMultiplayer.unsetOpponent();
                    }
                    if (dialog != null)
                        loadingDialog(false);
                    break;
                // Invite or invite response received
                case Constants.MESSAGE_RESPONSE_INVITE:
                    boolean responseOpponent = msg.getData().getBoolean(Constants.BOOLEAN);
                    // Any reply or invite ends the waiting dialog.
                    loadingDialog(false);
                    if (responseOpponent) {
                        // True with our own flag set means the opponent accepted our invite. The
                        // game starts only when the user presses Ok, so the 3-second countdown
                        // begins then.
                        if (myInviteStatus) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("Start game!");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startGame();
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage("You have been invited by " + mConnectedDeviceName + ".");
                            builder.setPositiveButton("Accept duel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting sets the flag before sending, so the response
                                    // carries true and the opponent starts its own round.
                                    myInviteStatus = true;
                                    FragPlayMultiplayer.sendMessage(Constants.MESSAGE_RESPONSE_INVITE);
                                    startGame();

                                }
                            });
                            builder.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The refusal is sent as false, and the inviter then shows the
                                    // refused dialog.
                                    myInviteStatus = false;
                                    FragPlayMultiplayer.sendMessage(Constants.MESSAGE_RESPONSE_INVITE);
                                }
                            });
                            builder.show();
                        }
                    } else {
                        // Our invite is answered: the next invite that comes is the opponent's
                        myInviteStatus = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("The opponent refused the duel.");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                    break;
                // Device name received
                case Constants.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(Constants.DEVICE_NAME);
                    // Once connected, our own setup goes out, so the opponent can show our hilt,
                    // saber and background.
                    setStatus(getString(R.string.title_connected_to, mConnectedDeviceName));
                    FragPlayMultiplayer.sendMessage(Constants.MESSAGE_USER_SETUP);
                    break;
                // Toast message
                case Constants.MESSAGE_TOAST:
                    setStatus(msg.getData().getString(Constants.TOAST));
                    break;
                // Opponent score received
                case Constants.MESSAGE_SCORE:
                    // If the opponent's score arrives while our round is still running, our round
                    // is ended first, so our score goes out too. Once the round has ended, our
                    // score is already out: each side sends it once per round.
                    if (isPlaying)
                        stopGame();
                    // Our score is read for the popup before it is reset. Both sides send their
                    // score once per round, so each side shows the popup once on receiving the
                    // other's score.
                    displayScore(msg.getData().getInt(Constants.SCORE));
                    break;
                // Opponent user setup received
                case Constants.MESSAGE_USER_SETUP:
                    String hilt = msg.getData().getString(Constants.OP_HILT);
                    String saber = msg.getData().getString(Constants.OP_SABER);
                    String background = msg.getData().getString(Constants.OP_BACKGROUND);
                    // The opponent's hilt, saber and background are passed as received. Any key
                    // missing from the message arrives as null.
                    saberMultiplayer.displayOpponent(hilt, saber, background);
                    break;
            }
        }
    };

    private void setStatus(String msg) {
        // Long toast used for connection status and service messages.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled picker leaves the connection unchanged.
                    connectDevice(data);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a chat session
                    setupChat();
                    try {
                        Intent serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                    } catch (NullPointerException ex) {
                        Log.d("Bluetooth Message", "[startIntent]" + ex.toString());
                    }
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    // Without Bluetooth the duel screen closes.
                    MainActivity.fragmentManager.popBackStack();
                }
        }
    }

    private void connectDevice(Intent data) {
        // Get the device MAC address
        String address = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mChatService.connect(device);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the scan and discoverable entries. onOptionsItemSelected handles them.
        inflater.inflate(R.menu.bluetooth_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serverIntent;
        switch (item.getItemId()) {
            case R.id.secure_connect_scan:
                // Launch the DeviceListActivity to see devices and do scan
                serverIntent = new Intent(getActivity(), DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                return true;
            case R.id.discoverable:
                // Ensure this device is discoverable by others
                ensureDiscoverable();
                return true;
        }
        // Other items are not handled here, so other handlers can take them.
        return false;
    }

    public static void disconnectDevice() {
        // Static so callers without an instance can drop the connection. It needs a service
        // created by setupChat.
        mChatService.stop();
    }

    public static void sendInvite() {
        // As the duel button does: the reply true then starts the game
        myInviteStatus = true;
        // Unlike the duel button, no waiting dialog is shown here.
        sendMessage(Constants.MESSAGE_INVITE);
    }

    // Loading screen
    public void loadingDialog(boolean state) {
        // True shows an indeterminate, non-dismissible wait. False closes any dialog and nulls the
        // field, so a second close does nothing.
        if (state)
            dialog = ProgressDialog.show(activity, "", "Waiting opponent...", true);
        else if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    // Popup with score results
    private void displayScore(int scoreOpponent) {
        PopupScoreMultiplayer dFragment = new PopupScoreMultiplayer();
        Bundle arguments = new Bundle();
        // Our score is copied into the arguments before the reset below clears it.
        arguments.putInt("scoreMe", ButtonsEvents.getScore());
        arguments.putInt("scoreOpponent", scoreOpponent);
        dFragment.setArguments(arguments);
        ButtonsEvents.resetScore();
        dFragment.show(MainActivity.fragmentManager, "Popup Score");
    }

    private void startGame() {
        // The 30-second round timer is built now but started only when the 3-second countdown
        // ends. If a duel is accepted at time 0, scoring runs from 3 s to 33 s, unless the
        // opponent's score arrives first and ends the round early.
        final CountDownTimer stopGameCountDown = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Skipped if an opponent's score already ended the round.
                if (isPlaying)
                    stopGame();
            }
        };
        // Start the game after a 3 second countdown
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // The round starts 3 seconds after the duel is accepted, from a score of 0.
                ButtonsEvents.resetScore();
                isPlaying = true;
                stopGameCountDown.start();
                // Clearing the flag means the next true invite message is treated as the opponent
                // inviting.
                myInviteStatus = false;
            }
        }.start();
    }

    private void stopGame() {
        // Cleared before sending, so swings no longer score once our score has gone out.
        isPlaying = false;
        sendMessage(Constants.MESSAGE_SCORE);
    }

    //
    // Section for sensor detection
    //
    private SensorManager mSensorManager;
    /**
     * High-pass filtered change in acceleration magnitude. It decays by a factor of 0.9 per event
     * and rises with each jump in magnitude.
     */
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent se) {
            mAccelLast = mAccelCurrent;
            // Magnitude of the three axes, so the direction of the swing does not matter.
            mAccelCurrent = (float) Math.sqrt(se.values[0] * se.values[0] + se.values[1] * se.values[1] + se.values[2] * se.values[2]);
            // For example, starting at 0 with a last magnitude of 9.81 and a current one of 21.81,
            // mAccel becomes 12, which is level 3. At rest, repeated equal readings shrink it by
            // 10% per event.
            mAccel = mAccel * 0.9f + (mAccelCurrent - mAccelLast);
            int level = swingLevel(mAccel);
            if (level >= 0) {
                // A swing plays its sound even outside a round, but it scores level+1 points (1 to
                // 4) only while isPlaying is true.
                playSound(level);
                if (isPlaying)
                    btnEvents.updateScore(level + 1);
            }
        }

        // Accuracy has changed
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Strength 0..3 of a swing from the acceleration apart from gravity, or -1 below the threshold.
     */
    static int swingLevel(float accel) {
        // Every 3 units adds a level, capped at 3. Below 3 gives -1; 3 to just under 6 gives 0; 6
        // to under 9 gives 1; 9 to under 12 gives 2; 12 and above gives 3. For example, 30 gives
        // min(3, 9) = 3.
        return accel < 3 ? -1 : Math.min(3, (int) (accel / 3) - 1);
    }

    //
    // Section for listener on raw saber
    //
    float last_x, last_y, last_z;
    float last_x_grade;
}
