/*
 * Holds one match together with the bet placed on it, as a plain bean that Jackson turns to and
 * from JSON. Id, balance and season are marked read-only, so they appear in output but are ignored
 * when a request body is read, and the date travels as a day/month/year string. Two instances
 * count as the same match when date, teams, competition and url agree. A static comparator orders
 * matches by competition name.
 */
package com.api.BetStrat.DTO;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

public class MatchDTO implements Serializable {

    /**
     * The fixed version id lets serialized instances be read back after class changes, as long as
     * those changes keep the serialized form compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * READ_ONLY makes Jackson write the id when serializing but skip it when deserializing, so a
     * client cannot set it; only server code through setId or the full constructor can.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private long id;
     
    /**
     * The JsonFormat pattern makes Jackson write and parse the date as a two-digit day, two-digit
     * month and four-digit year joined by slashes; input in any other shape fails to parse.
     */
    @ApiModelProperty(example = "dd/Mm/yyyy")
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="dd/MM/yyyy")
    private Date date;
    
    private String homeTeam;

    private String awayTeam;

    private String FTresult;

    private String competition;

    private double odd;

    private double stake;

    private double bankrollPercentage;

    /**
     * Same read-only rule as the id: balance is sent out, and any value in an incoming body is
     * dropped.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private double balance;

    private int seqLevel;

    /**
     * Season is also output only, so it is filled on the server side rather than taken from
     * requests.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String season;

    private String betType;

    private String url;



    /**
     * Uses String natural order, which is case-sensitive and puts uppercase before lowercase. Both
     * matches must have a non-null competition, or compare throws NullPointerException.
     */
    public static Comparator<MatchDTO> matchCompetitionComparator = new Comparator<MatchDTO>() {

        @Override
        public int compare(MatchDTO o1, MatchDTO o2) {
            return o1.getCompetition().compareTo(o2.getCompetition());
        }
    };


    /**
     * Equality ignores id, result, odd, stake, balance and the other bet figures. Two records for
     * the same fixture with different stakes are therefore equal and collapse into one entry in a
     * HashSet. Because the check uses getClass rather than instanceof, a subclass instance never
     * equals a plain MatchDTO.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MatchDTO match = (MatchDTO) o;
        return Objects.equals(date, match.date) && Objects.equals(homeTeam, match.homeTeam) && Objects.equals(awayTeam, match.awayTeam) && Objects.equals(competition, match.competition) && Objects.equals(url, match.url);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five fields that equals compares, which keeps the equals/hashCode
        // contract. Null fields are allowed because Objects.hash accepts them.
        return Objects.hash(date, homeTeam, awayTeam, competition, url);
    }

    public long getId() {
		return this.id;
	}

    public Date getDate() {
		return this.date;
	}

    public String getHomeTeam() {
		return this.homeTeam;
	}

    public String getAwayTeam() {
		return this.awayTeam;
	}

    public String getFTresult() {
		return this.FTresult;
	}

    public String getCompetition() {
		return this.competition;
	}

    public double getOdd() {
		return this.odd;
	}

    public double getStake() {
		return this.stake;
	}

    public double getBankrollPercentage() {
		return this.bankrollPercentage;
	}

    public double getBalance() {
		return this.balance;
	}

    public int getSeqLevel() {
		return this.seqLevel;
	}

    public String getSeason() {
		return this.season;
	}

    public String getBetType() {
		return this.betType;
	}

    public String getUrl() {
		return this.url;
	}

    /**
     * Repeats the field's read-only rule on the setter, so Jackson does not call it while reading
     * a request body.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setId(final long id) {
        this.id = id;
    }

    /**
     * Repeats the field's date pattern on the setter, so parsing through this setter uses the same
     * day/month/year form.
     */
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="dd/MM/yyyy")
    public void setDate(final Date date) {
        this.date = date;
    }

    public void setHomeTeam(final String homeTeam) {
        this.homeTeam = homeTeam;
    }

    public void setAwayTeam(final String awayTeam) {
        this.awayTeam = awayTeam;
    }

    public void setFTresult(final String FTresult) {
        this.FTresult = FTresult;
    }

    public void setCompetition(final String competition) {
        this.competition = competition;
    }

    public void setOdd(final double odd) {
        this.odd = odd;
    }

    public void setStake(final double stake) {
        this.stake = stake;
    }

    public void setBankrollPercentage(final double bankrollPercentage) {
        this.bankrollPercentage = bankrollPercentage;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setBalance(final double balance) {
        this.balance = balance;
    }

    public void setSeqLevel(final int seqLevel) {
        this.seqLevel = seqLevel;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public void setSeason(final String season) {
        this.season = season;
    }

    public void setBetType(final String betType) {
        this.betType = betType;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    /**
     * Jackson needs this no-argument constructor to create the bean before it fills the fields
     * through setters.
     */
    public MatchDTO() {

    }

    /**
     * Sets every field, including the read-only id, balance and season. This is how server code
     * builds a fully populated match in a single call.
     */
    public MatchDTO(final long id, final Date date, final String homeTeam, final String awayTeam, final String FTresult, final String competition, final double odd, final double stake, final double bankrollPercentage, final double balance, final int seqLevel, final String season, final String betType, final String url) {
		this.id = id;
		this.date = date;
		this.homeTeam = homeTeam;
		this.awayTeam = awayTeam;
		this.FTresult = FTresult;
		this.competition = competition;
		this.odd = odd;
		this.stake = stake;
		this.bankrollPercentage = bankrollPercentage;
		this.balance = balance;
		this.seqLevel = seqLevel;
		this.season = season;
		this.betType = betType;
		this.url = url;
	}
}
