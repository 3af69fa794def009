/*
 * STAND-IN for the outside services that BetStrat calls and that cannot be had here:
 *   - the scraping service       (port 8000, called as http://scrapper:8000/)
 *   - the historic-data service  (port 8090, called as http://data-app:8090/)
 *   - the Telegram Bot API       (port 8099, prints each message that it gets)
 * Every answer is computed from one data file that a user writes (stubs/sample-data.json is a sample):
 * its match dates are days from today. Results go out on BetStrat's RabbitMQ queues, as text.
 *
 * Start with the project's classpath:
 *   java -cp "$(cat target/classpath.txt)" stubs/OutsideServices.java stubs/sample-data.json
 */

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves three HTTP ports from one embedded Tomcat and sends each request, by the port it came in
 * on, to the scraping, historic-data or Telegram handler, all of them answering from the JSON data
 * file read in main. Matches in that file carry a day offset from today, turned into a date by
 * dateTime, and match lists are sorted by it. Several scraping paths answer only with a count and
 * send their matches as text on RabbitMQ queues through the one channel opened in main. A null
 * answer, or a runtime exception in a handler, becomes a 404 with a small JSON error body.
 */
public class OutsideServices {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter HISTORIC_DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private static JSONObject data;
    private static Channel channel;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        data = new JSONObject(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/sample-data.json")));

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(System.getProperty("rabbitmq.host", "localhost"));
        Connection connection = factory.newConnection();
        channel = connection.createChannel();

        serve(Map.of(8000, OutsideServices::scrapper, 8090, OutsideServices::historicData, 8099, OutsideServices::telegram));
        System.out.println("outside services stand-in ready on ports 8000, 8090 and 8099");
    }

    interface Handler {
        Object answer(String path, String query, String body) throws IOException;
    }

