package com.valnetra.server.model.representation;

import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Result of an operation that continues in a background thread: the response body to return at once
 * and the thread that does the rest of the work (callers may join it).
 */
@Getter
@ToString
@AllArgsConstructor
public class AsyncInfo {
    private final ObjectNode objectNode;
    @ToString.Exclude
    private final Thread thread;
}
