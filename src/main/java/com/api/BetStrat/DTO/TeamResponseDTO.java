package com.api.BetStrat.DTO;

public class TeamResponseDTO {
}
