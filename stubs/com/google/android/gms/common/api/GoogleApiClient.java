// Stand-in for Play services' API client (sign-in always succeeds here).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks cb) {
            callbacks.add(cb);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;
    private String playerId;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
    }

    /**
     * Connects at once and calls every onConnected before returning, where Play services connects
     * asynchronously and may fail; here it never fails.
     */
    public void connect() {
        connected = true;
        // The player id is made at the first sign-in and kept after.
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
        }
        for (ConnectionCallbacks cb : new ArrayList<ConnectionCallbacks>(callbacks)) {
            cb.onConnected(null);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    // For the Games stand-in; null before sign-in.
    public String getPlayerId() {
        return playerId;
    }
}
