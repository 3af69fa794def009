/*
 * Builds a table of each team's current streaks once a day and stores it in Redis. The scheduled
 * entry gets team names and league positions from the scraping service and puts them into two
 * lists that share one index order, then hands both to run. For each team, run downloads its
 * season matches from the historic-stats HTTP API and sorts them newest first. Each streak helper
 * then counts how many of the latest matches in a row meet its condition, once over all
 * competitions and once over only the team's most frequent competition. The results go into the
 * shared static longStreaksMap, which is cleared at the start of each run and then copied in full
 * to the Redis hash that getDataFromRedis reads.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.exception.NoNextMatchException;
import com.api.BetStrat.service.ScrappingService;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Spring-managed bean, so the Redis template can be injected. The streak helpers are static and
 * work only on the lists passed to them, so the only state kept between calls is in longStreaksMap
 * and in Redis.
 */
@Service
public class LongStreaksTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(LongStreaksTask.class);

  /**
   * Injected by Spring and used in only two places: run replaces the hash and getDataFromRedis
   * reads it, both under the key myLongStreaksMap.
   */
  @Autowired
  private RedisTemplate<String, Object> redisTemplate;
  
  /**
   * One default Apache HTTP client is shared by every instance and every call. Each response is
   * closed by try-with-resources in run, while the client itself stays open for the life of the
   * class.
   */
  private static final CloseableHttpClient httpClient = HttpClients.createDefault();

  /**
   * Public and static, so it is shared across instances and visible to other classes. run clears
   * it first and then fills it, keyed by team name, with one map per team from statistic name to
   * integer. Between the clear and the last put, anyone reading it sees partial data.
   */
  public static HashMap<String, Map> longStreaksMap = new HashMap<String, Map>();
  
  /**
   * ########## LONG STREAKS ##########
   * 
   * Calls the scrapping service to get every team and its current position from all the selected leagues,
   * then computes the long streaks for each of those teams.
   * 
   */
  @Scheduled(cron = "0 0 8 * * *", zone = "Europe/Lisbon")
  public void execCronn() {
    
    // get all teams and position from leagues
    List<String> teamsToGetLastMatch = new ArrayList<>();
    // Kept index-aligned with teamsToGetLastMatch: entry i is the position string of team i, which
    // run later parses with Integer.valueOf.
    List<String> allPositions = new ArrayList<>();
    // Leagues are processed in the order of the constant list, and each league's teams are
    // appended as one block.
    for (String l : BetStratConstants.LONG_STREAKS_LEAGUES_LIST) {
      // Expected to map each team name to its league position as a string; the loop below empties
      // this object as it reads it.
      JSONObject leagueTeamsScrappingData = ScrappingService.getLeagueTeamsScrappingData(l);

      // iterate through the teams
      List<String> analysedTeams = new ArrayList<>();
      List<String> analysedTeamsPosition = new ArrayList<>();
      // Drains the object instead of iterating over it. keys() gives a fresh iterator on every
      // pass and the key just read is then removed, so the loop ends once the object is empty and
      // never removes through a live iterator. Name and position are appended in the same pass, so
      // both lists follow one order, whatever order the JSON object hands out its keys in.
      while (leagueTeamsScrappingData.keys().hasNext()) {
        String teamToAppend = leagueTeamsScrappingData.keys().next().toString();
        analysedTeams.add(teamToAppend);
        analysedTeamsPosition.add(leagueTeamsScrappingData.getString(teamToAppend));
        // Without this removal, the next pass would read the same first key again and the loop
        // would never end.
        leagueTeamsScrappingData.remove(teamToAppend);
      }
      // and add to final list to get the last matches next
      teamsToGetLastMatch.addAll(analysedTeams);
      // Appending league by league keeps the combined lists aligned. A team listed in two leagues
      // appears twice, and its later entry overwrites the earlier one in longStreaksMap.
      allPositions.addAll(analysedTeamsPosition);
    }

    // compute long streaks for every team
    run(teamsToGetLastMatch, allPositions);
  }

  /**
   * Rebuilds the streak table for the given teams. positions must have at least as many entries as
   * teams, because positions.get(i) is read for each team index. A team whose matches cannot be
   * fetched or parsed gets no entry. At the end, the Redis key is deleted and refilled with
   * whatever the map then holds.
   */
  public void run(List<String> teams, List<String> positions) throws NoNextMatchException {
    LOGGER.info("LongStreaksTask() at " + Instant.now().toString());
    
    // initialize all data
    longStreaksMap.clear();
    
    // get all current season teams
    HttpGet allTeamsRequest = new HttpGet(
        BetStratConstants.HISTORIC_STATS_URL + "/api/bhd/teams");

    JSONArray allTeamsHistoricDataJson = null;
    
    // try-with-resources closes the response once its body has been read.
    try (final CloseableHttpResponse response = httpClient.execute(allTeamsRequest)) {
      final HttpEntity entity = response.getEntity();
      LOGGER.info("Response from HistoricData API: " + response.getStatusLine().toString());
      if (entity != null) {
        final String result = EntityUtils.toString(entity);
        // A body that is not a JSON array throws JSONException, which the second catch logs.
        allTeamsHistoricDataJson = new JSONArray(result);
      }
    } catch (final IOException e) {
      // Network and parse failures here are only logged; run carries on to the per-team requests.
      LOGGER.error("error getting all historic-data teams");
    } catch (final JSONException e) {
      LOGGER.error("error getting all historic-data teams");
    }

    // get all matches for every long streak team
    for(int i=0; i<teams.size(); i++) {
      // Index i ties the team to positions.get(i), which is why this loop uses an index rather
      // than a for-each.
      String teamName = teams.get(i);
      
      // The request below asks for the 2025-26 season only. URLEncoder uses form encoding, where a
      // space becomes '+', so each '+' is turned into %20 for the query string. A literal '+' in a
      // name is already encoded as %2B and is not touched. For example, "Real Madrid" becomes
      // Real+Madrid and then Real%20Madrid.
      LOGGER.info("Getting matches for " + teamName);
      
      // get historic matches from all specified teams
      HttpGet request = new HttpGet(
          BetStratConstants.HISTORIC_STATS_URL + "/api/bhd/historic-matches?season=2025-26&" +
              "teamName=" + URLEncoder.encode(teamName, StandardCharsets.UTF_8).replace("+", "%20"));

      JSONArray historicMatchesForTeamJson = null;
      
      // Each team gets its own request and response; the response is closed before the matches are
      // processed.
      try (final CloseableHttpResponse response = httpClient.execute(request)) {
        final HttpEntity entity = response.getEntity();
        LOGGER.info("Response from HistoricData API: " + response.getStatusLine().toString());
        if (entity != null) {
          final String result = EntityUtils.toString(entity);
          historicMatchesForTeamJson = new JSONArray(result);
        }
      } catch (final IOException e) {
        // On a network or JSON error the team is skipped entirely: nothing is added to
        // longStreaksMap for it and its position is ignored.
        LOGGER.info("Error getting historic matches for " + teamName);
        continue;
      } catch(final JSONException e) {
        LOGGER.info("Error getting historic matches for " + teamName);
        continue;
      }

      // The sort puts matches oldest first by matchDate, and the reverse below makes them newest
      // first. Every streak helper relies on that order, since each counts from index 0 and stops
      // at the first match that breaks its condition. Matches on the same day keep their array
      // order through the stable sort and are then flipped by the reverse.
      List<JSONObject> historicMatchesForTeamList = convertJsonArrayToList(historicMatchesForTeamJson);
      Collections.reverse(historicMatchesForTeamList);
      
      // Stays 0 when the team has no matches this season.
      int teamId = 0;
      if (historicMatchesForTeamList.size() > 0) {
        // Read from the newest match: its teamId field is an object, and its id is the team's
        // numeric id.
        JSONObject teamInfo = (JSONObject) historicMatchesForTeamList.get(0).get("teamId");
        // The cast expects the id to come back from org.json as an integer value.
        teamId = (int) teamInfo.get("id");
      }
      
      // find team main competition
      String mainCompetition = findMainCompetition(historicMatchesForTeamList);
      
      // Filled in full before it is stored. If any parse below throws NumberFormatException, the
      // partly filled map is dropped and the team gets no entry.
      Map<String, Integer> teamInfoMap = new HashMap<>();
      
      try {
      teamInfoMap.put("teamID", teamId);
      // Integer.valueOf throws NumberFormatException for a position that is not a plain integer,
      // which drops the whole team through the catch below.
      teamInfoMap.put("position", Integer.valueOf(positions.get(i)));
      // Each statistic is computed twice. With true, the helper counts every match. With false, it
      // skips matches outside mainCompetition without ending the streak, so the MainComp value is
      // taken over a subsequence of the same newest-first list.
      teamInfoMap.put("winsAllComps", computeWinsStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("winsMainComp", computeWinsStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noWinsAllComps", computeNoWinsStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noWinsMainComp", computeNoWinsStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("drawsAllComps", computeDrawsStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("drawsMainComp", computeDrawsStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noDrawsAllComps", computeNoDrawsStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noDrawsMainComp", computeNoDrawsStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noMarginWinsAllComps", computeNoMarginWinsStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noMarginWinsMainComp", computeNoMarginWinsStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("cleanSheetAllComps", computeCleanSheetStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("cleanSheetMainComp", computeCleanSheetStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noCleanSheetAllComps", computeNoCleanSheetStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noCleanSheetMainComp", computeNoCleanSheetStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("goalsFestAllComps", computeGoalsFestStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("goalsFestMainComp", computeGoalsFestStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noGoalsFestAllComps", computeNoGoalsFestStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noGoalsFestMainComp", computeNoGoalsFestStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("bttsAllComps", computeBTTSStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("bttsMainComp", computeBTTSStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noBttsAllComps", computeNoBTTSStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noBttsMainComp", computeNoBTTSStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("scoreBothHalvesAllComps", computeScoreBothHalvesStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("scoreBothHalvesMainComp", computeScoreBothHalvesStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noScoreBothHalvesAllComps", computeNoScoreBothHalvesStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noScoreBothHalvesMainComp", computeNoScoreBothHalvesStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("concedeBothHalvesAllComps", computeConcedeBothHalvesStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("concedeBothHalvesMainComp", computeConcedeBothHalvesStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noConcedeBothHalvesAllComps", computeNoConcedeBothHalvesStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noConcedeBothHalvesMainComp", computeNoConcedeBothHalvesStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noWinBothHalvesAllComps", computeNoWinBothHalvesStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noWinBothHalvesMainComp", computeNoWinBothHalvesStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noWinAnd25GoalsAllComps", computeNoWinAnd25GoalsStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noWinAnd25GoalsMainComp", computeNoWinAnd25GoalsStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      // The key names here do not follow the helper names: no2HTFunny comes from
      // computeNoMore2HtGoalsStreaks and no1HTFunny from computeNoMore1HtGoalsStreaks.
      teamInfoMap.put("no2HTFunnyAllComps", computeNoMore2HtGoalsStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("no2HTFunnyMainComp", computeNoMore2HtGoalsStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("no1HTFunnyAllComps", computeNoMore1HtGoalsStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("no1HTFunnyMainComp", computeNoMore1HtGoalsStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("winFirstHalfAllComps", computeWinFirstHalfStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("winFirstHalfMainComp", computeWinFirstHalfStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      teamInfoMap.put("noWinFirstHalfAllComps", computeNoWinFirstHalfStreaks(historicMatchesForTeamList, teamName, true, mainCompetition));
      teamInfoMap.put("noWinFirstHalfMainComp", computeNoWinFirstHalfStreaks(historicMatchesForTeamList, teamName, false, mainCompetition));
      
      // A later team with the same name overwrites this entry.
      longStreaksMap.put(teamName, teamInfoMap);        
      } catch(NumberFormatException e) {
        // Score strings that are not numbers also end up here, since every helper parses them with
        // Integer.parseInt.
        LOGGER.info("Error computing long streaks matches for " + teamName);
      }
    }
    
    // Deleting the key before writing means teams missing from this run do not linger as old hash
    // fields. Between these two calls, a reader of getDataFromRedis finds the key empty.
    redisTemplate.delete("myLongStreaksMap");
    // Each team becomes one hash field whose value is its statistics map, stored through the
    // injected template's serializers.
    redisTemplate.opsForHash().putAll("myLongStreaksMap", longStreaksMap);
  }

  /**
   * Gets the long streaks data stored in Redis.
   * 
   * @return the long streaks map, keyed by team name
   */
  public Map<Object, Object> getDataFromRedis() {
    // Returns every field of the hash that run writes, from team name to statistics map. Before
    // the first run, or just after a run's delete, this is an empty map.
    return redisTemplate.opsForHash().entries("myLongStreaksMap");
  }
  
  /**
   * 
   * Helper methods that computes the long streaks that a @teamHistoryMatches (team) maintain.
   * 
   * Look into @longStreaksMap to check the result in all the studied cases.
   * 
   * @param teamHistoryMatches matches of the team, most recent first
   * @param teamName
   * @return number of consecutive matches in the streak
   */
  private static int computeWinsStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    // All the helpers below follow one pattern. They walk the list newest first and skip matches
    // outside principalComp when countAllCompetitions is false. They add one for each match that
    // meets the condition and stop at the first match that does not. Skipped matches neither add
    // to the streak nor end it, and an empty list gives 0.
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        // ftResult is read as "home:away"; for example, "2:1" gives 2 and 1. A part that is not a
        // number throws NumberFormatException, which makes run drop the team.
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
        
        // for victories
        if((homeTeamName.equals(teamName) && homeTeamScore > awayTeamScore) ||
           (awayTeamName.equals(teamName) && homeTeamScore < awayTeamScore)) {
          // Counts only when teamName scored more than its opponent. A match in which teamName is
          // neither the home nor the away side also ends the streak.
          streaksCount++;
        } else {
          break;
        }
      }
    }
    
    // The count is the length of the unbroken run starting from the newest qualifying match.
    return streaksCount;
  }
  
  /**
   * Complement of computeWinsStreaks for each match: a draw or a loss continues the streak. For a
   * home side, 1:1 and 0:2 both count, while a 2:0 win stops it.
   */
  private static int computeNoWinsStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
        
        // missing wins
        if((homeTeamName.equals(teamName) && homeTeamScore <= awayTeamScore) ||
           (awayTeamName.equals(teamName) && homeTeamScore >= awayTeamScore)) {
          streaksCount++;
        } else {
          break;
        }
      }
    }
    
    return streaksCount;
  }
  
  /**
   * Counts consecutive draws. Both branches use the same score test, so a draw counts only when
   * teamName is one of the two sides.
   */
  private static int computeDrawsStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
        
        // for draws
        if((homeTeamName.equals(teamName) && homeTeamScore == awayTeamScore) ||
           (awayTeamName.equals(teamName) && homeTeamScore == awayTeamScore)) {
          streaksCount++;
        } else {
          break;
        }
      }
    }
    
    return streaksCount;
  }
  
  /**
   * Counts consecutive wins or losses; the first draw ends the streak.
   */
  private static int computeNoDrawsStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
        
        // for no draws
        if((homeTeamName.equals(teamName) && homeTeamScore != awayTeamScore) ||
           (awayTeamName.equals(teamName) && homeTeamScore != awayTeamScore)) {
          streaksCount++;
        } else {
          break;
        }
      }
    }
    
    return streaksCount;
  }
  
  /**
   * Counts matches the team did not win and that ended with a goal difference of at most two. For
   * a home side, 1:1 (difference 0) and 1:3 (difference 2) count. 0:3 (difference 3) breaks the
   * streak, and so does any win.
   */
  private static int computeNoMarginWinsStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
        
        // missing wins, with a goal difference of at most 2
        if((homeTeamName.equals(teamName) && homeTeamScore <= awayTeamScore && Math.abs(homeTeamScore - awayTeamScore) <= 2) || // home team doesn't win
           (awayTeamName.equals(teamName) && homeTeamScore >= awayTeamScore && Math.abs(homeTeamScore - awayTeamScore) <= 2)) { // away team doesn't win
          streaksCount++;
        } else {
          break;
        }
      }
    }
    
    return streaksCount;
  }
  
  /**
   * Counts matches the team won without conceding. The score test also requires a win, so for a
   * home side 2:0 counts, while 0:0 and 2:1 both break the streak.
   */
  private static int computeCleanSheetStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
        
        // clean sheet
        if((homeTeamName.equals(teamName) && homeTeamScore > awayTeamScore && awayTeamScore == 0) || // home team wins
           (awayTeamName.equals(teamName) && homeTeamScore < awayTeamScore && homeTeamScore == 0)) { // away team wins
          streaksCount++;
        } else {
          break;
        }
      }
    }
    
    return streaksCount;
  }
  
  /**
   * Counts matches in which the team conceded at least once, whatever the result. For a home side,
   * 3:1 and 0:2 count, while 1:0 breaks the streak.
   */
  private static int computeNoCleanSheetStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
        
        // no clean sheet
        if((homeTeamName.equals(teamName) && awayTeamScore != 0) || // home team concedes
           (awayTeamName.equals(teamName) && homeTeamScore != 0)) { // away team concedes
          streaksCount++;
        } else {
          break;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Judges by the full-time score alone, whichever side teamName played: both sides scored and
   * there were at least three goals in total. 2:1 counts, while 1:1 (only two goals) and 3:0 (one
   * side on zero) break the streak.
   */
  private static int computeGoalsFestStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
  
        // both teams score and 3 goals or more. Same for home / away teams
        if(homeTeamScore > 0 && awayTeamScore > 0 && (homeTeamScore + awayTeamScore) > 2) {
          streaksCount++;
        } else {
          break;
        }
        
      }
    }

    return streaksCount;
  }
  
  /**
   * Exact complement of computeGoalsFestStreaks for each match: 1:1, 3:0 and 0:0 count, while 2:1
   * ends the streak.
   */
  private static int computeNoGoalsFestStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
  
        // not (both teams score and 3 goals or more). Same for home / away teams
        if(!(homeTeamScore > 0 && awayTeamScore > 0 && (homeTeamScore + awayTeamScore) > 2)) {
          streaksCount++;
        } else {
          break;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Counts matches in which both sides scored, judged from the full-time score alone; 1:1 counts,
   * while 2:0 ends the streak.
   */
  private static int computeBTTSStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
  
        // both teams scored
        if(homeTeamScore > 0 && awayTeamScore > 0) {
          streaksCount++;
        } else {
          break;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Same test as computeBTTSStreaks with the branches swapped: a match with either side on zero
   * counts, and the first match where both scored stops the count.
   */
  private static int computeNoBTTSStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScore = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScore = Integer.parseInt(matchResult.split(":")[1]);
  
        // no btts
        if(homeTeamScore > 0 && awayTeamScore > 0) {
          break;
        } else {
          streaksCount++;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Needs htResult as well as ftResult, in the same "home:away" form. Second-half goals are
   * full-time minus half-time. FT 2:1 with HT 1:0 gives the home side one goal in each half, so it
   * counts for the home team. For the away team (0 then 1) it breaks the streak.
   */
  private static int computeScoreBothHalvesStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String htMatchResult = (String) teamHistoryMatches.get(i).get("htResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScoreFTT = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScoreFTT = Integer.parseInt(matchResult.split(":")[1]);
        int homeTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[0]);     
        int awayTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[1]);
        
        // Subtracts half-time from full-time per side. A half-time score above the full-time one
        // gives a negative value, which simply fails the > 0 test.
        int homeTeamScore2HT = homeTeamScoreFTT - homeTeamScoreHTT;     
        int awayTeamScore2HT = awayTeamScoreFTT - awayTeamScoreHTT;
        
        // team scored at both halves
        if((homeTeamName.equals(teamName) && homeTeamScore2HT > 0 && homeTeamScoreHTT > 0) ||
           (awayTeamName.equals(teamName) && awayTeamScore2HT > 0 && awayTeamScoreHTT > 0)) {
          streaksCount++;
        } else {
          break;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Counts matches in which the team failed to score in at least one half; the first match where
   * it scored in both halves ends the count.
   */
  private static int computeNoScoreBothHalvesStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String htMatchResult = (String) teamHistoryMatches.get(i).get("htResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScoreFTT = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScoreFTT = Integer.parseInt(matchResult.split(":")[1]);
        int homeTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[0]);     
        int awayTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[1]);
        
        int homeTeamScore2HT = homeTeamScoreFTT - homeTeamScoreHTT;     
        int awayTeamScore2HT = awayTeamScoreFTT - awayTeamScoreHTT;
        
        // team scored at both halves
        if((homeTeamName.equals(teamName) && homeTeamScore2HT > 0 && homeTeamScoreHTT > 0) ||
           (awayTeamName.equals(teamName) && awayTeamScore2HT > 0 && awayTeamScoreHTT > 0)) {
          break;
        } else {
          streaksCount++;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Mirror of computeScoreBothHalvesStreaks using the opponent's goals. For a home team, FT 1:2
   * with HT 0:1 means the away side scored once in each half, so the match counts.
   */
  private static int computeConcedeBothHalvesStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String htMatchResult = (String) teamHistoryMatches.get(i).get("htResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScoreFTT = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScoreFTT = Integer.parseInt(matchResult.split(":")[1]);
        int homeTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[0]);     
        int awayTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[1]);
        
        int homeTeamScore2HT = homeTeamScoreFTT - homeTeamScoreHTT;     
        int awayTeamScore2HT = awayTeamScoreFTT - awayTeamScoreHTT;
        
        // team conceded at both halves
        if((homeTeamName.equals(teamName) && awayTeamScore2HT > 0 && awayTeamScoreHTT > 0) ||
           (awayTeamName.equals(teamName) && homeTeamScore2HT > 0 && homeTeamScoreHTT > 0)) {
          streaksCount++;
        } else {
          break;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Counts matches in which the opponent failed to score in at least one half; stops at the first
   * match where the opponent scored in both.
   */
  private static int computeNoConcedeBothHalvesStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String htMatchResult = (String) teamHistoryMatches.get(i).get("htResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScoreFTT = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScoreFTT = Integer.parseInt(matchResult.split(":")[1]);
        int homeTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[0]);     
        int awayTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[1]);
        
        int homeTeamScore2HT = homeTeamScoreFTT - homeTeamScoreHTT;     
        int awayTeamScore2HT = awayTeamScoreFTT - awayTeamScoreHTT;
        
        // team conceded at both halves
        if((homeTeamName.equals(teamName) && awayTeamScore2HT > 0 && awayTeamScoreHTT > 0) ||
           (awayTeamName.equals(teamName) && homeTeamScore2HT > 0 && homeTeamScoreHTT > 0)) {
          break;
        } else {
          streaksCount++;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Ends at the first match in which the team outscored its opponent in each half taken
   * separately. FT 3:1 with HT 1:0 gives a second half of 2:1, so a home team won both halves and
   * the streak breaks. FT 2:1 with HT 0:1 gives halves of 0:1 and 2:0, which counts.
   */
  private static int computeNoWinBothHalvesStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String htMatchResult = (String) teamHistoryMatches.get(i).get("htResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScoreFTT = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScoreFTT = Integer.parseInt(matchResult.split(":")[1]);
        int homeTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[0]);     
        int awayTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[1]);
        
        int homeTeamScore2HT = homeTeamScoreFTT - homeTeamScoreHTT;     
        int awayTeamScore2HT = awayTeamScoreFTT - awayTeamScoreHTT;
        
        // team won both halves
        if((awayTeamName.equals(teamName) && awayTeamScore2HT > homeTeamScore2HT && awayTeamScoreHTT > homeTeamScoreHTT) ||
           (homeTeamName.equals(teamName) && homeTeamScore2HT > awayTeamScore2HT && homeTeamScoreHTT > awayTeamScoreHTT)) {
          break;
        } else {
          streaksCount++;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Counts matches in which the team led at half time, using htResult only. && binds tighter than
   * ||, so each side's name test pairs with its own score test despite where the brackets sit.
   */
  private static int computeWinFirstHalfStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String htMatchResult = (String) teamHistoryMatches.get(i).get("htResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[0]);     
        int awayTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[1]);
        
        // team won the first half
        if((awayTeamName.equals(teamName) && awayTeamScoreHTT > homeTeamScoreHTT ||
           (homeTeamName.equals(teamName) && homeTeamScoreHTT > awayTeamScoreHTT))) {
          streaksCount++;
        } else {
          break;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Complement of computeWinFirstHalfStreaks: being level or behind at half time counts, for
   * example an away team at HT 1:1 or 2:0.
   */
  private static int computeNoWinFirstHalfStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String htMatchResult = (String) teamHistoryMatches.get(i).get("htResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[0]);     
        int awayTeamScoreHTT = Integer.parseInt(htMatchResult.split(":")[1]);
        
        // team didn't win the first half
        if((awayTeamName.equals(teamName) && awayTeamScoreHTT <= homeTeamScoreHTT ||
           (homeTeamName.equals(teamName) && homeTeamScoreHTT <= awayTeamScoreHTT))) {
          streaksCount++;
        } else {
          break;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Ends at the first match the team won with three or more goals in total. For a home side, 2:0
   * (only two goals) and 1:2 (a loss) count, while 2:1 breaks the streak.
   */
  private static int computeNoWinAnd25GoalsStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String homeTeamName = (String) teamHistoryMatches.get(i).get("homeTeam");
      String awayTeamName = (String) teamHistoryMatches.get(i).get("awayTeam");
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScoreFTT = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScoreFTT = Integer.parseInt(matchResult.split(":")[1]);
        
        // scenario happens: win and over 2.5 goals
        if((homeTeamName.equals(teamName) && homeTeamScoreFTT > awayTeamScoreFTT && homeTeamScoreFTT + awayTeamScoreFTT > 2) ||
           (awayTeamName.equals(teamName) && awayTeamScoreFTT > homeTeamScoreFTT && homeTeamScoreFTT + awayTeamScoreFTT > 2)) {
          break;
        } else {
          streaksCount++;
        }
      }
    }

    return streaksCount;
  }
  
  /**
   * Counts consecutive matches whose second half had no more goals than the first, adding both
   * sides together. FT 2:1 with HT 1:1 gives 2 goals then 1, so it counts, and equal halves count
   * too. FT 3:1 with HT 1:0 gives 1 then 3, which breaks the streak.
   */
  private static int computeNoMore2HtGoalsStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String matchHtResult = (String) teamHistoryMatches.get(i).get("htResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScoreFTT = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScoreFTT = Integer.parseInt(matchResult.split(":")[1]);
        int homeTeamScoreHTT = Integer.parseInt(matchHtResult.split(":")[0]);     
        int awayTeamScoreHTT = Integer.parseInt(matchHtResult.split(":")[1]);
        
        int firstHalfGoals = homeTeamScoreHTT + awayTeamScoreHTT;
        int secondHalfGoals = homeTeamScoreFTT + awayTeamScoreFTT - firstHalfGoals;
  
        // 2H goals > 1H goals
        if(secondHalfGoals > firstHalfGoals) {
          break;
        } else {
          streaksCount++;
        }
      }
    }
    
    return streaksCount;
  }
  
  /**
   * Opposite direction of computeNoMore2HtGoalsStreaks. It counts while the second half had at
   * least as many goals as the first, and stops at the first match where the first half had more,
   * for example FT 2:0 with HT 2:0 (2 goals then 0).
   */
  private static int computeNoMore1HtGoalsStreaks(List<JSONObject> teamHistoryMatches, String teamName, boolean countAllCompetitions, String principalComp) {
    
    int streaksCount = 0;
    
    for(int i=0;i<teamHistoryMatches.size();i++) {
      // split match result
      String matchResult = (String) teamHistoryMatches.get(i).get("ftResult");
      String matchHtResult = (String) teamHistoryMatches.get(i).get("htResult");
      String compName = (String) teamHistoryMatches.get(i).get("competition");
      
      if(countAllCompetitions || compName.equals(principalComp)) {
        int homeTeamScoreFTT = Integer.parseInt(matchResult.split(":")[0]);     
        int awayTeamScoreFTT = Integer.parseInt(matchResult.split(":")[1]);
        int homeTeamScoreHTT = Integer.parseInt(matchHtResult.split(":")[0]);     
        int awayTeamScoreHTT = Integer.parseInt(matchHtResult.split(":")[1]);
        
        int firstHalfGoals = homeTeamScoreHTT + awayTeamScoreHTT;
        int secondHalfGoals = homeTeamScoreFTT + awayTeamScoreFTT - firstHalfGoals;
  
        // 1H goals > 2H goals
        if(secondHalfGoals < firstHalfGoals) {
          break;
        } else {
          streaksCount++;
        }
      }
    }
    
    return streaksCount;
  }
  
  /**
   * 
   * Helpers below
   * @param jsonObjectList
   * @return the competition that appears in most matches
   */
  private static String findMainCompetition(List<JSONObject> jsonObjectList) {
    
    // Create a map to count occurrences of each "competition" value
    Map<String, Integer> competitionCountMap = new HashMap<>();

    // Iterate through the JSONObjectList
    for (JSONObject jsonObject : jsonObjectList) {
      // Matches without a competition field are left out of the tally instead of being counted
      // under a null key.
      if (jsonObject.has("competition")) {
        String competition = (String) jsonObject.get("competition");
        competitionCountMap.put(competition, competitionCountMap.getOrDefault(competition, 0) + 1);
      }
    }

    // Find the "competition" value with the most occurrences
    String mostOccurredCompetition = null;
    int maxCount = 0;

    // Only a strictly greater count replaces the current pick, so on a tie the competition reached
    // first in HashMap iteration order is kept, and that order is not tied to match order. A list
    // with no competition fields at all returns null.
    for (Map.Entry<String, Integer> entry : competitionCountMap.entrySet()) {
      if (entry.getValue() > maxCount) {
        maxCount = entry.getValue();
        mostOccurredCompetition = entry.getKey();
      }
    }

    return mostOccurredCompetition;
  }
  
  /**
   * Copies the array into a list sorted oldest first by matchDate; a null array gives null rather
   * than an empty list.
   */
  private static List<JSONObject> convertJsonArrayToList(JSONArray jsonArray) {
    
    if(jsonArray == null) {
      return null;
    }

    List<JSONObject> jsonObjectList = new ArrayList<>();

    // Convert JSONArray to List<JSONObject>
    for (int i = 0; i < jsonArray.length(); i++) {
      // getJSONObject throws JSONException for an element that is not a JSON object.
      jsonObjectList.add(jsonArray.getJSONObject(i));
    }

    // Sort the list based on the date key
    Collections.sort(jsonObjectList, new JsonDateComparator());
    
    return jsonObjectList;
  }
  
  /**
   * Orders matches by matchDate, read as day/month/year, so two matches on the same calendar day
   * compare as equal.
   */
  private static class JsonDateComparator implements Comparator<JSONObject> {
    /**
     * A new comparator, and with it a new SimpleDateFormat, is created for each sort in
     * convertJsonArrayToList.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    @Override
    public int compare(JSONObject o1, JSONObject o2) {
        // matchDate must be a string; parse reads the leading date pattern, and time of day plays
        // no part.
        String dateStr1 = (String) o1.get("matchDate");
        String dateStr2 = (String) o2.get("matchDate");

        try {
            Date date1 = dateFormat.parse(dateStr1);
            Date date2 = dateFormat.parse(dateStr2);
            return date1.compareTo(date2);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable date makes the pair compare as equal, so the sort carries on instead
            // of failing, and that pair keeps its relative order.
            return 0;
        }
    }
}
}
