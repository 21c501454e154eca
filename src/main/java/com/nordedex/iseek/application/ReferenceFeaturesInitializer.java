package com.nordedex.iseek.application;

/**
 * Called once the local database is ready, for reference-feature sources that need it to set
 * themselves up. This application has none, so there is nothing to initialize.
 */
class ReferenceFeaturesInitializer {
    private ReferenceFeaturesInitializer() {
    }

    static void start2() {
    }
}
