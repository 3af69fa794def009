/*
 * Lets a client start background jobs by name through POST /api/bs/tasks/{task}, and read cached
 * job output through two GET endpoints. runTask maps each known name to one method on one task
 * bean. The two next-matches triggers reply with the text their task method returns, and every
 * other known name replies with the task name followed by " done". Unknown names give a 404. The
 * GET endpoints return whatever getDataFromRedis yields on the next-match task and on the
 * long-streaks task.
 */
package com.api.BetStrat.controller;

import com.api.BetStrat.exception.NotFoundException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.tasks.ActivateTeamsTask;
import com.api.BetStrat.tasks.GetLiveResultsTask;
import com.api.BetStrat.tasks.LongStreaksTask;
import com.api.BetStrat.tasks.NextMatchTask;
import com.api.BetStrat.tasks.UpdateFinalResultTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/bs")
public class TaskController {

    @Autowired
    private LongStreaksTask longStreaksTask;

    @Autowired
    private ActivateTeamsTask activateTeamsTask;

    @Autowired
    private NextMatchTask nextMatchTask;

    @Autowired
    private UpdateFinalResultTask updateFinalResultTask;

    @Autowired
    private GetLiveResultsTask getLiveResultsTask;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private MatchRepository matchRepository;

    @PostMapping("/tasks/{task}")
    public String runTask(@PathVariable String task) {
        // Each job method is called directly from the request, so the reply is built only after
        // that call returns, and an exception it throws reaches the client.
        switch (task) {
            case "long-streaks" -> longStreaksTask.execCronn();
            case "activate-teams" -> activateTeamsTask.execCronn();
            case "margin-wins-next-matches" -> {
                // These two triggers take the repositories as arguments, and their returned text
                // replaces the default reply.
                return nextMatchTask.triggerMarginWinsNextMatches(teamRepository, matchRepository);
            }
            case "goals-fest-next-matches" -> {
                return nextMatchTask.triggerGoalsFestNextMatches(teamRepository, matchRepository);
            }
            // The four Kelly-related names and the two results names all go to different methods
            // of the same next-match task bean.
            case "kelly-next-matches-links" -> nextMatchTask.updateKellyMatchesLinks();
            case "kelly-next-matches" -> nextMatchTask.triggerKellyStrategiesNextMatch();
            case "kelly-cleanup" -> nextMatchTask.cleanupKellyMatchesList();
            case "over25-results" -> nextMatchTask.updateOver25KellyMatchesResults();
            case "btts-one-half-results" -> nextMatchTask.updateBttsOneHalfKellyMatchesResults();
            case "final-results" -> updateFinalResultTask.execCronn();
            case "live-results" -> getLiveResultsTask.run();
            default -> throw new NotFoundException("No task named " + task);
        }
        // Example: POST /api/bs/tasks/final-results replies "final-results done" once
        // updateFinalResultTask.execCronn returns.
        return task + " done";
    }

    @GetMapping("/next-matches")
    public HashMap<String, List<Object>> getNextMatches() {
        // Returns the next-match task's data as produced by its own method, with no filtering or
        // conversion here.
        return nextMatchTask.getDataFromRedis();
    }

    @GetMapping("/long-streaks")
    public Map<Object, Object> getLongStreaks() {
        return longStreaksTask.getDataFromRedis();
    }
}
