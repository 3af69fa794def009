/*
 * Records betting matches for several betting strategies and keeps each team's and strategy's
 * counters and balances in step with them. Inserts pick the owning team, raise the match counters,
 * refresh the team's average odd and, when no stake is given, ask the matching strategy
 * implementation to size one. Result updates store a full-time result once, let the strategy
 * implementation turn it into a match balance, add that balance to the team and its strategy, and
 * recompute the strategy's success rate. Deletion reverses the counters and any settled balance,
 * and Spring cache annotations evict cached matches, team lists and strategies keyed from the
 * affected match.
 */
package com.api.BetStrat.service;

import com.api.BetStrat.constants.BetStratConstants;
import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.BadRequestException;
import com.api.BetStrat.exception.InternalServerErrorException;
import com.api.BetStrat.exception.NotFoundException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.StrategyRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.strategies.BttsOneHalfKellyStrategyImpl;
import com.api.BetStrat.strategies.DrawsHunterStrategyImpl;
import com.api.BetStrat.strategies.EuroHandicapStrategyImpl;
import com.api.BetStrat.strategies.GoalLinesStrategyImpl;
import com.api.BetStrat.strategies.GoalsFestKellyStrategyImpl;
import com.api.BetStrat.strategies.GoalsFestStrategyImpl;
import com.api.BetStrat.strategies.OnlyDrawsStrategyImpl;
import com.api.BetStrat.strategies.Over25KellyStrategyImpl;
import com.api.BetStrat.util.ScrappingUtil;
import com.api.BetStrat.util.TelegramBotNotifications;
import com.api.BetStrat.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose only state is the three injected repositories; every strategy
 * implementation it calls is obtained through getInstance with those same repositories plus this
 * instance.
 */
@Service
public class MatchService {

	
	private static final Logger LOGGER = LoggerFactory.getLogger(MatchService.class);
	
	/**
	 * Persists and looks up matches; the value returned by saveMatch is what each insert and
	 * update returns, and therefore what the result-based cache keys are built from.
	 */
	@Autowired
	private MatchRepository matchRepository;
	
	/**
	 * Used for team lookups by strategy and by id, and for saving teams after counters, balances,
	 * the admin flag or the odd average change.
	 */
	@Autowired
	private TeamRepository teamRepository;
	
	/**
	 * Saves strategies after their balance, success rate or match count changes.
	 */
	@Autowired
	private StrategyRepository strategyRepository;
	
	/**
	 * Delegates straight to ScrappingUtil.getNilMatches(); nothing is read from or written to the
	 * repositories.
	 */
	public List<Match> listHFnilMatches() {
		
		return ScrappingUtil.getNilMatches();
	}
	
	/**
	 * Lets the checked ParseException from the date re-parse below escape without a throws clause.
	 */
	@SneakyThrows
	public List<Match> getAllMatches(int strategyId) {
		LOGGER.info("getAllMatches() called for strategy no. " + strategyId);
		List<Match> returnList = new ArrayList<>();	
		
		// Only the id is set, because the strategy serves purely as the lookup key for
		// getTeamsByStrategy.
		Strategy strat = new Strategy();
		strat.setId(strategyId);
		
		List<Team> teamsByStrategy = teamRepository.getTeamsByStrategy(strat);
		for(Team team : teamsByStrategy) {
			// Goes through getMatchesByTeam, which reloads the team by id and throws
			// NotFoundException if it is gone, so a single missing team ends the whole listing
			// with that exception.
			List<Match> matchesByTeam = getMatchesByTeam(team.getId());
			for (Match m : matchesByTeam) {
				// A new formatter is built for each match, so no SimpleDateFormat instance is
				// shared between iterations or calls.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Turns the date into text and parses it back as yyyy-MM-dd in UTC, leaving only
				// the calendar day at midnight UTC; parse reads from the start of the text and may
				// ignore what follows the day, but text that does not start with that pattern
				// raises ParseException.
				m.setDate(formatter.parse(String.valueOf(m.getDate())));
				// The match objects from the repository list are modified in place and collected,
				// so callers receive them with their dates rewritten.
				returnList.add(m);
			}
		}
		return returnList;
	}
	
	/**
	 * Resolves the team first so that an unknown id fails with NotFoundException before any match
	 * query is made.
	 */
	public List<Match> getMatchesByTeam(Long teamId) {
	    LOGGER.info("getMatchesByTeam() called for team no. " + teamId);
	    Optional<Team> team = teamRepository.findById(teamId);
	    if (!team.isPresent()) {
	        throw new NotFoundException("Team not found with ID: " + teamId);
	    }
	    return matchRepository.getMatchesByTeam(team.get());
	}
	
	
	
