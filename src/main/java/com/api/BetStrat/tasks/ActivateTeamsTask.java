/*
 * Enables betting teams automatically and reports them on Telegram. execCronn fetches one JSON
 * array of analysed teams from the historic-stats API and hands it to run. run then applies a
 * strategy rule to each candidate team from the repository. A rule that passes marks the team
 * admin, saves it and adds a "name -> strategy" line to the notification. findTeamsToBttsStrat
 * works separately from Redis long-streak data plus a per-team historic lookup, and may insert new
 * BTTS teams. The shared HTTP client serves both API calls.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.NoNextMatchException;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.ScrappingService;
import com.api.BetStrat.service.TeamService;
import com.api.BetStrat.util.TelegramBotNotifications;
import com.api.BetStrat.util.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivateTeamsTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActivateTeamsTask.class);
    /**
     * One client is built per bean and reused by both HTTP lookups; each response is closed by
     * try-with-resources.
     */
    private final CloseableHttpClient httpClient = HttpClients.createDefault();


    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private TeamService teamService;

    @Autowired
    private LongStreaksTask longStreaksTask;
    
    /**
     * The analysed-teams array is fetched once here, and every per-team rule inside run searches
     * that same array.
     */
    public void execCronn() {
    	JSONArray analysedTeams = getAnalysedTeams();
    	run(teamRepository, analysedTeams);
    }

	/**
	 * Picks BTTS candidates from long-streak data. A team qualifies when its current no-BTTS run
	 * is at least 4, its historic BTTS score is at least 80 and the run reaches its longest
	 * historic run. Qualifying teams missing from the BTTS strategy are inserted first, and all
	 * qualifying names are returned.
	 */
	private List<String> findTeamsToBttsStrat(JSONArray analysedTeamsList) {
        // get data from long streaks data
        Map<Object, Object> longStreaksMap = longStreaksTask.getDataFromRedis();
        Strategy bttsStrategy = new Strategy();
        bttsStrategy.setId(BetStratConstants.BTTS_STRAT_ID);
        List<String> teamsToEnable = new ArrayList<>();

        for (Map.Entry<Object, Object> teamEntry : longStreaksMap.entrySet()) {
            String teamName = (String) teamEntry.getKey();
            // if no btts in last x games ( base on LongStreaks value ) it is to be analysed
            // for ActivateTeamsTask
            int actualNoBttsSequence = (int) ((HashMap) teamEntry.getValue()).get("noBttsAllComps");
            // >=4 games without btts, for ActivateTeamsTask we need history and hist for
            // last season no BTTS
            if(actualNoBttsSequence < 4) {
            	continue;
            }
            
            // URLEncoder uses form encoding, which turns spaces into '+'; swapping them for %20
            // keeps the team name a valid path segment, e.g. 'Real Madrid' becomes
            // 'Real%20Madrid'.
            HttpGet request = new HttpGet(
                    BetStratConstants.HISTORIC_STATS_URL + "/api/bhd/team/" + URLEncoder.encode(teamName, StandardCharsets.UTF_8).replace("+", "%20"));

            JSONObject teamHistoricData = null;
            try (CloseableHttpResponse response = this.httpClient.execute(request)) {
                HttpEntity entity = response.getEntity();

                LOGGER.info("Response from HistoricData API: " + response.getStatusLine().toString());

                if (entity != null) {
                    String result = EntityUtils.toString(entity);
                    teamHistoricData = new JSONObject(result);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed request or an unparsable body skips only this team, and the loop moves
                // on to the next entry.
                continue;
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            int historicBttsMaxRedRun = (int) teamHistoricData.get("bttsMaxRedRun");
            String bttsScore = (String) teamHistoricData.get("bttsScore");
            // Takes the text between the first '(' and the first ')', so a bttsScore ending in
            // '(85)' yields 85.0; a string without parentheses throws and aborts the loop.
            double bttsScorePoints = Double.parseDouble(
                    bttsScore.substring(bttsScore.indexOf('(') + 1, bttsScore.indexOf(')')));

            // Both tests must hold. With a historic max run of 6, a current run of 5 is rejected
            // and 6 is accepted; with a historic max of 2, the floor of 4 still applies.
            if (bttsScorePoints >= 80
                    && actualNoBttsSequence >= Math.max(4, historicBttsMaxRedRun)) {
                // take decision and call for insertTeam() if needed
                Team teamByNameAndStrat = teamRepository.getTeamByNameAndStrat(teamName, bttsStrategy);

                LOGGER.info("New team for BTTS strategy " + teamName);

                // Insertion happens only when no team of this name exists under the BTTS strategy.
                if (teamByNameAndStrat == null) {
                    // we need to insert the team from the latest season
                    Team newTeam = new Team();
                    newTeam.setName(teamName);
                    newTeam.setUrl((String) teamHistoricData.get("url"));
                    newTeam.setSeason("2024-25");

                    teamService.insertTeam(newTeam, BetStratConstants.BTTS_STRAT_ID);
                }
                // for ActivateTeamsTask or both ActivateTeamsTask & insertion, enable it by
                // returning it
                teamsToEnable.add(teamName);
            }
        }

        return teamsToEnable;
    }

	@SneakyThrows
	public void run(TeamRepository teamRepository, JSONArray analysedTeamsList) throws NoNextMatchException {
		LOGGER.info("ActivateTeamsTask() at " + Instant.now().toString());

		// Keeps euro-handicap teams that are not yet admin and have no underscore in the name, so
		// a team enabled on one run is not checked again on the next.
		List<Team> teams = teamRepository.findAll().stream()
				.filter(t -> (t.getStrategyId().getId() == BetStratConstants.EURO_HANDICAP_STRAT_ID
							&& !t.isAdmin() && !t.getName().contains("_")))
						.collect(Collectors.toList());

		List<String> teamsToEnable = new ArrayList<>();

		for (Team team : teams) {
			LOGGER.info("Analysing last N matches for " + team.getName());
			try {
				// Each rule returns at most one line and, when it passes, saves the team with
				// admin set.
				if (team.getStrategyId().getId() == BetStratConstants.EURO_HANDICAP_STRAT_ID) {
					teamsToEnable.addAll(euroHandicapActivationRules(team, teamRepository, analysedTeamsList));
				} else if (team.getStrategyId().getId() == BetStratConstants.DRAWS_HUNTER_STRAT_ID) {
					teamsToEnable.addAll(drawsHunterActivationRules(team, teamRepository, analysedTeamsList));
				} else if (team.getStrategyId().getId() == BetStratConstants.GOALS_FEST_STRAT_ID) {
					teamsToEnable.addAll(goalsFestActivationRules(team, teamRepository, analysedTeamsList));
				}
			} catch (Exception e) {
				LOGGER.info(e.toString());
			}
		}

		// teams to enable
		String telegramMessage = String.format("⚽ 👍 teams to ENABLE : \r\n\r\n- %s",
				StringUtils.join(teamsToEnable, "\r\n- "));

		// @SneakyThrows on run lets the InterruptedException from this pause escape without being
		// declared.
		Thread.sleep(1500);

		TelegramBotNotifications.sendToTelegram(telegramMessage);
	}

	/**
	 * Handles the Euro handicap checking and activation strategy
	 */
	private static List<String> euroHandicapActivationRules(final Team team,
			final TeamRepository teamRepository, JSONArray analysedTeamsList) {
		
		String marginWinsScore = null;
		ScrappingService scrappingService = new ScrappingService();
		List<String> teamsToEnable = new ArrayList<>();

		// Linear search by exact name. getString throws JSONException when an entry lacks the key,
		// and run catches it.
		for (int j = 0; j < analysedTeamsList.length(); j++) {
			JSONObject analysedTeamObj = analysedTeamsList.getJSONObject(j);
			if (analysedTeamObj.getString("name").equals(team.getName())) {
				marginWinsScore = analysedTeamObj.getString("marginWinsScore");
				break;
			}
		}
		
		// A team without a matching entry, or whose score has no '(', is left untouched and yields
		// an empty list.
		if (marginWinsScore != null && marginWinsScore.contains("(")) {
			// Only the latest match is fetched. The team is enabled when its converted goal
			// difference is "+1" or "+2".
			List<Match> lastNMatches = scrappingService.getLastNMatchesOrchestrator(team, 1);
			List<String> lastMatchesResultsList = new ArrayList<>();

			// we convert the scores(results) to goal differences e.g: +1
			for (Match match : lastNMatches) {
				lastMatchesResultsList.add(Utils.convertFTResultToGoalDifference(match, match.getFTresult()));
			}

			if (lastMatchesResultsList.contains("+1") || lastMatchesResultsList.contains("+2")) {
				LOGGER.info("Enabling " + team.getName());
				teamsToEnable.add(team.getName() + " -> " + team.getStrategyId().getStrategyName());
				// Saving with admin set removes the team from the next run's filter.
				team.setAdmin(true);
				teamRepository.saveTeam(team);
			}
		}

		return teamsToEnable;
	}

	/**
	 * Handles the draw-hunter checking and activation strategy
	 */
	private static List<String> drawsHunterActivationRules(
			final Team team,
			final TeamRepository teamRepository,
			JSONArray analysedTeamsList) {

		ScrappingService scrappingService = new ScrappingService();
		List<String> teamsToEnable = new ArrayList<>();
		String drawsHunterScore = null;

		for (int j = 0; j < analysedTeamsList.length(); j++) {
			JSONObject analysedTeamObj = analysedTeamsList.getJSONObject(j);
			if (analysedTeamObj.getString("name").equals(team.getName())) {
				drawsHunterScore = analysedTeamObj.getString("drawsHunterScore");
				break;
			}
		}

		// The parsed value is thrown away. A non-numeric score raises NumberFormatException, which
		// reaches run's catch and skips the team.
		if (drawsHunterScore != null && drawsHunterScore.contains("(")) {
			// the score between the parentheses must be numeric
			Double.parseDouble(
					drawsHunterScore.substring(drawsHunterScore.indexOf('(') + 1, drawsHunterScore.indexOf(')')));
			// Only scores containing EXCEL go on to the two-match check.
			if (drawsHunterScore.contains("EXCEL")) {
				List<Match> lastNMatches = scrappingService.getLastNMatchesOrchestrator(team, 2);

				// checking that this team has played 2 matches this season and they are not 
				// postponned / cancelled
				if (lastNMatches.size() < 2) {
					LOGGER.info(team.getName()
							+ " hasn't played 2 matches yet or one of the last two matches were postponned/cancelled");
					return teamsToEnable;
				}

				// we extract the match results (1, X or 2 from the scores)
				List<String> lastMatchesResultsList = lastNMatches.stream()
						.map(match -> Utils.convertFTResultTo1x2(match.getFTresult())).collect(Collectors.toList());

				// Enables the team when neither of the last two converted results equals
				// DRAW_FT_RESULT, i.e. two non-draws in a row.
				if (!lastMatchesResultsList.contains(BetStratConstants.DRAW_FT_RESULT)) {
					LOGGER.info("Enabling " + team.getName() + " after " + lastMatchesResultsList.size()
							+ " matches bad sequence...");
					teamsToEnable.add(team.getName() + " -> " + team.getStrategyId().getStrategyName());
					team.setAdmin(true);
					teamRepository.saveTeam(team);
				}
			}
		}

		return teamsToEnable;
	}
	
	/**
	 * Handles the goals_fest checking and activation strategy
	 */
	private static List<String> goalsFestActivationRules(
			final Team team,
			final TeamRepository teamRepository,
			JSONArray analysedTeamsList) {

		ScrappingService scrappingService = new ScrappingService();
		List<String> teamsToEnable = new ArrayList<>();
		String goalsFestScore = null;

		for (int j = 0; j < analysedTeamsList.length(); j++) {
			JSONObject analysedTeamObj = analysedTeamsList.getJSONObject(j);
			if (analysedTeamObj.getString("name").equals(team.getName())) {
				goalsFestScore = analysedTeamObj.getString("goalsFestScore");
				break;
			}
		}

		if (goalsFestScore != null && goalsFestScore.contains("(")) {
			// the score between the parentheses must be numeric
			Double.parseDouble(
					goalsFestScore.substring(goalsFestScore.indexOf('(') + 1, goalsFestScore.indexOf(')')));

			// Only one match is requested, so the size check below guards against an empty list.
			List<Match> lastNMatches = scrappingService.getLastNMatchesOrchestrator(team, 1);

			// checking that this team has played 1 match this season and it is not 
			// postponned / cancelled
			if (lastNMatches.size() < 1) {
				LOGGER.info(team.getName()
						+ " hasn't played 1 matches yet or one of the last two matches were postponned/cancelled");
				return teamsToEnable;
			}

			// we extract the match results (scores in this case)
			List<String> lastMatchesResultsList = lastNMatches.stream()
					.map(Match::getFTresult).collect(Collectors.toList());

			// Results have the form "home:away". A goal fest needs both sides to score and more
			// than two goals in total, so "2:1" counts while "3:0" and "1:1" do not; a result in
			// another form throws, and the team is skipped.
			boolean hasMatchWithGoalFest = lastMatchesResultsList.stream().anyMatch(result -> {
				String[] parts = result.split(":");
				int homeGoals = Integer.parseInt(parts[0]);
				int awayGoals = Integer.parseInt(parts[1]);
				return homeGoals > 0 && awayGoals > 0 && (homeGoals + awayGoals) > 2;
			});

			if (hasMatchWithGoalFest) {
				LOGGER.info("Enabling " + team.getName() + " after " + lastMatchesResultsList.size()
						+ " matches bad sequence...");
				teamsToEnable.add(team.getName() + " -> " + team.getStrategyId().getStrategyName());
				team.setAdmin(true);
				teamRepository.saveTeam(team);
			}
		}

		return teamsToEnable;
	}

	/**
	 * Returns null when the request fails, the body is not a JSON array or there is no entity, and
	 * that null is passed unchanged into run.
	 */
	private JSONArray getAnalysedTeams() {
		HttpGet request = new HttpGet(BetStratConstants.HISTORIC_STATS_URL + "/api/bhd/teams");

		JSONArray historicAnalysedTeamsObj = null;
		try (CloseableHttpResponse response = this.httpClient.execute(request)) {
			HttpEntity entity = response.getEntity();

			LOGGER.info("Response from HistoricData API: " + response.getStatusLine().toString());

			if (entity != null) {
				String result = EntityUtils.toString(entity);
				historicAnalysedTeamsObj = new JSONArray(result);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return historicAnalysedTeamsObj;
	}
}
