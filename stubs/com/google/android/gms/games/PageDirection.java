// Stand-in for Play Games (not served): the direction in which loadMoreScores extends a buffer.
package com.google.android.gms.games;

public final class PageDirection {
    public static final int NEXT = 0;

    private PageDirection() {
    }
}
