/*
 * Serves per-strategy statistics under /api/bs/strategies: a profit graph, either over all matches
 * or for one period, and a success rate. Each request maps the numeric strategy id to a
 * StrategyInterface implementation through its getInstance method, passing in the repositories and
 * MatchService injected here. For the implementations whose getInstance is shown, the first call
 * builds one instance and later calls return it, ignoring the arguments. Unknown ids end the
 * request with a 404.
 */
package com.api.BetStrat.controller;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.exception.NotFoundException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.strategies.BttsOneHalfKellyStrategyImpl;
import com.api.BetStrat.strategies.DrawsHunterStrategyImpl;
import com.api.BetStrat.strategies.EuroHandicapStrategyImpl;
import com.api.BetStrat.strategies.GoalLinesStrategyImpl;
import com.api.BetStrat.strategies.GoalsFestKellyStrategyImpl;
import com.api.BetStrat.strategies.GoalsFestStrategyImpl;
import com.api.BetStrat.strategies.OnlyDrawsStrategyImpl;
import com.api.BetStrat.strategies.Over25KellyStrategyImpl;
import com.api.BetStrat.strategies.StrategyInterface;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/bs/strategies")
public class StrategyController {

    /**
     * The four injected beans are never called by this controller itself; they are only forwarded
     * to the strategy factories in getStrategy.
     */
    @Autowired
    private MatchService matchService;

    @Autowired
    private MatchRepository matchRepository;

    @Autowired
    private TeamRepository teamRepository;

    @Autowired
    private StrategyRepository strategyRepository;

    // season: a season for the progressive strategies, a month (yyyy-MM) for the Kelly ones
    @GetMapping("/{id}/graph")
    public Map<String, List> strategyGraphEvolution(@PathVariable int id, @RequestParam(required = false) String season) {
        StrategyInterface strategy = getStrategy(id);
        // Without a season parameter the whole history is graphed. Otherwise the value goes
        // unchanged to the per-period method, which in the shown progressive strategies keeps only
        // matches whose season equals it exactly. A value in another format therefore matches
        // nothing.
        return season == null ? strategy.strategyGraphEvolution() : strategy.strategyGraphEvolutionBySeason(season);
    }

    @GetMapping("/{id}/success-rate")
    public double strategySuccessRate(@PathVariable int id) {
        // In the shown implementations the rate is recomputed from the repositories on every
        // request, with nothing cached between calls.
        return getStrategy(id).strategySuccessRate();
    }

    private StrategyInterface getStrategy(int id) {
        // The case labels must be compile-time int constants for this switch to compile. Any other
        // id throws NotFoundException, which Spring turns into a 404.
        return switch (id) {
            case BetStratConstants.ONLY_DRAWS_STRAT_ID -> OnlyDrawsStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case BetStratConstants.EURO_HANDICAP_STRAT_ID -> EuroHandicapStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case BetStratConstants.DRAWS_HUNTER_STRAT_ID -> DrawsHunterStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case BetStratConstants.GOAL_LINES_STRAT_ID -> GoalLinesStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case BetStratConstants.GOALS_FEST_STRAT_ID -> GoalsFestStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case BetStratConstants.GOALS_FEST_KELLY_ID -> GoalsFestKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case BetStratConstants.BTTS_ONE_HALF_KELLY_ID -> BttsOneHalfKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case BetStratConstants.OVER_25_KELLY_ID -> Over25KellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            default -> throw new NotFoundException("No strategy rules with ID: " + id);
        };
    }
}
