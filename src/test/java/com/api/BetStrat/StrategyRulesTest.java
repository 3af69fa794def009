/*
 * Checks the strategies' betting rules. Each strategy's win and loss is tested on an unsaved
 * match, stake sizing on losing runs is tested through the API, and Kelly stakes are computed on
 * teams built in memory. The strategy objects are the shared instances from getInstance, given the
 * repositories and service of the running context.
 */
package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.InternalServerErrorException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.strategies.BttsOneHalfKellyStrategyImpl;
import com.api.BetStrat.strategies.DrawsHunterStrategyImpl;
import com.api.BetStrat.strategies.EuroHandicapStrategyImpl;
import com.api.BetStrat.strategies.GoalLinesStrategyImpl;
import com.api.BetStrat.strategies.GoalsFestKellyStrategyImpl;
import com.api.BetStrat.strategies.GoalsFestStrategyImpl;
import com.api.BetStrat.strategies.OnlyDrawsStrategyImpl;
import com.api.BetStrat.strategies.Over25KellyStrategyImpl;
import com.api.BetStrat.strategies.StrategyInterface;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class StrategyRulesTest extends BetStratTestSupport {

    @Autowired
    private MatchRepository matchRepository;

    @Autowired
    private StrategyRepository strategyRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private MatchService matchService;

    /** The balance of a bet of stake 2 at odd 2.5 on Benfica - Porto, seen from Benfica, with that result. */
    private static double balance(StrategyInterface strategy, String betType, String result) {
        Team benfica = new Team();
        benfica.setName("Benfica");
        Match match = new Match();
        match.setHomeTeam("Benfica");
        match.setAwayTeam("Porto");
        match.setTeamId(benfica);
        match.setStake(2);
        match.setOdd(2.5);
        match.setBetType(betType);
        match.setFTresult(result);
        return strategy.computeMatchBalance(match);
    }

    @Test
    void winsAndLosesEachStrategysBet() {
        // getInstance returns the one shared instance, so these arguments matter only if the
        // program has not created it yet.
        StrategyInterface onlyDraws = OnlyDrawsStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        assertEquals(3.0, balance(onlyDraws, null, "X"));
        assertEquals(-2.0, balance(onlyDraws, null, "1"));
        // A "-" result cannot be settled and throws.
        assertThrows(InternalServerErrorException.class, () -> balance(onlyDraws, null, "-"));

        StrategyInterface drawsHunter = DrawsHunterStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        assertEquals(3.0, balance(drawsHunter, null, "X"));
        assertEquals(-2.0, balance(drawsHunter, null, "2"));

        StrategyInterface euroHandicap = EuroHandicapStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        assertEquals(3.0, balance(euroHandicap, "MARGIN_WINS", "2:1"));
        assertEquals(3.0, balance(euroHandicap, "MARGIN_WINS", "3:1"));
        assertEquals(-2.0, balance(euroHandicap, "MARGIN_WINS", "3:0"));
        assertEquals(-2.0, balance(euroHandicap, "MARGIN_WINS", "1:2"));
        assertThrows(InternalServerErrorException.class, () -> balance(euroHandicap, "MARGIN_WINS", "-"));

        StrategyInterface goalLines = GoalLinesStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        // Goal-line bets take the goal total as the result: three goals win over 2.5 and lose
        // under 2.5, and two goals do the reverse.
        assertEquals(3.0, balance(goalLines, "OVER_25", "3"));
        assertEquals(-2.0, balance(goalLines, "OVER_25", "2"));
        assertEquals(3.0, balance(goalLines, "UNDER_25", "2"));
        assertEquals(-2.0, balance(goalLines, "UNDER_25", "3"));

        StrategyInterface goalsFest = GoalsFestStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        assertEquals(3.0, balance(goalsFest, "GOALS_FEST", "2:1"));
        assertEquals(-2.0, balance(goalsFest, "GOALS_FEST", "3:0"));

        StrategyInterface goalsFestKelly = GoalsFestKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        assertEquals(3.0, balance(goalsFestKelly, "GOALS_FEST", "1:2"));
        assertEquals(-2.0, balance(goalsFestKelly, "GOALS_FEST", "1:1"));

        StrategyInterface bttsOneHalf = BttsOneHalfKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        // Both teams score in the first half of "1:1 (1:1)", and both score in the second half of
        // "2:1 (0:0)", 2:1 after 0:0. "1:1 (1:0)" splits as 1:0 and then 0:1, so neither half
        // qualifies.
        assertEquals(3.0, balance(bttsOneHalf, "BTTS_ONE_HALF", "1:1 (1:1)"));
        assertEquals(3.0, balance(bttsOneHalf, "BTTS_ONE_HALF", "2:1 (0:0)"));
        assertEquals(-2.0, balance(bttsOneHalf, "BTTS_ONE_HALF", "1:1 (1:0)"));

        StrategyInterface over25 = Over25KellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        assertEquals(3.0, balance(over25, "OVER_25", "2:1"));
        assertEquals(-2.0, balance(over25, "OVER_25", "1:1"));
    }

    /**
     * Places a bet on the given day of the month, settles it with the result and reads back the
     * stake stored for it.
     */
    private double settledBetStake(int strategyId, String day, double odd, String result) {
        long id = insertBet(strategyId, day + "/11/2026", "Sporting", "Braga", odd, "DRAW", null).getLong("id");
        ok(HttpMethod.PUT, "/matches/" + id + "/result?ftResult=" + result, null);
        return matchRepository.findById(id).get().getStake();
    }

    @Test
    void recoversTheLosingRunAndStartsAgainAfterAWin() {
        long drawsHunterTeam = addTeam(3, "Sporting", WORLDFOOTBALL + "teams/sporting-cp/", true);
        assertEquals(1.0, settledBetStake(3, "01", 2.0, "1"));
        assertEquals(2.0, settledBetStake(3, "02", 2.0, "2"));
        assertEquals(2.0, settledBetStake(3, "03", 3.0, "X"));
        ok(HttpMethod.PUT, "/teams/" + drawsHunterTeam + "/admin?admin=true", null);
        assertEquals(1.0, settledBetStake(3, "04", 2.0, "1"));
    }

    @Test
    void followsFibonacciInTheLosingRunOfDraws() {
        long onlyDrawsTeam = addTeam(1, "Sporting", WORLDFOOTBALL + "teams/sporting-cp/", true);
        // An initial stake of 2 makes every Fibonacci step visible in the stakes.
        ok(HttpMethod.PUT, "/teams/" + onlyDrawsTeam + "/initial-stake?stake=2", null);
        double[] stakes = {2, 2, 4, 6, 10};
        for (int i = 0; i < stakes.length; i++) {
            // The first four bets lose on an away win, so the multipliers run 1, 1, 2, 3, and the
            // fifth bet, at 5 * 2 = 10, wins on a draw.
            assertEquals(stakes[i], settledBetStake(1, "0" + (i + 1), 3.0, i < 4 ? "2" : "X"));
        }
        // The win turned admin off, so the team is enabled again. Its last match has a positive
        // balance, so the next stake is 2 * 1 = 2.
        ok(HttpMethod.PUT, "/teams/" + onlyDrawsTeam + "/admin?admin=true", null);
        assertEquals(2.0, settledBetStake(1, "06", 3.0, "1"));
    }

    /**
     * Builds a team in memory whose strategy holds the bankroll balance and initial stake that the
     * Kelly strategies read. Nothing is saved.
     */
    private static Team teamOfKellyBankroll(double balance, double initialStake) {
        Strategy strategy = new Strategy();
        strategy.setBalance(balance);
        strategy.setInitialStake(initialStake);
        Team team = new Team();
        team.setStrategyId(strategy);
        return team;
    }

    private static Match betAtOdd(double odd) {
        Match match = new Match();
        match.setOdd(odd);
        return match;
    }

    @Test
    void keepsKellyStakesWithinTheirBounds() {
        Team team = teamOfKellyBankroll(100, 1);
        StrategyInterface goalsFestKelly = GoalsFestKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        assertEquals(5.0, goalsFestKelly.computeStake(team, betAtOdd(1.5)));
        assertEquals(8.75, goalsFestKelly.computeStake(team, betAtOdd(2.2)));
        assertEquals(12.0, goalsFestKelly.computeStake(team, betAtOdd(10)));

        StrategyInterface bttsOneHalf = BttsOneHalfKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        assertEquals(3.03, bttsOneHalf.computeStake(team, betAtOdd(1.5)));
        assertEquals(8.08, bttsOneHalf.computeStake(team, betAtOdd(10)));

        StrategyInterface over25 = Over25KellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
        assertEquals(3.03, over25.computeStake(team, betAtOdd(1.5)));
        assertEquals(8.08, over25.computeStake(team, betAtOdd(10)));
        // With a bankroll of 0 and an initial stake of 10, the stake comes out at 1.0.
        assertEquals(1.0, over25.computeStake(teamOfKellyBankroll(0, 10), betAtOdd(1.5)));
    }
}
