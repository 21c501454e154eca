/*
 * Extracts the intervals of one annotation from one sequence row into new sequence documents,
 * producing either one concatenated document or one document per interval. The supplied arranger
 * is wrapped in an IntervalDirectionFilter, which orders the intervals and sets their directions
 * to suit the reverse-complement option. extractSequence pulls the intervals out with gaps
 * removed, then runs SequenceExtractor with the annotation adjusted for those removed gaps. Empty
 * or failed extractions give null instead of a document. MultiIntervalExtraction runs several such
 * extractions in turn, keeps the first result of each and renames it after its annotation and
 * source sequence.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.plugins.SequenceExtractor;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionNameBuilder;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.AlignedSequenceRow;

/**
* Performs an interval extraction
*/
class IntervalExtraction extends ExtractionMethod {

    /**
     * Row index of the sequence to extract from; it is used both to fetch the sequence and, in
     * MultiIntervalExtraction, to name the result.
     */
    private final int intervalIndex;
    private final SequenceAnnotation annotation;

    /**
     * All settings are copied from the first IntervalExtraction in the list, so an empty list
     * fails in the constructor at get(0). Results collect one document from each inner extraction,
     * in list order.
     */
    static class MultiIntervalExtraction extends ExtractionMethod {

        private List<IntervalExtraction> intervals;

        MultiIntervalExtraction(List<IntervalExtraction> interval) {
            super(null, interval.get(0).extractType, interval.get(0).dialogOptions, interval.get(0).rows, interval.get(0).component, interval.get(0).arranger, null, interval.get(0).nameGenerator);
            this.intervals = interval;
        }

