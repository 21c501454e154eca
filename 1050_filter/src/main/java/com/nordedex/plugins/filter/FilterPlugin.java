package com.nordedex.plugins.filter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * This plugin allows the user to filter documents in a list based on the content of their fields.
 *
 */
public class FilterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Document Filter";
    }

    public String getDescription() {
        return "Filters some documents based on the contents of their fields";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * Only a major API version is given here, while the minimum above also carries a minor part.
     */
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array with fresh operation instances; the filter operation is
        // listed before the sort operation.
        return new DocumentOperation[] {new FilterOperation(), new SortOperation()};
    }
}
