package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

/**
 * Geneious Plugin Main Class.
 */
public class FastqExporterPlugin extends NordedexGeneiousPlugin {
    /**
     * @return The name of your plugin. Published plugins should have unique names.
     *         Ensure you call your plugin something recognisable and that it won't collide with other plugins.
     *         In order to produce nice menu labels, do NOT set your name to end in the word 'plugin'.
     *         The best thing to do is to include your company name in it
     *         E.g., Foo Company Foo Finder, Bar Incorporated Bar Bazzifier.
     *         Avoid starting your plugin name with your company name, as that
     *         looks unprofessional in the on-line help. But it may be OK to mention it at the end of the name.
     */
    public String getName() {
        // This is the name users see; following the rule above, it does not end in the word
        // "plugin", so menu labels built from it read cleanly.
        return "FASTQ Exporter";
    }

    /**
     * @return A brief human readable description of what the plugin does. Will be displayed to users in
     *         the plugins management dialog in the application.
     */
    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    /**
     * @return The version of your plugin. Example: "1.0.0"
     */
    public String getVersion() {
        return "2026.1.4";
    }

    /**
     * @return The minimum version of the API that this plugin is compatible with.
     */
    public String getMinimumApiVersion() {
        // The major number before the dot must not exceed getMaximumApiVersion, or no API version
        // can satisfy both bounds at once.
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        // Only API major version 4 is accepted, so this has to stay equal to the leading number of
        // the minimum API version string.
        return 4;
    }

    /**
     * @return Register one or more document file exporters here
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Register the FASTQ exporter here, for use in Geneious:
        return new DocumentFileExporter[] {
            new FastqExporter(true),
            new FastqExporter(false),
            new FastqPairedExporter(true, false),
            new FastqPairedExporter(false, false),
            new FastqPairedExporter(true, true),
            new FastqPairedExporter(false, true)
        };
    }

}
