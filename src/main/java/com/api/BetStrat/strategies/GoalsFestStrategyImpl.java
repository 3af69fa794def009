/*
 * Settles and sizes bets that win only when both sides score and the full-time total is three
 * goals or more, and reports profit curves and the share of profitable teams. computeMatchBalance
 * turns a stored "home:away" result into a profit or loss. computeStake reads those stored
 * balances back, newest first, to size the next bet so a win recovers the losses since the last
 * win. Both graph methods sum match balances per distinct date and then build a running total;
 * getInstance hands out one cached instance.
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
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoalsFestStrategyImpl implements StrategyInterface {

    private final static Logger LOGGER = LoggerFactory.getLogger(GoalsFestStrategyImpl.class);

    private MatchRepository matchRepository;
    private StrategyRepository strategyRepository;

    private MatchService matchService;
    private TeamRepository teamRepository;

    /**
     * Cached instance: the first getInstance call fills it, and later calls return it.
     */
    private static GoalsFestStrategyImpl single_instance = null;

    private GoalsFestStrategyImpl(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService) {
        this.matchRepository = matchRepository;
        this.strategyRepository = strategyRepository;
        this.teamRepository = teamRepository;
        this.matchService = matchService;
    }

    /**
     * Arguments passed on any call after the first are ignored, because the instance built on the
     * first call is returned.
     */
    public static GoalsFestStrategyImpl getInstance(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService)
    {
        if (single_instance == null)
            single_instance = new GoalsFestStrategyImpl(matchRepository, strategyRepository, teamRepository, matchService);

        return single_instance;
    }

    @Override
    public double computeMatchBalance(Match match) {

        // The result is read as "home:away"; for "2:1", homeGoals is 2 and awayGoals is 1.
        int homeGoals = Integer.parseInt(match.getFTresult().split(":")[0]);
        int awayGoals = Integer.parseInt(match.getFTresult().split(":")[1]);

        // Both sides must score and the total must exceed two: a stake of 10 at odd 1.8 on "2:1"
        // gives 10*1.8-10 = 8, while "1:1" or "3:0" gives -10.
        if(awayGoals > 0 && homeGoals > 0 && (homeGoals + awayGoals) > 2){
            return Utils.beautifyDoubleValue(match.getStake() * match.getOdd() - match.getStake());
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

        // The team's initial stake is the profit each recovery cycle aims to make.
        double targetProfit = team.getInitialStake();

        List<Match> matchesByTeam = matchService.getMatchesByTeam(team.getId());

        // Sorting by ascending date and then reversing puts the newest match first, so the loop
        // walks back from the latest bet.
        Collections.sort(matchesByTeam, new SortByDate());
        Collections.reverse(matchesByTeam);

        double prevExpenses = 0;

        // With no history there is nothing to recover: a target of 10 at odd 2.0 gives 10/(2.0-1)
        // = 10.
        if(matchesByTeam.size() == 0) {
            return Utils.beautifyDoubleValue(targetProfit / (newMatch.getOdd() - 1));
        }

        // Accumulate the stakes lost since the last winning bet
        for(Match match : matchesByTeam) {
            // A zero balance is not a win here, so its stake is added to the losses to recover.
            boolean lastBetWon = match.getBalance() > 0;

            if(!lastBetWon) {
                prevExpenses += match.getStake();
            } else if(lastBetWon) {
                break;
            }
        }

        // Stake whose win at this odd covers the target plus every stake lost since the last win:
        // target 10, losses 10 and 5, odd 2.5 gives (10+15)/1.5 = 16.67 before
        // Utils.beautifyDoubleValue.
        return Utils.beautifyDoubleValue((targetProfit + prevExpenses) / (newMatch.getOdd() - 1));
    }
    /**
     * Orders matches by ascending date; computeStake reverses the sorted list to get newest first.
     */
    static class SortByDate implements Comparator<Match> {
        @Override
        public int compare(Match a, Match b) {
            return a.getDate().compareTo(b.getDate());
        }
    }

    @Override
    public Map<String, List> strategyGraphEvolution() {
        HashMap<String, List> graphicAxis = new HashMap<String, List>();

        List<Match> allMatches = matchService.getAllMatches(BetStratConstants.GOALS_FEST_STRAT_ID);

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
            // A new SimpleDateFormat is built for each date, so the lambda shares no formatter,
            // whose state is mutable.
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
    public Map<String, List> strategyGraphEvolutionBySeason(String season) {
        HashMap<String, List> graphicAxis = new HashMap<String, List>();

        List<Match> allMatches = matchService.getAllMatches(BetStratConstants.GOALS_FEST_STRAT_ID);
        // Only matches whose season equals the argument exactly are kept; a season with no matches
        // yields empty x and y lists.
        List<Match> matchesBySeason = allMatches.stream().filter(s -> s.getSeason().equals(season))
                .collect(Collectors.toList());

        // Obtain individual dates
        List<Date> datesList = matchesBySeason.stream().map(d -> d.getDate()).distinct().sorted()
                .collect(Collectors.toList());

        // Calculate the daily profit
        ArrayList<Double> profitByDay = new ArrayList<Double>();
        ArrayList<Double> cumulativeProfit = new ArrayList<Double>();
        for (Date d : datesList) {
            List<Match> matchesAtThisDay = matchesBySeason.stream().filter(m -> m.getDate().equals(d))
                    .collect(Collectors.toList());
            profitByDay.add(Utils.beautifyDoubleValue(matchesAtThisDay.stream().mapToDouble(b -> b.getBalance()).sum()));
        }

        // Generate the profit balance vector
        if(!profitByDay.isEmpty()) cumulativeProfit.add(profitByDay.get(0));
        for (int i = 1; i < profitByDay.size(); i++) {
            cumulativeProfit.add(Utils.beautifyDoubleValue(profitByDay.get(i) + cumulativeProfit.get(i - 1)));
        }

        // Convert dates to string format
        List<String> stringDates = datesList.stream().map(d -> {
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
            return format1.format(d);
        }).collect(Collectors.toList());

        graphicAxis.put("x", stringDates);
        graphicAxis.put("y", cumulativeProfit);

        return graphicAxis;
    }

    @Override
    public double strategySuccessRate() {
        double successRate;
        // A Strategy holding only the id serves as the lookup key for the team query.
        Strategy strat = new Strategy();
        strat.setId(BetStratConstants.GOALS_FEST_STRAT_ID);
        List<Team> allTeams = teamRepository.getTeamsByStrategy(strat);

        int numTotalTeams = allTeams.size();

        // Teams with a zero or negative balance count as unsuccessful.
        int positiveBalanceTeams = allTeams.stream().filter(p -> p.getBalance() > 0).collect(Collectors.toList()).size();

        // The share of teams in profit, as a percentage: 3 of 4 teams gives 75.0.
        successRate = (double)positiveBalanceTeams / (double)numTotalTeams;
        return Utils.beautifyDoubleValue(successRate * 100.0);

    }
}
