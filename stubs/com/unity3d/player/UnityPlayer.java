// Stand-in for the Unity engine's player view (the engine is not rebuilt here).
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
        // Plain dark fill marks where the engine would draw.
        setBackgroundColor(0xFF101018);
    }

    public void resume() {
        Log.i("Unity", "resume");
    }

    public void pause() {
        Log.i("Unity", "pause");
    }

    public void quit() {
        Log.i("Unity", "quit");
    }

    // Runs and tests read this log line to see what the app sent the engine.
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
