/*
 * Manages the teams of a betting strategy: creating them, toggling the admin flag, changing the
 * initial stake and archiving them, plus reads by id or by strategy. Archiving renames a team to
 * name_season. The update methods treat any name containing an underscore as archived and refuse
 * it. Each write puts the returned team into the Team cache under its id and evicts the cached
 * team list of its strategy.
 */
package com.api.BetStrat.service;

import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.ForbiddenException;
import com.api.BetStrat.exception.InternalServerErrorException;
import com.api.BetStrat.exception.NotFoundException;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class TeamService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TeamService.class);

    @Autowired
    private TeamRepository teamRepository;
    @Autowired
    private StrategyRepository strategyRepository;

    /**
     * The list cache entry is evicted by the strategyId argument, and the returned team is cached
     * under its generated id once the save has run.
     */
    @Caching(evict = {
            @CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #strategyId}")},
            put = {@CachePut(value = "Team", key = "#result?.id")})
    public Team insertTeam(Team team, long strategyId){
        Strategy strategy = strategyRepository.getStrategyById(strategyId);
        team.setAdmin(false);
        team.setStrategyId(strategy);
        Team teamByName = teamRepository.getTeamByNameAndStrat(team.getName(), strategy);
        // A stake of exactly 0.0 means none was supplied, so the strategy's initial stake is used
        // instead.
        if(0.0 == team.getInitialStake()) team.setInitialStake(strategy.getInitialStake());
        if(null == teamByName){
            // Looks for archived copies of the same team: for name Alpha, a team named Alpha_X
            // matches. The strategy's team count grows only when no such copy exists, so re-adding
            // an archived team leaves the count unchanged.
            List<Team> possibleArchivedTeams = teamRepository.getTeamsByStrategy(strategy).stream().filter(t -> t.getName().startsWith(team.getName() + "_")).collect(Collectors.toList());
            if(possibleArchivedTeams.size() == 0)
                strategy.setNumTeams(strategy.getNumTeams()+1);
            return teamRepository.saveTeam(team);
        }
        else{
                throw new InternalServerErrorException("team '" + team.getName() + "' already exists");
        }
    }

    /**
     * #result can appear in the eviction key because eviction runs after the method returns. If
     * the team is not found, the thrown exception skips both cache operations.
     */
    @Caching(evict = {
            @CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.strategyId.id}")},
            put = {@CachePut(value = "Team", key = "#result?.id")})
    public Team updateTeamAdmin(Long id, boolean admin){
        Team team = teamRepository.findById(id)
                .orElseThrow(() -> new NotFoundException("No team found with id: " + id));
        // Underscore names come from archiveTeam, so archived teams cannot be made admin again;
        // any other name containing '_' is rejected as well.
        if(team.getName().contains("_")) throw new ForbiddenException("Can't update admin of archived teams!");
        team.setAdmin(admin);
        teamRepository.saveTeam(team);
        return team;
    }

    @Caching(evict = {
            @CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.strategyId.id}")},
            put = {@CachePut(value = "Team", key = "#result?.id")})
    public Team updateTeamInitialStake(Long id, double newStake){
        Team team = teamRepository.findById(id)
                .orElseThrow(() -> new NotFoundException("No team found with id: " + id));
        if(team.getName().contains("_")) throw new ForbiddenException("Can't update stake of archived teams!");
        team.setInitialStake(newStake);
        teamRepository.saveTeam(team);
        return team;
    }


    @Caching(evict = {
            @CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.strategyId.id}")},
            put = {@CachePut(value = "Team", key = "#result?.id")})
    public Team archiveTeam(Long id){
        Team team = teamRepository.findById(id)
                .orElseThrow(() -> new NotFoundException("No team found with id: " + id));
        // Only teams with admin turned off can be archived. The rename appends the season, so
        // Alpha with season X becomes Alpha_X, which then blocks admin and stake updates.
        if(team.isAdmin()) throw new ForbiddenException("Team must be admin disable!");
        String teamName = team.getName();
        team.setName(teamName+"_"+team.getSeason());
        teamRepository.saveTeam(team);
        return team;
    }

    public Team getTeamById(Long id){
        Team team = teamRepository.findById(id)
                .orElseThrow(() -> new NotFoundException("No match found with team_id: " + id));
        return team;
    }

    public List<Team> getAllTeams(int strategyId){
        // A bare Strategy carrying only the id serves as the query parameter; no strategy row is
        // loaded.
        Strategy strat = new Strategy();
        strat.setId(strategyId);
        return teamRepository.getTeamsByStrategy(strat);
    }

}