	/**
	 * Evictions run only after a successful return and read the saved match through #result?, so a
	 * thrown exception leaves every cache as it was; the team's match list, the single-match entry
	 * for its date and teams, and the open-match list are dropped.
	 */
	@Caching(evict = {
			@CacheEvict(value = "List<Match>", key = "{'getMatchesByTeam', #result?.teamId.id}"),
			@CacheEvict(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}"),
			@CacheEvict(value = "List<Match>", key = "'getOpenMatches'")
	})
	public Match insertMatch(Match newMatch, Strategy strategy) {
		LOGGER.info("insertMatch() called: " + newMatch.toString());

		// Candidates are the strategy's teams whose name equals the home or the away team name, so
		// the list normally has zero, one or two entries unless names repeat within the strategy.
		List<Team> teams = teamRepository.getTeamsByStrategy(strategy);
		List<Team> teamWithName = teams.stream()
		        .filter(team -> team.getName().equals(newMatch.getHomeTeam()) || team.getName().equals(newMatch.getAwayTeam()))
		        .collect(Collectors.toList());
		
		// For non-Kelly strategies a match must name at least one known team; the three Kelly
		// strategy ids skip this check because they do not use name matching to pick the team.
		if(0 == teamWithName.size() && strategy.getId() != BetStratConstants.GOALS_FEST_KELLY_ID && strategy.getId() != BetStratConstants.BTTS_ONE_HALF_KELLY_ID && strategy.getId() != BetStratConstants.OVER_25_KELLY_ID) {
			throw new BadRequestException("Home or Away team is not present in database");
		}
		else if (2 == teamWithName.size() && newMatch.getTeamId() == null) {
			// Reached when both names match teams of the strategy and the caller supplied no
			// explicit team, so the owner cannot be chosen from the names alone.
			throw new InternalServerErrorException("Both teams are in DB! Change team name and re-insert match");
		}
		
		Team t;
		// For the three Kelly strategy ids the match always belongs to the first team the strategy
		// lists, whatever team names it carries; an empty team list throws
		// IndexOutOfBoundsException from get(0).
		if(strategy.getId() == BetStratConstants.GOALS_FEST_KELLY_ID || strategy.getId() == BetStratConstants.BTTS_ONE_HALF_KELLY_ID || strategy.getId() == BetStratConstants.OVER_25_KELLY_ID) {
			t = teamRepository.getTeamsByStrategy(strategy).get(0);
		} else {
			// An explicit team on the match wins over name matching; otherwise the first name
			// match is taken, which is the only one when the checks above passed and names do not
			// repeat.
			t = newMatch.getTeamId() != null ? newMatch.getTeamId() : teamWithName.get(0);
		}
		
		// A team whose admin flag is false, as set by a winning draw-strategy result update below,
		// cannot take new matches.
		if (!t.isAdmin()) {
			throw new BadRequestException("Team is not admin enabled");
		}
		
		newMatch.setTeamId(t);
		newMatch.setSeason(t.getSeason());
		// Counters and seqLevel are set on the team before computeOddAverage, because that
		// method's saveTeam is the call that persists them; the strategy counter is changed only
		// on the in-memory strategy object, and this method makes no saveStrategy call.
		t.setNumMatchesPlayed(t.getNumMatchesPlayed() + 1);
		t.getStrategyId().setNumMatchesPlayed(t.getStrategyId().getNumMatchesPlayed() + 1);
		t.setSeqLevel(newMatch.getSeqLevel());
		
		// Must run before saveMatch: it averages the stored matches plus this new odd, so saving
		// the match first would count the new odd twice.
		computeOddAverage(t, newMatch.getOdd());
		
		// A stake of zero asks the strategy to size it; a strategy id with no branch below leaves
		// the stake at zero and sets no bankroll percentage.
		if(0 == newMatch.getStake()) {
			// Each strategy id has its own implementation that sizes the stake from the team and
			// the new match; the team's counters and odd average are already updated when
			// computeStake runs.
			if(BetStratConstants.EURO_HANDICAP_STRAT_ID == t.getStrategyId().getId()) {
				EuroHandicapStrategyImpl euroHandicapStrategyImpl = EuroHandicapStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
								
				double stake = euroHandicapStrategyImpl.computeStake(t, newMatch);
				newMatch.setStake(stake);
			} else if (BetStratConstants.ONLY_DRAWS_STRAT_ID == t.getStrategyId().getId()) {
				OnlyDrawsStrategyImpl onlyDrawsStrategy = OnlyDrawsStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
								
				double stake = onlyDrawsStrategy.computeStake(t, newMatch);
				newMatch.setStake(stake);
			} else if(BetStratConstants.DRAWS_HUNTER_STRAT_ID == t.getStrategyId().getId()) {
				
				DrawsHunterStrategyImpl drawsHunterStrategy = DrawsHunterStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
								
				double stake = drawsHunterStrategy.computeStake(t, newMatch);
				newMatch.setStake(stake);
			} else if(BetStratConstants.GOALS_FEST_STRAT_ID == t.getStrategyId().getId()) {
				GoalsFestStrategyImpl goalsFestStrategy = GoalsFestStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
								
				double stake = goalsFestStrategy.computeStake(t, newMatch);
				newMatch.setStake(stake);
			} else if(BetStratConstants.GOALS_FEST_KELLY_ID == t.getStrategyId().getId()) {
				GoalsFestKellyStrategyImpl goalsFestKellyStrategy = GoalsFestKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
												
				double stake = goalsFestKellyStrategy.computeStake(t, newMatch);
				// GoalsFest Kelly expresses the stake against the strategy balance alone, e.g.
				// stake 6 with balance 120 gives 6*100/120 = 5.0 before beautifyDoubleValue; a
				// zero balance makes this double division yield Infinity or NaN.
				double bankrollPercentage = Utils.beautifyDoubleValue(stake*100/t.getStrategyId().getBalance());
				newMatch.setBankrollPercentage(bankrollPercentage);
				newMatch.setStake(stake);
			} else if(BetStratConstants.BTTS_ONE_HALF_KELLY_ID == t.getStrategyId().getId()) {
				BttsOneHalfKellyStrategyImpl bttsOneHalfKellyStrategy = BttsOneHalfKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
													
				double stake = bttsOneHalfKellyStrategy.computeStake(t, newMatch);
				// The BTTS and Over 2.5 Kelly branches divide by balance plus initial stake, e.g.
				// stake 5, balance 80 and initial stake 20 give 5*100/100 = 5.0.
				double bankrollPercentage = Utils.beautifyDoubleValue(stake*100/(t.getStrategyId().getBalance()+t.getStrategyId().getInitialStake()));
				newMatch.setBankrollPercentage(bankrollPercentage);
				newMatch.setStake(stake);
			} else if(BetStratConstants.OVER_25_KELLY_ID == t.getStrategyId().getId()) {
				Over25KellyStrategyImpl over25KellyStrategy = Over25KellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
													
				double stake = over25KellyStrategy.computeStake(t, newMatch);
				// Same bankroll base as the BTTS branch above.
				double bankrollPercentage = Utils.beautifyDoubleValue(stake*100/(t.getStrategyId().getBalance()+t.getStrategyId().getInitialStake()));
				newMatch.setBankrollPercentage(bankrollPercentage);
				newMatch.setStake(stake);
			}				
		} else if (newMatch.getBetType().equals(BetStratConstants.GOALS_FEST_BET) || newMatch.getBetType().equals(BetStratConstants.BTTS_ONE_HALF_BET) || newMatch.getBetType().equals(BetStratConstants.OVER_25_BET)) {
			// A caller-supplied stake gets a bankroll percentage only for the three Kelly bet
			// types, here always on balance plus initial stake, unlike the computed GoalsFest
			// Kelly branch that uses balance alone; getBetType must be non-null on this path or
			// equals throws NullPointerException.
			double bankrollPercentage = Utils.beautifyDoubleValue(newMatch.getStake()*100/(t.getStrategyId().getBalance()+t.getStrategyId().getInitialStake()));
			newMatch.setBankrollPercentage(bankrollPercentage);
		}
				
		// The saved match returned here supplies the teamId, date and team names used by the
		// cache-eviction keys.
		return matchRepository.saveMatch(newMatch);
	}

