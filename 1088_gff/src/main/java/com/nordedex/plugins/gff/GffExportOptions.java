/*
 * Builds the export dialog options: how to export the sequences (inside the GFF file, as a
 * separate FASTA file, or not at all) and whether to keep only standard GFF3 attributes. The
 * constructor loads the sequences of the chosen documents to decide which controls to show. The
 * exporter then reads the answers through isStrict and getSequenceExportOption.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;

import java.io.IOException;
import java.util.Map;

public class GffExportOptions extends Options {
    private static final OptionValue strictOption = new OptionValue("strict", "Export in strict GFF3 format", "Exclude any qualifiers that do not correspond to a legal GFF3 attribute");
    private static final OptionValue laxOption = new OptionValue("lax",
            "Export all qualifiers as attributes, including those with illegal names and illegal characters in their values");

    static final OptionValue inGffFileOption = new OptionValue("inGffFile", "Export sequence(s) within GFF file");
    static final OptionValue inFastaFileOption = new OptionValue("inFastaFile", "Export sequence(s) to FASTA file");
    private static final OptionValue dontExportOption = new OptionValue("dontExport", "Don't export sequence(s)");

    private final RadioOption<OptionValue> strictnessRadio;
    private final RadioOption<OptionValue> sequenceExportRadio;

    /**
     * Loading failures are rethrown as an unchecked runtime exception that wraps a
     * DocumentOperationException.
     */
    public GffExportOptions(AnnotatedPluginDocument[] documents) {
        Map sequenceById;
        int numBlankSequences;
        try {
            sequenceById = SequenceExportHelper.collectSequences(documents);
            int originalSize = sequenceById.size();
            SequenceExportHelper.removeEmptySequences(sequenceById);
            // Counts the sequences dropped as blank; for example, 5 collected with 2 removed gives
            // 2, which triggers the note below.
            numBlankSequences = originalSize - sequenceById.size();
        } catch (IOException e) {
            throw new RuntimeDocumentOperationException(new DocumentOperationException("Could not load documents to export: " + e.getMessage(), e));
        }
        boolean singleSequence = sequenceById.size() == 1;
        Option sequenceExportLabel = addLabel("How do you want to export the sequence" + (singleSequence ? "" : "s") + " in this file?");

        sequenceExportRadio = addRadioOption("sequenceExport", "",
                new OptionValue[] {
                        inGffFileOption,
                        inFastaFileOption,
                        dontExportOption
                },
                inGffFileOption,
                Alignment.VERTICAL_ALIGN);
        // With no sequences left, the sequence choice is hidden and forced to "don't export", so
        // the exporter never writes sequence data.
        if(sequenceById.isEmpty()) {
            sequenceExportLabel.setVisible(false);
            sequenceExportRadio.setVisible(false);
            sequenceExportRadio.setValue(dontExportOption);
        }
        if(numBlankSequences > 0) {
            addLabel("<html><font color='gray'><i>Note: Sequences that contain only blanks ('?') for all bases will not be exported.</i></font></html>");
            addLabel(" ");
        }
        addLabel("GFF format has a restricted range of legal attribute types.  What do you want to do?");
        strictnessRadio = addRadioOption("strictness", "",
            new OptionValue[] {
                    strictOption,
                    laxOption
            },
            strictOption,
            Alignment.VERTICAL_ALIGN);
    }

    /**
     * Compares by identity with the shared static option value, which is the value setStrict
     * stores.
     */
    boolean isStrict() {
        return strictnessRadio.getValue() == strictOption;
    }

    void setStrict(boolean strict) {
        strictnessRadio.setValue(strict ? strictOption : laxOption);
    }

    OptionValue getSequenceExportOption() {
        return sequenceExportRadio.getValue();
    }
}
