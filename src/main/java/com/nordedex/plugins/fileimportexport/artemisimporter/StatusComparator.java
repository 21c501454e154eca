/*
 * Orders auto-detection statuses as REJECT_FILE < MAYBE < ACCEPT_FILE by looking up fixed ranks in
 * a map and subtracting them. ImporterChooser uses it to keep the best-ranked importers.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

class StatusComparator implements Comparator<DocumentFileImporter.AutoDetectStatus> {
    private Map<DocumentFileImporter.AutoDetectStatus, Integer> statusRanks = new HashMap<DocumentFileImporter.AutoDetectStatus, Integer>() {{
        put(DocumentFileImporter.AutoDetectStatus.REJECT_FILE, 0);
        put(DocumentFileImporter.AutoDetectStatus.MAYBE, 1);
        put(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE, 2);
    }};

    public int compare(DocumentFileImporter.AutoDetectStatus o1, DocumentFileImporter.AutoDetectStatus o2) {
        // Positive when o1 ranks higher: ACCEPT_FILE against MAYBE gives 2 - 1 = 1.
        return statusRanks.get(o1) - statusRanks.get(o2);
    }

}
