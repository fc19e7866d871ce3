// Stand-in for Play Games (not served): the public collection, the only one this stand-in keeps.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
    public static final int COLLECTION_PUBLIC = 0;

    private LeaderboardVariant() {
    }
}
