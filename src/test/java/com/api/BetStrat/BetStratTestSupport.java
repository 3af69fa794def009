/*
 * Base for the integration tests. It boots the whole program on a random port with a schema
 * recreated on each start, Redis database 1 and Telegram settings aimed at a local service. Before
 * any test it runs the outside services from stubs/ as a separate Java process and waits for that
 * process to report ready. Before each test it resets the tables, seeds them again, empties the
 * Redis database and clears the Kelly task's pending matches. Helper methods then call the REST
 * API under /api/bs.
 */
package com.api.BetStrat;

import static org.awaitility.Awaitility.await;

import com.api.BetStrat.tasks.NextMatchTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The program started against the machine's PostgreSQL (database betstrat_test), Redis (database 1) and RabbitMQ,
 * with the stand-ins of stubs/ as the outside services. Each test starts from the seeded strategies alone.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:postgresql://localhost:5432/betstrat_test",
        "spring.jpa.hibernate.ddl-auto=create",
        "spring.data.redis.database=1",
        "telegram.api.url=http://localhost:8099",
        "telegram.bot.token=test-token",
        "telegram.chat.id=42"})
public abstract class BetStratTestSupport {

    // Holds the child process's combined output, which tests read to see what was sent to the
    // outside services.
    protected static final Path STUBS_OUTPUT = Path.of("target/stubs.log");
    protected static final String WORLDFOOTBALL = "https://www.worldfootball.net/";

    // Static so that one process serves every test class in the JVM. startStubs starts it only
    // while this is null.
    private static Process stubs;

    @Autowired
    protected TestRestTemplate restTemplate;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    private DataSource dataSource;

    @Autowired
    protected RedisTemplate<String, Object> redisTemplate;

    @Autowired
    protected NextMatchTask nextMatchTask;

    @BeforeAll
    static void startStubs() throws Exception {
        if (stubs != null) {
            return;
        }
        // Under Maven Surefire the test classpath is held in this property, and java.class.path is
        // the fallback, so the child process sees the same libraries.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Runs the same JDK's java launcher in single-file source mode on the stubs source,
        // passing the sample data file as its argument.
        stubs = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath,
                "stubs/OutsideServices.java", "stubs/sample-data.json")
                .redirectErrorStream(true).redirectOutput(STUBS_OUTPUT.toFile()).start();
        // Makes sure the child process ends when the test JVM exits, even if stopStubs is never
        // called.
        Runtime.getRuntime().addShutdownHook(new Thread(stubs::destroy));
        // Polls the log for up to 90 seconds until the ready line appears, and fails the class
        // setup if it never does.
        await().atMost(Duration.ofSeconds(90)).until(() -> Files.readString(STUBS_OUTPUT).contains("stand-in ready"));
    }

    // Clearing the field lets the next @BeforeAll start a fresh process.
    protected static void stopStubs() throws Exception {
        stubs.destroy();
        stubs.waitFor();
        stubs = null;
    }

    @BeforeEach
    void startFromSeededStrategies() {
        // One TRUNCATE across all three tables gets past the foreign keys between them. RESTART
        // IDENTITY resets the id sequences so the seeded strategies keep the ids that the tests
        // use.
        jdbcTemplate.execute("TRUNCATE matches, team, strategy RESTART IDENTITY");
        new ResourceDatabasePopulator(new ClassPathResource("data.sql")).execute(dataSource);
        // flushDb clears only the selected database, which is 1 here.
        redisTemplate.getConnectionFactory().getConnection().serverCommands().flushDb();
        // The cached Spring context keeps this bean between tests, so its pending Kelly matches
        // are cleared by hand.
        nextMatchTask.nextKellyMatches.clear();
    }

    protected ResponseEntity<String> call(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A null body sends only the headers, and any other body is sent as its toString, the JSON
        // text for a JSONObject.
        return restTemplate.exchange("/api/bs" + path, method, new HttpEntity<>(body == null ? null : body.toString(), headers), String.class);
    }

    // Fails with the method, path, status and body on any non-2xx answer, and expects the body to
    // be a JSON object.
    protected JSONObject ok(HttpMethod method, String path, Object body) {
        ResponseEntity<String> response = call(method, path, body);
        if (!response.getStatusCode().is2xxSuccessful()) {
            throw new AssertionError(method + " " + path + " answered " + response.getStatusCode() + ": " + response.getBody());
        }
        return new JSONObject(response.getBody());
    }

    /** Adds a team to a strategy and enables it when asked. */
    protected long addTeam(int strategyId, String name, String url, boolean admin) {
        JSONObject team = new JSONObject().put("name", name).put("url", url).put("season", "2025-26");
        long id = ok(HttpMethod.POST, "/teams?strategyId=" + strategyId, team).getLong("id");
        if (admin) {
            // Bets are refused for a team that is not admin enabled, so tests that bet on the team
            // pass true.
            ok(HttpMethod.PUT, "/teams/" + id + "/admin?admin=true", null);
        }
        return id;
    }

    /** Inserts a bet and lets its strategy compute the stake. */
    protected JSONObject insertBet(int strategyId, String date, String homeTeam, String awayTeam, double odd, String betType, String url) {
        // The date goes in as dd/MM/yyyy and comes back from the API as yyyy-MM-dd.
        JSONObject bet = new JSONObject().put("date", date).put("homeTeam", homeTeam).put("awayTeam", awayTeam)
                .put("competition", "Primeira Liga").put("odd", odd).put("betType", betType).put("url", url).put("seqLevel", 1);
        return ok(HttpMethod.POST, "/matches?strategyId=" + strategyId, bet);
    }

    // Returns the whole log. Callers take a snapshot first and compare only what was added after
    // it.
    protected String stubsOutput() throws Exception {
        return Files.readString(STUBS_OUTPUT);
    }
}
