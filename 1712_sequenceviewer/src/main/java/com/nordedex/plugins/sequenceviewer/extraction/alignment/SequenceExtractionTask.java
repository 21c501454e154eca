package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.LabelPlacement;
import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceUtilities;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase;
import com.nordedex.plugins.sequenceviewer.extraction.alignment.output.ExtractionOutput;
import com.nordedex.plugins.sequenceviewer.extraction.output.task.SequenceListExtractor;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.IntList;

import java.awt.Component;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Extracts plain sequences rather than alignments. Regions are split into singletons in the
 * constructor, so each region is handled one sequence position at a time.
 */
class SequenceExtractionTask extends GapAwareExtractionTask {

    private final SelectedRegions selectedRegions3;
    private final AlignmentSource context;
    ExtractionOutput documentCollector;
    private final PairedReadManager pairedReads;

    private boolean keepReferences;
    /**
     * Holds the user's answer to the reference-update question after the first time it is asked.
     * While it is null, the dialog has not been shown yet.
     */
    private Boolean referenceChoice = null;

    SequenceExtractionTask(AlignmentSource context, ExtractionOptions extractionOptions, ExtractType extractType,
                                  ExtractionOutput documentCollector, Component parentComponent, IntervalTransform sourceList, PairedReadManager pairedReads, boolean keepReferences, ExtractedNameGenerator resultNamer) {
        super(context.getSelectedRegions(), extractType, extractionOptions, context.getExtractor(), parentComponent, sourceList, pairedReads, resultNamer);
        this.context = context;
        this.documentCollector = documentCollector;
        this.pairedReads = pairedReads;
        this.keepReferences = keepReferences;
        // Splitting here means every later region lookup uses the singleton view, not the raw
        // selection from the context.
        this.selectedRegions3 = context.getSelectedRegions().splitIntoSingletons(true);
    }