        @Override
        public void extract(final ProgressListener progressListener) throws DocumentOperationException {
            results = new ArrayList<AnnotatedPluginDocument>();
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, intervals.size());
            for (IntervalExtraction intervalExtraction : intervals) {
                compositeProgressListener.beginSubtask();
                intervalExtraction.extract(compositeProgressListener);
                // Only the first document each inner extraction produced is kept. It is then
                // renamed from its annotation and the name of the row it came from.
                AnnotatedPluginDocument result = intervalExtraction.results.get(0);
                String name = ExtractionNameBuilder.buildExtractionName(intervalExtraction.annotation, ExtractType.extract, intervalExtraction.rows.getDocument(intervalExtraction.intervalIndex).getName());
                result.setName(name);
                results.add(result);
            }
        }
    }

    /**
     * Creates an extraction of the intervals of an annotation from one sequence
     * @param intervalIndex index of the sequence to extract from
     * @param annotation the annotation corresponding to the selections
     */
    IntervalExtraction(int intervalIndex, SequenceAnnotation annotation, ExtractionOptions options, AlignedSequenceRow rows,
                       ExtractType extractType, Component component, IntervalArranger arranger, boolean keepOrder, ExtractionNamer nameGenerator) {
        // Any reverse-complement choice other than None makes the filter reverse. No
        // selected-region set or paired-read manager is passed, because the annotation itself
        // supplies the intervals.
        super(null,
              extractType,
              options,
              rows,
              component,
              new IntervalDirectionFilter(options.getReverseComplement() != ExtractionOptions.ReverseComplement.None,
                                          arranger,
                                          keepOrder),
              null,
              nameGenerator);
        this.intervalIndex = intervalIndex;
        this.annotation = annotation;
    }

    @Override
    public void extract(final ProgressListener progressListener) throws DocumentOperationException.Canceled {
        String nameText = dialogOptions.getNameText();
        List<SequenceAnnotationInterval> intervals = arranger.arrangeIntervals(annotation.getIntervals());
        SequenceDocument document = getSequence(intervalIndex);

        // extractNamed returns null when extraction yields nothing, and those nulls are added to
        // this NullIgnoringList.
        results = new NullIgnoringList<AnnotatedPluginDocument>(new AnnotatedPluginDocument[0]);

        if (dialogOptions.isConcatenateSelected()) {
            results.add(extractNamed(nameText, intervals, document, progressListener));
        } else {
            final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, intervals.size());
            for (int i = 0; i < intervals.size(); i++) {
                compositeProgressListener.beginSubtask();
                SequenceAnnotationInterval interval = intervals.get(i);
                // A 1-based interval number is appended only when there is more than one interval.
                // For example, three intervals under the name "Gene" give "Gene interval 1"
                // through "Gene interval 3", while a single interval keeps "Gene".
                results.add(extractNamed(nameText + (intervals.size() == 1 ? "" : " interval " + (i + 1)),
                                         Collections.singletonList(interval),
                                         document,
                                         compositeProgressListener));
            }
        }
    }

    private AnnotatedPluginDocument extractNamed(String name, List<SequenceAnnotationInterval> intervals, SequenceDocument document, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        SequenceDocument extractedSequence = extractSequence(dialogOptions, annotation, component, name, intervals, document);
        // Null means the extraction was empty or SequenceExtractor returned nothing, so no
        // document or history is created.
        if (extractedSequence == null) return null;
        AnnotatedPluginDocument result = createDocumentWithHistory(extractedSequence, progressListener);
        // Oligo results get a new note of the primerInfo type, when that note type is registered.
        // The notes are then saved so the change persists on the document.
        if(extractedSequence instanceof OligoSequenceDocument) {
            DocumentNoteType primerInfoNoteType = DocumentNoteUtilities.getNoteType("primerInfo");
            if(primerInfoNoteType != null) {
                AnnotatedPluginDocument.DocumentNotes notes = result.getDocumentNotes(true);
                notes.setNote(primerInfoNoteType.createDocumentNote());
                notes.saveNotes();
            }
        }
        result.setName(name);
        return result;
    }

    static SequenceDocument extractSequence(ExtractionOptions dialogOptions, SequenceAnnotation annotation, Component sourceComponent, String nameText, List<SequenceAnnotationInterval> intervals, SequenceDocument document) {
        // Gaps are removed here, so a selection made only of gaps yields length 0 and returns null
        // before SequenceExtractor runs.
        SequenceDocument extractedSequence = extractSequence(document, dialogOptions, nameText, intervals, true);
        if(extractedSequence.getSequenceLength() == 0) return null;

        SequenceExtractor sequenceExtractor = new SequenceExtractor();

        // The annotation's coordinates are recomputed against the gapped source characters so that
        // they fit the gap-free extracted sequence.
        SequenceAnnotation adjustedAnnotation = adjustAnnotation(document, annotation);

        extractedSequence = sequenceExtractor.extract(extractedSequence, adjustedAnnotation, sourceComponent);
        if(extractedSequence == null) {
            return null;
        }
        return extractedSequence;
    }

    private static SequenceAnnotation adjustAnnotation(SequenceDocument document, SequenceAnnotation annotation) {
        //noinspection unchecked
        return (SequenceAnnotation) SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(document.getCharSequence(),
                                                                          Collections.singletonList(annotation)).get(0);
    }

    /**
     * The dialog supplies the translation settings (genetic code, frame value and preview
     * support). nameText becomes the result's name, and removeGaps decides whether gap characters
     * survive in the extracted sequence.
     */
    protected static DefaultSequenceDocument extractSequence(SequenceDocument document, ExtractionOptions dialogOptions, String nameText, List<SequenceAnnotationInterval> intervals, boolean removeGaps) {
        return SequenceExtractionUtilities.extractIntervals(
                document,
                new SequenceExtractionUtilities.ExtractionOptions(intervals)
                        .setTranslation(
                                dialogOptions.getGeneticCode(),
                                dialogOptions.getFrameOption().getValue(),
                                dialogOptions.supportsDocumentPreview(),
                                true)
                        .setOverrideName(nameText)
                        .setRemoveGaps(removeGaps));
    }

    /**
     * Arranger that orders and orients intervals for the reverse-complement option. It hands
     * rotation to the wrapped arranger only when all intervals already point the same way;
     * keepOrder turns off the reordering step.
     */
    private static class IntervalDirectionFilter extends IntervalArranger {
        private final boolean reverse;
        private final IntervalArranger innerOrdering;
        private final boolean keepOrder;

        IntervalDirectionFilter(boolean reverse, IntervalArranger innerOrdering, boolean keepOrder) {
            super(-1);
            this.reverse = reverse;
            this.innerOrdering = innerOrdering;
            this.keepOrder = keepOrder;
        }

        @Override
        protected List<SequenceAnnotationInterval> orderForExtraction(List<SequenceAnnotationInterval> intervals) {
            if (keepOrder) return intervals;
            // The intervals count as being in original order when there are fewer than two or the
            // first starts before the second, and only those first two are compared. With reverse
            // set, starts of 50 then 10 are left as they are, while 10 then 50 become 50 then 10.
            boolean original = intervals.size() < 2 || intervals.get(0).getMinimumIndex() < intervals.get(1).getMinimumIndex();
            if (reverse != original) return intervals;
            // A reversed copy is returned, so the caller's list is never modified.
            ArrayList<SequenceAnnotationInterval> copy = new ArrayList<SequenceAnnotationInterval>(intervals);
            Collections.reverse(copy);
            return copy;
        }

        @Override
        List<SequenceAnnotationInterval> rotateIntervals(List<SequenceAnnotationInterval> intervals) {
            List<SequenceAnnotationInterval> newIntervals;
            // Mixed directions bypass the wrapped arranger. Instead, each interval is rebuilt with
            // its normalized direction, flipped when reverse is set, keeping its bounds and
            // truncation flags.
            if (allSameDirection(intervals)) {
                newIntervals = innerOrdering.rotateIntervals(intervals);
            } else {
                newIntervals = new ArrayList<SequenceAnnotationInterval>();
                for (SequenceAnnotationInterval interval : intervals) {
                    SequenceAnnotationInterval.Direction newDirection = normalizedDirection(interval);
                    if (reverse) {
                        newDirection = newDirection == SequenceAnnotationInterval.Direction.rightToLeft ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
                    }
                    newIntervals.add(new SequenceAnnotationInterval(
                            interval.getMinimumIndex(), interval.getMaximumIndex(), newDirection, interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()
                    ));
                }
            }
            return newIntervals;
        }

        private static SequenceAnnotationInterval.Direction normalizedDirection(SequenceAnnotationInterval interval) {
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            // Every direction other than rightToLeft is reported as leftToRight, so the
            // comparisons below see only two values.
            if (direction != SequenceAnnotationInterval.Direction.rightToLeft) direction = SequenceAnnotationInterval.Direction.leftToRight;
            return direction;
        }

        /**
         * An empty list or a single interval counts as all the same direction.
         */
        private static boolean allSameDirection(List<SequenceAnnotationInterval> intervals) {
            SequenceAnnotationInterval.Direction lastDirection = null;
            for (SequenceAnnotationInterval interval : intervals) {
                SequenceAnnotationInterval.Direction direction = normalizedDirection(interval);
                if (lastDirection == null) {
                    lastDirection = direction;
                } else if (lastDirection != direction) {
                    return false;
                }
            }
            return true;
        }
    }
}
