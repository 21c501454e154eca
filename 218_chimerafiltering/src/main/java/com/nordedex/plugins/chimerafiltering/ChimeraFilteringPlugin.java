/*
 * Registers a plugin with the host application, supplying its descriptive text, the API version
 * range it accepts and one chimera-filtering document operation.
 */
package com.nordedex.plugins.chimerafiltering;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ChimeraFilteringPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Chimera Filtering";
    }

    @Override
    public String getDescription() {
        return "Search for chimeras using UCHIME.";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public String getAuthors() {
        return "Sample Genomics Inc.";
    }

    @Override
    public String getVersion() {
        // String concatenation turns the integer literals into text, giving "2020.0.5".
        return "2020." + 0 + "." + 5;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        // Unlike the string minimum, the maximum is a bare major number, 4.
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a new one-element array on each call.
        return new DocumentOperation[]{new ChimeraFilteringOperation()};
    }
}
