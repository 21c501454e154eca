/*
 * Describes a document plugin that offers two operations, filtering and sorting, along with its
 * name, description and supported API range.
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
        return "2021.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Gives only the major API number, while the minimum also carries a part after the dot.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new operation instances, with filter first.
        return new DocumentOperation[]{new FilterOperation(), new SortOperation()};
    }


}
