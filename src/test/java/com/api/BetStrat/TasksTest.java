/*
 * Drives BetStrat's tasks through POST /tasks/<name> and checks what each one leaves behind: the
 * text the task returns, the Telegram messages printed to the outside services' output, the
 * streaks and next matches read back over the API, and the results written to stored matches.
 * Teams and bets are set up first with addTeam and insertBet, and the expected teams, scores and
 * counts come from the outside services' data. Some effects arrive later through RabbitMQ queues,
 * so those checks poll with Awaitility instead of reading once.
 */
package com.api.BetStrat;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.repository.MatchRepository;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

class TasksTest extends BetStratTestSupport {

    /**
     * Match report urls are built by appending "home-away/" to this prefix, as in REPORT +
     * "porto-sporting/".
     */
    private static final String REPORT = WORLDFOOTBALL + "report/primeira-liga-";
    private static final String BENFICA_URL = WORLDFOOTBALL + "teams/benfica-lissabon/";
    private static final String PORTO_URL = WORLDFOOTBALL + "teams/fc-porto/";
    private static final String SPORTING_URL = WORLDFOOTBALL + "teams/sporting-cp/";

    @Autowired
    private MatchRepository matchRepository;

    /**
     * Posts to /tasks/<task> with no body and returns the response text, which some tests compare
     * with fixed replies such as "live-results done".
     */
    private String runTask(String task) {
        return call(HttpMethod.POST, "/tasks/" + task, null).getBody();
    }

    /** What the Telegram stand-in printed while the task ran. */
    private String telegramMessagesOf(String task) throws Exception {
        // Records the output length before the run and returns only the text after it, so messages
        // printed by earlier tests in the same output are not matched.
        int before = stubsOutput().length();
        runTask(task);
        return stubsOutput().substring(before);
    }

    private Match settled(long id) {
        // The result is written only after the task returns, once the queued results have been
        // handled, so reading the match at once could still show no FT result; this polls until it
        // is set, within Awaitility's default timeout.
        await().until(() -> matchRepository.findById(id).get().getFTresult() != null);
        return matchRepository.findById(id).get();
    }

    @Test
    void listsTheLiveMatchesStillNilAtHalfTime() {
        // Only one live match in the outside data is still nil at half time, so exactly one entry
        // is expected, Arouca at home against Estoril.
        JSONArray nilMatches = new JSONArray(call(HttpMethod.GET, "/matches/hf-nil", null).getBody());
        assertEquals(1, nilMatches.length());
        assertEquals("Arouca", nilMatches.getJSONObject(0).getString("homeTeam"));
        assertEquals("Estoril", nilMatches.getJSONObject(0).getString("awayTeam"));
    }

    @Test
    void alertsTheLiveMatchesOnTelegram() throws Exception {
        String message = telegramMessagesOf("live-results");
        // The message must carry the chat id 42, the LIVE header and the CRLF line breaks exactly,
        // while Vitoria, which does not meet the nil-at-half-time filter, must be left out of the
        // alert.
        assertTrue(message.contains("TELEGRAM to chat 42:\n⚠  ::: LIVE ::: ⚠  \r\n\r\n- Arouca Vs Estoril"), message);
        assertFalse(message.contains("Vitoria"), message);
    }

    @Test
    void endsTheLiveAlertWhenTheScrapingServiceIsDown() throws Exception {
        // With the outside services stopped, the task must still finish with its normal reply
        // instead of failing; the finally block restarts them so that later tests can reach them.
        stopStubs();
        try {
            assertEquals("live-results done", runTask("live-results"));
        } finally {
            startStubs();
        }
    }

