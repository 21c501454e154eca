/*
 * Wraps a received websocket event whose kind was not recognised, keeping its raw JSON tree so
 * toString can still show it.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Used if the operation received wasn't known
 */
public class UnknownEvent implements MessageCodec.Event {
    public final JsonNode node;

    public UnknownEvent(JsonNode node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return "NucleusWebsocketUnknownEvent{" +
                "node=" + node +
                '}';
    }
}
