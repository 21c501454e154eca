/*
 * Writes one selected alignment as a sequential PHYLIP file, one line per row. getOptions runs
 * first: it scans the names, asks whether to continue if it finds duplicates, and returns no
 * options, a truncate-or-extend choice, or an OptionsWithException holding a failure. export
 * rethrows that failure. Otherwise it pads or cuts each name to a fixed width, which is 10 unless
 * extend was chosen, and writes the row's characters directly after it.
 */
package com.nordedex.plugins.fileimportexport.PhylipImporterExporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class PhylipDocumentExporter extends DocumentFileExporter {
    /**
     * Exactly one alignment document must be selected, and export reads only documents[0].
     */
    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)

    };

    public String getFileTypeDescription() {
        return "Phylip";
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

    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options)
            throws IOException {
        // getOptions cannot throw its failures, so they arrive here wrapped in the options and are
        // raised as the IOException of the export.
        if(options instanceof OptionsWithException) {
            throw ((OptionsWithException)options).exception;
        }

        // options is null when every name fits in 10 characters; the null check below then keeps
        // the width at 10.
        PhylipExportOptions phylipOptions = (PhylipExportOptions)options;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)documents[0];
        int maxNameLength = 10;
        List<SequenceDocument> sequences = alignment.getSequences();
        if(phylipOptions != null && phylipOptions.isExtend()) {
            for(SequenceDocument document : sequences) {
                // The extra 1 leaves at least one space after the longest name; e.g. "ABC" and a
                // 14-character name give width 15, so "ABC" gets 12 spaces.
                maxNameLength = Math.max(maxNameLength, document.getName().length() + 1);
            }
        }
        PrintWriter write = null;
        try {
            write = new PrintWriter(new FileWriter(file));
            // The header takes the first row's length as the length of every row.
            write.println(" " + sequences.size() + " " + sequences.get(0).getSequenceLength());
            for(SequenceDocument document : sequences) {
                write.println(padName(document.getName(), maxNameLength) + document.getCharSequence());
            }
        } finally {
            GeneralUtilities.attemptClose(write);
        }
    }

    /**
     * Names at or over the width are cut to exactly that width with no space after them, e.g.
     * "ABCDEFGHIJKL" at 10 gives "ABCDEFGHIJ"; shorter names are padded with spaces up to the
     * width.
     */
    private static String padName(String name, int desiredLength) {
        if(name.length() >= desiredLength)
            return name.substring(0, desiredLength);
        return name + CharSequenceUtilities.repeatedCharSequence(" ", desiredLength - name.length());
    }

    private static class PhylipExportOptions extends Options {
        private static final OptionValue extendValue = new OptionValue("extend", "Export the full length of the sequence names (may not be importable by some programs)");

        private final RadioOption<OptionValue> actionOption;

        PhylipExportOptions(String label, String optionItemTwo) {
            addLabel(label + ". What do you want to do?");
            List<OptionValue> optionValues =
                Arrays.asList(
                    new OptionValue("truncate", optionItemTwo),
                    extendValue);
            actionOption = addRadioOption("actions", "", optionValues, optionValues.get(0), Alignment.VERTICAL_ALIGN);
        }

        boolean isExtend() {
            // This compares by identity with the shared static value, so only that OptionValue
            // counts as extend; the default selection is truncate.
            return actionOption.getValue() == extendValue;
        }
    }

    private static class OptionsWithException extends Options {
        final IOException exception;

        private OptionsWithException(IOException exception) {
            this.exception = exception;
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        List<SequenceDocument> sequences;
        try {
            sequences = ((SequenceAlignmentDocument)documents[0].getDocument()).getSequences();
        } catch (DocumentOperationException e) {
            IOException ioException = new IOException();
            ioException.initCause(e);
            return new OptionsWithException(ioException);
        }

        boolean hasLongNames = false;
        // Names over 10 characters go to fullNames, and their first 10 characters go to
        // firstTenNames only if the full name is new; shorter names go to names.
        Set<String> names = new HashSet<String>(), firstTenNames = new HashSet<String>(), fullNames = new HashSet<String>();
        boolean hasDuplicateFirstTen = false, hasDuplicateFullNames = false, hasDuplicateTenCharNames = false;
        for(SequenceDocument sequence : sequences) {
            String name = sequence.getName();
            if(name.length() > 10) {
                hasLongNames = true;
                if(!fullNames.add(name))
                    hasDuplicateFullNames = true;
                else {
                    String first = name.substring(0, 10);
                    if(!firstTenNames.add(first))
                        hasDuplicateFirstTen = true;
                }
            } else if(!names.add(name)){
                hasDuplicateTenCharNames = true;
            }
        }
        // If the user declines the duplicate prompt, options holding an IOException caused by a
        // cancellation are returned, and export then throws it.
        if((hasDuplicateFullNames || hasDuplicateTenCharNames) && !Dialogs.showYesNoDialog("One or more seqences have identical names.  Do you want to continue?",
                                        "Duplicate Names Found", null, Dialogs.DialogIcon.QUESTION)) {
            IOException cancelled = new IOException();
            cancelled.initCause(new DocumentOperationException.Canceled());
            return new OptionsWithException(cancelled);
        }
        // For example, "SampleAlpha1" and "SampleAlpha2" are distinct but both cut to
        // "SampleAlph", so this branch warns that truncating would create duplicates.
        if(!hasDuplicateFullNames && hasDuplicateFirstTen)
            return new PhylipExportOptions("Two or more sequences share the same first 10 bases", "Export the first 10 bases only (will result in duplicates)");
        if(hasLongNames)
            return new PhylipExportOptions("One or more sequences have names more than 10 characters long", "Export the first 10 bases only");

        return null;    
    }
}
