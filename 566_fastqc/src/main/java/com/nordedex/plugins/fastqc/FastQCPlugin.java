/*
 * Registers a plugin with the host that supplies one document operation and one document viewer
 * factory, along with its name, version and the range of host API versions it accepts.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class FastQCPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "FastQC QC Report";
    }

    @Override
    public String getDescription() {
        return c.a;
    }

    @Override
    public String getHelp() {
        return c.b;
    }

    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        // The leading 4 matches the maximum of 4 returned below.
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion(){
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new instances rather than reusing shared ones.
        return new DocumentOperation[] {new FastQCOperation()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {new FastQCDocumentViewerFactory()};
    }
}
