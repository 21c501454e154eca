package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * Plugin entry point whose only document operation is sequence or alignment concatenation.
 */
public class SequenceConcatenationPlugin extends GeneiousPlugin {

    /**
     * @return null, as the plugin provides no help text.
     */
    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Plugin Team";
    }

    /**
     * @return A short human readable name for the plugin.
     */
    public String getName() {
        return "Sequence Concatenation";
    }

    /**
     * @return A one or two sentence description of the plugin.
     */
    public String getDescription() {
        return "Provides the ability to concatenate sequences or sequence alignments";
    }

    /**
     * @return the current plugin version.
     */
    public String getVersion() {
        // The int is converted to text and joined with ".0.1", so the result is always a
        // three-part dotted string.
        return 2027 + ".0.1";
    }

    /**
     * @return the latest API version this plugin was written for.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return The minimum API version the plugin is compatible with.
     */
    public String getMinimumApiVersion() {
        // Returned as a dotted string, unlike the int maximum.
        return "4.202701";
    }

    /**
     * @return An array of the document operations this plugin provides.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {concatenationOperation};
    }

    /**
     * Created once per plugin instance, so every call to getDocumentOperations hands back this
     * same operation object inside a new array.
     */
    DocumentOperation concatenationOperation = new ConcatenationOperation();
}
