package com.api.BetStrat.strategies;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each strategy implements this contract; the static helpers below hold the balance, stake and
 * graph rules they share.
 */
public interface StrategyInterface {

    double computeMatchBalance(Match match);

    double computeStake(Team team, Match newMatch);

    Map<String, List> strategyGraphEvolution();

    Map<String, List> strategyGraphEvolutionBySeason(String season);

    double strategySuccessRate();

    /**
     * A won bet gives stake * odd - stake, a lost one -stake.
     */
    static double betBalance(Match match, boolean won) {
        if (won) {
            // Stake 2 at odd 2.5 gives 2 * 2.5 - 2 = 3.0 when won and -2.0 when lost.
            return Utils.beautifyDoubleValue(match.getStake() * match.getOdd() - match.getStake());
        }
        return Utils.beautifyDoubleValue(-match.getStake());
    }

    /**
     * The stakes of the team's bets since its last won bet, most recent first.
     */
    static List<Double> stakesLostSinceLastWin(List<Match> matchesByTeam) {
        List<Match> sortedMatches = new ArrayList<>(matchesByTeam);
        // Newest first so the loop stops at the latest win. A match without a date makes the
        // comparator throw.
        sortedMatches.sort(Comparator.comparing(Match::getDate).reversed());

        List<Double> lostStakes = new ArrayList<>();
        for (Match match : sortedMatches) {
            // Only a positive balance ends the run; a zero or negative balance adds its stake.
            if (match.getBalance() > 0) {
                break;
            }
            lostStakes.add(match.getStake());
        }
        return lostStakes;
    }

    /**
     * Recovers the losing run: (initial stake + stakes lost since the last won bet) / (odd - 1).
     */
    static double recoveryStake(Team team, Match newMatch, List<Match> matchesByTeam) {
        double prevExpenses = stakesLostSinceLastWin(matchesByTeam).stream().mapToDouble(Double::doubleValue).sum();
        // The odd must be above 1; at odd 1 the division gives infinity. Example: lost stakes 1
        // and 1, initial 1, odd 2 gives (1 + 2) / 1 = 3.
        return Utils.beautifyDoubleValue((team.getInitialStake() + prevExpenses) / (newMatch.getOdd() - 1));
    }

    /**
     * Share of positive balances, in %.
     */
    static double successRate(List<Double> balances) {
        long positiveBalances = balances.stream().filter(balance -> balance > 0).count();
        // With no balances this is 0 / 0 = NaN, which Math.round turns into 0.0.
        return Utils.beautifyDoubleValue((double) positiveBalances / (double) balances.size() * 100.0);
    }

    /**
     * Cumulative profit by day: "x" the days (yyyy-MM-dd), "y" the profit up to each day.
     */
    static Map<String, List> profitEvolution(List<Match> matches) {
        // SimpleDateFormat holds mutable state, so each call builds its own.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        // yyyy-MM-dd keys sort in date order, so the TreeMap keeps the x axis chronological. Bets
        // on the same day are summed.
        TreeMap<String, Double> profitByDay = new TreeMap<>();
        for (Match match : matches) {
            profitByDay.merge(dayFormat.format(match.getDate()), match.getBalance(), Double::sum);
        }

        ArrayList<Double> cumulativeProfit = new ArrayList<>();
        double profit = 0;
        for (double dailyProfit : profitByDay.values()) {
            // Day 1 at +1.0 and day 2 at -0.5 give y = [1.0, 0.5].
            profit = Utils.beautifyDoubleValue(profit + Utils.beautifyDoubleValue(dailyProfit));
            cumulativeProfit.add(profit);
        }

        HashMap<String, List> graphicAxis = new HashMap<>();
        graphicAxis.put("x", new ArrayList<>(profitByDay.keySet()));
        graphicAxis.put("y", cumulativeProfit);
        return graphicAxis;
    }
}
