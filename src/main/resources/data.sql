INSERT INTO strategy (id, strategy_name, balance, initial_stake, num_matches_played, num_teams, success_rate, num_overs, num_unders) VALUES
    (1, 'OnlyDraws', 100, 1, 0, 0, 0, 0, 0),
    (2, 'EuroHandicap', 100, 1, 0, 0, 0, 0, 0),
    (3, 'DrawsHunter', 100, 1, 0, 0, 0, 0, 0),
    (4, 'GoalLines', 100, 1, 0, 0, 0, 0, 0),
    (5, 'GoalsFest', 100, 1, 0, 0, 0, 0, 0),
    (6, 'Btts', 100, 1, 0, 0, 0, 0, 0),
    (7, 'GoalsFestKelly', 100, 1, 0, 0, 0, 0, 0),
    (8, 'BttsOneHalfKelly', 100, 1, 0, 0, 0, 0, 0),
    (9, 'Over25Kelly', 100, 1, 0, 0, 0, 0, 0)
ON CONFLICT (id) DO NOTHING;
