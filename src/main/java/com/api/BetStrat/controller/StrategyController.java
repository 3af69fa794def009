package com.api.BetStrat.controller;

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
        return season == null ? strategy.strategyGraphEvolution() : strategy.strategyGraphEvolutionBySeason(season);
    }

    @GetMapping("/{id}/success-rate")
    public double strategySuccessRate(@PathVariable int id) {
        return getStrategy(id).strategySuccessRate();
    }

    private StrategyInterface getStrategy(int id) {
        return switch (id) {
            case 1 -> OnlyDrawsStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case 2 -> EuroHandicapStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case 3 -> DrawsHunterStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case 4 -> GoalLinesStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case 5 -> GoalsFestStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case 7 -> GoalsFestKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case 8 -> BttsOneHalfKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            case 9 -> Over25KellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, matchService);
            default -> throw new NotFoundException("No strategy rules with ID: " + id);
        };
    }
}
