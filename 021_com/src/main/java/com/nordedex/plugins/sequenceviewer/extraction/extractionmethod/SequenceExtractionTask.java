/*
 * Extracts selected regions from an alignment's rows and can repoint the alignment at newly
 * extracted sequences. On the rebuild path one selection is extracted, and it either becomes the
 * result or becomes a derived reference stored on the alignment. Otherwise each region's rows are
 * extracted into a SequenceCollector, checked for a shared alphabet, and passed to the
 * DocumentExtractor. The extractor then supplies both the result documents and the reference
 * documents. Afterwards the documents are checked for nulls and a lone one is renamed. If any
 * extracted interval was all gaps, the user gets a message.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionSet;
import com.nordedex.utilities.IndexSet;

import java.awt.Component;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.AlignedSequenceRow;
import unnamed.DocumentExtractor;
import unnamed.SequenceAlphabets;
import unnamed.SequenceCollector;

/**
 * Extracts the selected regions from the sequences of an alignment, optionally updating the alignment's references
 */
class SequenceExtractionTask extends GapReportingExtraction {
    private final SelectedRegionSet selectedRegions;
    private final AlignmentContext alignmentContext;

    DocumentExtractor documentExtractor;
    private final PairedReadManager pairedReadManager;
    private boolean queryCentric;

    /**
     * Stays null until the user answers the update-reference dialog. From then on the cached
     * answer is reused, so the dialog appears at most once per task.
     */
    private Boolean updateReferenceChoice = null;


    SequenceExtractionTask(AlignmentContext alignmentContext, ExtractionOptions dialogOptions, ExtractType extractType, DocumentExtractor documentExtractor, Component messageParent, IntervalArranger arranger, PairedReadManager pairedReadManager, boolean queryCentric, ExtractionNamer nameGenerator) {
        super(alignmentContext.getRegions(), extractType, dialogOptions, alignmentContext.getSource(), messageParent,
                arranger, pairedReadManager, nameGenerator);
        this.alignmentContext = alignmentContext;
        this.documentExtractor = documentExtractor;
        this.pairedReadManager = pairedReadManager;
        this.queryCentric = queryCentric;

        this.selectedRegions = alignmentContext.getRegions();
    }

