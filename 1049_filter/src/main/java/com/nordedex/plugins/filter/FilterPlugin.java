/*
 * Declares a plugin that reports its name, description and supported API range, and gives the host
 * two document operations: a filter and a sort.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class FilterPlugin extends NordedexGeneiousPlugin  {
    @Override
    public String getName() {
        return "Document Filter";
    }

    @Override
    public String getDescription() {
        return "Filters some documents based on the contents of their fields";
    }

    @Override
    public String getVersion() {
        return "2026.0.1";
    }
    
    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        // Unlike the string minimum, the maximum is a bare int major number.
        return 4;
    }
    
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding new operation instances.
        return new DocumentOperation[] {
                new FilterOperation(),
                new SortOperation()
        };
    }
}
