/*
 * Settles, sizes and charts bets for the goals-fest Kelly strategy, where a bet wins only if both
 * teams score and the match has at least three goals. computeMatchBalance settles a finished match
 * from its full-time score, and computeStake sizes the next bet as a clamped half-Kelly fraction
 * of the strategy balance. The remaining methods turn stored match balances into cumulative profit
 * series and a win percentage. A single lazily created instance keeps the collaborators from the
 * first getInstance call.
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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoalsFestKellyStrategyImpl implements StrategyInterface{

    private static final Logger LOGGER = LoggerFactory.getLogger(GoalsFestKellyStrategyImpl.class);

    private MatchRepository matchRepository;
    private StrategyRepository strategyRepository;
    private MatchService matchService;

    private TeamRepository teamRepository;

    private static GoalsFestKellyStrategyImpl single_instance = null;

    private GoalsFestKellyStrategyImpl(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService) {
        this.matchRepository = matchRepository;
        this.strategyRepository = strategyRepository;
        this.teamRepository = teamRepository;
        this.matchService = matchService;
    }
    /**
     * The arguments are used only when the instance is first created.
     */
    public static GoalsFestKellyStrategyImpl getInstance(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService) {
        if (single_instance == null)
            single_instance = new GoalsFestKellyStrategyImpl(matchRepository, strategyRepository, teamRepository, matchService);

        return single_instance;
    }

    @Override
    public double computeMatchBalance(Match match){

        // FTresult here is a plain 'home:away' score such as '2:1'.
        int homeGoals = Integer.parseInt(match.getFTresult().split(":")[0]);
        int awayGoals = Integer.parseInt(match.getFTresult().split(":")[1]);

        // '2:1' wins, while '1:1' (only two goals) and '3:0' (one side scoreless) lose. A win pays
        // stake times odd minus stake, so 10 at 2.2 gives 12.0.
        if(awayGoals > 0 && homeGoals > 0 && ((homeGoals + awayGoals) > 2)){
            return Utils.beautifyDoubleValue((match.getStake() * match.getOdd()) - match.getStake());
        }else if(match.getFTresult().equals("-")){
            throw new InternalServerErrorException("Error calculating balance");
        }else{
            return Utils.beautifyDoubleValue(-match.getStake());
        }
    }

    //stake = (p * (b + 1) - 1)/b * k
    @Override
    public double computeStake(Team team, Match newMatch){
        // Funds are the strategy balance alone, without its initial stake, so a balance of 0 gives
        // a stake of 0.
        double currentBalance = team.getStrategyId().getBalance();
        double odd = newMatch.getOdd();
        double k = 0.5;
        double p = 0.55;
        double minStake = 0.05;
        double maxStake = 0.12;

        // With b = odd - 1, odd 3.0 gives (0.55*2 - 0.45) / 2 * 0.5 = 0.1625, which is capped at
        // 0.12, so a balance of 200 yields 24.0. Odd 1.5 gives -0.175, which is raised to the 0.05
        // floor.
        double adjustedFraction = (((p * (odd - 1)) - (1 - p)) / (odd - 1)) * k;
        double finalFraction = Math.min(Math.max(adjustedFraction, minStake), maxStake);

        return Utils.beautifyDoubleValue(finalFraction * currentBalance);
    }

    @Override
    public Map<String,List> strategyGraphEvolution(){
        HashMap<String, List> graphicAxis = new HashMap<>();
        List<Match> allMatches = matchService.getAllMatches(BetStratConstants.GOALS_FEST_KELLY_ID);
        // Each distinct Date timestamp, in ascending order, becomes one x value.
        List<Date> datesList = allMatches.stream().map(d -> d.getDate()).distinct().sorted().collect(Collectors.toList());

        ArrayList<Double> profitByDay = new ArrayList<>();
        ArrayList<Double> cumulativeProfit = new ArrayList<>();

        for (Date d : datesList) {
            List<Match> matchesAtThisDay = allMatches.stream().filter(m -> m.getDate().equals(d)).collect(Collectors.toList());
            profitByDay.add(Utils.beautifyDoubleValue(matchesAtThisDay.stream().mapToDouble(b -> b.getBalance()).sum()));
        }

        if(!profitByDay.isEmpty()) cumulativeProfit.add(profitByDay.get(0));

        // Each point adds the day's profit to the previous total, so daily profits of 5, -3 and 2
        // give 5, 2 and 4.
        for (int i = 1; i < profitByDay.size(); i++) {
            cumulativeProfit.add(Utils.beautifyDoubleValue(profitByDay.get(i) + cumulativeProfit.get(i-1)));
        }

        List<String> stringDates = datesList.stream().map(d -> {
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
            return format1.format(d);
        }).collect(Collectors.toList());

        graphicAxis.put("x",stringDates);
        graphicAxis.put("y",cumulativeProfit);

        return graphicAxis;
    }

    @Override
    public Map<String,List> strategyGraphEvolutionBySeason(String month){
        HashMap<String, List> graphicAxis = new HashMap<>();

        if (month == null || !month.matches("\\d{4}-\\d{2}")) {
            throw new IllegalArgumentException("Invalid month format. Expected 'yyyy-MM'.");
        }

        List<Match> allMatches = matchService.getAllMatches(BetStratConstants.GOALS_FEST_KELLY_ID);

        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

        // A match is kept when its date, formatted as yyyy-MM in the default time zone, equals the
        // argument.
        List<Match> matchesForMonth = allMatches.stream()
                .filter(m -> monthFormat.format(m.getDate()).equals(month))
                .collect(Collectors.toList());

        Map<String, List<Match>> matchesByDay = matchesForMonth.stream()
                .collect(Collectors.groupingBy(m -> dayFormat.format(m.getDate())));

        ArrayList<Double> profitByDay = new ArrayList<>();
        ArrayList<String> days = new ArrayList<>();

        // The grouping map has no guaranteed order, so days and profitByDay come out unordered but
        // stay index-aligned with each other.
        for (Map.Entry<String, List<Match>> entry : matchesByDay.entrySet()) {
            String day = entry.getKey();

            double dailyProfit = entry.getValue().stream()
                    .mapToDouble(Match::getBalance)
                    .sum();

            days.add(day);
            profitByDay.add(Utils.beautifyDoubleValue(dailyProfit));
        }

        List<String> sortedDays = new ArrayList<>(days);
        Collections.sort(sortedDays);

        // Create a matching sorted list of cumulative profits
        List<Double> sortedProfits = new ArrayList<>();
        // Re-orders by sorted day text, which is calendar order for yyyy-MM-dd. Each day's profit
        // is looked up by its position in days and added to the last running total. Days are
        // unique map keys, so indexOf finds the right entry.
        for (String day : sortedDays) {
            int index = days.indexOf(day);
            sortedProfits.add(Utils.beautifyDoubleValue(profitByDay.get(index) + (sortedProfits.isEmpty() ? 0 : sortedProfits.get(sortedProfits.size() - 1))));
        }

        graphicAxis.put("x",sortedDays);
        graphicAxis.put("y",sortedProfits);

        return graphicAxis;
    }

    @Override
    public double strategySuccessRate(){
        Strategy strat = new Strategy();
        strat.setId(BetStratConstants.GOALS_FEST_KELLY_ID);
        List<Team> allTeams = teamRepository.getTeamsByStrategy(strat);
        List<Match> matchesByStrategy = allTeams.stream().flatMap(t -> matchRepository.getMatchesByTeam(t).stream()).collect(Collectors.toList());
        int numTotalMatches = matchesByStrategy.size();
        // A match counts as a success only with a balance above 0.0. The result is a percentage,
        // so 3 successes out of 4 matches gives 75.0.
        int positiveBalanceMatches = matchesByStrategy.stream().filter(p -> p.getBalance() > 0.0).collect(Collectors.toList()).size();
        return Utils.beautifyDoubleValue((double) positiveBalanceMatches / (double) numTotalMatches * 100);
    }

}
