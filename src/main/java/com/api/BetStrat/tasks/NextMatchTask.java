/*
 * Keeps per-strategy lists of upcoming matches, builds them from a scraping service, caches them
 * in Redis and announces them on Telegram. The margin-wins and goals-fest refreshes each check a
 * Redis timestamp and skip work if it is under 23 hours old. Each refresh keeps only matches from
 * today to three days ahead and gives each one a sequence level taken from the team's latest
 * stored match. The Kelly flow runs on a daily schedule in Lisbon time: links are fetched at
 * 18:00, posted back for next matches at 20:00, and the list is pruned and announced at 22:00.
 * Results for past open matches are requested at 05:00. The public lists are mirrored into Redis
 * keys, which getDataFromRedis reads back.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.NoNextMatchException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.ScrappingService;
import com.api.BetStrat.util.TelegramBotNotifications;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class NextMatchTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(NextMatchTask.class);
    /**
     * In-memory copy of the last margin-wins refresh; it is cleared at the start of each run that
     * gets past the 23-hour check, then filled only with matches in the four-day window.
     */
    public List<Match> nextMarginWinsMatches = new ArrayList<>();
    /**
     * Goals-fest counterpart of the list above, cleared and refilled the same way by
     * triggerGoalsFestNextMatches.
     */
    public List<Match> nextGoalsFestMatches = new ArrayList<>();
    /**
     * Kelly matches shared by addMatchToList and cleanupKellyMatchesList and mirrored under the
     * Redis key kellyNextMatches; on startup it may be swapped for the cached list instance.
     */
    public List<Match> nextKellyMatches = new ArrayList<>();
    /**
     * One static default client is shared by every request in this class; each response is closed
     * by its try-with-resources block, which returns the connection for reuse.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private MatchRepository matchRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private StrategyRepository strategyRepository;


    public void execMarginWinsCronn() {
        this.triggerMarginWinsNextMatches(teamRepository, matchRepository);
    }

    /**
     * Same as the method above, for the goals-fest refresh; a call within 23 hours of the last
     * stored timestamp returns early without scraping.
     */
    public void execGoalsFestCronn() {
        this.triggerGoalsFestNextMatches(teamRepository, matchRepository);
    }


    @SneakyThrows
    public void updateOver25KellyMatchesResults() {

        try {
            // Retrieve matches from database
            Date today = new Date();
            // Keeps only open over-2.5 matches whose date is already before now, so only matches
            // that have started or finished are sent for result lookup; only their URLs are
            // posted.
            List<String> openMatches = this.matchRepository.getOpenMatches().stream().filter(m -> m.getBetType().equals(BetStratConstants.OVER_25_BET) && m.getDate().before(today))
                    .map(m -> m.getUrl())
                    .collect(Collectors.toList());

            HttpPost request = new HttpPost(BetStratConstants.SCRAPPER_SERVICE_URL + "/kelly-strats/matches-results-over25");

            // An empty selection still serialises to "[]" and the POST is still sent.
            JSONArray matchesArray = new JSONArray(openMatches);

            StringEntity requestEntity = new StringEntity(
                    matchesArray.toString(),
                    StandardCharsets.UTF_8);

            request.setEntity(requestEntity);
            request.setHeader("Content-Type", "application/json");


            // Only the status line is logged; the response body is not read and a non-200 status
            // is not treated as an error. Any exception from the call is logged by message and
            // swallowed.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        } finally {
        }
    }

    /**
     * Runs daily at 05:00 Lisbon time and posts the URLs of past open BTTS-one-half matches, so
     * the scraper can settle them after the previous evening's games.
     */
    @SneakyThrows
    @Scheduled(cron = "0 0 5 * * *", zone = "Europe/Lisbon")
    public void updateBttsOneHalfKellyMatchesResults() {

        try {
            // Retrieve matches from database
            Date today = new Date();
            // Same selection rule as the over-2.5 method: bet type must match and the match date
            // must be strictly before the moment of this run.
            List<String> openMatches = this.matchRepository.getOpenMatches().stream().filter(m -> m.getBetType().equals(BetStratConstants.BTTS_ONE_HALF_BET) && m.getDate().before(today))
                    .map(m -> m.getUrl())
                    .collect(Collectors.toList());

            HttpPost request = new HttpPost(BetStratConstants.SCRAPPER_SERVICE_URL + "/kelly-strats/matches-results-btts-one-half");

            JSONArray matchesArray = new JSONArray(openMatches);

            StringEntity requestEntity = new StringEntity(
                    matchesArray.toString(),
                    StandardCharsets.UTF_8);

            request.setEntity(requestEntity);
            request.setHeader("Content-Type", "application/json");


            try (CloseableHttpResponse response = httpClient.execute(request)) {
                LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        } finally {
        }
    }

    /**
     * Runs once the Spring context is ready, so the in-memory Kelly list starts from the cached
     * Redis value rather than empty after a restart.
     */
    @EventListener(ApplicationReadyEvent.class)
    private void initializeKellyMatchesList() {
        List<Match> cachedMatches = (List<Match>) redisTemplate.opsForValue().get("kellyNextMatches");
        // When the key is absent the field keeps its empty ArrayList; otherwise the field now
        // points to the deserialised list.
        if (cachedMatches != null) {
            this.nextKellyMatches = cachedMatches;
        }
    }

    /**
     * Writes the whole in-memory list back to Redis after each add, so a call made before the
     * startup listener runs would replace the cached entries with only the in-memory contents.
     */
    public void addMatchToList(Match match) {
        this.nextKellyMatches.add(match);
        redisTemplate.opsForValue().set("kellyNextMatches", this.nextKellyMatches);
    }

    /**
     * Runs daily at 22:00 Lisbon time, two hours after triggerKellyStrategiesNextMatch, and
     * rebuilds the list from Redis so that duplicates and past matches are removed.
     */
    @Scheduled(cron = "0 0 22 * * *", zone = "Europe/Lisbon")
    public void cleanupKellyMatchesList() {
        try {
            LOGGER.info("Updating/Cleaning kelly matches");

            // The rebuild source is the Redis copy, not the in-memory list; if the key is missing
            // the method returns before clearing anything or sending a message.
            List<Match> cachedMatches = (List<Match>) redisTemplate.opsForValue().get("kellyNextMatches");
            if (cachedMatches == null) {
                return;
            }

            // Clean arraylist and populate again to delete redundancy
            this.nextKellyMatches.clear();

            // A single "now" is used for both bet types, so a match counts as upcoming only if its
            // date is strictly after the time this run started.
            Date today = new Date();

            // Only over-2.5 and BTTS-one-half matches are carried over; cached matches of any
            // other bet type are dropped from the rebuilt list.
            List<Match> over25Matches = cachedMatches.stream().filter(m -> m.getBetType().equals(BetStratConstants.OVER_25_BET))
                    .collect(Collectors.toList());
            for (Match match : over25Matches) {
                if(match.getDate().after(today)) {
                    this.nextKellyMatches.add(match);
                }
            }

            List<Match> bttsMatches = cachedMatches.stream().filter(m -> m.getBetType().equals(BetStratConstants.BTTS_ONE_HALF_BET))
                    .collect(Collectors.toList());
            for (Match match : bttsMatches) {
                if(match.getDate().after(today)) {
                    this.nextKellyMatches.add(match);
                }
            }

            // The message lists BTTS matches first and over-2.5 matches second, each as date,
            // competition and home - away in bold HTML; a section with no matches keeps only its
            // header.
            String telegramMessage = "●●● <b>BTTS One Half</b> ●●● \n" + "-------------\n\n";
            for(Match match : nextKellyMatches.stream().filter(m -> m.getBetType().equals(BetStratConstants.BTTS_ONE_HALF_BET))
                    .collect(Collectors.toList())) {
                telegramMessage = telegramMessage.concat("📅 " + match.getDate() + "\n🏆 "
                        + match.getCompetition() + "\n⚽ <b>" + match.getHomeTeam() + " - " +
                        match.getAwayTeam() + "</b>\n\n\n");
            }

            telegramMessage = telegramMessage.concat("\n\n●●● <b>OVER 2,5</b> ●●● \n" + "-------------\n\n");
            for(Match match : nextKellyMatches.stream().filter(m -> m.getBetType().equals(BetStratConstants.OVER_25_BET))
                    .collect(Collectors.toList())) {
                telegramMessage = telegramMessage.concat("📅 " + match.getDate() + "\n🏆 "
                        + match.getCompetition() + "\n⚽ <b>" + match.getHomeTeam() + " - " +
                        match.getAwayTeam() + "</b>\n\n\n");
            }
            // The message is sent before the pruned list is written back, so the rebuilt list does
            // not reach Redis if sending throws.
            TelegramBotNotifications.sendToTelegram(telegramMessage);

            // Overwrites the cached list with the pruned one; the next run's rebuild therefore
            // starts from the future matches only.
            redisTemplate.opsForValue().set("kellyNextMatches", this.nextKellyMatches);
        } finally {

        }
    }

    /**
     * Runs daily at 18:00 Lisbon time to cache the next-matches links that the 20:00 job posts
     * back to the scraper.
     */
    @SneakyThrows
    @Scheduled(cron = "0 0 18 * * *", zone = "Europe/Lisbon")
    public void updateKellyMatchesLinks() {
        try {
            LOGGER.info("Updating kelly matches links");

            // Check if kellyNextMatchesLinks exists in redis and if less than 23 hours elapsed
            Long cacheEntryTimestamp = (Long) redisTemplate.opsForValue().get("kellyNextMatchesLinksTimestamp");
            if (cacheEntryTimestamp != null) {
                long currentTime = System.currentTimeMillis();
                // Example: a timestamp stored 20 hours ago gives 72,000,000 ms elapsed, which is
                // below the limit, so the method returns; at 24 hours, 86,400,000 ms passes the
                // check and links are fetched again.
                long timeElapsed = currentTime - cacheEntryTimestamp;
                // Skip if less than 23 hours (82800000 milliseconds) have elapsed
                if (timeElapsed < 82_800_000L) {
                    LOGGER.info("kellyNextMatchesLinks is updated! Cache entry has less than 23h in cache");
                    return;
                }
            }

            // The GET response body is stored as-is; this class does not parse it, it only
            // forwards it later as a JSON request body.
            HttpGet request = new HttpGet(BetStratConstants.SCRAPPER_SERVICE_URL + "/kelly-strats/next-matches-links");

            // Call scrapping get to get links for next matches
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                HttpEntity entity = response.getEntity();
                LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());
                // The cache and its timestamp change only on a 200 response with a body; otherwise
                // the old links and timestamp stay and the next scheduled run tries again.
                if (entity != null && response.getStatusLine().getStatusCode() == 200) {
                    // Process the response
                    String result = EntityUtils.toString(entity);

                    // The old value is deleted and the new string is set, then the timestamp is
                    // written last, so the 23-hour window starts from this successful fetch.
                    redisTemplate.delete("kellyNextMatchesLinks");
                    redisTemplate.opsForValue().set("kellyNextMatchesLinks", result);
                    redisTemplate.opsForValue().set("kellyNextMatchesLinksTimestamp", System.currentTimeMillis());

                    LOGGER.info("Updated kelly matches links in cache!");
                }
            }
        } finally {

        }
    }

    /**
     * Runs daily at 20:00 Lisbon time and depends on updateKellyMatchesLinks having stored
     * kellyNextMatchesLinks earlier, because that cached string becomes the POST body.
     */
    @SneakyThrows
    @Scheduled(cron = "0 0 20 * * *", zone = "Europe/Lisbon")
    public String triggerKellyStrategiesNextMatch() {

        try {
            LOGGER.info("Triggering kelly strategies next match");

            // get links from scrapper response
            Object nextKellyMatchesLinksObj = redisTemplate.opsForValue().get("kellyNextMatchesLinks");

            HttpPost request = new HttpPost(BetStratConstants.SCRAPPER_SERVICE_URL + "/kelly-strats/next-matches");

            // The cached value is cast to String, which matches what updateKellyMatchesLinks
            // stores from EntityUtils.toString.
            StringEntity requestEntity = new StringEntity(
                    (String) nextKellyMatchesLinksObj,
                    StandardCharsets.UTF_8);

            request.setEntity(requestEntity);
            request.setHeader("Content-Type", "application/json");


            // As in the result requests, only the status line is logged and exceptions from the
            // call are logged and swallowed, so the scheduler sees a normal return.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        } finally {

        }
        // Every path through this method that returns normally returns null.
        return null;
    }

    /**
     * Used by both refresh methods so that the last element of a team's match list is its most
     * recent match.
     */
    static class SortByDate implements Comparator<Match> {
        // Sorts matches by ascending date
        @Override
        public int compare(Match a, Match b)
        {
            // Delegates to Date.compareTo, so equal dates keep their relative order under the
            // stable Collections.sort.
            return a.getDate().compareTo(b.getDate());
        }
    }

    /**
     * Scrapes the next match for each admin team of the euro-handicap strategy and keeps home
     * matches due within four days. Each kept match gets a sequence level and is announced on
     * Telegram and cached in Redis. It returns the message text, "matches already updated" when
     * skipped, or "" when the scraper returns nothing.
     */
    @SneakyThrows
    public String triggerMarginWinsNextMatches(TeamRepository teamRepository, MatchRepository matchRepository) throws NoNextMatchException {

        try {
            LOGGER.info("NextMarginWinsMatchTask() at " + Instant.now().toString());

            // Check if marginWinsNextMatchesList is updated (less than 23 hours)
            // Check if marginWinsNextMatches exists in redis and if less than 23 hours elapsed
            Long cacheEntryTimestamp = (Long) redisTemplate.opsForValue().get("marginWinsNextMatchesListTimestamp");
            // A missing timestamp, such as on first run or after the key is removed, always lets
            // the refresh proceed.
            if (cacheEntryTimestamp != null) {
                long currentTime = System.currentTimeMillis();
                long timeElapsed = currentTime - cacheEntryTimestamp;
                // Skip if less than 23 hours (82800000 milliseconds) have elapsed
                if (timeElapsed < 82_800_000L) {
                    LOGGER.info("marginWinsNextMatches is updated! Cache entry has less than 23h in cache");
                    return "matches already updated";
                }
            }

            // The list is cleared before scraping, so if the scraper returns null below the
            // in-memory list stays empty while Redis keeps the previous list and timestamp.
            nextMarginWinsMatches.clear();
            // Only teams flagged admin whose strategy id equals the euro-handicap id are scraped;
            // the same list is later used to map scraped keys back to Team objects by name.
            List<Team> teams = teamRepository.findAll().stream()
                    .filter(t -> t.isAdmin() && t.getStrategyId().getId() == BetStratConstants.EURO_HANDICAP_STRAT_ID)
                    .collect(Collectors.toList());
            ScrappingService scrappingService = new ScrappingService();
            List<Match> matches = new ArrayList<>();
            JSONObject nextMatchesScrappedObj = scrappingService.getNextMatchScrappingService(teams);
            // With no scrape result no message is sent and neither the Redis list nor the
            // timestamp is updated, so the next call scrapes again.
            if (nextMatchesScrappedObj == null) {
                return "";
            }
            // Copying the keys into a TreeSet processes teams in alphabetical order of name, which
            // also fixes the order of matches in the Telegram message.
            for (Iterator it = new java.util.TreeSet<>(nextMatchesScrappedObj.keySet()).iterator(); it.hasNext();) {
                String key = it.next().toString();
                // Each response key is expected to be a team name from the filtered list; the
                // team's single match object is read from the nested "nextMatches" field.
                Team team = teams.stream().filter(t -> t.getName().equals(key)).findFirst().get();
                JSONObject scrappedMatch = nextMatchesScrappedObj.getJSONObject(key).getJSONObject("nextMatches");
                Match nextMatch = new Match();
                try {
                    // parse fields
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH); //Adjust date format to parse
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // Set UTC timezone to avoid daylight saving problem in +1 hour
                    // U+2011 characters are replaced with plain hyphens so the text fits the
                    // yyyy-MM-dd pattern; any parse failure is caught below and only that match is
                    // skipped.
                    nextMatch.setDate(formatter.parse(scrappedMatch.getString("date").replaceAll("\u2011", "-")));
                    nextMatch.setHomeTeam(scrappedMatch.getString("homeTeam"));
                    nextMatch.setAwayTeam(scrappedMatch.getString("awayTeam"));
                    nextMatch.setCompetition(scrappedMatch.getString("competition"));
                    nextMatch.setTeamId(team);
                    nextMatch.setBetType(BetStratConstants.MARGIN_WINS_BET);
                    nextMatch.setBankrollPercentage(0.0);
                    nextMatch.setUrl(scrappedMatch.getString("url"));

                    // skip matches where the team is not the home team
                    if(!nextMatch.getHomeTeam().equals(team.getName())) {
                        // Matches where this team plays away are dropped before the team is saved
                        // or any window check is done.
                        continue;
                    }

                    // Update team in database
                    teamRepository.saveTeam(team);

                    // Insert match only if next match is within the next 4 days
                    long daysToMatch = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.ofInstant(nextMatch.getDate().toInstant(), ZoneId.systemDefault()));
                    // ChronoUnit.DAYS counts whole calendar days from today, so 0 to 3 keeps today
                    // and the next three days: a match three days ahead gives 3 and is kept, four
                    // days ahead gives 4 and is skipped. The date is parsed at UTC midnight but
                    // converted with the system zone, so in a zone behind UTC it lands on the
                    // previous local day.
                    if (daysToMatch >= 0 && daysToMatch <= 3) {
                        // Pick next matches info
                        List<Match> matchesByTeam = matchRepository.getMatchesByTeam(team);
                        // After the ascending sort the last element is the team's latest stored
                        // match, which decides the new sequence level.
                        Collections.sort(matchesByTeam, new NextMatchTask.SortByDate());

                        Match lastMatch = null;
                        if(matchesByTeam.size() != 0) {
                            try {
                                lastMatch = matchesByTeam.get(matchesByTeam.size() - 1);
                                // A positive balance on the latest match resets the level to 1;
                                // otherwise the level grows by one, so a latest match at level 2
                                // with balance -5 gives level 3.
                                if(lastMatch.getBalance() > 0) {
                                    nextMatch.setSeqLevel(1);
                                } else {
                                    nextMatch.setSeqLevel((lastMatch.getSeqLevel() + 1));
                                }
                            } catch(NullPointerException e) {
                                // If reading the latest match's values throws
                                // NullPointerException, the seq level stays unset and the match is
                                // still added below.
                                LOGGER.debug(e.getMessage());
                            }
                        } else {
                            nextMatch.setSeqLevel(1);
                        }

                        // Repeat the last character of the opponent's name
                        // to identify same team twice playing against each other
                        // with different statistics.
                        if(team.getName().equals(nextMatch.getHomeTeam())) {
                            // When the opponent also exists as a team under the same strategy, its
                            // last character is repeated to tell the two entries apart, so "Lions"
                            // becomes "Lionss".
                            if(teamRepository.getTeamByNameAndStrat(nextMatch.getAwayTeam(), team.getStrategyId()) != null) {
                                nextMatch.setAwayTeam(nextMatch.getAwayTeam() + nextMatch.getAwayTeam().substring(nextMatch.getAwayTeam().length() - 1));
                            }
                        } else if (team.getName().equals(nextMatch.getAwayTeam())){
                            if(teamRepository.getTeamByNameAndStrat(nextMatch.getHomeTeam(), team.getStrategyId()) != null) {
                                nextMatch.setHomeTeam(nextMatch.getHomeTeam() + nextMatch.getHomeTeam().substring(nextMatch.getHomeTeam().length() - 1));
                            }
                        }

                        // The match goes into both the local list used for the message and the
                        // shared field that is cached in Redis.
                        matches.add(nextMatch);
                        nextMarginWinsMatches.add(nextMatch);
                    }

                } catch(Exception e) {
                    // A failure on one match is logged with the partly filled match and the loop
                    // continues with the next team.
                    LOGGER.error("match:  " + nextMatch.toString() + "\nerror:  " + e.toString());
                }
            }
            // Each match is listed with its date, teams and seq level in HTML bold; with no kept
            // matches only the header is sent.
            String telegramMessage = "●●● <b>MARGIN WINS</b> ●●● \n" + "-------------\n\n";
            for(Match match : matches) {
                telegramMessage = telegramMessage.concat("📅 <b>Datetime:</b> " + match.getDate() + "\n⚽ <b>Match: " +
                        match.getHomeTeam() + " - " + match.getAwayTeam() +
                        "</b>\n📊 <b>Seq Level:</b> " + match.getSeqLevel() + "\n\n\n");
            }
            TelegramBotNotifications.sendToTelegram(telegramMessage);

            // Update matches obj in redis
            redisTemplate.delete("marginWinsNextMatches");
            // The old key is deleted and then rewritten with the current list, including an empty
            // list when no match fell in the window.
            redisTemplate.opsForValue().set("marginWinsNextMatches", nextMarginWinsMatches);
            // The timestamp is written after the list, so the next call within 23 hours returns
            // early.
            redisTemplate.opsForValue().set("marginWinsNextMatchesListTimestamp", System.currentTimeMillis());
            return telegramMessage;
        } finally {

        }
    }

    /**
     * Same flow as the margin-wins refresh, for admin teams of the goals-fest strategy and with
     * bet type GOALS_FEST_BET. It has no home-team filter, so away matches are kept as well.
     */
    @SneakyThrows
    public String triggerGoalsFestNextMatches(TeamRepository teamRepository, MatchRepository matchRepository) throws NoNextMatchException {

        try {
            LOGGER.info("NextGoalsFestMatchTask() at " + Instant.now().toString());

            // Check if goalsFestNextMatchesList is updated (less than 23 hours)
            // Check if goalsFestNextMatches exists in redis and if less than 23 hours elapsed
            Long cacheEntryTimestamp = (Long) redisTemplate.opsForValue().get("goalsFestNextMatchesListTimestamp");
            if (cacheEntryTimestamp != null) {
                long currentTime = System.currentTimeMillis();
                long timeElapsed = currentTime - cacheEntryTimestamp;
                // Skip if less than 23 hours (82800000 milliseconds) have elapsed
                if (timeElapsed < 82_800_000L) {
                    LOGGER.info("goalsFestNextMatches is updated! Cache entry has less than 23h in cache");
                    return "matches already updated";
                }
            }

            // Cleared before the scrape, so a null scrape result leaves this in-memory list empty
            // while the Redis copy and its timestamp are unchanged.
            nextGoalsFestMatches.clear();

            //Pick all admin teams of strategy Goals Fest
            List<Team> teams = teamRepository.findAll().stream()
                    .filter(t -> t.isAdmin() && t.getStrategyId().getId() == BetStratConstants.GOALS_FEST_STRAT_ID)
                    .collect(Collectors.toList());
            ScrappingService scrappingService = new ScrappingService();

            List<Match> matches = new ArrayList<>();
            JSONObject nextMatchesScrappedObj = scrappingService.getNextMatchScrappingService(teams);
            if (nextMatchesScrappedObj == null) {
                return "";
            }
            // Teams are handled in alphabetical order of name because the keys are copied into a
            // TreeSet.
            for (Iterator it = new java.util.TreeSet<>(nextMatchesScrappedObj.keySet()).iterator(); it.hasNext();) {
                String key = it.next().toString();
                Team team = teams.stream().filter(t -> t.getName().equals(key)).findFirst().get();

                JSONObject scrappedMatch = nextMatchesScrappedObj.getJSONObject(key).getJSONObject("nextMatches");
                Match nextMatch = new Match();
                try {
                    // parse fields
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH); //Adjust date format to parse
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // Set UTC timezone to avoid daylight saving problem in +1 hour
                    // The date uses the same format and UTC parsing as the margin-wins method,
                    // after U+2011 characters are replaced with plain hyphens.
                    nextMatch.setDate(formatter.parse(scrappedMatch.getString("date").replaceAll("\u2011", "-")));
                    nextMatch.setHomeTeam(scrappedMatch.getString("homeTeam"));
                    nextMatch.setAwayTeam(scrappedMatch.getString("awayTeam"));
                    nextMatch.setCompetition(scrappedMatch.getString("competition"));
                    nextMatch.setTeamId(team);
                    nextMatch.setBetType(BetStratConstants.GOALS_FEST_BET);
                    nextMatch.setBankrollPercentage(0.0);
                    nextMatch.setUrl(scrappedMatch.getString("url"));

                    // Update team in database
                    teamRepository.saveTeam(team);

                    // Insert match only if next match is within the next 4 days
                    long daysToMatch = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.ofInstant(nextMatch.getDate().toInstant(), ZoneId.systemDefault()));
                    // Same four-calendar-day window as above: a day difference from 0 to 3
                    // inclusive is kept, and past matches with a negative difference are dropped.
                    if (daysToMatch >= 0 && daysToMatch <= 3) {
                        // Pick next matches info
                        List<Match> matchesByTeam = matchRepository.getMatchesByTeam(team);
                        Collections.sort(matchesByTeam, new NextMatchTask.SortByDate());

                        Match lastMatch = null;
                        // A team with no stored matches starts at seq level 1; otherwise the
                        // latest match's balance and level decide it, as in the margin-wins
                        // method.
                        if(matchesByTeam.size() != 0) {
                            try {
                                lastMatch = matchesByTeam.get(matchesByTeam.size() - 1);
                                if(lastMatch.getBalance() > 0) {
                                    nextMatch.setSeqLevel(1);
                                } else {
                                    nextMatch.setSeqLevel((lastMatch.getSeqLevel() + 1));
                                }
                            } catch(NullPointerException e) {
                                LOGGER.debug(e.getMessage());
                            }
                        } else {
                            nextMatch.setSeqLevel(1);
                        }

                        // Repeat the last character of the opponent's name
                        // to identify same team twice playing against each other
                        // with different statistics.
                        if(team.getName().equals(nextMatch.getHomeTeam())) {
                            // The home team is the tracked team here, so the away name gets its
                            // last character doubled if the opponent also exists as a team under
                            // this strategy.
                            if(teamRepository.getTeamByNameAndStrat(nextMatch.getAwayTeam(), team.getStrategyId()) != null) {
                                nextMatch.setAwayTeam(nextMatch.getAwayTeam() + nextMatch.getAwayTeam().substring(nextMatch.getAwayTeam().length() - 1));
                            }
                        } else if (team.getName().equals(nextMatch.getAwayTeam())){
                            if(teamRepository.getTeamByNameAndStrat(nextMatch.getHomeTeam(), team.getStrategyId()) != null) {
                                // The away case applies here because this method keeps away
                                // matches; the tracked team's opponent at home gets its last
                                // character doubled.
                                nextMatch.setHomeTeam(nextMatch.getHomeTeam() + nextMatch.getHomeTeam().substring(nextMatch.getHomeTeam().length() - 1));
                            }
                        }

                        matches.add(nextMatch);
                        nextGoalsFestMatches.add(nextMatch);
                    }

                } catch(Exception e) {
                    // The per-match catch keeps one bad record from stopping the loop; the failed
                    // match is not added to either list.
                    LOGGER.error("match:  " + nextMatch.toString() + "\nerror:  " + e.toString());
                }



            }
            // The message uses the same layout as the margin-wins one under a GOALS FEST header
            // and is sent even when no match was kept.
            String telegramMessage = "●●● <b>GOALS FEST</b> ●●● \n" + "-------------\n\n";
            for(Match match : matches) {
                telegramMessage = telegramMessage.concat("📅 <b>Datetime:</b> " + match.getDate() + "\n⚽ <b>Match: " +
                        match.getHomeTeam() + " - " + match.getAwayTeam() +
                        "</b>\n📊 <b>Seq Level:</b> " + match.getSeqLevel() + "\n\n\n");
            }
            TelegramBotNotifications.sendToTelegram(telegramMessage);

            // Update matches obj in redis
            redisTemplate.delete("goalsFestNextMatches");
            redisTemplate.opsForValue().set("goalsFestNextMatches", nextGoalsFestMatches);
            // Writing this timestamp starts a new 23-hour window during which further calls return
            // "matches already updated".
            redisTemplate.opsForValue().set("goalsFestNextMatchesListTimestamp", System.currentTimeMillis());
            return telegramMessage;
        } finally {

        }
    }

    /**
     * Returns the three cached lists under their Redis key names; a missing key gives a null value
     * in the map rather than an empty list.
     */
    public HashMap<String, List<Object>> getDataFromRedis() {
        HashMap<String, List<Object>> hashMap = new HashMap<>();
        hashMap.put("goalsFestNextMatches", (List<Object>) redisTemplate.opsForValue().get("goalsFestNextMatches"));
        hashMap.put("marginWinsNextMatches", (List<Object>)redisTemplate.opsForValue().get("marginWinsNextMatches"));
        hashMap.put("kellyNextMatches", (List<Object>)redisTemplate.opsForValue().get("kellyNextMatches"));

        return hashMap;
    }
}
