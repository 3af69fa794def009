/*
 * Declares five RabbitMQ queues as Spring beans; the true argument makes each queue durable, so it
 * survives a broker restart.
 */
package com.api.BetStrat.util;

import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitMQConfig {

    @Bean
    public Queue over25ResultsQueue() {
        return new Queue("over25-results", true);
    }

    @Bean
    public Queue bttsOneHalfResultsQueue() {
        return new Queue("btts-one-half-results", true);
    }

    @Bean
    public Queue over25Queue() {
        return new Queue("Over25", true);
    }
    
    @Bean
    public Queue BTTSOneHalfQueue() {
        return new Queue("BTTSOneHalf", true);
    }
    
    @Bean
    public Queue LastMatchQueue() {
        // These names must match exactly the strings producers and consumers use.
        return new Queue("progressive_last_matches", true);
    }
}
