/*
 * Gives the COGs database's description, its data folder under the BLAST database service's path,
 * and a readiness check, fetching that service from UniversalityPlugin on every call.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.plugins.HasDatabases;

import java.io.File;

public class CogsResources {
    private CogsResources() {
    }

    public static String getDescription() {
        return "<html>A local copy of the Clusters of Orthologous Groups of proteins (COGs) database<br>" +
                "which can be BLAST searched to determine which cluster a sequence is most<br>" +
                "closely related to.</html>";
    }

    public static String getDataPath() {
        HasDatabases service = UniversalityPlugin.getBlastDatabases();
        if(service == null) {
            // With no service, callers get an empty string rather than null.
            return "";
        }
        return service.getPath() + File.separator + "data";
    }

    static boolean isSetUp() {
        HasDatabases service = UniversalityPlugin.getBlastDatabases();
        // The null check comes first, so the calls after it never run on a missing service.
        return service != null && service.isSetUp() && CogsSuperService.setupHelper.allSetUp();
    }
}
