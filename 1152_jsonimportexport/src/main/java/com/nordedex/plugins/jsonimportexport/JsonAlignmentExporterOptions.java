/*
 * Options for JsonAlignmentExporter holding the largest sequence count an alignment may have
 * before export fails.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.plugin.Options;

public class JsonAlignmentExporterOptions extends Options {
    
    /**
     * Defaults to 0 and ranges from 0 to Integer.MAX_VALUE, where 0 turns the size check off.
     */
    private IntegerOption maxAlignmentSizeOption = addIntegerOption("maxAlignmentSizeOption", "Maximum size of an alignment to export beyond which an exception will be thrown (0 means no limit)", 0, 0, Integer.MAX_VALUE);

    public int getMaxAlignmentSizeOption() {
        return maxAlignmentSizeOption.getValue();
    }
    public void setMaxAlignmentSizeOption(Integer maxNumSequencesToExport) {
        this.maxAlignmentSizeOption.setValue(maxNumSequencesToExport);
    }
}
