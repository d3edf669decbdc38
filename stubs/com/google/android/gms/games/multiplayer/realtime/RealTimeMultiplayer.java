// Stand-in for Play Games services' real-time multiplayer (no room fills by itself).
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class RealTimeMultiplayer {

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private int lastToken;

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        Intent intent = new Intent("com.google.android.gms.games.SELECT_OPPONENTS");
        intent.putExtra("min_players", minPlayers);
        intent.putExtra("max_players", maxPlayers);
        return intent;
    }

    // Nothing is called back; a test plays the service's part itself. As the service, it needs
    // a connected client.
    public void create(GoogleApiClient client, RoomConfig config) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Log.i("Games", "create room");
    }

    public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
        Log.i("Games", "leave " + roomId);
        listener.onLeftRoom(0, roomId);
    }

    // Tests read the log line to see what was sent.
    public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback,
            byte[] messageData, String roomId, String recipientParticipantId) {
        Log.i("Games", "reliable " + recipientParticipantId + " " + new String(messageData));
        int token = nextToken();
        if (callback != null) {
            callback.onRealTimeMessageSent(0, token, recipientParticipantId);
        }
        return token;
    }

    public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId,
            String recipientParticipantId) {
        Log.i("Games", "unreliable " + recipientParticipantId + " " + new String(messageData));
        return nextToken();
    }

    private synchronized int nextToken() {
        lastToken++;
        return lastToken;
    }
}
