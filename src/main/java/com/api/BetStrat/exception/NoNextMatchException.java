/*
 * Unchecked exception with no message and no HTTP status annotation.
 */
package com.api.BetStrat.exception;

public class NoNextMatchException extends RuntimeException {
}
