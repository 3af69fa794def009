/*
 * Talks to an external scraping service over HTTP. Each public method builds a JSON request and
 * sends it through post to SCRAPPER_SERVICE_URL plus a path, then parses the JSON reply. One
 * Apache HttpClient, created when the class loads, serves all calls. The league and next-match
 * lookups log failures and return an empty object or null. The last-matches and full-time-result
 * lookups rethrow any failure unchecked through @SneakyThrows.
 */
package com.api.BetStrat.service;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the scraping service. It reports scores as "2-1": they are handed on as "2:1".
 */
public class ScrappingService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScrappingService.class);
    /**
     * Shared by every call and not closed in this class; post closes each response, which lets the
     * client reuse the connection.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * @return {"<team>": "<position>"} of the league, empty where the call fails
     */
    public static JSONObject getLeagueTeamsScrappingData(String leagueUrl) {
        try {
            // The HTTP status is not checked. A reply body that is not a JSON object raises
            // JSONException and falls back to the empty object, just like an I/O error.
            return new JSONObject(post("league-teams", new JSONObject().put("url", leagueUrl)));
        } catch (IOException | JSONException e) {
            LOGGER.error("Error getting league teams of " + leagueUrl + ": " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * @return {"<team>": {"nextMatches": {"date", "homeTeam", "awayTeam", "competition", "url"}}}, null where the call fails
     */
    public JSONObject getNextMatchScrappingService(List<Team> teams) {
        // Builds a request keyed by team name, as {"<name>": {"url": ..., "season": ...}}; when
        // two teams share a name, put keeps only the last one.
        JSONObject teamsObj = new JSONObject();
        for (Team team : teams) {
            teamsObj.put(team.getName(), new JSONObject().put("url", team.getUrl()).put("season", team.getSeason()));
        }
        try {
            return new JSONObject(post("next-match", teamsObj));
        } catch (IOException | JSONException e) {
            LOGGER.error("Error getting next matches: " + e.getMessage());
            // Unlike the league lookup, failure here yields null, so callers have to check for it.
            return null;
        }
    }

    /**
     * @return the team's last n played matches, most recent first
     */
    @SneakyThrows
    public List<Match> getLastNMatchesOrchestrator(Team team, int n) {
        // An I/O or JSON failure, or a reply that is not a JSON array, is rethrown unchecked by
        // @SneakyThrows instead of being logged.
        JSONArray lastMatches = new JSONArray(post("last-matches",
                new JSONObject().put("url", team.getUrl()).put("season", team.getSeason()).put("n", n)));

        List<Match> matches = new ArrayList<>();
        for (int i = 0; i < lastMatches.length(); i++) {
            JSONObject matchObj = lastMatches.getJSONObject(i);
            Match match = new Match();
            // A date not starting in the yyyy-MM-dd pattern throws ParseException, which also
            // escapes unchecked.
            match.setDate(new SimpleDateFormat("yyyy-MM-dd").parse(matchObj.getString("date")));
            match.setHomeTeam(matchObj.getString("homeTeam"));
            match.setAwayTeam(matchObj.getString("awayTeam"));
            match.setCompetition(matchObj.getString("competition"));
            match.setUrl(matchObj.getString("url"));
            // Every hyphen is replaced, so "0-3" becomes "0:3". The built match gets no id, odd,
            // stake or balance here, only the scraped fields and the team.
            match.setFTresult(matchObj.getString("ftResult").replaceAll("-", ":"));
            match.setTeamId(team);
            matches.add(match);
        }
        return matches;
    }

    @SneakyThrows
    public String getFTResultOrchestrator(Match match) {
        JSONObject result = new JSONObject(post("ft-result", new JSONObject().put("url", match.getUrl())));
        // A reply without an ftResult key throws JSONException unchecked. Otherwise a score such
        // as "1-1" comes back as "1:1".
        return result.getString("ftResult").replaceAll("-", ":");
    }

    private static String post(String path, JSONObject body) throws IOException {
        // The path is appended as is. The base URL must end with a slash for a path such as
        // "ft-result" to form its own segment.
        HttpPost request = new HttpPost(BetStratConstants.SCRAPPER_SERVICE_URL + path);
        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));

        // try-with-resources closes the response after the body is read, even on failure. The
        // status line is only logged, so an error reply's body is still returned.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            LOGGER.info("Response from ScrappingService: " + response.getStatusLine().toString());
            return EntityUtils.toString(response.getEntity());
        }
    }
}
