// Stand-in for Play Games (not served): the answer to a submission, a result for each of the three
// time spans (daily, weekly, all time: 0, 1 and 2). All of this stand-in's scores are from today,
// so the spans agree.
package com.google.android.gms.games.leaderboard;

public class ScoreSubmissionData {
    private static final int SPANS = 3;

    public static final class Result {
        public final long rawScore;
        public final boolean newBest;

        Result(long rawScore, boolean newBest) {
            this.rawScore = rawScore;
            this.newBest = newBest;
        }
    }

    private final String leaderboardId;
    private final Result result;

    public ScoreSubmissionData(String leaderboardId, long keptScore, boolean newBest) {
        this.leaderboardId = leaderboardId;
        this.result = new Result(keptScore, newBest);
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public Result getScoreResult(int timeSpan) {
        return timeSpan >= 0 && timeSpan < SPANS ? result : null;
    }
}
