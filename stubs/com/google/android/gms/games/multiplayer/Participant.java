// Stand-in for Play Games services' room participant.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public class Participant {

    public static final int STATUS_JOINED = 2;

    private final String participantId;
    private final String displayName;
    private final Player player;
    private final int status;

    public Participant(String participantId, String displayName, Player player, int status) {
        this.participantId = participantId;
        this.displayName = displayName;
        this.player = player;
        this.status = status;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDisplayName() {
        return displayName;
    }

    // May be null.
    public Player getPlayer() {
        return player;
    }

    public int getStatus() {
        return status;
    }
}
