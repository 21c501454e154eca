package com.nordedex.plugins.cloud.client.nucleus.websocket;

import javax.annotation.Nullable;

public interface IdProvider {
    /**
     * Provide an event/command ID. Could be null if the ID wasn't included.
     */
    @Nullable
    Integer getId();
}
