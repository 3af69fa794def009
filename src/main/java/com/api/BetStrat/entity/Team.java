/*
 * JPA entity for a team followed under one strategy. It has a database-generated id, the url and
 * season sent to the scraping service, and the running balance, stake and progression level of its
 * bets.
 */
package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Getter
@Setter
@ToString
public class Team implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String url;

    private String season;

    private boolean admin;

    private double balance;

    private double initialStake;

    private int numMatchesPlayed;

    private int seqLevel;

    private double oddAvg;

    /**
     * Foreign key strategy_id; the TeamRepository queries filter on this association.
     */
    @ManyToOne
    @JoinColumn(name = "strategy_id")
    private Strategy strategyId;
}
