/*
 * Builds one annotated document for each entry of BundledAdapters.allAdapters during class
 * initialisation. Each gets a local URN under "BBDukOptions" keyed by its file name.
 */
package com.nordedex.plugins.bbtools;

import com.nordedex.geneious.publicapi.documents.CoreDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.List;

public class BundledAdapterDocuments {

    /**
     * A public, mutable list, filled once in allAdapters order.
     */
    public static final List<AnnotatedPluginDocument> adapterDocuments = new ArrayList<AnnotatedPluginDocument>();
    static {
        for (BundledAdapters adapters : BundledAdapters.allAdapters) {
            adapterDocuments.add(createAdapterDocument(adapters));
        }
    }

    private static AnnotatedPluginDocument createAdapterDocument(BundledAdapters adapters) {
        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(adapters);
        // Entries that share a file name would get the same URN.
        CoreDocumentUtilities.setURN(doc, new URN("local", "BBDukOptions", adapters.getFileName()));
        return doc;
    }
}
