/*
 * Builds a new alignment from the single selected alignment, with the matching columns removed.
 * performOperation asks the chosen WhatToStripOptionValue for a ColumnMatcher. findKeptIntervals
 * then scans the column indices, up to the first row's length, and turns each run of unmatched
 * columns into a 1-based interval. Every row is cut to those same intervals with its gaps kept, so
 * all rows keep equal length. The new document copies the source's alignment flags, and for the
 * gaps-only choice its referenced sequences, while getOutputName derives the row and alignment
 * names.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

/**
 * Plugin for stripping all columns matching some needle, keeping all other columns.
 */
public class StripAlignmentColumnsOperation extends DocumentOperation {
    private static final String DESCRIPTION = "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped.";
    private static final String STRIPPED_SUFFIX = " (stripped)";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Strip Alignment Columns...", DESCRIPTION).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Enabled only when exactly one alignment document is selected, so performOperation and
        // getOptions read documents[0] alone.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The first row's sequence type decides which strip choices are offered; a nucleotide type
        // adds the codon-position choices.
        SequenceDocument sequence = ((SequenceAlignmentDocument) documents[0].getDocument()).getSequence(0);
        return new StripAlignmentColumnsOptions(SequenceUtilities.getSequenceType(sequence));
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no document there is no type, and a null type makes the options offer the
        // nucleotide codon choices as well.
        return new StripAlignmentColumnsOptions(null);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener listener, Options options) throws DocumentOperationException {
        StripAlignmentColumnsOptions options1 = (StripAlignmentColumnsOptions) options;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents[0].getDocument();

        // Column indices handed to the matcher are 0-based.
        ColumnMatcher matcher = options1.getWhatToStrip().createColumnMatcher(alignment, listener);

        // The first row's length is used as the column count for every row.
        List<SequenceAnnotationInterval> columnsIntervals =
                findKeptIntervals(alignment.getSequence(0).getSequenceLength(), matcher, listener);

        // An empty list means every column matched, which would leave an alignment with no
        // columns.
        if (columnsIntervals.isEmpty()) {
            throw new DocumentOperationException("Can't create stripped alignment because all columns would be stripped");
        }

        List<SequenceDocument> sequences = alignment.getSequences();

        SequenceDocument[] outputSequences = new SequenceDocument[sequences.size()];
        for (int i = 0; i < sequences.size(); i++) {
            // Memory is checked only on rows 0, 1000, 2000 and so on, and the build aborts as soon
            // as the check reports too little memory.
            if (i % 1000 == 0 && SystemUtilities.isAvailableMemoryLessThan(50)) {
                throw new DocumentOperationException("out of memory");
            }
            SequenceDocument sequence = sequences.get(i);
            // Every row is cut with the same kept intervals, so output columns still correspond
            // across rows.
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(columnsIntervals);
            extractionOptions.setOverrideName(getOutputName(sequence.getName(), options1.getWhatToStrip()));
            // Gaps are kept, because removing them would give rows different lengths and break the
            // column correspondence.
            outputSequences[i] = SequenceExtractionUtilities.extractIntervals(sequence,
                    extractionOptions.setRemoveGaps(false)
            );

            // A true return from setProgress signals that the user canceled.
            if (listener.setProgress(((double) i) / (sequences.size()))) {
                throw new DocumentOperationException.Canceled();
            }
        }

        // For example, frame 3 of the every-third-column choice gives "Columns at codon position 3
        // in frame 3 have been stripped".
        String description = options1.getWhatToStrip().getDescription() + " have been stripped";
        String outputAlignmentName = getOutputName(alignment.getName(), options1.getWhatToStrip());
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(outputSequences, description, null, outputAlignmentName);
        // Referenced sequences are carried over only for the gaps-only choice.
        if(options1.getWhatToStrip() instanceof WhatToStripOptionValue.GapsOnly) {
            copyReferencedSequences(result, alignment);
        }
        // The contig reference index stays valid because the output has the same rows in the same
        // order as the source.
        result.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        result.setContig(alignment.isContig());
        result.setQueryCentricAlignment(alignment.isQueryCentricAlignment());
        result.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex());

        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(result));
    }

    /**
     * Copies by row position i, which lines up because the output rows match the source rows one
     * for one.
     */
    private static void copyReferencedSequences(SequenceAlignmentDocument toDocument, SequenceAlignmentDocument fromDocument) {
        for (int i = 0; i < toDocument.getSequences().size(); i++) {
            toDocument.setReferencedSequence(i, fromDocument.getReferencedSequence(i));
        }
    }

    /**
     * Adds the " (stripped)" suffix at most once, while gaps-only leaves the name unchanged.
     * "Align" becomes "Align (stripped)", and "Align (stripped)" is unchanged. A numbered name
     * such as "Align (stripped) 2" drops its number and becomes "Align (stripped)". "Align
     * (stripped)x" and "Align (stripped) b" get the suffix appended again.
     */
    static String getOutputName(String originalName, WhatToStripOptionValue whatToStrip) {
        if(whatToStrip instanceof WhatToStripOptionValue.GapsOnly) {
            return originalName;
        }
        if (!originalName.contains(STRIPPED_SUFFIX)) {
            return originalName + STRIPPED_SUFFIX;
        }
        if (originalName.endsWith(STRIPPED_SUFFIX)) {
            return originalName;
        }
        int suffixIndex = originalName.indexOf(STRIPPED_SUFFIX) + STRIPPED_SUFFIX.length();
        String remaining = originalName.substring(suffixIndex);
        // remaining is never empty here, since a first occurrence of the suffix at the very end
        // would already have matched endsWith.
        if(remaining.charAt(0) != ' ') {
            return originalName + STRIPPED_SUFFIX;
        }
        try {
            Integer.parseInt(remaining.substring(1));
            return originalName.substring(0, suffixIndex);
        }
        catch (NumberFormatException ignore) {
            return originalName + STRIPPED_SUFFIX;
        }
    }

    /**
     * Returns the runs of unmatched columns as 1-based inclusive intervals.
     * lastGroupContainsColumnsWeWantToStrip is true while a run of unmatched columns is open, and
     * intervalStart holds that run's 0-based first index. Example: length 6 with columns 2 and 3
     * matching gives the intervals 1-2 and 5-6.
     */
    private static List<SequenceAnnotationInterval> findKeptIntervals(int intervalEnd, ColumnMatcher matcher, Cancelable cancelable) throws DocumentOperationException {
        List<SequenceAnnotationInterval> keptColumns = new ArrayList<SequenceAnnotationInterval>();
        boolean containedColumnsWeWantToStrip = false;
        boolean lastGroupContainsColumnsWeWantToStrip = false;
        int intervalStart = Integer.MIN_VALUE;
        for (int i = 0; i < intervalEnd; i++) {
            if (matcher.matches(i)) {
                if (lastGroupContainsColumnsWeWantToStrip) {
                    // The open run ended at i - 1, and adding 1 to both ends turns 0-based indices
                    // into 1-based ones, so a run over columns 0..1 becomes 1-2.
                    keptColumns.add(new SequenceAnnotationInterval(intervalStart + 1, (i - 1) + 1));
                    lastGroupContainsColumnsWeWantToStrip = false;
                }
                containedColumnsWeWantToStrip = true;
            } else if (!lastGroupContainsColumnsWeWantToStrip) {
                intervalStart = i;
                lastGroupContainsColumnsWeWantToStrip = true;
            }
            if (cancelable.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        // A run still open after the loop extends to the last column.
        if (lastGroupContainsColumnsWeWantToStrip) {
            //noinspection ConstantConditions
            keptColumns.add(new SequenceAnnotationInterval(intervalStart + 1, (intervalEnd - 1) + 1));
        }
        // If nothing matched, nothing would be stripped, so an error is raised instead of
        // returning one interval that covers everything.
        if (!containedColumnsWeWantToStrip) {
            throw new DocumentOperationException("Alignment had no columns containing " + matcher.description + ".");
        }
        return keptColumns;
    }
}
