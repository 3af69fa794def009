/*
 * Asks the scraping service for its live matches and turns each JSON entry into a Match that
 * carries only the home and away team names. One static HTTP client is reused for every call, and
 * each response is closed by try-with-resources. Because of @SneakyThrows, an IOException from the
 * request reaches the caller unchecked.
 */
package com.api.BetStrat.util;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.entity.Match;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScrappingUtil {

    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * @return the live matches still nil at half time, as the scraping service lists them
     */
    @SneakyThrows
    public static List<Match> getNilMatches() {
        HttpGet request = new HttpGet(BetStratConstants.SCRAPPER_SERVICE_URL + "live-matches");

        List<Match> nilMatches = new ArrayList<>();
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // The body must be a JSON array, and an empty array gives an empty list.
            JSONArray liveMatches = new JSONArray(EntityUtils.toString(response.getEntity()));
            for (int i = 0; i < liveMatches.length(); i++) {
                JSONObject liveMatch = liveMatches.getJSONObject(i);
                Match match = new Match();
                // Each entry needs both homeTeam and awayTeam, or getString throws a
                // JSONException.
                match.setHomeTeam(liveMatch.getString("homeTeam"));
                match.setAwayTeam(liveMatch.getString("awayTeam"));
                nilMatches.add(match);
            }
        }
        return nilMatches;
    }
}
