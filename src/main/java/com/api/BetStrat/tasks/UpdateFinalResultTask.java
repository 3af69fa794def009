/*
 * Finds open Euro-handicap and goals-fest matches whose date has passed and sends their teams'
 * scrapper URL and season in one JSON POST to the scrapper service's last-match endpoint. The run
 * method walks the filtered matches and puts one url/season entry per team name into a map. After
 * the loop, that map is serialised and posted once with the shared static HTTP client. Only the
 * response status is logged.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.service.ScrappingService;
import com.api.BetStrat.util.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpdateFinalResultTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateFinalResultTask.class);

    @Autowired
    private MatchRepository matchRepository;

    @Autowired
    private MatchService matchService;
    
    /**
     * Created once and shared by every run; the try-with-resources below closes each response,
     * while the client itself stays open.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * Hands the injected beans to the static run method, which needs them passed in explicitly.
     */
    public void execCronn() {
    	run(this.matchRepository,this.matchService);
    }

    @SneakyThrows
    public static void run(MatchRepository matchRepository, MatchService matchService) {

        LOGGER.info("UpdateFinalResultTask() at " + Instant.now().toString());

        ScrappingService scrappingService = new ScrappingService();
        // Keeps only matches whose team's strategy is Euro handicap or goals fest; open matches of
        // other strategies are not processed here.
        List<Match> outdatedMatches = matchRepository.getOpenMatches().stream()
                .filter(m -> m.getTeamId().getStrategyId().getId() == BetStratConstants.EURO_HANDICAP_STRAT_ID
                    || m.getTeamId().getStrategyId().getId() == BetStratConstants.GOALS_FEST_STRAT_ID)
                .collect(Collectors.toList());
        // Taken once before the loop so every match is compared with the same instant; a match
        // dated at or after it waits for a later run.
        Date today = new Date();
        // Keyed by team name, so two outdated matches of one team collapse to one entry, and the
        // later match overwrites the earlier.
        Map<String, Map> matchesMap = new HashMap<>();
        HttpPost request = new HttpPost(BetStratConstants.SCRAPPER_SERVICE_URL + "/last-match");
        for (Match m : outdatedMatches) {
        	LOGGER.info(m.toString());
            try {
                if (m.getDate().before(today)) {
                    if (BetStratConstants.ONLY_DRAWS_STRAT_ID == m.getTeamId().getStrategyId().getId()) {
                        String charResult = Utils.convertFTResultTo1x2(scrappingService.getFTResultOrchestrator(m));
                        matchService.updateDrawFiboMatchFTResult(m.getId(), charResult);
                    } else if (BetStratConstants.EURO_HANDICAP_STRAT_ID == m.getTeamId().getStrategyId().getId() || BetStratConstants.GOALS_FEST_STRAT_ID == m.getTeamId().getStrategyId().getId() ) {
                    	// Collect the team's url and season to be sent to the scrapper service
                    	String newSeason = "";
                    	// A split season becomes its end year: for 2023-24 the part after the dash
                    	// is 24, and the 20 prefix gives 2024; a season without a dash is sent
                    	// unchanged.
                    	if(m.getTeamId().getSeason().contains("-"))
                    		newSeason ="20"+m.getTeamId().getSeason().split("-")[1];
                    	else
                    		newSeason = m.getTeamId().getSeason();
                    	String newUrl ="";
                    	// URLs containing world get the season and a fixed 3 segment appended, for
                    	// example base/2024/3/; other URLs are sent as stored.
                    	if(m.getTeamId().getUrl().contains("world"))
                    		newUrl = m.getTeamId().getUrl()+"/"+newSeason+"/"+"3/";
                    	else
                    		newUrl = m.getTeamId().getUrl();
                    	
                    	HashMap<String,String> teamInfoMap = new HashMap<String, String>();
                    	teamInfoMap.put("url", newUrl);
                    	teamInfoMap.put("season", newSeason);
                    	matchesMap.put(m.getTeamId().getName(), teamInfoMap);
                    } else if (BetStratConstants.DRAWS_HUNTER_STRAT_ID == m.getTeamId().getStrategyId().getId()) {
                        String charResult = Utils.convertFTResultTo1x2(scrappingService.getFTResultOrchestrator(m));
                        matchService.updateDrawsHunterMatchFTResult(m.getId(), charResult);
                    } else if (BetStratConstants.GOAL_LINES_STRAT_ID == m.getTeamId().getStrategyId().getId()) {
                        String charResult = Utils.convertFTResultToTotalGoals(scrappingService.getFTResultOrchestrator(m));
                        matchService.updateGoalLinesMatchFTResult(m.getId(), charResult);
                    }
                }
            } catch (Exception e) {
            	// A failure on one match is logged and the loop moves on, so that team simply gets
            	// no entry in the request.
            	LOGGER.info(e.getMessage());
            }
        }
        
        ObjectMapper mapper = new ObjectMapper();
        String jsonString;
        
        // Converte o objeto Map (matchesMap) em JSON
        try {
            // Runs even when no match qualified, in which case an empty JSON object is posted.
            jsonString = mapper.writeValueAsString(matchesMap);
        } catch (Exception e) {
            System.err.println("Error converting Map to JSON: " + e.getMessage());
            // Rethrowing ends the run before any request is sent; SneakyThrows lets the checked
            // exception escape without a throws clause.
            throw e; // Relança a exceção
        }
        
        // Crie a entidade da requisição usando o JSON como string
        HttpEntity reqEntity = new StringEntity(jsonString, ContentType.APPLICATION_JSON);

        request.setEntity(reqEntity);
        request.setHeader("Content-Type","application/json");
        // Network or server failures are only logged; the body is never read and nothing is
        // retried.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
		    LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());
		} catch(Exception e) {
			LOGGER.error(e.getMessage());
		}   
    }
}
