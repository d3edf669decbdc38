// Stand-in for Play Games services' room configuration (no room ever fills by itself here).
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public final class RoomConfig {

    public static Bundle createAutoMatchCriteria(int minOpponents, int maxOpponents, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_opponents", minOpponents);
        criteria.putInt("max_opponents", maxOpponents);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    /**
     * builder() and every setter drop their arguments, so the built config holds nothing, unlike
     * Play Games services' RoomConfig.
     */
    public static Builder builder(RoomUpdateListener listener) {
        return new Builder();
    }

    public static final class Builder {

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            return this;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig();
        }
    }
}
