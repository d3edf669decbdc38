// Stand-in for Play Games services' entry points.
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

    public static final Api API = new Api();
    public static final com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer RealTimeMultiplayer =
            new com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer();
    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();

    private Games() {
    }

    public static class Players {
        public String getCurrentPlayerId(GoogleApiClient client) {
            return client == null ? null : client.getPlayerId();
        }
    }

    public static class Achievements {
        public void unlock(GoogleApiClient client, String id) {
            // Only logs the id; unlike Play Games services, nothing is sent or recorded.
            Log.i("Games", "unlock " + id);
        }
    }
}
