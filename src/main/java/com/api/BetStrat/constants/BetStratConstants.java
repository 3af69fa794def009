/*
 * Gathers shared constants: roots of external sites and services, numeric strategy ids, full-time
 * result codes, bet type tags and a fixed list of league schedule pages. Every field is public,
 * static and final, so code reads values directly as BetStratConstants.NAME and none of them
 * change at runtime. Changing a value here changes it for every user at once, so ids and tags
 * should only be edited together with the data that already holds them.
 */
package com.api.BetStrat.constants;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The class declares only static fields and no constructor, so Java supplies a public default one
 * even though an instance carries no state.
 */
public class BetStratConstants {

    /**
     * Roots of public sites. Each string is used exactly as written, so a caller joining a
     * relative path gets this prefix as is, including whether or not it ends with a slash.
     */
    public final static String SOCCERSTATS_BASE_URL = "http://www.soccerstats.com/";
    public final static String FCSTATS_BASE_URL = "http://www.fcstats.com/";
    public final static String ZEROZERO_BASE_URL = "http://www.zerozero.pt/";
    public final static String FCTABLE_BASE_URL = "http://www.fctables.com";
    public final static String ACADEMIA_BASE_URL = "http://www.academiadasapostas.com/";
    /**
     * These two roots name a bare host and port instead of a public domain. They resolve only
     * where those host names are reachable on the network the application runs in.
     */
    public final static String HISTORIC_STATS_URL = "http://data-app:8090/";
    public final static String SCRAPPER_SERVICE_URL = "http://scrapper:8000/";

    /**
     * Strategy ids are distinct ints running from 1 to 9 with no gaps. A new strategy needs a
     * value not already taken here, so that a lookup by id stays unambiguous.
     */
    public final static int ONLY_DRAWS_STRAT_ID = 1;
    public final static int EURO_HANDICAP_STRAT_ID = 2;
    public final static int DRAWS_HUNTER_STRAT_ID = 3;
    public final static int GOAL_LINES_STRAT_ID = 4;
    public final static int GOALS_FEST_STRAT_ID = 5;
    public final static int BTTS_STRAT_ID = 6;
    public final static int GOALS_FEST_KELLY_ID = 7;
    public final static int BTTS_ONE_HALF_KELLY_ID = 8;
    public final static int OVER_25_KELLY_ID = 9;

    /**
     * The three codes a full-time result string can be compared against: "1" for a home win, "2"
     * for an away win and "X" for a draw. Any other text, such as a score, matches none of them.
     */
    public final static String HOME_WIN_FT_RESULT = "1";
    public final static String AWAY_WIN_FT_RESULT = "2";
    public final static String DRAW_FT_RESULT = "X";

    /**
     * Bet type tags are plain strings, each spelled the same as its constant name. Text held in a
     * betType field can be matched against them with equals, which is case-sensitive.
     */
    public final static String MARGIN_WINS_BET = "MARGIN_WINS";
    public final static String GOALS_FEST_BET = "GOALS_FEST";
    public final static String BTTS_ONE_HALF_BET = "BTTS_ONE_HALF";
    public final static String OVER_25_BET = "OVER_25";

    /**
     * ImmutableList keeps the written order and throws UnsupportedOperationException on add,
     * remove or set, so every caller iterates the same sequence. Guava also rejects null elements
     * when the list is built. Every entry follows one path pattern and differs only in its league
     * segment, and each ends with a slash. Moving to another season therefore means editing the
     * season part of each string.
     */
    public final static List<String> LONG_STREAKS_LEAGUES_LIST = ImmutableList.of("https://www.worldfootball.net/schedule/aut-bundesliga-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/bel-pro-league-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/bul-parva-liga-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/cro-1-hnl-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/cyp-first-division-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/cze-1-fotbalova-liga-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/den-superliga-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/eng-premier-league-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/fra-ligue-1-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/bundesliga-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/gre-super-league-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/hun-nb-i-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/isr-ligat-haal-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/ita-serie-a-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/ned-eredivisie-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/pol-ekstraklasa-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/por-primeira-liga-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/rou-liga-1-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/rus-premier-liga-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/sco-premiership-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/srb-super-liga-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/svk-super-liga-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/svn-prvaliga-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/esp-primera-division-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/sui-super-league-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/tur-sueperlig-2025-2026-spieltag/",
                                                                                  "https://www.worldfootball.net/schedule/ukr-premyer-liga-2025-2026-spieltag/");
}
