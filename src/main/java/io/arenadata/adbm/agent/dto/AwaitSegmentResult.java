package io.arenadata.adbm.agent.dto;

import lombok.Builder;
import lombok.Getter;

/**
 * Outcome of one wait for a segment: a result text when it is ready, or the exception that ends the
 * wait (a dead postmaster) without further retries.
 */
@Builder
@Getter
public class AwaitSegmentResult {
    private final String result;
    private final Throwable exception;
}
