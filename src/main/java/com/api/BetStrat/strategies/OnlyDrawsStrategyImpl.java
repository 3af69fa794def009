/*
 * Runs the only-draws strategy: a bet wins when the full-time result is a draw, and stakes follow
 * the Fibonacci sequence through a losing run. getInstance creates one shared instance on first
 * use and keeps the services it was given then. computeMatchBalance settles a single bet through
 * StrategyInterface.betBalance. computeStake reads the team's stored matches to size the next bet.
 * The graph and success-rate methods load this strategy's matches or teams by its constant id and
 * pass them to the interface's shared helpers.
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

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OnlyDrawsStrategyImpl implements StrategyInterface {

    private MatchRepository matchRepository;
    private StrategyRepository strategyRepository;

    private MatchService matchService;
    private TeamRepository teamRepository;

    private static OnlyDrawsStrategyImpl single_instance = null;

    private OnlyDrawsStrategyImpl(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService) {
        this.matchRepository = matchRepository;
        this.strategyRepository = strategyRepository;
        this.teamRepository = teamRepository;
        this.matchService = matchService;
    }

    /**
     * The arguments count only on the first call; every later call returns that instance and
     * ignores what it is passed.
     */
    public static OnlyDrawsStrategyImpl getInstance(MatchRepository matchRepository, StrategyRepository strategyRepository, TeamRepository teamRepository, MatchService matchService)
    {
        if (single_instance == null)
            single_instance = new OnlyDrawsStrategyImpl(matchRepository, strategyRepository, teamRepository, matchService);

        return single_instance;
    }

    @Override
    public double computeMatchBalance(Match match) {

        // "-" marks a bet with no result yet, so there is nothing to settle. Example: stake 2 at
        // odd 2.5 gives 2 * 2.5 - 2 = 3.0 on a draw and -2.0 on any other result.
        if(match.getFTresult().equals("-")) {
            throw new InternalServerErrorException("Error calculating balance");
        }
        return StrategyInterface.betBalance(match, match.getFTresult().equals(BetStratConstants.DRAW_FT_RESULT));
    }

    // draw Fibonacci: initial stake x 1, 1, 2, 3, 5, ... by the bet's place in the losing run since the last won bet
    @Override
    public double computeStake(Team team, Match newMatch) {
        // Counts the team's matches back to its last one with a positive balance, so a match at
        // balance 0 lengthens the run.
        int lostBets = StrategyInterface.stakesLostSinceLastWin(matchService.getMatchesByTeam(team.getId())).size();

        int previous = 0;
        int fibonacci = 1;
        // The multiplier after 0, 1, 2, 3, 4 lost bets is 1, 1, 2, 3, 5, so an initial stake of 2
        // gives stakes 2, 2, 4, 6, 10 along a run.
        for (int i = 0; i < lostBets; i++) {
            int next = previous + fibonacci;
            previous = fibonacci;
            fibonacci = next;
        }
        return Utils.beautifyDoubleValue(team.getInitialStake() * fibonacci);
    }

    @Override
    public Map<String, List> strategyGraphEvolution() {
        return StrategyInterface.profitEvolution(matchService.getAllMatches(BetStratConstants.ONLY_DRAWS_STRAT_ID));
    }

    @Override
    public Map<String, List> strategyGraphEvolutionBySeason(String season) {
        // Matches without a season never match and are dropped, and an unknown season gives empty
        // x and y lists.
        List<Match> matchesBySeason = matchService.getAllMatches(BetStratConstants.ONLY_DRAWS_STRAT_ID).stream()
                .filter(s -> season.equals(s.getSeason())).collect(Collectors.toList());
        return StrategyInterface.profitEvolution(matchesBySeason);
    }

    @Override
    public double strategySuccessRate() {
        Strategy strat = new Strategy();
        strat.setId(BetStratConstants.ONLY_DRAWS_STRAT_ID);
        // share of the strategy's teams with a positive balance
        List<Double> teamsBalances = teamRepository.getTeamsByStrategy(strat).stream().map(Team::getBalance).collect(Collectors.toList());
        // With no teams this divides 0 by 0, and Math.round turns the resulting NaN into 0, so the
        // rate is 0.0.
        return StrategyInterface.successRate(teamsBalances);
    }
}
