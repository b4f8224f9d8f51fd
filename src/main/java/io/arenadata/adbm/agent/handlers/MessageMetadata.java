package io.arenadata.adbm.agent.handlers;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Names of the event-bus delivery headers.
 */
@Getter
@RequiredArgsConstructor
public enum MessageMetadata {
    HEADERS("headers"),
    IS_FROM_CACHE("isFromCache");

    private final String header;
}
