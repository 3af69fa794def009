/*
 * Static helpers that round money to two decimals and turn a "home:away" score into a 1X2 sign, a
 * goal total or a signed goal difference.
 */
package com.api.BetStrat.util;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.entity.Match;

public class Utils {

    /**
     * Rounds money and percentages to two decimals.
     */
    public static double beautifyDoubleValue(double value) {
        // Example: 7.8333 becomes 783.33, rounds to 783 and gives 7.83. Halves round upward, so
        // -0.125 gives -0.12.
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * "2:1" -> "1", "1:1" -> "X", "0:2" -> "2"
     */
    public static String convertFTResultTo1x2(String ftResult) {
        // The score must be exactly "home:away". A result of "-" or a trailing half-time score
        // such as "3:1 (1:1)" makes parseInt throw a NumberFormatException.
        int homeGoals = Integer.parseInt(ftResult.split(":")[0]);
        int awayGoals = Integer.parseInt(ftResult.split(":")[1]);

        if (homeGoals > awayGoals) {
            return BetStratConstants.HOME_WIN_FT_RESULT;
        } else if (homeGoals < awayGoals) {
            return BetStratConstants.AWAY_WIN_FT_RESULT;
        }
        return BetStratConstants.DRAW_FT_RESULT;
    }

    /**
     * "2:1" -> "3"
     */
    public static String convertFTResultToTotalGoals(String ftResult) {
        int homeGoals = Integer.parseInt(ftResult.split(":")[0]);
        int awayGoals = Integer.parseInt(ftResult.split(":")[1]);
        return String.valueOf(homeGoals + awayGoals);
    }

    /**
     * Goal difference seen from the match's own team: "+1", "0", "-2"
     */
    public static String convertFTResultToGoalDifference(Match match, String ftResult) {
        int homeGoals = Integer.parseInt(ftResult.split(":")[0]);
        int awayGoals = Integer.parseInt(ftResult.split(":")[1]);

        int goalDifference = homeGoals - awayGoals;
        // The sign is flipped when the match's team is the away side. Example: "1:3" from the away
        // team gives -2, flipped to "+2", and a draw gives "0".
        if (match.getTeamId().getName().equals(match.getAwayTeam())) {
            goalDifference = -goalDifference;
        }
        return goalDifference > 0 ? "+" + goalDifference : String.valueOf(goalDifference);
    }
}
