/*
 * Describes a plugin by name, description, version and supported API range, and supplies two
 * document operations, FilterOperation and SortOperation.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FilterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Document Filter";
    }

    public String getDescription() {
        return "Filters some documents based on the contents of their fields";
    }

    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }


    /**
     * The maximum API version is an int, unlike the string minimum.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    public DocumentOperation[] getDocumentOperations() {
         // Builds a new array and new operation objects on every call.
         return new DocumentOperation[]{new FilterOperation(), new SortOperation()};
    }
}