    @Override
    public void execute(ProgressListener progress) throws DocumentOperationException {
        if (isConcatenating()) {
            SelectedRegions.SelectedSequenceInfo selectedSequence = selectedRegions3.getSingleSequenceSelection();
            int position = selectedSequence.getFirstPosition();
            SequenceDocument sequence = loadDocument(position);
            List<Interval> regions = selectedSequence.getIntervals();
            // The gap check looks only at the first interval, even when several intervals are
            // concatenated.
            boolean hasGaps = ExtractionUtils.hasGapsOutside(regions.get(0), sequence.getCharSequence());
            // A reference is only ever updated when exactly one interval was extracted.
            boolean updateReference = (regions.size() == 1 && needsReferenceUpdate(position, hasGaps, sourceList, keepReferences));

            SequenceDocument result = extractRegion(extractType, sequence, regions,
                    extractionOptions.getName(), false, true);
            result = prepareCircularDocument(sourceList, position, result, hasGaps);
            // The consensus (position -1) has its consensus settings and notes copied over only
            // for a plain extract of a gapped region into a DefaultSequenceDocument.
            boolean consensus = position == -1 &&
                    hasGaps &&
                    result instanceof DefaultSequenceDocument && extractType == ExtractType.extract;
            if(consensus) {
                ConsensusSequenceUtilities.copyConsensusSettings((DefaultSequenceDocument)result, context.getAnnotatedDocument());
            }
            AnnotatedPluginDocument resultDoc = result == null ? null : createDocument(result, progress,
                    Collections.singletonList(context.getAnnotatedDocument()));

            if(consensus && resultDoc != null) {
                DocumentNoteUtilities.addNotesTo(resultDoc, context.getAnnotatedDocument().getDocumentNotes(false).getAllNotes());
            }

            // The reference is updated in four steps: copy the result, point the alignment row at
            // the copy, and save the alignment. The result is then returned as a result document,
            // not an output document, so outputDocuments is left empty.
            if(updateReference && resultDoc != null) {
                AnnotatedPluginDocument outputCopy = documentCollector.copyDocumentOrThrow(resultDoc);
                resultDocuments.add(outputCopy);
                // The alignment needs the viewer's row index, which is not the same as the
                // extraction position.
                int alnPosition = sourceList.getViewer().getSequenceIndex(position);
                context.getAlignment().setReferencedDocument(alnPosition, outputCopy);
                context.getAnnotatedDocument().saveDocument();
                outputDocuments = Collections.emptyList();
            } else {
                outputDocuments = new NullIgnoringList<>(Collections.singletonList(resultDoc));
            }
        } else {
            this.outputDocuments = new NullIgnoringList<>();
            SequenceDocument.Alphabet alphabet = extractType == ExtractType.translate ? SequenceDocument.Alphabet.PROTEIN : context.getAlphabet();
            List<SelectedRegions.IndexedRegion> intervals = selectedRegions3.getRegions();
            CompositeProgressListener creationProgress = new CompositeProgressListener(progress, 2);
            creationProgress.beginSubtask();
            // When no region has any positions, nothing is extracted and only the gap warning is
            // shown. That warning is suppressed while tests run.
            if(intervals.stream().anyMatch(i -> i.getPositions().size() > 0)) {
                CompositeProgressListener regionProgress = createProgress(creationProgress, intervals);
                RegionSequenceExtractor regionExtractor = new RegionSequenceExtractor();
                DocumentCollector docCollector = DocumentCollector.create(sourceList);
                SequenceListExtractor results = new SequenceListExtractor(selectedRegions3.countPositions(), SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);

                for (SelectedRegions.IndexedRegion interval : intervals) {
                    regionProgress.beginSubtask();
                    docCollector.collectRegion(interval);
                    // The alphabet is carried across regions so that every extracted sequence must
                    // share one alphabet. It starts as PROTEIN for translations.
                    alphabet = regionExtractor.extractRegion(interval, results, alphabet, regionProgress);
                }

                creationProgress.beginSubtask();
                documentCollector.extract(results, creationProgress, docCollector.getDocuments());
                regionExtractor.reportOutcome();
            } else if(!TestGeneious.isRunningTest()) {
                showGapCountWarning(selectedRegions3.getPositions().size());
            }
        }
        // Runs on both paths, so documents from the collector are always appended after the local
        // results.
        outputDocuments.addAll(documentCollector.getDocuments());
        resultDocuments.addAll(documentCollector.getResultDocuments());
        verifyResults();
    }

    private static SequenceDocument prepareCircularDocument(SequenceSourceBase sourceList, int position, SequenceDocument result, boolean hasGaps) throws DocumentOperationException {
        // A result can only become circular when the sequence has gaps outside the region.
        // Circularity then comes from the referenced original sequence, or else from the padding.
        if (hasGaps) {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = sourceList.getReferencedSequence(position);
            if(referencedSequence != null) {
                SequenceDocument referenceDoc;
                try {
                    referenceDoc = referencedSequence.getSequenceDocument(SequenceUtilities.getAlphabet(sourceList.getSequence(position)));
                } catch(IndexOutOfBoundsException e) {
                    // The exception is rethrown with the viewer's description so the failing
                    // source can be identified.
                    throw new RuntimeException(e.getMessage() + " " + sourceList.getViewer().getDescription(), e);
                }
                if (referenceDoc != null) {
                    if (referenceDoc.isCircular()) {
                        result = makeCircular(result);
                    }
                }
            } else if(sourceList.getFirstIndex() > 0 && (position == -1 || (position == 0 || sourceList.getStrandMode() == position) && sourceList.getSequence(position).getCharSequence().getTrailingGapsStartIndex() == sourceList.getFirstIndex())) {
                // Padding is present and this is the consensus, or the sequence's trailing gaps start where the padding does
                result = makeCircular(result);
            }
        }
        return result;
    }

