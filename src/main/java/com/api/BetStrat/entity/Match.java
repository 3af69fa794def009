/*
 * JPA entity for one bet on a match, stored in the table matches with a database-generated id. It
 * holds the fixture, the odd and stake placed, the settled result and balance, the progression
 * level, and the team, through which the strategy is reached. Lombok generates the getters,
 * setters and toString.
 */
package com.api.BetStrat.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "matches")
@Getter
@Setter
@ToString
public class Match implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Only the calendar date is persisted; any time of day in the Date is dropped.
     */
    @Temporal(TemporalType.DATE)
    private Date date;

    private String homeTeam;

    private String awayTeam;

    /**
     * The Java property is FTresult but the column is result, and Lombok names the accessors
     * getFTresult and setFTresult.
     */
    @Column(name = "result")
    private String FTresult;

    private String competition;

    private double odd;

    private double stake;

    private double bankrollPercentage;

    private double balance;

    private int seqLevel;

    private String season;

    private String betType;

    private String url;

    /**
     * Foreign key team_id; the field holds the whole Team entity, not a numeric id.
     */
    @ManyToOne
    @JoinColumn(name = "team_id")
    private Team teamId;
}
