package com.nordedex.geneious.common.server;

import java.util.Collections;
import java.util.Map;

/**
 * Values the vendor's server publishes to running copies, such as broadcast messages. This program does
 * not contact that server, so there are none.
 */
public final class ServerProperties {
    private static final ServerProperties instance = new ServerProperties();

    private ServerProperties() {
    }

    public static ServerProperties getInstance() {
        return instance;
    }

    /**
     * @return the values received from the server by key: none, as nothing is fetched
     */
    public Map<String, String> getValues() {
        return Collections.emptyMap();
    }
}
