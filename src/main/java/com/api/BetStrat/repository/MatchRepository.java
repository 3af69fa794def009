/*
 * Spring Data JPA repository for Match entities, adding a few JPQL lookups and one native SQL
 * query to the inherited CRUD and specification queries. The interface-level @Transactional runs
 * every method inside a transaction.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.RepositoryDefinition;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
@RepositoryDefinition(domainClass = Match.class, idClass = Long.class)
public interface MatchRepository extends JpaRepository<Match, Long>, JpaSpecificationExecutor<Match> {

    @Override
    Optional<Match> findById(Long id);

    /**
     * Compares the match's teamId association directly with the given Team entity, so the Team
     * passed in must carry its id.
     */
    @Query("SELECT m FROM Match m WHERE m.teamId = ?1")
    List<Match> getMatchesByTeam(Team team);

    @Query("SELECT m FROM Match m WHERE m.date = ?1 AND m.homeTeam = ?2 AND m.awayTeam = ?3")
    Match getMatchByDateAndTeams(Date date, String homeTeam, String awayTeam);

    /**
     * Native SQL against the matches table: a row counts as open while its result column is null.
     */
    @Query(value = "SELECT * FROM matches WHERE result is null", nativeQuery = true)
    List<Match> getOpenMatches();

    @Query("SELECT m FROM Match m WHERE m.url = ?1")
    Match getMatchByUrl(String url);

    default Match saveMatch(Match match) {return save(match);}

}
