/*
 * Consumes RabbitMQ messages in two directions. Upcoming Over 2.5 and BTTS-one-half matches are
 * built into Match objects and handed to NextMatchTask's list. Result messages find the stored
 * match by its URL and write the final score through MatchService. The progressive queue carries a
 * batch of last matches per team and routes each result by the strategy of the match's team. Every
 * handler logs its failures instead of rethrowing.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.service.MatchService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EventsQueueListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventsQueueListener.class);

    @Autowired
    private NextMatchTask nextMatchTask;

    @Autowired
    private MatchRepository matchRepository;

    @Autowired
    private MatchService matchService;

    /**
     * Each message is a JSON object with date, home_team, away_team, season, competition and
     * match_url. A missing key or a bad date is logged, and the message is dropped.
     */
    @RabbitListener(queues = "Over25")
    public void consumeOver25Matches(String message) {
        LOGGER.info(" [x] Received from Over25 queue: " + message);

        try {
            // input date format
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONObject matchObj = new JSONObject(message);
            Match match = new Match();
            match.setDate(originalFormat.parse(matchObj.getString("date")));
            match.setHomeTeam(matchObj.getString("home_team"));
            match.setAwayTeam(matchObj.getString("away_team"));
            // The bet type comes from the queue rather than from the payload, so both
            // upcoming-match queues accept the same message shape.
            match.setBetType(BetStratConstants.OVER_25_BET);
            match.setSeason(matchObj.getString("season"));
            match.setCompetition(matchObj.getString("competition"));
            match.setUrl(matchObj.getString("match_url"));

            nextMatchTask.addMatchToList(match);
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }

    @RabbitListener(queues = "BTTSOneHalf")
    public void consumeBTTSOneHalfMatches(String message) {
        LOGGER.info(" [x] Received from BTTSOneHalf queue: " + message);

        try {
            // input date format
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONObject matchObj = new JSONObject(message);
            Match match = new Match();
            match.setDate(originalFormat.parse(matchObj.getString("date")));
            match.setHomeTeam(matchObj.getString("home_team"));
            match.setAwayTeam(matchObj.getString("away_team"));
            match.setBetType(BetStratConstants.BTTS_ONE_HALF_BET);
            match.setSeason(matchObj.getString("season"));
            match.setCompetition(matchObj.getString("competition"));
            match.setUrl(matchObj.getString("match_url"));

            nextMatchTask.addMatchToList(match);
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }

    @RabbitListener(queues = "over25-results")
    public void consumeOver25MatchesResults(String message) {
        LOGGER.info(" [x] Received from over25-results queue: " + message);

        try {
            JSONObject matchObj = new JSONObject(message);
            // The result is tied to the stored match by its URL, and the score's '-' becomes ':',
            // e.g. "2-1" is stored as "2:1".
            Match matchByUrl = matchRepository.getMatchByUrl(matchObj.getString("match_url"));
            matchService.updateOver25KellyMatchFTResult(matchByUrl.getId(),
                    matchObj.getString("ft_result").replaceAll("-", ":"));
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }

    @RabbitListener(queues = "btts-one-half-results")
    public void consumeBttsOneHalfMatchesResults(String message) {
        LOGGER.info(" [x] Received from btts-one-half-results queue: " + message);

        try {
            JSONObject matchObj = new JSONObject(message);
            Match matchByUrl = matchRepository.getMatchByUrl(matchObj.getString("match_url"));
            // Combines both scores as "FT (HT)", e.g. ft "2-1" with ht "1-0" gives "2:1 (1:0)".
            String result = matchObj.getString("ft_result").replaceAll("-", ":") + " ("
                    + matchObj.getString("ht_result").replaceAll("-", ":") + ")";
            matchService.updateBttsOneHalfKellyMatchFTResult(matchByUrl.getId(), result);

        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }

    /**
     * Expects an object keyed by team name, where each value holds a lastMatches array of objects
     * carrying url and ftResult.
     */
    @RabbitListener(queues = "progressive_last_matches")
    public void progressiveMatchesResults(String message) {
        LOGGER.info(" [x] Received from progressive_last_matches queue: " + message);

        try {
            ObjectMapper mapper = new ObjectMapper();

            // Parsing the message into a JsonNode
            JsonNode rootNode = mapper.readTree(message);

            // Iterate through each team and their matches
            Iterator<String> fieldNames = rootNode.fieldNames();
            while (fieldNames.hasNext()) {
                String teamName = fieldNames.next();
                JsonNode teamNode = rootNode.get(teamName);
                JsonNode lastMatchesArray = teamNode.get("lastMatches");

                // A team without lastMatches gives null from get, and calling isArray on it throws
                // and stops the rest of the message.
                if (lastMatchesArray.isArray()) {
                    for (JsonNode matchNode : lastMatchesArray) {
                        String url = matchNode.get("url").asText();

                        // The inner try isolates each match, so one failed lookup or update does
                        // not stop the others.
                        try {
                            Match matchByUrl = matchRepository.getMatchByUrl(url);

                            // Only euro-handicap and goals-fest matches are updated; matches under
                            // any other strategy are skipped.
                            if (matchByUrl.getTeamId().getStrategyId().getId() == BetStratConstants.EURO_HANDICAP_STRAT_ID) {
                                matchService.updateEuroHandicapMatchFTResult(matchByUrl.getId(),
                                        matchNode.get("ftResult").asText().replaceAll("-", ":"));

                            } else if (matchByUrl.getTeamId().getStrategyId().getId() == BetStratConstants.GOALS_FEST_STRAT_ID) {
                                matchService.updateGoalsFestMatchFTResult(matchByUrl.getId(),
                                        matchNode.get("ftResult").asText().replaceAll("-", ":"));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LOGGER.info(e.getMessage());
                        }
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }
}
