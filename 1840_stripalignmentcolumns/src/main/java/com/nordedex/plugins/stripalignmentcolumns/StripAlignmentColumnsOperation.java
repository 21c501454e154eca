/*
 * Creates a new alignment from one selected alignment with some columns removed. performOperation
 * asks the chosen WhatToStripOptionValue for a ColumnStripCriterion. getRetainedIntervals then
 * scans every column and turns each run of kept columns into a 1-based interval. Each sequence is
 * cut to those same intervals with gaps kept, so all rows stay aligned. makeStrippedName adds a "
 * (stripped)" suffix unless only gaps were stripped; in that mode referenced sequences are also
 * carried over, and alignment flags such as contig and free-end-gap state are always copied from
 * the source.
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

import jebl.evolution.sequences.SequenceType;
import jebl.util.Cancelable;
import jebl.util.ProgressListener;

/**
 * A DocumentOperation to remove columns from an alignment
 */
public class StripAlignmentColumnsOperation extends DocumentOperation {

    /**
     * Shared by getActionOptions and getHelp so the menu description and help text match.
     */
    private final static String DESCRIPTION = "Select an alignment document to create a new alignment document with some columns (for example all identical columns) stripped.";
    /**
     * Appended by makeStrippedName, which also searches for it to tell whether a name was already
     * stripped.
     */
    private static final String STRIPPED_SUFFIX = " (stripped)";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Strip Alignment Columns...", DESCRIPTION)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4)
                .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one alignment may be selected, which is why getOptions and performOperation read
        // index 0 without checks.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        SequenceAlignmentDocument document = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();
        // The first sequence stands for the whole alignment; its type decides whether the
        // codon-position strip modes are offered.
        SequenceDocument representativeSequence = document.getSequence(0);
        SequenceType sequenceType = SequenceUtilities.getSequenceType(representativeSequence);
        return new StripAlignmentColumnsOptions(sequenceType);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no document the type is null, which the options treat like nucleotide, so every
        // mode is shown.
        return new StripAlignmentColumnsOptions(null);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        StripAlignmentColumnsOptions stripAlignmentOptions = (StripAlignmentColumnsOptions)options;
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)documents[0].getDocument();
        ColumnStripCriterion criterion = stripAlignmentOptions.getWhatToStrip().createCriterion(alignment, progressListener);

        // The column count comes from sequence 0, on the basis that all rows of an alignment share
        // this length.
        List<SequenceAnnotationInterval> annotationIntervals = getRetainedIntervals(alignment.getSequence(0).getSequenceLength(), criterion,
                progressListener);
        // Only reached when every column is stripped, because getRetainedIntervals already throws
        // when none are.
        if(annotationIntervals.isEmpty()) {
            throw new DocumentOperationException("Can't create stripped alignment because all columns would be stripped");
        }

        List<SequenceDocument> sourceSequences = alignment.getSequences();
        // One extraction annotation per kept interval per sequence; for example, 3 intervals
        // across 50 sequences give 150, which is compared with the cap.
        int expectedAnnotationsCount = annotationIntervals.size() * sourceSequences.size();

        Integer maximumExtractions = stripAlignmentOptions.getMaximumExtractions();
        // Above the cap the regions are still extracted, but without the annotations that keep the
        // original numbering.
        boolean createAnnotations = maximumExtractions == null /* i.e. check disabled */ || expectedAnnotationsCount <= maximumExtractions;

        SequenceDocument[] strippedSequences = new SequenceDocument[sourceSequences.size()];
        SystemUtilities.LowMemoryChecker lowMemoryChecker = new SystemUtilities.LowMemoryChecker();
        for(int i=0; i<sourceSequences.size(); i++) {
            // Memory is checked on sequences 0, 100, 200 and so on rather than on every one.
            if(i % 100 == 0) {
                lowMemoryChecker.throwExceptionIfLowOnMemory();
            }
            SequenceDocument sourceSequence = sourceSequences.get(i);

            // A fresh ExtractionOptions is built for each sequence because the override name
            // differs per sequence.
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(annotationIntervals);
            extractionOptions.setCreateExtractionAnnotations(createAnnotations);
            extractionOptions.setOverrideName(makeStrippedName(sourceSequence.getName(), (stripAlignmentOptions.getWhatToStrip())));
            // setRemoveGaps(false) keeps gap characters, so every stripped row has the same length
            // and columns stay aligned.
            strippedSequences[i] = SequenceExtractionUtilities.extractIntervals(sourceSequence, extractionOptions.setRemoveGaps(false));
            // setProgress returns true on cancel; progress runs from 0 up to (n-1)/n.
            if(progressListener.setProgress(((double)i)/sourceSequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
        }

        String description = stripAlignmentOptions.getWhatToStrip().getColumnLabel() + " have been stripped";

        DefaultAlignmentDocument strippedAlignment = new DefaultAlignmentDocument(strippedSequences, description, null,
                makeStrippedName(alignment.getName(), stripAlignmentOptions.getWhatToStrip())
        );
        // Only in the gaps-only mode are referenced sequences carried over; index i matches
        // between source and result because one stripped row is made per source row, in the same
        // order.
        if(stripAlignmentOptions.getWhatToStrip() instanceof WhatToStripOptionValue.GapsOnly) {
            copyReferencedSequences(strippedAlignment, alignment);
        }
        strippedAlignment.setFreeEndGapAlignment(alignment.isFreeEndGapAlignment());
        strippedAlignment.setContig(alignment.isContig());
        strippedAlignment.setQueryCentricAlignment(alignment.isQueryCentricAlignment());
        strippedAlignment.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex());
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(strippedAlignment));
    }

    private static void copyReferencedSequences(SequenceAlignmentDocument target, SequenceAlignmentDocument source) {
        // Loops over the target's count and reads the source at the same index, relying on both
        // alignments having the same number of rows.
        for(int i = 0; i < target.getSequences().size(); i++) {
            target.setReferencedSequence(i, source.getReferencedSequence(i));
        }
    }

    /**
     * Creates the name of a sequence or alignment that has columns stripped
     * @param sourceName The original name
     * @param whatToStrip The value describing which columns were stripped
     * @return The new name
     */
    static String makeStrippedName(String sourceName, WhatToStripOptionValue whatToStrip) {
        // Gaps-only stripping keeps the name unchanged, so no suffix is added.
        if(whatToStrip instanceof WhatToStripOptionValue.GapsOnly) {
            return sourceName;
        }

        // For example, "x" becomes "x (stripped)", while "x (stripped)" stays as it is.
        if(!sourceName.contains(STRIPPED_SUFFIX)) {
            return sourceName + STRIPPED_SUFFIX;
        } else if(sourceName.endsWith(STRIPPED_SUFFIX)) {
            return sourceName;
        }
        // A name such as "x (stripped) 2" is cut back to "x (stripped)"
        int offset = sourceName.indexOf(STRIPPED_SUFFIX) + STRIPPED_SUFFIX.length();
        String rest = sourceName.substring(offset);
        // rest cannot be empty here, because the name contains the suffix without ending in it, so
        // charAt(0) is in range.
        if(rest.charAt(0) != ' ') {
            return sourceName + STRIPPED_SUFFIX;
        }
        try {
            // Only a space followed by an integer is cut off; "x (stripped)abc" and "x (stripped)
            // a" become "x (stripped)abc (stripped)" and "x (stripped) a (stripped)".
            Integer.parseInt(rest.substring(1));
        }
        catch(NumberFormatException e) {
            return sourceName + STRIPPED_SUFFIX;
        }
        return sourceName.substring(0, offset);
    }

    /**
     * Returns the annotation intervals that represent the columns that will be retained in the stripped
     * alignment.
     * @param sourceAlignmentLength The length of the source alignment that will be stripped
     * @param criterion The criterion for determining which columns will be stripped
     * @param progressListener The listener for cancelling.
     * @return The intervals to retain in the alignment
     * @throws DocumentOperationException If the operation is canceled or no column would be stripped
     */
    private static List<SequenceAnnotationInterval> getRetainedIntervals(int sourceAlignmentLength, ColumnStripCriterion criterion, Cancelable progressListener) throws DocumentOperationException {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        boolean foundColumnsToStrip = false;
        boolean haveRetainedColumns = false;
        // This placeholder is never used as a start, because a kept column always sets it before
        // any interval is added.
        int startPosition = Integer.MIN_VALUE;
        for(int i=0; i<sourceAlignmentLength; i++) {
            if(criterion.isStripped(i)) {
                if(haveRetainedColumns) {
                    // Closes a run of kept columns that ended at i-1, converting 0-based
                    // start..i-1 to 1-based start+1..i; for example, kept columns 0-1 before
                    // stripped column 2 give interval 1-2.
                    intervals.add(new SequenceAnnotationInterval(startPosition + 1, i - 1 + 1));
                    haveRetainedColumns = false;
                }
                foundColumnsToStrip = true;
            } else {
                if(!haveRetainedColumns) {
                    startPosition = i;
                    haveRetainedColumns = true;
                }
            }

            // Cancellation is polled once per column so long alignments can be stopped mid-scan.
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }

        // Closes a run that reaches the last column; for example, length 6 with columns 2 and 3
        // stripped gives intervals 1-2 and 5-6.
        if(haveRetainedColumns) {
            intervals.add(new SequenceAnnotationInterval(startPosition + 1, sourceAlignmentLength - 1 + 1));
        }
        // Thrown when nothing would be stripped; when everything would be stripped the method
        // instead returns an empty list.
        if(!foundColumnsToStrip) {
            throw new DocumentOperationException("Alignment had no columns containing " + criterion.description + ".");
        }

        return intervals;
    }
}
