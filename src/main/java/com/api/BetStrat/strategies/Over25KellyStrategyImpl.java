/*
 * Settles and sizes over-2.5-goals bets, staking a capped half-Kelly fraction of the strategy's
 * bankroll. computeMatchBalance settles a match from its full-time score, and computeStake reads
 * the balance and initial stake of the team's strategy. The graph methods turn settled balances
 * into a running daily profit curve, over all matches or over one calendar month.
 * strategySuccessRate gives the share of winning matches across the strategy's teams. getInstance
 * hands out one cached instance.
 */
package com.api.BetStrat.strategies;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.InternalServerErrorException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Over25KellyStrategyImpl implements StrategyInterface {

    private final static Logger LOGGER = LoggerFactory.getLogger(Over25KellyStrategyImpl.class);

    private MatchRepository matchRepository;
    private StrategyRepository strategyRepository;

    private MatchService matchService;
    private TeamRepository teamRepository;

    /**
     * Cached instance: the first getInstance call fills it, and later calls return it.
     */
    private static Over25KellyStrategyImpl single_instance = null;

    private Over25KellyStrategyImpl(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService) {
        this.matchRepository = matchRepository;
        this.strategyRepository = strategyRepository;
        this.teamRepository = teamRepository;
        this.matchService = matchService;
    }

    /**
     * Arguments passed on any call after the first are ignored, because the instance built on the
     * first call is returned.
     */
    public static Over25KellyStrategyImpl getInstance(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService)
    {
        if (single_instance == null)
            single_instance = new Over25KellyStrategyImpl(matchRepository, strategyRepository, teamRepository, matchService);

        return single_instance;
    }

    @Override
    public double computeMatchBalance(Match match)  {

        // Anything from the first "(" on is dropped before parsing, so "2:1 (1:0)" reads as home 2
        // and away 1.
        String ftRes = match.getFTresult().split("\\(")[0].trim();
        int homeFTResult = Integer.parseInt(ftRes.split(":")[0]);
        int awayFTResult = Integer.parseInt(ftRes.split(":")[1]);


        // Any total of three goals or more wins, whoever scored: a stake of 10 at odd 1.9 returns
        // 9, and "1:1" returns -10.
        if ((homeFTResult + awayFTResult) > 2) {
            return Utils.beautifyDoubleValue((match.getStake() * match.getOdd()) - match.getStake());
        }

        else{
            if(match.getFTresult().equals("-") ) {
                throw new InternalServerErrorException("Error calculating balance");
            }
            return Utils.beautifyDoubleValue(-match.getStake());
        }
    }

    @Override
    public double computeStake(Team team, Match newMatch) {
        // The bankroll comes from the team's strategy, not the team: its accumulated balance plus
        // its initial stake.
        double currentBalance = team.getStrategyId().getBalance() + team.getStrategyId().getInitialStake();
        double odd = newMatch.getOdd();

        // Half-Kelly with a fixed 55% win estimate, clamped to between 3% and 8% of the bankroll,
        // with at least 1 staked: with a bankroll of 200, odd 2.0 gives (0.55*1-0.45)/1*0.5 =
        // 0.05, so 10. Odd 1.5 gives -0.175, raised to 0.03, so 6. Odd 5.0 gives 0.219, capped to
        // 0.08, so 16. A bankroll of 20 at odd 1.5 gives 0.6, which is lifted to 1.
        double k = 0.5;// % of Kelly Criterion
        double p =  0.55; // Estimating 55% success rate
        double minStake = 0.03; // 3%
        double maxStake = 0.08; // 8%

        // Calculate the percentage of current balance to bet using Kelly Criterion
        double adjustedFraction = (p * (odd - 1) - (1 - p)) / (odd - 1) * k;

        // Apply constraints between 3% and 8%
        double finalFraction = Math.min(Math.max(adjustedFraction, minStake), maxStake);

        // Calculate the stake in currency
        return Math.max(1, Utils.beautifyDoubleValue(finalFraction * currentBalance));
    }

    @Override
    public Map<String, List> strategyGraphEvolution() {
        HashMap<String, List> graphicAxis = new HashMap<String, List>();

        List<Match> allMatches = matchService.getAllMatches(BetStratConstants.OVER_25_KELLY_ID);

        // Obtain individual dates
        List<Date> datesList = allMatches.stream().map(d -> d.getDate()).distinct().sorted()
                .collect(Collectors.toList());

        // Calculate the daily profit
        ArrayList<Double> profitByDay = new ArrayList<Double>();
        ArrayList<Double> cumulativeProfit = new ArrayList<Double>();
        // Each distinct date filters the full list again and sums the balances of that day's
        // matches.
        for (Date d : datesList) {
            List<Match> matchesAtThisDay = allMatches.stream().filter(m -> m.getDate().equals(d))
                    .collect(Collectors.toList());
            profitByDay.add(Utils.beautifyDoubleValue(matchesAtThisDay.stream().mapToDouble(b -> b.getBalance()).sum()));
        }

        // Generate the profit balance vector
        if(!profitByDay.isEmpty()) cumulativeProfit.add(profitByDay.get(0));
        // Each entry adds the day's profit to the previous running total: daily profits 5, -3, 8
        // become 5, 2, 10.
        for (int i = 1; i < profitByDay.size(); i++) {
            cumulativeProfit.add(Utils.beautifyDoubleValue(profitByDay.get(i) + cumulativeProfit.get(i - 1)));
        }

        // Convert dates to string format
        List<String> stringDates = datesList.stream().map(d -> {
            // A new SimpleDateFormat is built for each date, so the lambda shares no formatter.
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
            return format1.format(d);
        }).collect(Collectors.toList());

        // x holds yyyy-MM-dd strings and y the running profit, both in ascending date order and of
        // equal length.
        graphicAxis.put("x", stringDates);
        graphicAxis.put("y", cumulativeProfit);

        return graphicAxis;
    }

    @Override
    public Map<String, List> strategyGraphEvolutionBySeason(String month) {
        HashMap<String, List> graphicAxis = new HashMap<>();
        // The parameter is used as a month, not a season: it must be four digits, a dash and two
        // digits, or the call fails before any query.
        if (month == null || !month.matches("\\d{4}-\\d{2}")) {
            throw new IllegalArgumentException("Invalid month format. Expected 'yyyy-MM'.");
        }

        List<Match> allMatches = matchService.getAllMatches(BetStratConstants.OVER_25_KELLY_ID);

        // A match belongs to the month when its date, formatted as yyyy-MM, equals the argument as
        // a string; days are grouped by their yyyy-MM-dd string.
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Filter matches for the given month
        List<Match> matchesForMonth = allMatches.stream()
                .filter(m -> monthFormat.format(m.getDate()).equals(month))
                .collect(Collectors.toList());

        // Group matches by day
        Map<String, List<Match>> matchesByDay = matchesForMonth.stream()
                .collect(Collectors.groupingBy(m -> dayFormat.format(m.getDate()), TreeMap::new, Collectors.toList()));

        // The TreeMap iterates day keys in ascending string order, which for zero-padded
        // yyyy-MM-dd is date order, so days and profitByDay stay aligned.
        ArrayList<Double> profitByDay = new ArrayList<>();
        ArrayList<String> days = new ArrayList<>();

        // Calculate daily profit
        for (Map.Entry<String, List<Match>> entry : matchesByDay.entrySet()) {
            // Each key is one day of the month with at least one match; days with no matches get
            // no point.
            String day = entry.getKey();
            double dailyProfit = entry.getValue().stream().mapToDouble(Match::getBalance).sum();
            days.add(day);
            profitByDay.add(Utils.beautifyDoubleValue(dailyProfit));
        }

        // Ensure days are sorted in the correct order
        Collections.sort(days);

        // Generate cumulative profit
        ArrayList<Double> cumulativeProfit = new ArrayList<>();
        // Each entry adds the day's profit to the previous running total, so y ends at the month's
        // net profit.
        if(!profitByDay.isEmpty()) cumulativeProfit.add(profitByDay.get(0));
        for (int i = 1; i < profitByDay.size(); i++) {
            cumulativeProfit.add(Utils.beautifyDoubleValue(profitByDay.get(i) + cumulativeProfit.get(i - 1)));
        }

        // Populate graphic axis
        graphicAxis.put("x", days);
        // With no matches in the month, x and y are both empty.
        graphicAxis.put("y", cumulativeProfit);

        return graphicAxis;
    }


    @Override
    public double strategySuccessRate() {
        double successRate;
        Strategy strat = new Strategy();
        strat.setId(BetStratConstants.OVER_25_KELLY_ID);
        List<Team> allTeams = teamRepository.getTeamsByStrategy(strat);

        // Matches are gathered team by team through matchRepository, so the rate counts individual
        // bets rather than teams.
        List<Match> matchesByStrategy = allTeams.stream().flatMap(t -> matchRepository.getMatchesByTeam(t).stream()).collect(Collectors.toList());

        int numTotalMatches = matchesByStrategy.size();

        // Only a positive balance counts as a win; zero and negative balances are losses.
        int positiveBalanceMatches = matchesByStrategy.stream().filter(p -> p.getBalance() > 0).collect(Collectors.toList()).size();

        // The share of winning matches, as a percentage: 7 wins out of 10 matches gives 70.0.
        successRate = (double)positiveBalanceMatches / (double)numTotalMatches;
        return Utils.beautifyDoubleValue(successRate * 100.0);
    }
}
