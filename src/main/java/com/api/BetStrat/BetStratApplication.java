/*
 * Starts the Spring Boot application from this class, with component scanning, auto-configuration
 * and scheduled-method support switched on.
 */
package com.api.BetStrat;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class BetStratApplication {

    public static void main(String[] args) {
        SpringApplication.run(BetStratApplication.class, args);
    }
}
