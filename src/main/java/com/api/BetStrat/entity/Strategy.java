/*
 * JPA entity for a betting strategy and its aggregate figures. Its id has no generator, so code
 * must assign it, and controllers refer to strategies by constant ids.
 */
package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Getter
@Setter
@ToString
public class Strategy implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private long id;

    private String strategyName;

    private double balance;

    private double initialStake;

    private int numMatchesPlayed;

    private int numTeams;

    private double successRate;

    private int numOvers;

    private int numUnders;
}
