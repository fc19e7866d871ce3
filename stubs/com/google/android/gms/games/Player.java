// Stand-in for Play Games (not served): a player.
package com.google.android.gms.games;

public class Player {
    private final String playerId;
    final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }
}