    private static void serve(Map<Integer, Handler> handlers) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("outside-services").toString());
        for (int port : handlers.keySet()) {
            Connector connector = new Connector();
            connector.setPort(port);
            tomcat.getService().addConnector(connector);
        }
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "outside-services", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String path = request.getRequestURI().replaceAll("/+", "/");
                String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                Object answer;
                try {
                    answer = handlers.get(request.getLocalPort()).answer(path, request.getQueryString(), body);
                } catch (RuntimeException e) {
                    answer = null;
                    System.out.println("error on " + path + ": " + e);
                }
                response.setStatus(answer == null ? 404 : 200);
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(answer == null ? "{\"error\": \"not found\"}" : answer.toString());
            }
        });
        context.addServletMappingDecoded("/", "outside-services");
        tomcat.start();
    }

    // ---------- scraping service ----------

    private static Object scrapper(String path, String query, String body) throws IOException {
        switch (path) {
            case "/league-teams": {
                JSONArray leagueTeams = data.getJSONObject("leagues").optJSONArray(new JSONObject(body).getString("url"));
                JSONObject positions = new JSONObject();
                for (int i = 0; leagueTeams != null && i < leagueTeams.length(); i++) {
                    positions.put(leagueTeams.getString(i), String.valueOf(i + 1));
                }
                return positions;
            }
            case "/next-match": {
                JSONObject teams = new JSONObject(body);
                JSONObject nextMatches = new JSONObject();
                for (String name : teams.keySet()) {
                    JSONObject team = teams.getJSONObject(name);
                    matches(ofTeam(team.getString("url"), team.optString("season")).and(m -> !m.has("ftResult"))).stream()
                            .findFirst()
                            .ifPresent(m -> nextMatches.put(name, new JSONObject().put("nextMatches", new JSONObject()
                                    .put("date", dateTime(m).format(DAY)).put("homeTeam", m.getString("homeTeam"))
                                    .put("awayTeam", m.getString("awayTeam")).put("competition", m.getString("competition"))
                                    .put("url", m.getString("url")))));
                }
                return nextMatches;
            }
            case "/last-matches": {
                JSONObject team = new JSONObject(body);
                JSONArray lastMatches = new JSONArray();
                lastPlayed(team.getString("url"), team.optString("season")).stream().limit(team.getInt("n"))
                        .forEach(m -> lastMatches.put(new JSONObject().put("date", dateTime(m).format(DAY))
                                .put("homeTeam", m.getString("homeTeam")).put("awayTeam", m.getString("awayTeam"))
                                .put("competition", m.getString("competition")).put("url", m.getString("url"))
                                .put("ftResult", m.getString("ftResult"))));
                return lastMatches;
            }
            case "/ft-result": {
                JSONObject match = matchByUrl(new JSONObject(body).getString("url"));
                return match == null ? null : new JSONObject().put("ftResult", match.optString("ftResult", "-"));
            }
            case "/live-matches": {
                JSONArray liveMatches = new JSONArray();
                matches(m -> m.optBoolean("live") && "0-0".equals(m.optString("htResult")))
                        .forEach(m -> liveMatches.put(new JSONObject().put("homeTeam", m.getString("homeTeam"))
                                .put("awayTeam", m.getString("awayTeam"))));
                return liveMatches;
            }
            case "/last-match": {
                JSONObject teams = new JSONObject(body);
                JSONObject lastMatchesByTeam = new JSONObject();
                for (String name : teams.keySet()) {
                    JSONObject team = teams.getJSONObject(name);
                    JSONArray lastMatches = new JSONArray();
                    lastPlayed(team.getString("url"), team.optString("season"))
                            .forEach(m -> lastMatches.put(new JSONObject().put("url", m.getString("url")).put("ftResult", m.getString("ftResult"))));
                    lastMatchesByTeam.put(name, new JSONObject().put("lastMatches", lastMatches));
                }
                publish("progressive_last_matches", lastMatchesByTeam);
                return new JSONObject().put("published", lastMatchesByTeam.length());
            }
            case "/kelly-strats/next-matches-links": {
                JSONArray links = new JSONArray();
                matches(m -> !m.has("ftResult") && m.getInt("day") >= 0).forEach(m -> links.put(m.getString("url")));
                return links;
            }
            case "/kelly-strats/next-matches": {
                List<JSONObject> nextMatches = byUrls(body);
                for (JSONObject m : nextMatches) {
                    JSONObject message = new JSONObject().put("date", dateTime(m).format(DAY_TIME))
                            .put("home_team", m.getString("homeTeam")).put("away_team", m.getString("awayTeam"))
                            .put("season", m.getString("season")).put("competition", m.getString("competition"))
                            .put("match_url", m.getString("url"));
                    publish("Over25", message);
                    publish("BTTSOneHalf", message);
                }
                return new JSONObject().put("published", nextMatches.size());
            }
            case "/kelly-strats/matches-results-over25":
            case "/kelly-strats/matches-results-btts-one-half": {
                boolean over25 = path.endsWith("over25");
                List<JSONObject> playedMatches = byUrls(body).stream().filter(m -> m.has("ftResult")).collect(Collectors.toList());
                for (JSONObject m : playedMatches) {
                    JSONObject message = new JSONObject().put("match_url", m.getString("url")).put("ft_result", m.getString("ftResult"));
                    if (over25) {
                        publish("over25-results", message);
                    } else {
                        publish("btts-one-half-results", message.put("ht_result", m.getString("htResult")));
                    }
                }
                return new JSONObject().put("published", playedMatches.size());
            }
            default:
                return null;
        }
    }

    // ---------- historic-data service ----------

    private static Object historicData(String path, String query, String body) {
        JSONArray teams = data.getJSONArray("teams");
        if (path.equals("/api/bhd/teams")) {
            JSONArray analysedTeams = new JSONArray();
            for (int i = 0; i < teams.length(); i++) {
                JSONObject team = teams.getJSONObject(i);
                analysedTeams.put(new JSONObject().put("name", team.getString("name"))
                        .put("marginWinsScore", team.getString("marginWinsScore"))
                        .put("drawsHunterScore", team.getString("drawsHunterScore"))
                        .put("goalsFestScore", team.getString("goalsFestScore")));
            }
            return analysedTeams;
        }
        if (path.startsWith("/api/bhd/team/")) {
            String name = URLDecoder.decode(path.substring("/api/bhd/team/".length()), StandardCharsets.UTF_8);
            JSONObject team = teamWhere(t -> t.getString("name").equals(name));
            return team == null ? null : new JSONObject().put("bttsMaxRedRun", team.getInt("bttsMaxRedRun"))
                    .put("bttsScore", team.getString("bttsScore")).put("url", team.getString("url"));
        }
        if (path.equals("/api/bhd/historic-matches")) {
            Map<String, String> params = new HashMap<>();
            for (String param : query.split("&")) {
                String[] pair = param.split("=", 2);
                params.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            String name = params.get("teamName");
            JSONObject team = teamWhere(t -> t.getString("name").equals(name));
            if (team == null) {
                return null;
            }
            int teamId = teams.toList().indexOf(team.toMap()) + 1;
            JSONArray historicMatches = new JSONArray();
            lastPlayed(team.getString("url"), params.get("season"))
                    .forEach(m -> historicMatches.put(new JSONObject().put("teamId", new JSONObject().put("id", teamId))
                            .put("homeTeam", m.getString("homeTeam")).put("awayTeam", m.getString("awayTeam"))
                            .put("ftResult", m.getString("ftResult").replace("-", ":")).put("htResult", m.getString("htResult").replace("-", ":"))
                            .put("competition", m.getString("competition")).put("matchDate", dateTime(m).format(HISTORIC_DAY))));
            return historicMatches;
        }
        return null;
    }

    // ---------- Telegram Bot API ----------

    private static Object telegram(String path, String query, String body) {
        // The real Bot API serves many methods under /bot<token>/ and answers an unknown one with
        // a JSON body whose ok is false; here only sendMessage is handled, and any other path gets
        // the 404 body above.
        if (!path.matches("/bot[^/]*/sendMessage")) {
            return null;
        }
        JSONObject message = new JSONObject(body);
        // Unlike the real sendMessage, nothing is delivered: the chat id and text are printed to
        // standard output, and a missing text throws, which ends as a 404 instead of the API's
        // 400.
        System.out.println("TELEGRAM to chat " + message.opt("chat_id") + ":\n" + message.getString("text"));
        // The real API answers with ok true together with a result holding the sent message; this
        // returns ok true alone.
        return new JSONObject().put("ok", true);
    }

    // ---------- the data ----------

    private static LocalDateTime dateTime(JSONObject match) {
        return LocalDate.now().plusDays(match.getInt("day")).atTime(LocalTime.parse(match.optString("time", "00:00")));
    }

    /** The data's matches that pass the filter, by date. */
    private static List<JSONObject> matches(Predicate<JSONObject> filter) {
        List<JSONObject> matches = new ArrayList<>();
        JSONArray all = data.getJSONArray("matches");
        for (int i = 0; i < all.length(); i++) {
            if (filter.test(all.getJSONObject(i))) {
                matches.add(all.getJSONObject(i));
            }
        }
        matches.sort(Comparator.comparing(OutsideServices::dateTime));
        return matches;
    }

    private static JSONObject teamWhere(Predicate<JSONObject> filter) {
        JSONArray teams = data.getJSONArray("teams");
        for (int i = 0; i < teams.length(); i++) {
            if (filter.test(teams.getJSONObject(i))) {
                return teams.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The matches of the team whose page the url is (BetStrat may add "season/3/" to it), in the season,
     * given as "2025-26" or as its end year "2026".
     */
    private static Predicate<JSONObject> ofTeam(String url, String season) {
        JSONObject team = teamWhere(t -> url.startsWith(t.getString("url")));
        String name = team == null ? null : team.getString("name");
        return m -> (m.getString("homeTeam").equals(name) || m.getString("awayTeam").equals(name))
                && (season == null || season.isEmpty() || season.equals(m.getString("season"))
                    || season.equals("20" + m.getString("season").substring(m.getString("season").indexOf('-') + 1)));
    }

    /** The team's played matches in the season, most recent first. */
    private static List<JSONObject> lastPlayed(String url, String season) {
        List<JSONObject> played = matches(ofTeam(url, season).and(m -> m.has("ftResult")));
        java.util.Collections.reverse(played);
        return played;
    }

    private static JSONObject matchByUrl(String url) {
        List<JSONObject> found = matches(m -> m.getString("url").equals(url));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The known matches of a JSON array of match urls. */
    private static List<JSONObject> byUrls(String body) {
        List<JSONObject> found = new ArrayList<>();
        for (Object url : new JSONArray(body)) {
            JSONObject match = matchByUrl(url.toString());
            if (match != null) {
                found.add(match);
            }
        }
        return found;
    }

    private static synchronized void publish(String queue, JSONObject message) throws IOException {
        channel.queueDeclare(queue, true, false, false, null);
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().contentType("text/plain").contentEncoding("UTF-8").build();
        channel.basicPublish("", queue, properties, message.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("published on " + queue + ": " + message);
    }
}
