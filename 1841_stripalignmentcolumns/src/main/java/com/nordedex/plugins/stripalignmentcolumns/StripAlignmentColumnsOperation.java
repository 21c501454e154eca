/*
 * Runs the strip as a document operation on one selected alignment. performOperation asks the
 * chosen strip value for a ColumnFilter and turns its per-column answers into 1-based kept
 * intervals with getKeptIntervals. It then extracts those intervals from every row with gaps kept,
 * and assembles the rows into a new alignment that copies the source's alignment flags.
 * getStrippedName adds a " (stripped)" suffix to each name, except when only gap columns were
 * stripped.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class StripAlignmentColumnsOperation extends DocumentOperation {

    private static final String description = "Select an alignment document to create a new alignment document with some columns (for " +
            "example all identical columns) stripped.";
    private static final String strippedSuffix = " (stripped)";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Strip Alignment Columns...", description)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4).setProOnly(true);
    }

    public String getHelp() {
        return description;
    }

    /**
     * Exactly one alignment must be selected, which is why later code reads only
     * annotatedDocuments[0].
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    /**
     * The options depend on the type of the first sequence, so the alignment must contain at least
     * one sequence; nucleotide alignments get the extra every-third-column choice.
     */
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) annotatedDocuments[0].getDocument();
        SequenceDocument sequence = alignment.getSequence(0);
        SequenceType sequenceType = SequenceUtilities.getSequenceType(sequence);
        return new StripAlignmentColumnsOptions(sequenceType);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        StripAlignmentColumnsOptions myOptions = (StripAlignmentColumnsOptions) options;
        SequenceAlignmentDocument align = (SequenceAlignmentDocument) annotatedDocuments[0].getDocument();
        // The filter is built once here; consensus-based filters derive their consensus at this
        // point, before any column is tested.
        ColumnFilter columnFilter = ((WhatToStripOptionValue)myOptions.getWhatToStrip()).createFilter(align);
        // The first sequence's length is taken as the column count for every row.
        List<SequenceAnnotationInterval> keptIntervals = getKeptIntervals(align.getSequence(0).getSequenceLength(), columnFilter);
        // An empty list means every column was stripped, for example with a 0% gap threshold.
        if(keptIntervals.isEmpty()) {
            throw new DocumentOperationException("Can't create stripped alignment because all columns would be stripped");
        }
        List<SequenceDocument> sequences = align.getSequences();
        SequenceDocument[] strippedSequences = new SequenceDocument[sequences.size()];
        for(int i=0; i < sequences.size(); i++) {
            SequenceDocument original = sequences.get(i);
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(keptIntervals);
            extractionOptions.setOverrideName(getStrippedName(original.getName(), ((WhatToStripOptionValue)myOptions.getWhatToStrip())));
            // Gaps are kept so every extracted row keeps the same columns and the rows stay
            // aligned.
            SequenceDocument stripped = SequenceExtractionUtilities.extractIntervals(original, extractionOptions.setRemoveGaps(false));
            strippedSequences[i] = stripped;
            // Reports i/n after row i, so the value never reaches 1; a true return from
            // setProgress means cancellation was requested.
            if(progressListener.setProgress(i / (double)sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
        }

        // For example, GapsOnly yields "Columns with Gaps only have been stripped".
        String description = myOptions.getWhatToStrip().describeStrip() + " have been stripped";
        String alignName = getStrippedName(align.getName(), (WhatToStripOptionValue)myOptions.getWhatToStrip());
        DefaultAlignmentDocument strippedAlignment = new DefaultAlignmentDocument(strippedSequences, description, null, alignName);
        if(myOptions.getWhatToStrip() instanceof WhatToStripOptionValue .GapsOnly) {
            // Keep the referenced sequences when only gap columns were stripped
            copyReferencedSequences(strippedAlignment, align);
        }
        strippedAlignment.setFreeEndGapAlignment(align.isFreeEndGapAlignment());
        strippedAlignment.setContig(align.isContig());
        strippedAlignment.setQueryCentricAlignment(align.isQueryCentricAlignment());
        strippedAlignment.setContigReferenceSequenceIndex(align.getContigReferenceSequenceIndex());
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(strippedAlignment));
    }

    /**
     * Relies on both alignments having the same rows in the same order, which performOperation
     * ensures by filling strippedSequences by index.
     */
    private static void copyReferencedSequences(SequenceAlignmentDocument strippedAlignment, SequenceAlignmentDocument align) {
        for (int i = 0; i < strippedAlignment.getSequences().size(); i++) {
            strippedAlignment.setReferencedSequence(i, align.getReferencedSequence(i));
        }
    }

    /**
     * Adds " (stripped)" once and avoids stacking it. Traces: "A" gives "A (stripped)"; "A
     * (stripped)" is returned as is; "A (stripped) 2" gives "A (stripped)" because the text after
     * the marker is a space then an integer; "A (stripped) copy" and "A (stripped)x" each get a
     * second suffix. Gap-only stripping leaves names unchanged.
     */
    static String getStrippedName(String originalName, WhatToStripOptionValue whatToStrip) {
        if(whatToStrip instanceof WhatToStripOptionValue.GapsOnly) {
            return originalName;
        }
        if (!originalName.contains(strippedSuffix)) {
            return originalName + strippedSuffix;
        }
        else if(originalName.endsWith(strippedSuffix)) {
            return originalName;
        }

        // Index just past the first occurrence. The text after it is never empty here, because a
        // name ending in the suffix has already returned, so charAt(0) is safe.
        int lastIndexOfStripped = originalName.indexOf(strippedSuffix) + strippedSuffix.length();
        String afterString = originalName.substring(lastIndexOfStripped);
        if(afterString.charAt(0) != ' ') {
            return originalName + strippedSuffix;
        }

        try {
            Integer.parseInt(afterString.substring(1));
            return originalName.substring(0, lastIndexOfStripped);
        }
        catch (NumberFormatException e) {
            return originalName + strippedSuffix;
        }
    }

    /**
     * Scans columns 0 to sequenceLength-1 and collects runs of kept columns as 1-based inclusive
     * intervals. Example: length 6 with columns 2 and 3 stripped gives intervals 1-2 and 5-6.
     */
    private static List<SequenceAnnotationInterval> getKeptIntervals(int sequenceLength, ColumnFilter filter) throws DocumentOperationException {
        List<SequenceAnnotationInterval> intervalsToKeep = new ArrayList<SequenceAnnotationInterval>();
        boolean anyPrinted = false;
        boolean currentlyWriting = false;
        int start = Integer.MIN_VALUE;
        for (int i = 0; i < sequenceLength; i++) {
            boolean strip = filter.isStripped(i);
            if (strip) {
                if (currentlyWriting) {
                    // A run that began at 0-based start and ended at i-1 becomes start+1 to i in
                    // 1-based terms.
                    intervalsToKeep.add(new SequenceAnnotationInterval(start + 1, i - 1 + 1));
                    currentlyWriting = false;
                }
                anyPrinted = true;
            } else {
                if (!currentlyWriting) {
                    start = i;
                    currentlyWriting = true;
                }
            }
        }
        if (currentlyWriting) {
            intervalsToKeep.add(new SequenceAnnotationInterval(start + 1, sequenceLength - 1 + 1));
        }
        // Also fires for a zero-length alignment, since the loop never runs.
        if (!anyPrinted) {
            throw new DocumentOperationException("Alignment had no columns containing " + filter.label + ".");
        }
        return intervalsToKeep;
    }
}