    @Override
    public void extract(ProgressListener progressListener) throws DocumentOperationException {
        // Counted only on the per-region path. On the rebuild path both stay 0, so no gap message
        // is shown.
        int totalExtracted = 0;
        int allGapsExtracted = 0;
        if(shouldRebuildAlignment()) {
            SelectedRegionSet.Selection selection = selectedRegions.getSelection();
            int sequenceIndex = selection.getSequenceIndex();
            SequenceDocument document = getSequence(sequenceIndex);
            List<Interval> intervals = selection.getIntervals();

            // Only a single-interval selection can count as a reference match. Multi-interval
            // selections always produce a normal result.
            boolean referenceMatch = intervals.size() == 1 && isReferenceMatch(sequenceIndex, intervals.get(0),
                    document.getCharSequence(), sourceDocuments, queryCentric);

            AnnotatedPluginDocument extractedDoc = extractAndWrap(document, intervals, dialogOptions.getNameText(), progressListener);

            if(!referenceMatch) {
                results = new NullIgnoringList<AnnotatedPluginDocument>(Collections.singletonList(extractedDoc));
            }
            else {
                // Builds a reference document from the extracted one and stores it on the
                // alignment at this row, in place of returning a normal result.
                AnnotatedPluginDocument derivedDoc = documentExtractor.extractReference(progressListener, extractedDoc);
                pendingResults.add(derivedDoc);

                alignmentContext.getAlignmentDocument().setReferencedDocument(sequenceIndex, derivedDoc);

                // The extraction is held in pendingResults, so no normal result is produced.
                results = Collections.emptyList();
            }
        }
        else {
            results = new NullIgnoringList<AnnotatedPluginDocument>(new AnnotatedPluginDocument[0]);
            // Translation always yields protein. Otherwise the alignment's alphabet is the
            // starting point, and resolveAlphabet may fill it in or check it.
            Alphabet alphabet = this.extractType == ExtractType.translate ? Alphabet.PROTEIN : alignmentContext.getAlphabet();
            List<SelectedRegionSet.RegionInterval> regionIntervals = selectedRegions.getIntervals();
            CompositeProgressListener compositeProgressListener = createProgressListener(progressListener, regionIntervals);
            for(SelectedRegionSet.RegionInterval regionInterval : regionIntervals) {
                compositeProgressListener.beginSubtask();
                PairedReadExtractor pairedReadExtractor = new PairedReadExtractor(pairedReadManager, regionInterval.getInterval(), new GapIndexMap(regionInterval.getIndices(), false), alignmentContext.getSource(), this.extractType);
                // Like the batch path, but it passes true as the last argument to
                // SequenceAlphabets.create.
                SequenceCollector sequenceCollector = new SequenceCollector(regionInterval.getIndices().size(), SequenceAlphabets.create(regionInterval.getInterval().getLength(), alphabet, true));

                // The first half covers the per-row loop, split once per row, and the second half
                // covers building documents.
                CompositeProgressListener counterprogressListener = new CompositeProgressListener(compositeProgressListener, 2);
                counterprogressListener.beginSubtask();
                CompositeProgressListener subProgressListener = new CompositeProgressListener(counterprogressListener, regionInterval.getIndices().size());

                IndexSet set = regionInterval.getIndices();
                for(int i = 0; i < set.size(); i++) {
                    int sequenceIndex = set.get(i);
                    subProgressListener.beginSubtask();
                    totalExtracted++;
                    SequenceDocument extractedDoc = null;
                    SequenceDocument document = getSequence(sequenceIndex);
                    Interval interval = regionInterval.getInterval();
                    List<Interval> intervals = Collections.singletonList(regionInterval.getInterval());
                    // All-gap rows produce no document. They are counted for the closing message
                    // and marked ignored for paired reads by their position i in the index set,
                    // not by sequence index.
                    if(isAllGaps(document.getCharSequence(), interval)) {
                        allGapsExtracted++;
                        pairedReadExtractor.markIgnored(i);
                    }
                    else {
                        // A region with only one row, in a selection of a single interval, uses
                        // the dialog's name text. Its override flag comes from isOverrideName.
                        boolean normalName = regionInterval.getIndices().size() == 1;
                        String name;
                        boolean isOverride;
                        if(normalName && selectedRegions.isSingleInterval()) {
                            name = dialogOptions.getNameText();
                            isOverride = isOverrideName(name);
                        }
                        else {
                            // Other rows get generated names. A single-row region in a
                            // multi-interval selection passes true and counts as an override,
                            // while multi-row regions pass null and do not.
                            name = generateName(document, intervals.get(0), normalName ? true : null);
                            isOverride = normalName;
                        }

                        extractedDoc = extractIntervals(document, intervals, name, isOverride);

                        if(extractedDoc != null) {
                            // The first non-null alphabet is kept. A later row with a different
                            // alphabet aborts the whole extraction with an IllegalStateException.
                            alphabet = resolveAlphabet(alphabet, extractedDoc);

                            // The match result is passed to the collector, so rows that qualify
                            // are handled as references.
                            boolean referenceMatch = isReferenceMatch(sequenceIndex, interval, document.getCharSequence(),
                                    sourceDocuments, queryCentric);

                            sequenceCollector.add(sequenceIndex, extractedDoc, pairedReadExtractor.getRow(sequenceIndex), subProgressListener, referenceMatch);
                        }
                    }

                    // Cancellation is checked per row, including rows skipped as all gaps.
                    if(progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                }

                // Starts the second half only after every row of this region has been collected.
                counterprogressListener.beginSubtask();
                documentExtractor.extract(sequenceCollector, counterprogressListener);
            }
        }

        // Gathered once after all regions, so these lists hold the extractor's output for the
        // whole run.
        results.addAll(documentExtractor.getDocuments());
        pendingResults.addAll(documentExtractor.getReferenceDocuments());

        // Must follow the gathering above, because the single-document rename looks at both lists
        // together.
        validateDocuments();

        // If every extracted row was all gaps, for example 5 of 5, showGapsMessage gets the total.
        // If only some were, for example 2 of 5, showAllGapsMessage is shown instead.
        if(totalExtracted != 0 && allGapsExtracted == totalExtracted) {
            showGapsMessage(totalExtracted);
        }
        else if(allGapsExtracted > 0) {
            showAllGapsMessage();
        }
    }

    /**
     * Only query-centric extraction can match a reference, and only when IntervalUtils.isAllGaps
     * holds for this interval in the row's characters.
     */
    private boolean isReferenceMatch(int sequenceIndex, Interval interval, final CharSequence sequence, AlignedSequenceRow alignmentRow, boolean queryCentric) throws DocumentOperationException {
        if(queryCentric && IntervalUtils.isAllGaps(interval, sequence)) {
            return isWithinReferenceRange(sequenceIndex, alignmentRow);
        }
        return false;
    }

    private boolean isWithinReferenceRange(int sequenceIndex, AlignedSequenceRow alignmentRow) throws DocumentOperationException {
        // The alignment must be no longer than the minimum suggested contig size, and the index
        // must be non-negative. The user is asked only when the row already references a document;
        // an empty reference counts as a match without a dialog.
        return alignmentRow.getLength() <= ExtractionMethod.getMinimumSuggestedContigSize() && sequenceIndex >= 0 &&
                (alignmentRow.getReferencedDocument(sequenceIndex) == null || confirmUpdateReference());
    }

    /**
     * Returns the first alphabet seen when none is set yet. It throws if a later sequence's
     * alphabet differs from the one held.
     */
    private Alphabet resolveAlphabet(Alphabet alphabet, SequenceDocument sequenceDocument) {
        Alphabet a = SequenceUtilities.getAlphabet(sequenceDocument);
        if(alphabet == null)
            alphabet = a;
        else if(alphabet != a) {
            throw new IllegalStateException("Sequences did not all have the same alphabet.  This is a " + extractType.getName() + " from a " + alignmentContext.getDocumentClass() + " called " + alignmentContext.getAlignmentName() + ". Please report to bugs@support.example");
        }
        return alphabet;
    }

    /**
     * Any null in either list aborts with an IllegalStateException. If exactly one document exists
     * across results and pending references, it gets the dialog's name text.
     */
    private void validateDocuments() throws DocumentOperationException {
        if(results.contains(null)) {
            throw new IllegalStateException("Extracted document is null");
        }

        if(pendingResults.contains(null)) {
            throw new IllegalStateException("Extracted reference document is null");
        }

        // Results come before pending references, but only the combined count of exactly one is
        // used here.
        List details = CollectionUtilities.concatenate(new Collection[]{results, pendingResults});
        if(details.size() == 1) {
            isOverrideName(dialogOptions.getNameText());
            AnnotatedPluginDocument doc = (AnnotatedPluginDocument) details.get(0);
            doc.setName(dialogOptions.getNameText());
        }
    }

    /**
     * Shows a three-button question dialog on the first call and caches the answer. Choosing
     * Cancel throws Canceled and caches nothing.
     */
    protected boolean confirmUpdateReference() throws DocumentOperationException {
        // A selection that is not an alignment region gets plural wording and the right-click
        // hint, while a single row gets an inline icon hint.
        boolean multiple = !selectedRegions.isAlignmentRegion();
        if(updateReferenceChoice == null) {
            String plural = multiple ? "s" : "";
            String cancel = "Cancel";
            String updateReference = "Update reference" + plural;
            String keepExisting = "Keep existing reference" + plural;
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{updateReference, keepExisting, cancel}, "Update original reference?", null, Dialogs.DialogIcon.QUESTION);
            String message =
                "<html>" +
                    "<b>" + (multiple ?
                        "These aligned sequences already have references to original sequences. " :
                        "This aligned sequence already has a reference to an original sequence. "
                    ) + "</b><br>" +
                    "<br>" +
                    "Update the alignment to reference the newly extracted sequence" + plural + "?<br>" +
                    "<br>" +
                    "<font color=\"gray\">" +
                    "Other alignments that reference the same original sequence" + plural + " will not be affected. ";
            if (multiple) {
                message += "To select the existing original sequences instead, " +
                        (SystemUtilities.isMac() ? "CTRL+click" : "right click") +
                        " on the sequences and choose \"" + "Go to referenced sequences" + "\".";
            }
            else {
                URL icon = IconUtilities.createIconUrl(IconUtilities.getIcons("goToReferenceBlue.png").getOriginalIcon());
                message += "To select the existing original sequence instead, click <img src=\"" + icon + "\"/> next to its name.";
            }

            message += "</font>" +
                "</html>";

            Object result = Dialogs.showDialog(options, message);
            if(cancel.equals(result)) {
                throw new DocumentOperationException.Canceled();
            }
            else {
                // Any result other than the update button, including a dismissed dialog, counts as
                // keeping the existing reference.
                updateReferenceChoice = updateReference.equals(result);
            }
        }

        return updateReferenceChoice;
    }
}
