/*
 * Spring Data repository for Team. Its queries compare the strategy association as an entity,
 * which JPQL resolves by id, so a Strategy holding just the id is enough. The name lookup expects
 * at most one team per name and strategy, and fails if more than one matches.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface TeamRepository extends JpaRepository<Team, Long> {

    @Query("SELECT t FROM Team t WHERE t.strategyId = ?1")
    List<Team> getTeamsByStrategy(Strategy strategy);

    @Query("SELECT t FROM Team t WHERE t.name = ?1 AND t.strategyId = ?2")
    Team getTeamByNameAndStrat(String name, Strategy strategy);

    default Team saveTeam(Team team) {return save(team);}

}
