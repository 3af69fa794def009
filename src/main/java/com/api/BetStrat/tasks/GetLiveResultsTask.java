/*
 * Polls the scraper service's live-matches endpoint once per call. It turns each returned match
 * into a "home Vs away" line and sends the lines to Telegram as one message. A failed request or
 * unparsable body is printed and leaves no matches. Nothing is sent when the list is empty.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.util.TelegramBotNotifications;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GetLiveResultsTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(GetLiveResultsTask.class);
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    public void run() {
        LOGGER.info("GetLiveResultsTask() at " + Instant.now().toString());
        List<String> liveHTNilFromAcademia = new ArrayList<>();
        
        HttpGet request = new HttpGet(BetStratConstants.SCRAPPER_SERVICE_URL + "live-matches");

        // Starts as an empty array, so a failed request leaves nothing for the loop to process.
        JSONArray liveMatches = new JSONArray();
        try (CloseableHttpResponse response = this.httpClient.execute(request)) {
            HttpEntity entity = response.getEntity();

            LOGGER.info("Response from HistoricData API: " + response.getStatusLine().toString());

            if (entity != null) {
                String result = EntityUtils.toString(entity);
                liveMatches = new JSONArray(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // one "home Vs away" line per live match
        for (int i = 0; i < liveMatches.length(); i++) {
            JSONObject match = liveMatches.getJSONObject(i);

            liveHTNilFromAcademia.add(String.format("%s Vs %s", match.getString("homeTeam"), match.getString("awayTeam")));
        }
        
        // Telegram is called only when at least one live match was found, so empty polls produce
        // no message.
        if(liveHTNilFromAcademia.size()>0) {
	        // live matches
	        String telegramMessage = String.format("⚠  ::: LIVE ::: ⚠  \r\n\r\n- %s",
	                StringUtils.join(liveHTNilFromAcademia, "\r\n- "));
	
	        TelegramBotNotifications.sendToTelegram(telegramMessage);
    	}
    }

}
