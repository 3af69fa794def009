/*
 * Exposes REST endpoints under /api/bs/matches that create, list, settle and delete matches,
 * handing most of the work to MatchService. Request bodies arrive as MatchDTO and are turned into
 * Match entities by toMatch before insertion. Setting a full-time result first loads the stored
 * match, then picks the service update method by the strategy id of the match's team. The match
 * must therefore exist and be linked to a team that has a strategy.
 */
package com.api.BetStrat.controller;

import com.api.BetStrat.DTO.MatchDTO;
import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.exception.BadRequestException;
import com.api.BetStrat.exception.NotFoundException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.service.MatchService;

import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/bs/matches")
public class MatchController {

    @Autowired
    private MatchService matchService;

    @Autowired
    private MatchRepository matchRepository;

    /**
     * The strategy is passed as a bare Strategy holding only the id from the query string, so this
     * method does not check that the id exists.
     */
    @PostMapping
    public Match insertMatch(@RequestBody MatchDTO matchDTO, @RequestParam long strategyId) {
        Strategy strategy = new Strategy();
        strategy.setId(strategyId);
        return matchService.insertMatch(toMatch(matchDTO), strategy);
    }

    /**
     * Unlike insertMatch, no strategy id is read from the request; the converted match goes to a
     * dedicated service method.
     */
    @PostMapping("/goal-lines")
    public Match insert25GoalLinesMatch(@RequestBody MatchDTO matchDTO) {
        return matchService.insert25GoalLinesMatch(toMatch(matchDTO));
    }

    @GetMapping
    public List<Match> getAllMatches(@RequestParam int strategyId) {
        return matchService.getAllMatches(strategyId);
    }

    @GetMapping("/team/{teamId}")
    public List<Match> getMatchesByTeam(@PathVariable Long teamId) {
        return matchService.getMatchesByTeam(teamId);
    }

    @PutMapping("/{id}/result")
    public Match updateMatchFTResult(@PathVariable Long id, @RequestParam String ftResult) {
        // A missing id gives a 404 through NotFoundException before any strategy is looked at.
        Match match = matchRepository.findById(id).orElseThrow(() -> new NotFoundException("Match not found with ID: " + id));

        // The long strategy id is narrowed to int so it can be compared with the int constants. A
        // strategy with no case here falls to the default and gives a 400. Example: a team whose
        // strategy id equals DRAWS_HUNTER_STRAT_ID is settled by updateDrawsHunterMatchFTResult.
        return switch ((int) match.getTeamId().getStrategyId().getId()) {
            case BetStratConstants.ONLY_DRAWS_STRAT_ID -> matchService.updateDrawFiboMatchFTResult(id, ftResult);
            case BetStratConstants.EURO_HANDICAP_STRAT_ID -> matchService.updateEuroHandicapMatchFTResult(id, ftResult);
            case BetStratConstants.DRAWS_HUNTER_STRAT_ID -> matchService.updateDrawsHunterMatchFTResult(id, ftResult);
            case BetStratConstants.GOAL_LINES_STRAT_ID -> matchService.updateGoalLinesMatchFTResult(id, ftResult);
            case BetStratConstants.GOALS_FEST_STRAT_ID -> matchService.updateGoalsFestMatchFTResult(id, ftResult);
            case BetStratConstants.GOALS_FEST_KELLY_ID -> matchService.updateGoalsFestKellyMatchFTResult(id, ftResult);
            case BetStratConstants.BTTS_ONE_HALF_KELLY_ID -> matchService.updateBttsOneHalfKellyMatchFTResult(id, ftResult);
            case BetStratConstants.OVER_25_KELLY_ID -> matchService.updateOver25KellyMatchFTResult(id, ftResult);
            default -> throw new BadRequestException("No result rules for the strategy of match: ID - " + id);
        };
    }

    @DeleteMapping("/{id}")
    public boolean deleteMatch(@PathVariable Long id) {
        // An unknown id is not turned into a 404 here; orElse hands null to the service instead.
        return matchService.deleteMatch(matchRepository.findById(id).orElse(null));
    }

    @GetMapping("/hf-nil")
    public List<Match> listHFnilMatches() {
        return matchService.listHFnilMatches();
    }

    // id, balance and season are the program's own
    private static Match toMatch(MatchDTO matchDTO) {
        Match match = new Match();
        // Copies each same-named property from the DTO except the three listed. Those keep the
        // defaults of a new Match: a null id, a zero balance and a null season.
        BeanUtils.copyProperties(matchDTO, match, "id", "balance", "season");
        return match;
    }
}
