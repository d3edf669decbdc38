package cyneria.io.lightsaber3d.Play;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cyneria.io.lightsaber3d.R;

/**
 * Single-player play screen: the Unity saber with swing sounds and the score. Its Bluetooth twin
 * is FragPlayMultiplayer.
 */
public class FragPlay extends Fragment {

    public static ButtonsEvents btnEvents;
    View view;
    ViewGroup group;
    SaberSetup Saber;

    // Variables for saber sound effect, as in FragPlayMultiplayer
    MediaPlayer[] mpSaberEffect;
    int playerMultiply = 2;

    private SensorManager mSensorManager;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent = SensorManager.GRAVITY_EARTH; // current acceleration including gravity
    private float mAccelLast = SensorManager.GRAVITY_EARTH; // last acceleration including gravity

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_play, container, false);
        group = container;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        btnEvents = new ButtonsEvents(view, getContext(), group, this);
        Saber = new SaberSetup(view, getContext(), false);
        Saber.changeState(true);
        initSaberSoundsEffect();
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    }

    public void initSaberSoundsEffect() {
        // The players of the sounds chosen before are freed
        if (mpSaberEffect != null)
            FragPlayMultiplayer.release(mpSaberEffect);
        mpSaberEffect = FragPlayMultiplayer.loadSaberSoundsEffect(getContext(), playerMultiply);
    }

    @Override
    public void onResume() {
        super.onResume();
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        if (Saber.getState())
            Saber.playHum();
    }

    @Override
    public void onPause() {
        mSensorManager.unregisterListener(mSensorListener);
        // No hum while the screen is away: the app is paused or the Bluetooth duel took its place
        Saber.stopHum();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The screen's sound players go with its view; a view made again makes its own
        FragPlayMultiplayer.release(btnEvents.mpMagic);
        FragPlayMultiplayer.release(btnEvents.mpMenu);
        FragPlayMultiplayer.release(mpSaberEffect);
        FragPlayMultiplayer.release(Saber.mpSaberOn, Saber.mpSaberOff);
        super.onDestroyView();
    }

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent se) {
            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(se.values[0] * se.values[0] + se.values[1] * se.values[1] + se.values[2] * se.values[2]);
            mAccel = mAccel * 0.9f + (mAccelCurrent - mAccelLast);
            int level = FragPlayMultiplayer.swingLevel(mAccel);
            if (level >= 0) {
                FragPlayMultiplayer.playSound(mpSaberEffect, playerMultiply, level);
                btnEvents.updateScore(level + 1);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
