/*
 * Static helpers for the COGs database: a fixed description, a data directory built from the
 * Custom BLAST service, and a readiness check that needs that service set up and the shared setup
 * in CogsSuperService ready.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.plugins.c;

import java.io.File;

public class CogsDatabase {
    private CogsDatabase(){
        
    }

    public static String getDescription() {
        return "<html>A local copy of the Clusters of Orthologous Groups of proteins (COGs) database<br>which can be BLAST searched to determine which cluster a sequence is most<br>closely related to.</html>";
    }

    public static String getDataDirectory() {
        c blastService = UniversalityPlugin.getCustomBlastService();
        // Gives an empty string rather than a path when the lookup returns no service.
        if(blastService == null) {
            return "";
        }
        return blastService.a() + File.separator + "data";
    }

    /**
     * Is database set up properly.
     */
    static boolean isDatabaseReady() {
        c blastService = UniversalityPlugin.getCustomBlastService();
        return blastService != null  && blastService.isSetUp() && CogsSuperService.cogsSetup.isReady();
    }
}