	/**
	 * Always books the match on the first team of the goal-lines strategy, without the name
	 * matching, admin check, season copy and odd averaging of insertMatch, and always overwrites
	 * any stake the caller supplied with the computed one.
	 */
	public Match insert25GoalLinesMatch(Match newMatch) {
		LOGGER.info("insert25GoalLinesMatch() called: " + newMatch.toString());
		Strategy strat = new Strategy();
		strat.setId(BetStratConstants.GOAL_LINES_STRAT_ID);
		
		// Throws IndexOutOfBoundsException when the goal-lines strategy has no team.
		Team goalLineTeam = teamRepository.getTeamsByStrategy(strat).get(0);
		
		newMatch.setTeamId(goalLineTeam);
		goalLineTeam.setNumMatchesPlayed(goalLineTeam.getNumMatchesPlayed() + 1);
		goalLineTeam.getStrategyId().setNumMatchesPlayed(goalLineTeam.getStrategyId().getNumMatchesPlayed() + 1);
		
		GoalLinesStrategyImpl goalLinesStrategy = GoalLinesStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
				
		double stake = goalLinesStrategy.computeStake(goalLineTeam, newMatch);
		newMatch.setStake(stake);
		
		// Bet types are matched by substring and OVER is tested first, so a type containing both
		// words counts as an over; a type with neither changes no tally, and a null type throws
		// NullPointerException.
		if(newMatch.getBetType().contains("OVER")) {
			goalLineTeam.getStrategyId().setNumOvers(goalLineTeam.getStrategyId().getNumOvers() + 1);
		} else if (newMatch.getBetType().contains("UNDER")) {
			goalLineTeam.getStrategyId().setNumUnders(goalLineTeam.getStrategyId().getNumUnders() + 1);
		}
		
		// Only the match is saved here; the team and strategy counters changed above sit on the
		// in-memory objects reachable from it through getTeamId and getStrategyId.
		return matchRepository.saveMatch(newMatch);
	}
	
	
	/**
	 * Sets the team's average odd to the mean of all its stored match odds plus newOdd, e.g.
	 * stored 2.0 and 3.0 with a new 4.0 give (5.0 + 4.0) / 3 = 3.0; with no stored matches the
	 * average is newOdd itself, and the divisor is never zero. It also saves the team, persisting
	 * whatever the caller changed on it beforehand.
	 */
	private void computeOddAverage(Team team, double newOdd) {
		List<Match> matchesByTeam = matchRepository.getMatchesByTeam(team);
		double allOdds = matchesByTeam.stream().map(m -> m.getOdd()).mapToDouble(Double::doubleValue).sum() + newOdd;
		double oddAverage = allOdds / (matchesByTeam.size() + 1);
		
		team.setOddAvg(Utils.beautifyDoubleValue(oddAverage));
		teamRepository.saveTeam(team);
	}


