/*
 * Checks the team endpoints of BetStrat and the state it starts in: the seeded strategies,
 * RabbitMQ queues, running listeners and scheduled tasks, then adding, reading, enabling,
 * restaking and archiving teams. Teams are created over HTTP with ok, call and addTeam, and each
 * strategy's numTeams is read back from StrategyRepository to check how teams are counted. Error
 * cases are checked by status code together with the message in the body.
 */
package com.api.BetStrat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.api.BetStrat.repository.StrategyRepository;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class TeamsTest extends BetStratTestSupport {

    private static final String BENFICA_URL = WORLDFOOTBALL + "teams/benfica-lissabon/";

    @Autowired
    private StrategyRepository strategyRepository;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private RabbitListenerEndpointRegistry listenerRegistry;

    @Autowired
    private List<ScheduledTaskHolder> scheduledTaskHolders;

    @Test
    void startsWithSeededStrategiesQueuesListenersAndCrons() {
        // Nine strategies are seeded at start, and id 9 is the Over 2.5 Kelly one.
        assertEquals(9, strategyRepository.findAll().size());
        assertEquals("Over25Kelly", strategyRepository.getStrategyById(9).getStrategyName());
        // AmqpAdmin.getQueueInfo gives null for a queue that does not exist, so each of these five
        // queues must have been declared at start.
        for (String queue : List.of("Over25", "BTTSOneHalf", "over25-results", "btts-one-half-results", "progressive_last_matches")) {
            assertNotNull(amqpAdmin.getQueueInfo(queue), queue);
        }
        assertEquals(5, listenerRegistry.getListenerContainers().size());
        assertTrue(listenerRegistry.getListenerContainers().stream().allMatch(container -> container.isRunning()));
        // The scheduled tasks are summed over every ScheduledTaskHolder bean, so the count of 5
        // holds however the crons are split among them.
        assertEquals(5, scheduledTaskHolders.stream().mapToInt(holder -> holder.getScheduledTasks().size()).sum());
    }

    @Test
    void addsGetsAndListsTeamsOfAStrategy() {
        // Only name, url and season are sent, so the team takes the defaults of admin false and an
        // initial stake of 1.0, and the strategy's team count goes from 0 to 1.
        JSONObject team = ok(HttpMethod.POST, "/teams?strategyId=2", new JSONObject().put("name", "Benfica").put("url", BENFICA_URL).put("season", "2025-26"));
        assertFalse(team.getBoolean("admin"));
        assertEquals(1.0, team.getDouble("initialStake"));
        assertEquals(1, team.getJSONObject("strategyId").getInt("numTeams"));

        assertEquals("Benfica", ok(HttpMethod.GET, "/teams/" + team.getLong("id"), null).getString("name"));
        assertEquals(1, new JSONArray(call(HttpMethod.GET, "/teams?strategyId=2", null).getBody()).length());
        assertEquals(0, new JSONArray(call(HttpMethod.GET, "/teams?strategyId=5", null).getBody()).length());

        // A second team of the same name in the same strategy is refused with a 500 even though
        // the body differs, and the reply names the team.
        ResponseEntity<String> again = call(HttpMethod.POST, "/teams?strategyId=2", new JSONObject().put("name", "Benfica").put("initialStake", 3));
        assertEquals(500, again.getStatusCode().value());
        assertTrue(again.getBody().contains("team 'Benfica' already exists"), again.getBody());

        ResponseEntity<String> unknown = call(HttpMethod.GET, "/teams/999", null);
        assertEquals(404, unknown.getStatusCode().value());
        assertTrue(unknown.getBody().contains("No match found with team_id: 999"), unknown.getBody());
    }

    @Test
    void enablesChangesStakeAndArchivesTeams() {
        long id = addTeam(2, "Benfica", BENFICA_URL, true);
        assertTrue(ok(HttpMethod.GET, "/teams/" + id, null).getBoolean("admin"));
        assertEquals(2.5, ok(HttpMethod.PUT, "/teams/" + id + "/initial-stake?stake=2.5", null).getDouble("initialStake"));
        assertEquals(404, call(HttpMethod.PUT, "/teams/999/admin?admin=true", null).getStatusCode().value());

        // A team can be archived only while disabled, so archiving it while enabled gives 403.
        ResponseEntity<String> adminArchived = call(HttpMethod.PUT, "/teams/" + id + "/archive", null);
        assertEquals(403, adminArchived.getStatusCode().value());
        assertTrue(adminArchived.getBody().contains("Team must be admin disable!"), adminArchived.getBody());

        ok(HttpMethod.PUT, "/teams/" + id + "/admin?admin=false", null);
        // Archiving renames the team to name_season, here Benfica with the season 2025-26 from
        // addTeam.
        assertEquals("Benfica_2025-26", ok(HttpMethod.PUT, "/teams/" + id + "/archive", null).getString("name"));

        // Once archived, neither admin nor stake can be changed, and both give 403.
        ResponseEntity<String> archivedAdmin = call(HttpMethod.PUT, "/teams/" + id + "/admin?admin=true", null);
        assertEquals(403, archivedAdmin.getStatusCode().value());
        assertTrue(archivedAdmin.getBody().contains("Can't update admin of archived teams!"), archivedAdmin.getBody());
        assertEquals(403, call(HttpMethod.PUT, "/teams/" + id + "/initial-stake?stake=3", null).getStatusCode().value());

        // the team of a new season: an archived one of the same name is not counted again
        addTeam(2, "Benfica", BENFICA_URL, false);
        assertEquals(1, strategyRepository.getStrategyById(2).getNumTeams());
        // nor is one of another strategy the same team
        addTeam(5, "Benfica", BENFICA_URL, false);
        assertEquals(1, strategyRepository.getStrategyById(5).getNumTeams());
    }
}