    private static SequenceDocument makeCircular(SequenceDocument result) {
        // A non-editable result is replaced by an editable copy before it is marked circular, so
        // the returned document may be a different object.
        if(!(result instanceof EditableSequenceDocument)) {
            result = LabelPlacement.createEditableCopy(result);
        }
        ((EditableSequenceDocument)result).setCircular(true);
        return result;
    }

    /**
     * Extracts each singleton region and tallies processed rows against all-gap rows, so one
     * warning can be shown after every region is done.
     */
    private class RegionSequenceExtractor {
        private int copiedCount = 0;
        private int processedCount = 0;

        SequenceDocument.Alphabet extractRegion(SelectedRegions.IndexedRegion interval, SequenceListExtractor results, SequenceDocument.Alphabet alphabet, ProgressListener progress) throws DocumentOperationException {
            MateRangeCalculator mateSource = new MateRangeCalculator(pairedReads, interval.getInterval(), new FrameMapper(interval.getPositions(), false), context.getExtractor(), extractType);
            final CompositeProgressListener regionProgress = new CompositeProgressListener(progress, interval.getPositions().size());
            IntList indexes = interval.getPositions();
            for (int i = 0; i < indexes.size(); i++) {
                int position = indexes.get(i);
                regionProgress.beginSubtask();
                processedCount++;

                SequenceDocument sequence = loadDocument(position);
                Interval region = interval.getInterval();
                List<Interval> regions = Collections.singletonList(interval.getInterval());

                if(isAllGaps(sequence.getCharSequence(), region)) {
                    copiedCount++;
                    // All-gap rows produce no document, but their index is still recorded so mate
                    // ranges stay aligned with the rows that remain.
                    mateSource.recordIndex(i);
                } else {
                    boolean isSingleSequenceSelection = interval.getPositions().size() == 1;
                    String name;
                    boolean hasName = isSingleSequenceSelection;
                    // The user-supplied name applies only when there is one sequence and one
                    // region. If confirmOption returns false, the name is not marked as set.
                    if (isSingleSequenceSelection && selectedRegions3.isSingleRegion()) {
                        name = extractionOptions.getName();
                        boolean name1 = confirmOption(name);
                        hasName = name1;
                    } else {
                        Boolean includeName = isSingleSequenceSelection ? Boolean.TRUE : null;
                        name = nameFor(sequence, regions.get(0), includeName);
                    }
                    SequenceDocument result = SequenceExtractionTask.this.extractRegion(extractType, sequence, regions, name, hasName, true);
                    if (result != null) {
                        alphabet = mergeAlphabet(alphabet, result);
                        boolean hasGaps = ExtractionUtils.hasGapsOutside(region, sequence.getCharSequence());
                        boolean updateReference = needsReferenceUpdate(position, hasGaps, sourceList, keepReferences);
                        result = prepareCircularDocument(sourceList, position, result, hasGaps);
                        results.addDocument(sourceList.getViewer().getSequenceIndex(position), result, mateSource.getMateRange(position), updateReference);
                    }
                }
                if (progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            return alphabet;
        }

        private void reportOutcome() {
            // When every processed row was gaps, the count warning is shown. When only some were,
            // the general all-gaps warning is shown instead.
            if(processedCount != 0 && copiedCount == processedCount) {
                showGapCountWarning(processedCount);
            } else if(copiedCount > 0) {
                showAllGapsWarning();
            }
        }
    }
    
    /**
     * The reference can only be updated when references are kept and the sequence has gaps outside
     * the region. Only then are the viewer's conditions checked.
     */
    private boolean needsReferenceUpdate(int position, boolean hasGaps, SequenceSourceBase sourceList, boolean keepReferences) throws DocumentOperationException {
        boolean updateReference = keepReferences && hasGaps;
        if (updateReference) {
            updateReference = canUpdateReference(position, sourceList);
        }
        return updateReference;
    }

    private boolean canUpdateReference(int position, SequenceSourceBase sourceList) throws DocumentOperationException {
        // Reference updates are refused for the consensus (negative positions) and for viewers
        // with more sequences than the minimum contig size. Rows rejected by the reference filter
        // are refused too.
        if (sourceList.getViewerSequenceCount() <= ExtractionTask.getMinimumContigSize() && position >= 0) {
            if(sourceList.getViewer().getReferenceFilter() != null) {
                if(!sourceList.getViewer().referenceFilter.accepts(position)) {
                    return false;
                }
            }
            if (sourceList.getReferencedSequence(position) != null) {
                // A row with no existing reference is updated without asking. A row that already
                // has one needs the user's confirmation.
                return confirmReferenceUpdate();
            }
            else {
                return true;
            }
        } else {
            return false;
        }
    }

    private SequenceDocument.Alphabet mergeAlphabet(SequenceDocument.Alphabet alphabet, SequenceDocument result) {
        SequenceDocument.Alphabet resultAlphabet = SequenceUtilities.getAlphabet(result);
        if (alphabet == null) alphabet = resultAlphabet;
        else if (alphabet != resultAlphabet) {
            // Every extracted sequence must share the first alphabet seen. A mismatch aborts the
            // whole task.
            throw new IllegalStateException("Sequences did not all have the same alphabet.  " +
                    "This is a " + extractType.getName() + " from a " + context.getDocumentClass() + " called " + context.getName() + "; please use the " +
                    "Support button in the Geneious toolbar to contact us");
        }
        return alphabet;
    }

    private void verifyResults() throws DocumentOperationException {
        if (outputDocuments.contains(null))
            throw new IllegalStateException("Extracted document is null");
        if (resultDocuments.contains(null))
            throw new IllegalStateException("Extracted reference document is null");
        List<AnnotatedPluginDocument> documents = com.nordedex.geneious.common.CollectionUtilities.concatenate(new Collection[] {outputDocuments, resultDocuments});
        // When exactly one document results, counting both outputs and updated references, it
        // takes the user's chosen name.
        if(documents.size() == 1) {
            confirmOption(extractionOptions.getName());
            documents.get(0).setName(extractionOptions.getName());
        }
    }

    protected boolean confirmReferenceUpdate() throws DocumentOperationException {
        boolean singlePosition = selectedRegions3.hasSinglePosition();
        // The dialog is shown at most once per task, and its answer is reused for every later row.
        // Choosing Cancel aborts the task and stores no answer.
        if (referenceChoice == null) {
            String end = singlePosition ? "" : "s";
            String cancelText = "Cancel";
            String updateText = "Update reference" + end;
            String keepText = "Keep existing reference" + end;
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {updateText, keepText, cancelText}, "Update original reference?", null, Dialogs.DialogIcon.QUESTION);

            String contents =
                    "<html><b>" +
                    (singlePosition ? "This aligned sequence already has a reference to an original sequence. " :
                            "These aligned sequences already have references to original sequences. ") +
                    "</b><br><br>Update the alignment to reference the newly extracted sequence" + end + "?" +
                    "<br><br><font color=\"gray\">Other alignments that reference the same original sequence" + end + " will not be affected. ";
            // The hint in the dialog depends on the selection: one sequence is pointed to the
            // reference icon, several sequences are given the platform-specific context-menu
            // gesture.
            if (singlePosition) {
                URL referenceIconLocation = IconUtilities.createIconUrl(IconUtilities.getIcons("goToReferenceBlue.png").getOriginalIcon());
                contents += "To select the existing original sequence instead, click <img src=\"" + referenceIconLocation + "\"/> next to its name.";
            } else {
                contents += "To select the existing original sequences instead, " + (SystemUtilities.isMac() ? "CTRL+click" : "right click") + " on the sequences and choose \"Go to referenced sequences\".";
            }
            Object chosen = Dialogs.showDialog(options, contents + "</font></html>");
            if (cancelText.equals(chosen)) {
                throw new DocumentOperationException.Canceled();
            }
            referenceChoice = updateText.equals(chosen);
        }
        return referenceChoice;
    }
}
