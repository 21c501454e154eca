/*
 * Registers a plugin with the host framework, reporting its name, description, version and
 * supported API versions, and supplies one document viewer factory, which creates domain-sequence
 * viewers.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class DomainViewerPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Domain Viewer";
    }

    public String getDescription() {
        return "Incorporates specialized viewers for domain, domain sequence and clan documents";
    }

    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // The array holds exactly one factory; Java allows the trailing comma in an array
        // initializer, and it adds no extra element.
        return new DocumentViewerFactory[] { 
                new DomainSequenceViewerFactory(), 
        };
    }

}
