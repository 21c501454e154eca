package com.nordedex.iseek.standard.agents;

/**
 * Loads the agents stored in local databases that were added since the agents were last loaded.
 */
public class AgentReloader {
    private AgentReloader() {
    }

    /**
     * Loads agents not loaded yet from every local database; agents already loaded are kept. Does
     * nothing while agents are switched off.
     */
    public static void reload() {
        if (AgentStore.enabled) {
            AgentStore.loadAgents();
        }
    }
}
