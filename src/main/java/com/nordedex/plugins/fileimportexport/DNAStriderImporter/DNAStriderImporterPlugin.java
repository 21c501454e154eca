package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class DNAStriderImporterPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getName and getDescription, so renaming the format changes both the menu name and
     * the description text.
     */
    static String formatName = "DNA Strider";

    /**
     * You should return a short name for your plugin here.
     *
     * @return a short name for this plugin, suitable for use in menus
     */
    public String getName() {
        return formatName + " importer";
    }

    /**
     * You should return a description of what your plugin does here.
     *
     * @return a full description of this plugin.
     */
    public String getDescription() {
        return "Provides " + formatName + " import";
    }

    /**
     * You should return version String for your plugin.
     * This should be in the format [major].[minor].[revision]
     *
     * @return version number of this plugin
     */
    public String getVersion() {
        return "11.1.5";
    }

    /**
     * return the maximum version of the API this plugin can run on.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * return the minimum version of the API this plugin can run on.
     */
    public String getMinimumApiVersion() {
        // The minimum is a dotted string while the maximum is a plain int; both bounds must be
        // kept in step when targeting a different API range.
        return "4.1115";
    }

    /**
     * Returns the DocumentFileImporters this plugin provides.
     *
     * @return an array containing the DNA Strider importer.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        // A new importer instance is created on every call, so callers never share one.
        return new DocumentFileImporter[]{
                new DNAStriderDocumentImporter()
        };
    }

}