    @Test
    void keepsTheLongStreaksOfEachLeagueTeamInRedis() {
        // The task must run first to store the streaks, and the GET then reads them back keyed by
        // team name, one entry per team of the league.
        runTask("long-streaks");
        JSONObject streaks = ok(HttpMethod.GET, "/long-streaks", null);
        assertEquals(Set.of("Benfica", "Porto", "Sporting", "Braga"), streaks.keySet());

        JSONObject benfica = streaks.getJSONObject("Benfica");
        // Both maps hold Integer values, because org.json parses small whole numbers as Integer,
        // so equals compares the nine chosen counters at once and ignores Benfica's other keys.
        assertEquals(Map.of("position", 1, "teamID", 1, "winsAllComps", 4, "winsMainComp", 3, "goalsFestAllComps", 2,
                        "goalsFestMainComp", 3, "noWinFirstHalfAllComps", 1, "scoreBothHalvesAllComps", 0, "noDrawsAllComps", 4),
                Map.of("position", benfica.get("position"), "teamID", benfica.get("teamID"), "winsAllComps", benfica.get("winsAllComps"),
                        "winsMainComp", benfica.get("winsMainComp"), "goalsFestAllComps", benfica.get("goalsFestAllComps"),
                        "goalsFestMainComp", benfica.get("goalsFestMainComp"), "noWinFirstHalfAllComps", benfica.get("noWinFirstHalfAllComps"),
                        "scoreBothHalvesAllComps", benfica.get("scoreBothHalvesAllComps"), "noDrawsAllComps", benfica.get("noDrawsAllComps")));
        JSONObject sporting = streaks.getJSONObject("Sporting");
        assertEquals(3, sporting.getInt("noWinsAllComps"));
        assertEquals(3, sporting.getInt("noMarginWinsAllComps"));
        assertEquals(3, sporting.getInt("no1HTFunnyAllComps"));
        assertEquals(0, sporting.getInt("no2HTFunnyAllComps"));
        assertEquals(0, sporting.getInt("drawsAllComps"));
        assertEquals(2, sporting.getInt("noCleanSheetAllComps"));
        JSONObject braga = streaks.getJSONObject("Braga");
        assertEquals(4, braga.getInt("position"));
        assertEquals(4, braga.getInt("noWinsAllComps"));
        assertEquals(3, braga.getInt("noWinsMainComp"));
        assertEquals(2, braga.getInt("concedeBothHalvesAllComps"));
        JSONObject porto = streaks.getJSONObject("Porto");
        assertEquals(1, porto.getInt("winsAllComps"));
        assertEquals(3, porto.getInt("noWinBothHalvesAllComps"));
        assertEquals(0, porto.getInt("noBttsAllComps"));
    }

    @Test
    void enablesTheTeamsWhoseLastMatchWasAMarginWin() throws Exception {
        // Four teams start disabled and Braga starts enabled; only Benfica and Porto, whose last
        // match was a margin win, must be switched on, and Braga, already enabled, must not appear
        // in the message.
        long benfica = addTeam(2, "Benfica", BENFICA_URL, false);
        long porto = addTeam(2, "Porto", PORTO_URL, false);
        long sporting = addTeam(2, "Sporting", SPORTING_URL, false);
        long arouca = addTeam(2, "Arouca", WORLDFOOTBALL + "teams/fc-arouca/", false);
        addTeam(2, "Braga", WORLDFOOTBALL + "teams/sc-braga/", true);

        String message = telegramMessagesOf("activate-teams");

        assertTrue(ok(HttpMethod.GET, "/teams/" + benfica, null).getBoolean("admin"));
        assertTrue(ok(HttpMethod.GET, "/teams/" + porto, null).getBoolean("admin"));
        assertFalse(ok(HttpMethod.GET, "/teams/" + sporting, null).getBoolean("admin"));
        assertFalse(ok(HttpMethod.GET, "/teams/" + arouca, null).getBoolean("admin"));
        // The two teams may be listed in either order, so both orders are accepted.
        assertTrue(message.contains("teams to ENABLE : \r\n\r\n- Porto -> EuroHandicap\r\n- Benfica -> EuroHandicap")
                || message.contains("teams to ENABLE : \r\n\r\n- Benfica -> EuroHandicap\r\n- Porto -> EuroHandicap"), message);
        assertFalse(message.contains("Braga") || message.contains("Sporting"), message);
    }

    @Test
    void listsTheNextMatchesWithinFourDaysWithTheirSequenceLevel() {
        // Benfica is added to strategy 2, the margin-wins list, and Sporting and Braga to strategy
        // 5, the goals-fest list.
        addTeam(2, "Benfica", BENFICA_URL, true);
        addTeam(5, "Sporting", SPORTING_URL, true);
        addTeam(5, "Braga", WORLDFOOTBALL + "teams/sc-braga/", true);
        long lost = insertBet(5, "05/12/2026", "Porto", "Sporting", 2.0, "GOALS_FEST", REPORT + "porto-sporting/").getLong("id");
        // A lost goals-fest bet on Sporting, 1:1 and so no goals fest, raises Sporting's sequence
        // level from 1 to 2, while Benfica, with no bets, stays at 1.
        ok(HttpMethod.PUT, "/matches/" + lost + "/result?ftResult=1:1", null);

        String marginWins = runTask("margin-wins-next-matches");
        assertTrue(marginWins.contains("<b>Match: Benfica - Porto</b>\n📊 <b>Seq Level:</b> 1"), marginWins);
        String goalsFest = runTask("goals-fest-next-matches");
        assertTrue(goalsFest.contains("<b>Match: Arouca - Sporting</b>\n📊 <b>Seq Level:</b> 2"), goalsFest);
        assertFalse(goalsFest.contains("Braga"), goalsFest);

        JSONObject nextMatches = ok(HttpMethod.GET, "/next-matches", null);
        assertEquals(1, nextMatches.getJSONArray("marginWinsNextMatches").length());
        JSONObject goalsFestMatch = nextMatches.getJSONArray("goalsFestNextMatches").getJSONObject(0);
        assertEquals(REPORT + "arouca-sporting/", goalsFestMatch.getString("url"));
        assertEquals(2, goalsFestMatch.getInt("seqLevel"));
        // A second run finds the next matches already stored and only returns this reply.
        assertEquals("matches already updated", runTask("margin-wins-next-matches"));
    }

