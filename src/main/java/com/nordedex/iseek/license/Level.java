package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.plugin.License;

/**
* Different levels of software that can be activated by the license.
*
* @see ProStatus
*/
enum Level {
    /**
     * Each level takes its display name from the program or the License API, so toString gives the
     * user-facing name.
     */
    Standard(Program.name()),
    Pro(License.proVersionName()),
    Premium(License.premiumVersionName());

    private final String description;

    Level(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