	/**
	 * On success this evicts the team's match list, the open-match list, the strategy's team list
	 * and the cached strategy, all keyed from the returned match; the single-match date-and-teams
	 * key is listed both for eviction and for a put of that match.
	 */
	@Caching(evict = {
			@CacheEvict(value = "List<Match>", key = "{'getMatchesByTeam', #result?.teamId.id}"),
			@CacheEvict(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}"),
			@CacheEvict(value = "List<Match>", key = "'getOpenMatches'"),
			@CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.teamId.strategyId.id}"),
			@CacheEvict(value = "Strategy", key = "#result?.teamId.strategyId.id")
	}, put = {
			@CachePut(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}")
	})
	@SneakyThrows
	public Match updateDrawFiboMatchFTResult(Long id, String ftResult) {
		LOGGER.info("updateDrawFiboMatchFTResult() called for match no. " + id + " and FTResult " + ftResult);
		// Existence is checked first so that an unknown id gives BadRequestException rather than
		// an empty Optional from findById.
		boolean exists = matchRepository.existsById(id);
		
		if(!exists) {
			throw new BadRequestException("Was not possible to update match: ID - " + id);
		}
		
		Match matchOld = matchRepository.findById(id).get();
		
		// A match whose result is already set is rejected, so its balance can never be added to
		// the team and strategy twice.
		if (matchOld.getFTresult() != null) {
			throw new BadRequestException("Match were updated already");
		}
		
		// The result is set before computeMatchBalance is called, so the match handed to the
		// strategy already carries it.
		matchOld.setFTresult(ftResult);
		
		OnlyDrawsStrategyImpl onlyDrawsStrategyImpl = OnlyDrawsStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
		
		double balance = onlyDrawsStrategyImpl.computeMatchBalance(matchOld);
		matchOld.setBalance(balance);
		
		Team team = matchOld.getTeamId();
		// The team balance accumulates each settled match balance, e.g. a team at -15 with a match
		// balance of 12 becomes -3.
		team.setBalance(matchOld.getTeamId().getBalance() + balance);
		
		// A positive match balance switches the team's admin flag off, so insertMatch rejects
		// further matches for it, and a message with the team name goes to
		// TelegramBotNotifications after a one-second sleep that blocks the calling thread.
		if (balance > 0) {
			team.setAdmin(false);
			String telegramMessage = String.format("⚽ 👍 team to DISABLE : \r\n"
		            + "\r\n"
		            + "- %s", team.getName());
			Thread.sleep(1000);
			TelegramBotNotifications.sendToTelegram(telegramMessage);
		}
		
		// Saved after the admin change so that the new balance and the flag are persisted in one
		// call.
		teamRepository.saveTeam(team);
		
		
		// The strategy comes from the match's team, so all teams of one strategy feed the same
		// running strategy balance.
		double stratBalance = matchOld.getTeamId().getStrategyId().getBalance();
		Strategy strategy = matchOld.getTeamId().getStrategyId();
		strategy.setBalance(stratBalance + balance);
		
		//Strategy computing
		strategy.setSuccessRate(onlyDrawsStrategyImpl.strategySuccessRate());
		// The success rate set above was computed before the settled match is saved below, so
		// strategySuccessRate() sees whatever the repositories held at that moment.
		strategyRepository.saveStrategy(strategy);
		
		// Saved last; the returned match is the #result that all cache keys of this method read.
		return matchRepository.saveMatch(matchOld);
	}

	@Caching(evict = {
			@CacheEvict(value = "List<Match>", key = "{'getMatchesByTeam', #result?.teamId.id}"),
            @CacheEvict(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}"),
			@CacheEvict(value = "List<Match>", key = "'getOpenMatches'"),
			@CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.teamId.strategyId.id}"),
			@CacheEvict(value = "Strategy", key = "#result?.teamId.strategyId.id")
	}, put = {
			@CachePut(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}")
	})
	public Match updateGoalLinesMatchFTResult(Long id, String ftResult) {
		LOGGER.info("updateGoalLinesMatchFTResult() called for match no. " + id + " and FTResult " + ftResult);
		boolean exists = matchRepository.existsById(id);
		
		if(!exists) {
			throw new BadRequestException("Was not possible to update match: ID - " + id);
		}
		
		Match matchOld = matchRepository.findById(id).get();
		
		if (matchOld.getFTresult() != null) {
			throw new BadRequestException("Match were updated already");
		}
		
		// The result must be stored before settlement, exactly as in the draw update, so
		// computeMatchBalance receives it on the match.
		matchOld.setFTresult(ftResult);
		
		GoalLinesStrategyImpl goalLinesStrategyImpl = GoalLinesStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
		
		double balance = goalLinesStrategyImpl.computeMatchBalance(matchOld);
		matchOld.setBalance(balance);
		
		Team team = matchOld.getTeamId();
		team.setBalance(matchOld.getTeamId().getBalance() + balance);
		
		// Unlike the draw-based updates, a winning balance here leaves the team's admin flag
		// unchanged.
		teamRepository.saveTeam(team);
		
		double stratBalance = matchOld.getTeamId().getStrategyId().getBalance();
		Strategy strategy = matchOld.getTeamId().getStrategyId();
		strategy.setBalance(stratBalance + balance);
		
		//Strategy computing
		strategy.setSuccessRate(goalLinesStrategyImpl.strategySuccessRate());
		strategyRepository.saveStrategy(strategy);
		
		return matchRepository.saveMatch(matchOld);
	}

	@Caching(evict = {
			@CacheEvict(value = "List<Match>", key = "{'getMatchesByTeam', #result?.teamId.id}"),
			@CacheEvict(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}"),
			@CacheEvict(value = "List<Match>", key = "'getOpenMatches'"),
			@CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.teamId.strategyId.id}"),
			@CacheEvict(value = "Strategy", key = "#result?.teamId.strategyId.id")
	}, put = {
			@CachePut(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}")
	})
	@SneakyThrows
	public Match updateDrawsHunterMatchFTResult(Long id, String ftResult) {
		LOGGER.info("updateDrawsHunterMatchFTResult() called for match no. " + id + " and FTResult " + ftResult);
		boolean exists = matchRepository.existsById(id);
		
		if(!exists) {
			throw new BadRequestException("Was not possible to update match: ID - " + id);
		}
		
		Match matchOld = matchRepository.findById(id).get();
		
		if (matchOld.getFTresult() != null) {
			throw new BadRequestException("Match were updated already");
		}
		
		matchOld.setFTresult(ftResult);
		
		DrawsHunterStrategyImpl drawsHunterStrategyImpl = DrawsHunterStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
		
		double balance = drawsHunterStrategyImpl.computeMatchBalance(matchOld);
		matchOld.setBalance(balance);
		
		Team team = matchOld.getTeamId();
		team.setBalance(matchOld.getTeamId().getBalance() + balance);
		
		// Same disable-and-notify step as the only-draws update, with a message tagged DH so the
		// two strategies can be told apart.
		if (balance > 0) {
			team.setAdmin(false);
			String telegramMessage = String.format("⚽ 👍 team to DISABLE (DH) : \r\n"
		            + "\r\n"
		            + "- %s", team.getName());
			Thread.sleep(1000);
			TelegramBotNotifications.sendToTelegram(telegramMessage);
		}
		
		// Persists the balance and any admin change before the strategy totals are touched.
		teamRepository.saveTeam(team);
		
		double stratBalance = matchOld.getTeamId().getStrategyId().getBalance();
		Strategy strategy = matchOld.getTeamId().getStrategyId();
		strategy.setBalance(stratBalance + balance);
		
		//Strategy computing
		strategy.setSuccessRate(drawsHunterStrategyImpl.strategySuccessRate());
		strategyRepository.saveStrategy(strategy);
		
		return matchRepository.saveMatch(matchOld);
	}

	@Caching(evict = {
			@CacheEvict(value = "List<Match>", key = "{'getMatchesByTeam', #result?.teamId.id}"),
			@CacheEvict(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}"),
			@CacheEvict(value = "List<Match>", key = "'getOpenMatches'"),
			@CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.teamId.strategyId.id}"),
			@CacheEvict(value = "Strategy", key = "#result?.teamId.strategyId.id")
	}, put = {
			@CachePut(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}")
	})
	public Match updateEuroHandicapMatchFTResult(Long id, String goalDiference) {
		LOGGER.info("updateEuroHandicapMatchFTResult() called for match no. " + id + " and FTResult " + goalDiference);
		boolean exists = matchRepository.existsById(id);
		
		if(!exists) {
			throw new BadRequestException("Was not possible to update match: ID - " + id);
		}
		
		Match match = matchRepository.findById(id).get();
		if (match.getFTresult() != null) {
			throw new BadRequestException("Match were updated already");
		}
		// The goal difference passed in is stored as the full-time result, so computeMatchBalance
		// reads it from that field.
		match.setFTresult(goalDiference);
		
		EuroHandicapStrategyImpl euroHandicapStrategyImpl = EuroHandicapStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
		
		double balance = euroHandicapStrategyImpl.computeMatchBalance(match);
		match.setBalance(balance);
		
		Team team = match.getTeamId();
		team.setBalance(match.getTeamId().getBalance() + balance);
		
		// No admin change here; only the two draw-based updates disable a team.
		teamRepository.saveTeam(team);
		
		double stratBalance = match.getTeamId().getStrategyId().getBalance();
		Strategy strategy = match.getTeamId().getStrategyId();
		strategy.setBalance(stratBalance + balance);
		
		//Strategy computing
		strategy.setSuccessRate(euroHandicapStrategyImpl.strategySuccessRate());
		strategyRepository.saveStrategy(strategy);
		
		return matchRepository.saveMatch(match);
	}

	@Caching(evict = {
			@CacheEvict(value = "List<Match>", key = "{'getMatchesByTeam', #result?.teamId.id}"),
			@CacheEvict(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}"),
			@CacheEvict(value = "List<Match>", key = "'getOpenMatches'"),
			@CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.teamId.strategyId.id}"),
			@CacheEvict(value = "Strategy", key = "#result?.teamId.strategyId.id")
	}, put = {
			@CachePut(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}")
	})
	public Match updateGoalsFestMatchFTResult(Long id, String ftResult) {
		LOGGER.info("updateGoalsFestMatchFTResult() called for match no. " + id + " and FTResult " + ftResult);
		
		boolean exists = matchRepository.existsById(id);
		
		// Besides an unknown id, an empty result is rejected; a null ftResult throws
		// NullPointerException from equals once existsById has already run.
		if(!exists || ftResult.equals("")) {
			throw new BadRequestException("Was not possible to update match: ID - " + id);
		}
		
		Match matchOld = matchRepository.findById(id).get();
		
		if (matchOld.getFTresult() != null) {
			throw new BadRequestException("Match were updated already");
		}
		
		matchOld.setFTresult(ftResult);
		
		GoalsFestStrategyImpl goalsFestStrategy = GoalsFestStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
		
		// Settles through the GoalsFest implementation and then follows the shared sequence: team
		// balance, team save, strategy balance, success rate, strategy save, match save.
		double balance = goalsFestStrategy.computeMatchBalance(matchOld);
		matchOld.setBalance(balance);
		
		Team team = matchOld.getTeamId();
		team.setBalance(matchOld.getTeamId().getBalance() + balance);
		
		teamRepository.saveTeam(team);
		
		double stratBalance = matchOld.getTeamId().getStrategyId().getBalance();
		Strategy strategy = matchOld.getTeamId().getStrategyId();
		strategy.setBalance(stratBalance + balance);
		
		//Strategy computing
		strategy.setSuccessRate(goalsFestStrategy.strategySuccessRate());
		strategyRepository.saveStrategy(strategy);
		
		return matchRepository.saveMatch(matchOld);
	}

	@Caching(evict = {
			@CacheEvict(value = "List<Match>", key = "{'getMatchesByTeam', #result?.teamId.id}"),
			@CacheEvict(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}"),
			@CacheEvict(value = "List<Match>", key = "'getOpenMatches'"),
			@CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.teamId.strategyId.id}"),
			@CacheEvict(value = "Strategy", key = "#result?.teamId.strategyId.id")
	}, put = {
			@CachePut(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}")
	})
	public Match updateGoalsFestKellyMatchFTResult(Long id, String ftResult) {
		LOGGER.info("updateGoalsFestKellyMatchFTResult() called for match no. " + id + " and FTResult " + ftResult);
		
		boolean exists = matchRepository.existsById(id);
		
		if(!exists || ftResult.equals("")) {
			throw new BadRequestException("Was not possible to update match: ID - " + id);
		}
		
		Match matchOld = matchRepository.findById(id).get();
		
		if (matchOld.getFTresult() != null) {
			throw new BadRequestException("Match were updated already");
		}
		
		matchOld.setFTresult(ftResult);
		
		// Settles through the GoalsFest Kelly implementation; the strategy balance updated below
		// is the base that insertMatch divides computed GoalsFest Kelly stakes by.
		GoalsFestKellyStrategyImpl goalsFestKellyStrategy = GoalsFestKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			
		double balance = goalsFestKellyStrategy.computeMatchBalance(matchOld);
		matchOld.setBalance(balance);
		
		Team team = matchOld.getTeamId();
		team.setBalance(matchOld.getTeamId().getBalance() + balance);
		
		teamRepository.saveTeam(team);
		
		double stratBalance = matchOld.getTeamId().getStrategyId().getBalance();
		Strategy strategy = matchOld.getTeamId().getStrategyId();
		strategy.setBalance(stratBalance + balance);
		
		//Strategy computing
		strategy.setSuccessRate(goalsFestKellyStrategy.strategySuccessRate());
		strategyRepository.saveStrategy(strategy);
		
		return matchRepository.saveMatch(matchOld);
	}
	
	@Caching(evict = {
			@CacheEvict(value = "List<Match>", key = "{'getMatchesByTeam', #result?.teamId.id}"),
			@CacheEvict(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}"),
			@CacheEvict(value = "List<Match>", key = "'getOpenMatches'"),
			@CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.teamId.strategyId.id}"),
			@CacheEvict(value = "Strategy", key = "#result?.teamId.strategyId.id")
	}, put = {
			@CachePut(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}")
	})
	public Match updateBttsOneHalfKellyMatchFTResult(Long id, String ftResult) {
		LOGGER.info("updateBttsOneHalfKellyMatchFTResult() called for match no. " + id + " and FTResult " + ftResult);
		
		boolean exists = matchRepository.existsById(id);
		
		if(!exists || ftResult.equals("")) {
			throw new BadRequestException("Was not possible to update match: ID - " + id);
		}
		
		Match matchOld = matchRepository.findById(id).get();
		
		if (matchOld.getFTresult() != null) {
			throw new BadRequestException("Match were updated already");
		}
		
		matchOld.setFTresult(ftResult);
		
		// Settles through the BTTS Kelly implementation; the strategy balance updated below, plus
		// its initial stake, is the base for this strategy's bankroll percentages in insertMatch.
		BttsOneHalfKellyStrategyImpl bttsOneHalfKellyStrategy = BttsOneHalfKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			
		double balance = bttsOneHalfKellyStrategy.computeMatchBalance(matchOld);
		matchOld.setBalance(balance);
		
		Team team = matchOld.getTeamId();
		team.setBalance(matchOld.getTeamId().getBalance() + balance);
		
		teamRepository.saveTeam(team);
		
		double stratBalance = matchOld.getTeamId().getStrategyId().getBalance();
		Strategy strategy = matchOld.getTeamId().getStrategyId();
		// Changing the strategy balance here alters the bankroll percentage of every BTTS Kelly
		// match inserted afterwards.
		strategy.setBalance(stratBalance + balance);
		
		//Strategy computing
		strategy.setSuccessRate(bttsOneHalfKellyStrategy.strategySuccessRate());
		strategyRepository.saveStrategy(strategy);
		
		return matchRepository.saveMatch(matchOld);
	}
	
	@Caching(evict = {
			@CacheEvict(value = "List<Match>", key = "{'getMatchesByTeam', #result?.teamId.id}"),
			@CacheEvict(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}"),
			@CacheEvict(value = "List<Match>", key = "'getOpenMatches'"),
			@CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #result?.teamId.strategyId.id}"),
			@CacheEvict(value = "Strategy", key = "#result?.teamId.strategyId.id")
	}, put = {
			@CachePut(value = "Match", key = "{'getMatchByDateAndTeams', #result?.date, #result?.homeTeam, #result?.awayTeam}")
	})
	public Match updateOver25KellyMatchFTResult(Long id, String ftResult) {
		LOGGER.info("updateOver25KellyMatchFTResult() called for match no. " + id + " and FTResult " + ftResult);
		
		boolean exists = matchRepository.existsById(id);
		
		if(!exists || ftResult.equals("")) {
			throw new BadRequestException("Was not possible to update match: ID - " + id);
		}
		
		Match matchOld = matchRepository.findById(id).get();
		
		if (matchOld.getFTresult() != null) {
			throw new BadRequestException("Match were updated already");
		}
		
		matchOld.setFTresult(ftResult);
		
		// Same settlement flow as the BTTS Kelly update, through Over25KellyStrategyImpl, and the
		// team's admin flag is not touched.
		Over25KellyStrategyImpl over25KellyStrategy = Over25KellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			
		double balance = over25KellyStrategy.computeMatchBalance(matchOld);
		matchOld.setBalance(balance);
		
		Team team = matchOld.getTeamId();
		team.setBalance(matchOld.getTeamId().getBalance() + balance);
		
		teamRepository.saveTeam(team);
		
		double stratBalance = matchOld.getTeamId().getStrategyId().getBalance();
		Strategy strategy = matchOld.getTeamId().getStrategyId();
		// The updated strategy balance also becomes part of the divisor for later Over 2.5
		// bankroll percentages in insertMatch.
		strategy.setBalance(stratBalance + balance);
		
		//Strategy computing
		strategy.setSuccessRate(over25KellyStrategy.strategySuccessRate());
		strategyRepository.saveStrategy(strategy);
		
		return matchRepository.saveMatch(matchOld);
	}

	/**
	 * Keys come from the match argument because the method returns only a boolean; they are
	 * evaluated after the method finishes and use the team and strategy ids still referenced by
	 * that match.
	 */
	@Caching(evict = {
			@CacheEvict(value = "List<Match>", key = "{'getMatchesByTeam', #match.teamId.id}"),
			@CacheEvict(value = "Match", key = "{'getMatchByDateAndTeams', #match.date, #match.homeTeam, #match.awayTeam}"),
			@CacheEvict(value = "List<Match>", key = "'getOpenMatches'"),
			@CacheEvict(value = "List<Team>", key = "{'getTeamsByStrategy', #match.teamId.strategyId.id}"),
			@CacheEvict(value = "Strategy", key = "#match.teamId.strategyId.id")
	})
	public boolean deleteMatch(Match match) {
		
		// A null match is reported as false and changes nothing; a non-null match ends in deletion
		// and true unless a call on the way throws.
		if (match == null)
			return false;
		LOGGER.info("deleteMatch() called for match no. " + match.getId());
		
		// Team and strategy are the objects the match references, so the counters are lowered on
		// them, e.g. a team with 7 matches played drops to 6.
		Strategy strategy = match.getTeamId().getStrategyId();
		
		int teamNumMatchesPlayed = match.getTeamId().getNumMatchesPlayed();
		match.getTeamId().setNumMatchesPlayed(teamNumMatchesPlayed - 1);
		// The team is saved now with the lower count, and saved again below if a settled balance
		// has to be reversed.
		teamRepository.saveTeam(match.getTeamId());
		
		int strategyNumMatchesPlayed = strategy.getNumMatchesPlayed();
		strategy.setNumMatchesPlayed(strategyNumMatchesPlayed - 1);
		
		// The success rate is recomputed before deleteById, so the match being removed is still
		// stored when strategySuccessRate() runs; the id is cast to int to switch on the int
		// constants, and an id with no case leaves the rate unchanged.
		switch ((int)strategy.getId()) {
		case BetStratConstants.ONLY_DRAWS_STRAT_ID:
			OnlyDrawsStrategyImpl onlyDrawsStrategy = OnlyDrawsStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			strategy.setSuccessRate(onlyDrawsStrategy.strategySuccessRate());
			break;
		case BetStratConstants.EURO_HANDICAP_STRAT_ID:
			EuroHandicapStrategyImpl euroHandicapStrategy = EuroHandicapStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			strategy.setSuccessRate(euroHandicapStrategy.strategySuccessRate());
			break;
		case BetStratConstants.DRAWS_HUNTER_STRAT_ID:
			DrawsHunterStrategyImpl drawsHunterStrategy = DrawsHunterStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			strategy.setSuccessRate(drawsHunterStrategy.strategySuccessRate());
			break;
		case BetStratConstants.GOAL_LINES_STRAT_ID:
			GoalLinesStrategyImpl goalLinesStrategy = GoalLinesStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			strategy.setSuccessRate(goalLinesStrategy.strategySuccessRate());
			break;
		case BetStratConstants.GOALS_FEST_STRAT_ID:
			GoalsFestStrategyImpl goalsFestStrategy = GoalsFestStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			strategy.setSuccessRate(goalsFestStrategy.strategySuccessRate());
			break;
		case BetStratConstants.GOALS_FEST_KELLY_ID:
			GoalsFestKellyStrategyImpl goalsFestKellyStrategy = GoalsFestKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			strategy.setSuccessRate(goalsFestKellyStrategy.strategySuccessRate());
			break;
		case BetStratConstants.BTTS_ONE_HALF_KELLY_ID:
			BttsOneHalfKellyStrategyImpl instance = BttsOneHalfKellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			strategy.setSuccessRate(instance.strategySuccessRate());
			break;
		case BetStratConstants.OVER_25_KELLY_ID:
			Over25KellyStrategyImpl over25KellyStrategy = Over25KellyStrategyImpl.getInstance(matchRepository, strategyRepository, teamRepository, this);
			strategy.setSuccessRate(over25KellyStrategy.strategySuccessRate());
			break;
		}
		
		// Only settled matches have added a balance to the totals, so only they are reversed: a
		// match balance of -10 on a team at 40 leaves the team at 50, and the strategy balance
		// moves by the same amount.
		if (match.getFTresult() != null) {
			double teamBalance = match.getTeamId().getBalance();
			match.getTeamId().setBalance(teamBalance - match.getBalance());
			teamRepository.saveTeam(match.getTeamId());
			
			double stratBalance = strategy.getBalance();
			strategy.setBalance(stratBalance - match.getBalance());
		}
		
		// The strategy is saved once, after its count, success rate and any balance change have
		// all been applied.
		strategyRepository.saveStrategy(strategy);
		
		// The match row is removed last, after every total that depended on it has been adjusted.
		matchRepository.deleteById(match.getId());
		return true;
	}

}
