/*
 * Exposes team endpoints under /api/bs/teams, each a one-line pass-through to TeamService. Teams
 * are created for a strategy given by id, listed per strategy and fetched by id. Narrow PUT
 * endpoints change the admin flag or the initial stake, or archive a team.
 */
package com.api.BetStrat.controller;

import com.api.BetStrat.entity.Team;
import com.api.BetStrat.service.TeamService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/bs/teams")
public class TeamController {

    @Autowired
    private TeamService teamService;

    @PostMapping
    public Team insertTeam(@RequestBody Team team, @RequestParam long strategyId) {
        // The team body and the strategy id arrive separately, and linking them is left to the
        // service.
        return teamService.insertTeam(team, strategyId);
    }

    @GetMapping
    public List<Team> getAllTeams(@RequestParam int strategyId) {
        return teamService.getAllTeams(strategyId);
    }

    @GetMapping("/{id}")
    public Team getTeamById(@PathVariable Long id) {
        return teamService.getTeamById(id);
    }

    @PutMapping("/{id}/admin")
    public Team updateTeamAdmin(@PathVariable Long id, @RequestParam boolean admin) {
        return teamService.updateTeamAdmin(id, admin);
    }

    @PutMapping("/{id}/initial-stake")
    public Team updateTeamInitialStake(@PathVariable Long id, @RequestParam double stake) {
        // The stake is a query parameter, not a body. For example, PUT
        // /api/bs/teams/5/initial-stake?stake=2.5 sets the initial stake to 2.5.
        return teamService.updateTeamInitialStake(id, stake);
    }

    @PutMapping("/{id}/archive")
    public Team archiveTeam(@PathVariable Long id) {
        return teamService.archiveTeam(id);
    }
}
