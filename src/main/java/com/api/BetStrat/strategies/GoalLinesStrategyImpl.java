/*
 * Goal-lines betting rules on the 2.5 goals line: the stored result is a total goal count, and an
 * over or under bet wins by comparing that count with 2. Stakes and graphs reuse the static
 * calculations of StrategyInterface. Here the success rate pools the balances of all the
 * strategy's matches, not the teams' balances. A single lazily built instance keeps the
 * dependencies of the first getInstance call.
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

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GoalLinesStrategyImpl implements StrategyInterface {

    private MatchRepository matchRepository;
    private StrategyRepository strategyRepository;

    private MatchService matchService;
    private TeamRepository teamRepository;

    private static GoalLinesStrategyImpl single_instance = null;

    private GoalLinesStrategyImpl(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService) {
        this.matchRepository = matchRepository;
        this.strategyRepository = strategyRepository;
        this.teamRepository = teamRepository;
        this.matchService = matchService;
    }

    public static GoalLinesStrategyImpl getInstance(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService)
    {
        // The arguments are used only while no instance exists; later calls return the first
        // instance and ignore them.
        if (single_instance == null)
            single_instance = new GoalLinesStrategyImpl(matchRepository, strategyRepository, teamRepository, matchService);

        return single_instance;
    }

    @Override
    public double computeMatchBalance(Match match) {

        // A result of "-" aborts with a 500 instead of yielding a balance, and a null result
        // throws NullPointerException at this equals call.
        if(match.getFTresult().equals("-")) {
            throw new InternalServerErrorException("Error calculating balance");
        }
        // the 2.5 goals line
        int totalGoals = Integer.parseInt(match.getFTresult());
        // Example: bet type "OVER" with 3 goals wins, and "UNDER" with 2 goals wins. The check
        // uses case-sensitive contains, so a bet type containing neither word always loses.
        boolean won = (match.getBetType().contains("OVER") && totalGoals > 2)
                || (match.getBetType().contains("UNDER") && totalGoals <= 2);
        return StrategyInterface.betBalance(match, won);
    }

    // (initial stake + stakes lost since the last won bet) / (odd - 1)
    @Override
    public double computeStake(Team team, Match newMatch) {
        // Example of the formula above: initial stake 1, no stakes lost since the last win, and
        // odd 1.5 give 1 / 0.5 = 2.
        return StrategyInterface.recoveryStake(team, newMatch, matchService.getMatchesByTeam(team.getId()));
    }

    @Override
    public Map<String, List> strategyGraphEvolution() {
        return StrategyInterface.profitEvolution(matchService.getAllMatches(BetStratConstants.GOAL_LINES_STRAT_ID));
    }

    @Override
    public Map<String, List> strategyGraphEvolutionBySeason(String season) {
        // equals is called on the argument, so matches with a null season are left out; the
        // comparison is exact and case-sensitive.
        List<Match> matchesBySeason = matchService.getAllMatches(BetStratConstants.GOAL_LINES_STRAT_ID).stream()
                .filter(s -> season.equals(s.getSeason())).collect(Collectors.toList());
        return StrategyInterface.profitEvolution(matchesBySeason);
    }

    @Override
    public double strategySuccessRate() {
        Strategy strat = new Strategy();
        strat.setId(BetStratConstants.GOAL_LINES_STRAT_ID);
        // share of won bets of the strategy's teams
        List<Double> matchesBalances = teamRepository.getTeamsByStrategy(strat).stream()
                .flatMap(team -> matchRepository.getMatchesByTeam(team).stream()).map(Match::getBalance).collect(Collectors.toList());
        return StrategyInterface.successRate(matchesBalances);
    }
}
