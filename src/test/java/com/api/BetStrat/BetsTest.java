/*
 * Drives bets through the REST API from insertion to settlement and deletion, and checks what each
 * step leaves in the team, the strategy, the notifications sent and the strategy's graph and
 * success rate. Each test adds its own teams to a seeded strategy chosen by id and reads the
 * results back through the API or the repositories.
 */
package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.MatchService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class BetsTest extends BetStratTestSupport {

    private static final String REPORT = WORLDFOOTBALL + "report/primeira-liga-";

    @Autowired
    private StrategyRepository strategyRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private MatchService matchService;

    /**
     * Parses the body without checking the status, so it is used only for GET calls that answer a
     * JSON array.
     */
    private JSONArray array(String path) {
        return new JSONArray(call(HttpMethod.GET, path, null).getBody());
    }

    @Test
    void insertsABetWithTheStakeThatItsStrategyComputes() {
        long teamId = addTeam(5, "Porto", WORLDFOOTBALL + "teams/fc-porto/", true);

        JSONObject bet = insertBet(5, "05/12/2026", "Porto", "Sporting", 2.5, "GOALS_FEST", REPORT + "porto-sporting/");
        // 0.67 equals 1 / (2.5 - 1) rounded to two decimals. The bet also takes the team's season.
        assertEquals(0.67, bet.getDouble("stake"));
        assertEquals("2025-26", bet.getString("season"));

        assertEquals(1, ok(HttpMethod.GET, "/teams/" + teamId, null).getInt("numMatchesPlayed"));
        assertEquals(2.5, ok(HttpMethod.GET, "/teams/" + teamId, null).getDouble("oddAvg"));
        assertEquals(1, strategyRepository.getStrategyById(5).getNumMatchesPlayed());
        // Dates are returned in ISO form.
        assertEquals("2026-12-05", array("/matches/team/" + teamId).getJSONObject(0).getString("date"));
        assertEquals(1, array("/matches?strategyId=5").length());
    }

    @Test
    void insertsAGoalLinesBet() {
        addTeam(4, "Goal lines", "-", false);
        JSONObject over = new JSONObject().put("date", "06/12/2026").put("homeTeam", "Porto").put("awayTeam", "Braga")
                .put("odd", 1.8).put("betType", "OVER_25");

        // 1.25 equals 1 / (1.8 - 1).
        assertEquals(1.25, ok(HttpMethod.POST, "/matches/goal-lines", over).getDouble("stake"));
        // put changes the JSON object in place, so the second POST is the same bet with betType
        // UNDER_25.
        ok(HttpMethod.POST, "/matches/goal-lines", over.put("betType", "UNDER_25"));

        Strategy goalLines = strategyRepository.getStrategyById(4);
        assertEquals(1, goalLines.getNumOvers());
        assertEquals(1, goalLines.getNumUnders());
        assertEquals(2, goalLines.getNumMatchesPlayed());
    }

    @Test
    void settlesABetWithItsFinalResult() throws Exception {
        long teamId = addTeam(1, "Sporting", WORLDFOOTBALL + "teams/sporting-cp/", true);
        long id = insertBet(1, "07/12/2026", "Sporting", "Braga", 3.2, "DRAW", REPORT + "sporting-braga/").getLong("id");
        String before = stubsOutput();

        // A draw wins the DRAW bet: stake 1 at odd 3.2 gives 1 * 3.2 - 1 = 2.2.
        assertEquals(2.2, ok(HttpMethod.PUT, "/matches/" + id + "/result?ftResult=X", null).getDouble("balance"));

        JSONObject team = ok(HttpMethod.GET, "/teams/" + teamId, null);
        assertEquals(2.2, team.getDouble("balance"));
        // A won bet turns the team's admin flag off.
        assertFalse(team.getBoolean("admin"));
        Strategy onlyDraws = strategyRepository.getStrategyById(1);
        // The strategy balance ends 2.2 above 100. A delta allows for floating-point error in the
        // sum.
        assertEquals(102.2, onlyDraws.getBalance(), 1e-9);
        assertEquals(100.0, onlyDraws.getSuccessRate());
        // Reads only the log added since the snapshot and expects the notification that lists the
        // team to disable, with its CRLF line breaks.
        assertTrue(stubsOutput().substring(before.length()).contains("team to DISABLE : \r\n\r\n- Sporting"));
    }

    @Test
    void deletesABetAndRecomputesItsStrategy() {
        addTeam(8, "BTTS one half", "-", true);
        long won = insertBet(8, "08/12/2026", "Porto", "Braga", 2.1, "BTTS_ONE_HALF", REPORT + "porto-braga/").getLong("id");
        long open = insertBet(8, "11/12/2026", "Benfica", "Porto", 2.1, "BTTS_ONE_HALF", REPORT + "benfica-porto-2/").getLong("id");
        // Both teams scored in the first half of "3:1 (1:1)", so the bet wins.
        assertEquals(7.83, ok(HttpMethod.PUT, "/matches/" + won + "/result?ftResult=3:1 (1:1)", null).getDouble("balance"));

        // Deleting returns true as text, and the strategy's counters are computed again without
        // the open bet.
        assertEquals("true", call(HttpMethod.DELETE, "/matches/" + open, null).getBody());
        Strategy bttsOneHalf = strategyRepository.getStrategyById(8);
        assertEquals(50.0, bttsOneHalf.getSuccessRate());
        assertEquals(1, bttsOneHalf.getNumMatchesPlayed());

        call(HttpMethod.DELETE, "/matches/" + won, null);
        // Removing the won bet brings the strategy balance back to 100.
        assertEquals(100.0, strategyRepository.getStrategyById(8).getBalance(), 1e-9);
        assertEquals(0, array("/matches?strategyId=8").length());
        // A second delete of the same id returns false and does not fail.
        assertEquals("false", call(HttpMethod.DELETE, "/matches/" + won, null).getBody());
    }

    @Test
    void drawsTheProfitGraphAndSuccessRateOfAStrategy() {
        addTeam(2, "Benfica", WORLDFOOTBALL + "teams/benfica-lissabon/", true);
        addTeam(2, "Sporting", WORLDFOOTBALL + "teams/sporting-cp/", true);
        long won = insertBet(2, "03/12/2026", "Braga", "Benfica", 2.0, "MARGIN_WINS", REPORT + "braga-benfica/").getLong("id");
        long lost = insertBet(2, "05/12/2026", "Porto", "Sporting", 3.0, "MARGIN_WINS", REPORT + "porto-sporting/").getLong("id");
        ok(HttpMethod.PUT, "/matches/" + won + "/result?ftResult=1:3", null);
        ok(HttpMethod.PUT, "/matches/" + lost + "/result?ftResult=1:1", null);

        JSONObject graph = ok(HttpMethod.GET, "/strategies/2/graph", null);
        assertEquals(List.of("2026-12-03", "2026-12-05"), graph.getJSONArray("x").toList());
        assertEquals(List.of(1.0, 0.5), graph.getJSONArray("y").toList().stream().map(y -> ((Number) y).doubleValue()).toList());
        // Both bets share the teams' season, so filtering by it gives the same graph, and another
        // season gives empty axes.
        assertEquals(graph.toMap(), ok(HttpMethod.GET, "/strategies/2/graph?season=2025-26", null).toMap());
        assertEquals(0, ok(HttpMethod.GET, "/strategies/2/graph?season=2024-25", null).getJSONArray("x").length());
        assertEquals("50.0", call(HttpMethod.GET, "/strategies/2/success-rate", null).getBody());
    }

    @Test
    void drawsEmptyGraphsAndRatesWithoutBetsOrTeams() {
        Map<String, Object> emptyGraph = Map.of("x", List.of(), "y", List.of());
        for (int strategyId : new int[] {5, 7, 8, 9}) {
            assertEquals(emptyGraph, ok(HttpMethod.GET, "/strategies/" + strategyId + "/graph", null).toMap());
        }
        assertEquals(emptyGraph, ok(HttpMethod.GET, "/strategies/5/graph?season=2025-26", null).toMap());
        assertEquals(emptyGraph, ok(HttpMethod.GET, "/strategies/8/graph?season=2026-12", null).toMap());
        assertEquals(emptyGraph, ok(HttpMethod.GET, "/strategies/9/graph?season=2026-12", null).toMap());
        for (int strategyId : new int[] {4, 7, 8, 9}) {
            assertEquals("0.0", call(HttpMethod.GET, "/strategies/" + strategyId + "/success-rate", null).getBody());
        }
    }

    @Test
    void rejectsBetsAndResultsThatTheRulesForbid() {
        // One team is not admin enabled and the other is, so each rule can be triggered in turn.
        addTeam(5, "Porto", WORLDFOOTBALL + "teams/fc-porto/", false);
        addTeam(5, "Braga", WORLDFOOTBALL + "teams/sc-braga/", true);
        assertError(400, "Team is not admin enabled", insertBetCall("Porto", "Arouca"));
        assertError(400, "Home or Away team is not present in database", insertBetCall("Arouca", "Estoril"));
        // Both teams of this bet belong to the strategy, so the service cannot tell whose bet it
        // is and rejects it.
        assertError(500, "Both teams are in DB! Change team name and re-insert match", insertBetCall("Porto", "Braga"));
        // a caller that names the bet's team goes on with that team
        Match bet = new Match();
        bet.setDate(new Date());
        bet.setHomeTeam("Porto");
        bet.setAwayTeam("Braga");
        bet.setOdd(2.0);
        bet.setTeamId(teamRepository.getTeamByNameAndStrat("Braga", strategyRepository.getStrategyById(5)));
        assertEquals("Braga", matchService.insertMatch(bet, strategyRepository.getStrategyById(5)).getTeamId().getName());

        long id = insertBet(5, "08/12/2026", "Braga", "Arouca", 2.0, "GOALS_FEST", REPORT + "braga-arouca/").getLong("id");
        // An empty result is refused, a first result is accepted, and a second result for the same
        // bet is refused.
        assertError(400, "Was not possible to update match: ID - " + id, call(HttpMethod.PUT, "/matches/" + id + "/result?ftResult=", null));
        ok(HttpMethod.PUT, "/matches/" + id + "/result?ftResult=2:2", null);
        assertError(400, "Match were updated already", call(HttpMethod.PUT, "/matches/" + id + "/result?ftResult=2:2", null));
        // An id with no match gives 404, not 400.
        assertError(404, "Match not found with ID: 999", call(HttpMethod.PUT, "/matches/999/result?ftResult=2:2", null));
    }

    private ResponseEntity<String> insertBetCall(String homeTeam, String awayTeam) {
        // Leaves out bet type, competition and URL, since these requests are expected to fail on
        // the team checks.
        JSONObject bet = new JSONObject().put("date", "09/12/2026").put("homeTeam", homeTeam).put("awayTeam", awayTeam).put("odd", 2.0);
        return call(HttpMethod.POST, "/matches?strategyId=5", bet);
    }

    /**
     * Checks the status first, then that the body contains the message. The body is the failure
     * text for both checks.
     */
    private static void assertError(int status, String message, ResponseEntity<String> response) {
        assertEquals(status, response.getStatusCode().value(), response.getBody());
        assertTrue(response.getBody().contains(message), response.getBody());
    }
}
