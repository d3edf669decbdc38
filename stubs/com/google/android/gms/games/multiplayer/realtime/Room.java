// Stand-in for Play Games services' real-time room.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room {

    private final String roomId;
    private final ArrayList<Participant> participants;

    public Room(String roomId, ArrayList<Participant> participants) {
        this.roomId = roomId;
        this.participants = participants == null
                ? new ArrayList<Participant>() : new ArrayList<Participant>(participants);
    }

    public String getRoomId() {
        return roomId;
    }

    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    // The participant whose player has this id, else null.
    public String getParticipantId(String playerId) {
        if (playerId == null) {
            return null;
        }
        for (Participant p : participants) {
            Player player = p.getPlayer();
            if (player != null && playerId.equals(player.getPlayerId())) {
                return p.getParticipantId();
            }
        }
        return null;
    }
}
