/*
 * Plugs a dotplot viewer into the host application: it reports fixed name, description and version
 * values, and leaves building the viewer to DotplotViewerFactory.
 */
package com.nordedex.plugins.dotplot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/** Geneious plugin that provides a dotplot view of a pair of sequences.
 *
 */
public class DotplotPlugin extends NordedexGeneiousPlugin{


    public String getName() {
        return "Dotplot View";
    }

    public String getDescription() {
        return "Provides a graphical view of a pair of sequences";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    /**
     * Returns whatever array DotplotViewerFactory.getFactories supplies; this class adds no viewer
     * factories of its own.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories(){
        return DotplotViewerFactory.getFactories();
    }

}
