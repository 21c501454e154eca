/*
 * Builds a new alignment from the one selected alignment by dropping the columns that a chosen
 * filter marks and keeping the rest. performOperation takes the option value from
 * StripAlignmentColumnsOptions and asks it for a StripFilter. getIntervalsToKeep then walks every
 * column of sequence 0 and turns the kept columns into 1-based intervals. The same intervals are
 * cut from every row. The resulting rows are wrapped into a DefaultAlignmentDocument that copies
 * the source's contig, free-end-gap, query-centric and reference-index settings.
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

import jebl.util.ProgressListener;

public class StripAlignmentColumnsOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Strip Alignment Columns...", "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped.")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4)
                .setProOnly(true);
    }

    public String getHelp() {
        return "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        SequenceAlignmentDocument unwrap = (SequenceAlignmentDocument)documents[0].getDocument();
        SequenceDocument sequence = unwrap.getSequence(0);
        return new StripAlignmentColumnsOptions(SequenceUtilities.getSequenceType(sequence));
    }

    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options o
    ) throws DocumentOperationException
    {
        StripAlignmentColumnsOptions options = (StripAlignmentColumnsOptions)o;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();

        // The filter is built once from the whole alignment and then asked about each column
        // index, from 0 up to the length of sequence 0.
        StripFilter filter = options.getWhatToStrip().createFilter(alignment);

        List<SequenceAnnotationInterval> intervals = getIntervalsToKeep(alignment.getSequence(0).getSequenceLength(), filter);
        // Empty means every column matched the filter; the opposite case, where no column matched,
        // is rejected inside getIntervalsToKeep.
        if(intervals.isEmpty()) {
            throw new DocumentOperationException("Can't create stripped alignment because all columns would be stripped");
        }

        List<SequenceDocument> innerDocuments = alignment.getSequences();
        SequenceDocument[] newInnerDocuments = new SequenceDocument[innerDocuments.size()];

        for (int i = 0; i < innerDocuments.size(); i++) {
            SequenceDocument innerDocument = innerDocuments.get(i);
            // Each row gets a fresh ExtractionOptions carrying that row's own name; gap removal is
            // switched off so extracted rows keep their gap characters.
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals);
            extractionOptions.setOverrideName(makeStrippedName(innerDocument.getName(), options.getWhatToStrip()));
            newInnerDocuments[i] = SequenceExtractionUtilities.extractIntervals(innerDocument, extractionOptions.setRemoveGaps(false));
            // A true return from setProgress is treated as a cancel request; reported progress
            // runs from 0 up to (n-1)/n and never reaches 1 here.
            if(progressListener.setProgress(i / (double)innerDocuments.size())) {
                throw new DocumentOperationException.Canceled();
            }
        }

        String description = options.getWhatToStrip().describe() + " have been stripped";

        String name = makeStrippedName(alignment.getName(), options.getWhatToStrip());
        DefaultAlignmentDocument newAlignment = new DefaultAlignmentDocument(newInnerDocuments, description, null, name);
        // Referenced sequences are carried over only for the gaps-only choice, index for index.
        if(options.getWhatToStrip() instanceof WhatToStripOptionValue.GapsOnly) {
            copyReferencedSequences(newAlignment, alignment);
        }

        newAlignment.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        newAlignment.setContig(alignment.isContig());
        newAlignment.setQueryCentricAlignment(alignment.isQueryCentricAlignment());
        newAlignment.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex());

        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(newAlignment));
    }

    private static void copyReferencedSequences(SequenceAlignmentDocument newAlignment, SequenceAlignmentDocument alignment) {
        for (int i = 0; i < newAlignment.getSequences().size(); i++) {
            newAlignment.setReferencedSequence(i, alignment.getReferencedSequence(i));
        }
    }

    /**
     * Appends " (stripped)" unless the name already contains it or the choice is gaps only; for
     * example "cox1" becomes "cox1 (stripped)", while "cox1 (stripped)" stays as it is.
     */
    private static String makeStrippedName(String name, WhatToStripOptionValue whatToStrip) {
        return name + (name.contains(" (stripped)") || whatToStrip instanceof WhatToStripOptionValue.GapsOnly ? "" : " (stripped)");
    }

    /**
     * Scans columns 0..length-1 and records each maximal run of kept columns as an inclusive
     * 1-based interval. For length 6 with columns 1 and 4 stripped, the runs 0, 2-3 and 5 give
     * intervals 1-1, 3-4 and 6-6. Throws, naming the filter's description, when not a single
     * column was stripped.
     */
    private static List<SequenceAnnotationInterval> getIntervalsToKeep(int length, StripFilter filter) throws DocumentOperationException {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();

        boolean strippedAtLeastOne = false;
        int intervalStart = -1;
        boolean inInterval = false;

        for (int i = 0; i < length; i++) {
            if(filter.shouldStrip(i)) {
                // A stripped column closes any open run, whose last column is i-1, shifted by one
                // to 1-based.
                if(inInterval) {
                    intervals.add(new SequenceAnnotationInterval(intervalStart + 1, i-1 + 1));
                    inInterval = false;
                }
                strippedAtLeastOne = true;
            } else {
                if(!inInterval) {
                    inInterval = true;
                    intervalStart = i;
                }
            }
        }

        // A run still open after the loop reaches the last column.
        if(inInterval) {
            intervals.add(new SequenceAnnotationInterval(intervalStart + 1, length-1 + 1));
        }

        if(!strippedAtLeastOne) {
            throw new DocumentOperationException("Alignment had no columns containing " + filter.description+".");
        }
        return intervals;
    }

}