    /**
     * optJSONArray gives null when the key is absent, so before any match is stored this returns
     * an empty array and the await below can keep polling.
     */
    private JSONArray kellyNextMatches() {
        JSONArray matches = ok(HttpMethod.GET, "/next-matches", null).optJSONArray("kellyNextMatches");
        return matches == null ? new JSONArray() : matches;
    }

    @Test
    void collectsTheKellyNextMatchesFromTheQueuesAndDropsPastOnes() {
        runTask("kelly-next-matches-links");
        runTask("kelly-next-matches");
        // The matches reach BetStrat through the Over25 and BTTSOneHalf queues after the task
        // returns, so the count is awaited; 12 entries fit each match being stored once per queue.
        await().until(() -> kellyNextMatches().length() == 12);
        assertTrue(kellyNextMatches().toString().contains("\"homeTeam\":\"Arouca\""));

        runTask("kelly-cleanup");
        JSONArray upcoming = kellyNextMatches();
        // Cleanup leaves 8 of the 12 and drops every match of Estoril and Famalicao; 4 of the
        // remaining entries are OVER_25, so past matches are removed for both bet types alike.
        assertEquals(8, upcoming.length());
        assertFalse(upcoming.toString().contains("Estoril") || upcoming.toString().contains("Famalicao"));
        assertEquals(4, upcoming.toList().stream().filter(match -> ((Map) match).get("betType").equals("OVER_25")).count());
    }

    @Test
    void settlesKellyBetsWithTheResultsOnTheQueues() {
        addTeam(9, "Over 2.5", "-", true);
        addTeam(8, "BTTS one half", "-", true);
        // Each bet is settled from a different results queue: the over 2.5 bet gets only the
        // full-time score, and the BTTS-one-half bet also gets the half-time score.
        long over25 = insertBet(9, "08/12/2026", "Porto", "Braga", 1.8, "OVER_25", REPORT + "porto-braga/").getLong("id");
        long bttsOneHalf = insertBet(8, "09/12/2026", "Benfica", "Sporting", 2.1, "BTTS_ONE_HALF", REPORT + "benfica-sporting/").getLong("id");

        runTask("over25-results");
        runTask("btts-one-half-results");

        assertEquals("3:1", settled(over25).getFTresult());
        assertEquals(2.42, settled(over25).getBalance());
        // The BTTS-one-half result is stored as the full-time score followed by the half-time
        // score in brackets.
        assertEquals("2:1 (0:0)", settled(bttsOneHalf).getFTresult());
        assertEquals(7.83, settled(bttsOneHalf).getBalance());
    }

    @Test
    void settlesProgressiveBetsWithTheLastMatchesOfTheirTeams() {
        addTeam(2, "Benfica", BENFICA_URL, true);
        addTeam(5, "Porto", PORTO_URL, true);
        // With the default stake of 1.0, the margin win at 1:3 for Benfica returns 1.0 × (2.0 − 1)
        // = 1.0, and the goals-fest bet ending 1:1 loses its stake, giving -1.0.
        long marginWin = insertBet(2, "07/12/2026", "Braga", "Benfica", 2.0, "MARGIN_WINS", REPORT + "braga-benfica/").getLong("id");
        long goalsFest = insertBet(5, "05/12/2026", "Porto", "Sporting", 2.0, "GOALS_FEST", REPORT + "porto-sporting/").getLong("id");

        runTask("final-results");

        assertEquals("1:3", settled(marginWin).getFTresult());
        assertEquals(1.0, settled(marginWin).getBalance());
        assertEquals("1:1", settled(goalsFest).getFTresult());
        assertEquals(-1.0, settled(goalsFest).getBalance());
    }
}
