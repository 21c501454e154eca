package com.nordedex.iseek.application;

/**
 * Work to do once the main frame has finished initialising. Nothing in this application needs
 * such a step, so there is nothing to run.
 */
class PostInitialisation {
    private PostInitialisation() {
    }

    static void run() {
    }
}
