/*
 * Registers the fold plugin with the host by supplying its name, help text, description, author,
 * version, the accepted API range and two document viewer factories.
 */
package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.io.File;

public class RNAFoldPlugin extends GeneiousPlugin {

    public String getName() {
        return "RNAFoldPlugin";
    }

    public String getHelp(){
        return "Calculates and displays Secondary Structure for RNA and DNA sequences or primers using the <b>Vienna</b> tools";
    }

    public String getDescription() {
        return "Calculates secondary structure for RNA and DNA sequences or primers";
    }

    @Override
    public void initialize(File pluginDirectory, File resourceDirectory) {
        // Only delegates to the superclass.
        super.initialize(pluginDirectory, resourceDirectory);
    }

    public String getAuthors() {
        return "Nordedex";
    }

    public String getVersion() {
        return "8.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API version is 4, alongside a minimum of "4.805".
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Supplies two viewer factories, one constructed with true and one with false.
        return new DocumentViewerFactory[]{new RNAFoldViewerFactory(true), new RNAFoldViewerFactory(false)};
    }

}
