/*
 * Describes the Domain Viewer plugin to its host, giving its name, description, version and
 * accepted API range, and supplies its single document viewer factory.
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
        return "5.4.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.44";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A fresh factory is built on each call; the trailing comma adds no extra element.
        return new DocumentViewerFactory[]{
                new DomainSequenceViewerFactory(),
        };
    }
}
