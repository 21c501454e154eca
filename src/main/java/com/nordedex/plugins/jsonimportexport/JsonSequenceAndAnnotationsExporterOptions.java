/*
 * Options for JsonSequenceAndAnnotationsExporter holding the cap on how many sequences are
 * written.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.plugin.Options;

public class JsonSequenceAndAnnotationsExporterOptions extends Options {

    /**
     * Defaults to 0 and ranges from 0 to Integer.MAX_VALUE, where 0 makes export skip the stream
     * limit.
     */
    private IntegerOption maxNumSequencesToExportOption = addIntegerOption("maxNumSequencesToExportOption", "Maximum number of sequences to export (0 means no limit)", 0, 0, Integer.MAX_VALUE);

    public int getMaxNumSequencesToExport() {
        return maxNumSequencesToExportOption.getValue();
    }
    public void setMaxNumSequencesToExport(Integer maxNumSequencesToExport) {
        this.maxNumSequencesToExportOption.setValue(maxNumSequencesToExport);
    }
}
