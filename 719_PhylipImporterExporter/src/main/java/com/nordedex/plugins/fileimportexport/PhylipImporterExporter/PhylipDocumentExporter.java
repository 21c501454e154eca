/*
 * Writes one sequence alignment to a PHYLIP text file. The file has a header line with the
 * sequence count and the first sequence's length, then one line per sequence holding its name and
 * residues. getOptions(AnnotatedPluginDocument[]) runs before export. It checks the names for
 * exact duplicates, asking the user whether to go on, and for longer names whose first ten
 * characters collide, in which case the options panel gets an explanatory label. Read failures or
 * a cancel found there travel to export inside an OptionsWithException, which export rethrows
 * before writing anything.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class PhylipDocumentExporter extends DocumentFileExporter {

    /**
     * Both count bounds are 1, and export reads only document[0].
     */
    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
        new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
    };

    public String getFileTypeDescription() {
        return "Phylip alignment";
    }

    public String getUniqueId() {
        return "phylip";
    }

    public String getDefaultExtension() {
        return ".phy";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }


    public void export(File saveTo, PluginDocument[] document, ProgressListener progressListener, Options optionsIn) throws IOException {

        // Rethrowing here means a failed read or a declined duplicate prompt stops the export
        // before the file is opened.
        if(optionsIn instanceof OptionsWithException) {
            throw ((OptionsWithException)optionsIn).exception;
        }
        PhylipExportOptions options = (PhylipExportOptions) optionsIn;
        // With null options no characters are replaced and the strict ten-character name form is
        // used.
        boolean replaceChars = options != null && options.replaceCharsOption.getValue();
        // Each of these characters becomes an underscore, e.g. "Seq (A)" becomes "Seq__A_".
        char[] charsToReplace = " -():,;[]'\n\t".toCharArray();
        SequenceAlignmentDocument doc = (SequenceAlignmentDocument)document[0];
        List <SequenceDocument> sequences = doc.getSequences();
        SafePrintWriter out = null;
        try {
            out = new SafePrintWriter(new FileWriter(saveTo));
            // Only the first sequence's length goes into the header, e.g. three sequences of 120
            // columns give " 3 120".
            out.println(" " + sequences.size() + " " + sequences.get(0).getSequenceLength());
            for(SequenceDocument sequence : sequences) {
                String name = sequence.getName();
                if(replaceChars) {
                    for(char ch : charsToReplace) {
                        name = name.replace(ch, '_');
                    }
                }
                // Relaxed mode turns each whitespace run into one underscore and adds a single
                // space as the separator, e.g. "my  seq" becomes "my_seq ".
                if(options != null && options.isExtendSelected()) {
                    name = name.replaceAll("\\s+", "_") + " ";
                } else {
                    // Strict mode adds no separator, so names of ten or more characters run
                    // straight into the residues.
                    name = formatName(name, 10);
                }
                out.println(name + sequence.getCharSequence());
            }
            out.close();
            // Nulling after a successful close makes attemptClose in the finally block a no-op; on
            // an exception it closes the writer instead.
            out = null;
        } finally {
            GeneralUtilities.attemptClose(out);
        }

    }

    /**
     * Returns exactly length characters, e.g. with 10 "Unio" is padded with six spaces and
     * "Balanomorpha" becomes "Balanomorp".
     */
    private static String formatName(String name, int length) {
        if(name.length() >= length) {
            return name.substring(0, length);
        }
        StringBuilder nameBuilder = new StringBuilder(name);
        for(int i=name.length(); i < length; i++) {
            nameBuilder.append(" ");
        }
        return nameBuilder.toString();
    }

    /**
     * The radio choice selects strict or relaxed names, and the checkbox selects underscore
     * replacement.
     */
    private static class PhylipExportOptions extends Options {
        private static final OptionValue extendOption = new OptionValue("extend", "Relaxed Phylip - Full length names followed by a single space");
                private static final OptionValue truncateOption = new OptionValue("truncate", "Strict Phylip - Truncate names to 10 characters", "Names will be truncated to 10 characters.  For names 10 characters or over, no space will be added between the name and the sequence.  Names 9 characters and under will be padded out to 10 characters with spaces");
        private final RadioOption<OptionValue> nameFormatOption;
        private final BooleanOption replaceCharsOption;

        /**
         *
         * @param alternativeExplanation if this is not null then it is shown as a label above the options
         */
        PhylipExportOptions(String alternativeExplanation) {
            if(alternativeExplanation != null) {
                addLabel(alternativeExplanation);
            }
            // Truncate is listed first, so get(0) makes strict naming the default.
            List<OptionValue> optionValues = Arrays.asList(truncateOption, extendOption);
            nameFormatOption = addRadioOption("actions", "", optionValues, optionValues.get(0), Alignment.VERTICAL_ALIGN);
            replaceCharsOption = addBooleanOption("replaceWithUnderscore", "Replace these characters in names with underscore: spaces or " + Utilities.b, true);
        }

        boolean isExtendSelected() {
            // Compares by identity against the shared static OptionValue instance.
            return nameFormatOption.getValue() == extendOption;
        }
    }

    /**
     * Carries an IOException from getOptions to export, which throws it.
     */
    private static class OptionsWithException extends Options {
        final IOException exception;

        private OptionsWithException(IOException exception) {
            this.exception = exception;
        }
    }

    @Override
    public Options getOptions() {
        // Without documents to inspect, the options carry no label.
        return new PhylipExportOptions(null);
    }

    public Options getOptions(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        SequenceAlignmentDocument doc;
        try {
            doc = (SequenceAlignmentDocument)annotatedPluginDocuments[0].getDocument();
        } catch(DocumentOperationException e) {
            // Wrapped as a cause because export can only throw IOException.
            IOException ioException = new IOException();
            ioException.initCause(e);
            return new OptionsWithException(ioException);
        }
        Set<String> uniqueShort = new HashSet<String>();
        Set<String> uniqueTen = new HashSet<String>();
        Set<String> uniqueLonger = new HashSet<String>();
        boolean hasTenCeasesClash = false;
        boolean hasDuplicateUnderTen = false;
        boolean hasDuplicateLonger = false;
        // Names over ten characters go into uniqueLonger and their ten-character prefixes into
        // uniqueTen. Shorter names go into uniqueShort. E.g. "Balanomorpha" and "Balanomorphb"
        // differ but share a prefix, which sets the clash flag. A repeated long name skips the
        // prefix check through continue.
        for(SequenceDocument seqDoc : doc.getSequences()) {
            String name = seqDoc.getName();
            if(name.length() > 10) {
                boolean added = uniqueLonger.add(name);
                if(!added) {
                    if(!hasDuplicateLonger) {
                        hasDuplicateLonger = true;
                    }
                    continue;
                }
                hasTenCeasesClash |= !uniqueTen.add(name.substring(0, 10));
            } else {
                hasDuplicateUnderTen |= !uniqueShort.add(name);
            }
        }

        boolean hasDuplicateNames = hasDuplicateLonger || hasDuplicateUnderTen;
        if(hasDuplicateNames) {
            // Answering no returns options whose exception has a Canceled cause.
            if(!Dialogs.showYesNoDialog("One or more sequences have identical names.  Do you want to continue?", "Duplicate Names Found", null, Dialogs.DialogIcon.QUESTION)) {
                IOException e = new IOException();
                e.initCause(new DocumentOperationException.Canceled());
                return new OptionsWithException(e);
            }
        }

        // The label is shown only when there are no exact duplicates.
        if(!hasDuplicateNames && hasTenCeasesClash) {
            return new PhylipExportOptions("Two or more sequences share the same first 10 bases. If you truncate the sequence names, some will be identical. What do you want to do?");
        }
        return new PhylipExportOptions(null);
    }
}
