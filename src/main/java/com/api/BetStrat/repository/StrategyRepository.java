/*
 * Spring Data repository for Strategy, with a JPQL id lookup that yields null when no row matches
 * and a save wrapper. The interface-level transaction setting applies to its methods.
 */
package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Strategy;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface StrategyRepository extends JpaRepository<Strategy, Long> {

    @Query("SELECT s FROM Strategy s WHERE s.id = ?1")
    Strategy getStrategyById(long id);

    default Strategy saveStrategy(Strategy strategy) {return save(strategy);}

}
