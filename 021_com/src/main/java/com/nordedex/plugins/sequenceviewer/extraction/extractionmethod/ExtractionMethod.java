/*
 * Base class for one extraction action started from a sequence viewer selection. It holds the
 * shared inputs: the source rows, dialog options, arranger, paired reads and namer. Subclasses
 * implement extract and store their documents in results. The static create method picks the
 * subclass by checking, in order: in-place reverse complement, a selected annotation, multiple
 * oligos, custom options, an alignment viewer, and otherwise a batch. Shared helpers load rows and
 * extract arranged intervals into new sequences. They also wrap documents with a history entry,
 * handle names, and weight progress per region.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.extraction.CantLoadDocumentException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionSet;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.AlignedSequenceRow;
import unnamed.AlignmentBuilder;
import unnamed.DocumentSource;

/**
 * Performs one step in the extraction and opening of sequence/documents from the user selection using the options the user
 * has specified in the extraction options dialog.  See {@link #create(com.nordedex.plugins.sequenceviewer.SequenceViewer, SelectedRegionSet, com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation, com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions, com.nordedex.plugins.sequenceviewer.extraction.ExtractType, IntervalArranger)}.
 */
public abstract class ExtractionMethod {
    /**
     * These are the source rows indexed by sequence index, and getSequence reads from them.
     * InPlaceExtraction passes null here.
     */
    protected final AlignedSequenceRow alignment;
    protected final Component component;
    protected final IntervalArranger arranger;
    /**
     * This may be null, and createPairedReadExtractor checks for that.
     */
    private PairedReadManager pairedReadManager;
    protected final ExtractionOptions dialogOptions;
    /**
     * It stays null until a subclass's extract assigns it.
     */
    protected List<AnnotatedPluginDocument> results;

    public static int getMinimumSuggestedContigSize() {
        return SequenceListOnDisk.Builder.getMinimumSuggestedContigSizeForCreatingContigsOnDisk();
    }

    /**
     * Starts as an empty list and is exposed through getPendingResults.
     */
    protected List<AnnotatedPluginDocument> pendingResults = new ArrayList<AnnotatedPluginDocument>();
    protected final ExtractType extractType;
    private final SelectedRegionSet selectedRegions;
    protected final ExtractionNamer nameGenerator;

    /**
     * Several arguments may be null, as InPlaceExtraction shows, so helpers that use them apply
     * only to subclasses that supply them.
     */
    ExtractionMethod(SelectedRegionSet selectedRegions, ExtractType extractType, ExtractionOptions dialogOptions, AlignedSequenceRow alignment, Component component, IntervalArranger arranger, PairedReadManager pairedReadManager, ExtractionNamer nameGenerator) {
        this.dialogOptions = dialogOptions;
        this.extractType = extractType;
        this.alignment = alignment;
        this.component = component;
        this.arranger = arranger;
        this.pairedReadManager = pairedReadManager;
        this.selectedRegions = selectedRegions;
        this.nameGenerator = nameGenerator;
    }

    public abstract void extract(ProgressListener progressListener) throws DocumentOperationException;

    /**
     * The genetic code, frame and preview support for translation all come from the dialog. Gap
     * removal is chosen by the caller.
     */
    protected static SequenceDocument extractSequence(SequenceDocument seq, ExtractionOptions dialogOptions, String name, List<SequenceAnnotationInterval> intervals, boolean removeGaps) {
        return SequenceExtractionUtilities.extract(seq, new SequenceExtractionUtilities.ExtractionOptions(intervals)
                .setTranslation(dialogOptions.getGeneticCode(), dialogOptions.getFrameOption().getFrame(), dialogOptions.supportsDocumentPreview(), false)
                .setOverrideName(name).setRemoveGaps(removeGaps));
    }

    /**
     * Throws CantLoadDocumentException instead of returning null, so callers can use the row
     * directly.
     */
    protected SequenceDocument getSequence(int index) {
        final SequenceDocument model = alignment.getSequence(index);
        if(model == null) {
            throw new CantLoadDocumentException();
        }
        return model;
    }

    /**
     * The order of the branches matters. In-place reverse complement wins even when an annotation
     * is selected, and custom options take precedence over the alignment and batch cases.
     */
    public static ExtractionMethod create(SequenceViewer plugin, SelectedRegionSet selectedRegions, SequenceAnnotation annotation, ExtractionOptions dialogOptions, final ExtractType extractType, IntervalArranger arranger) throws DocumentOperationException {
        ExtractionNamer nameGenerator = dialogOptions.getDocumentService();
        if (dialogOptions.getReverseComplement().isInPlace()) {
            //special case so we don't load any documents / create a new one.
            return new InPlaceExtraction(plugin, dialogOptions.getReverseComplement());
        } else if (annotation != null) {
            // An annotation can only be extracted from exactly one selected sequence. Otherwise
            // the exception message lists the annotation intervals and the selected sequence
            // count.
            if(!selectedRegions.isSingleSequence()) {
                throw new IllegalStateException("An annotation is selected but there is not exactly one sequence selected.  " +
                        "The annotation has intervals [" + StringUtilities.join(", ", annotation.getIntervals()) + "] and there are " + selectedRegions.getSelectedSequences() + " sequences selected.");
            }
            final int intervalDocIndex = selectedRegions.getSelectedSequence().getIndex();
            return new IntervalExtraction(intervalDocIndex, annotation, dialogOptions, new DocumentSource(plugin, selectedRegions.getSelectedSequences()), extractType, plugin.component, arranger, plugin.getPairedReadManager(intervalDocIndex), nameGenerator);
        } else {
            MultipleSelectedOligos multipleSelectedOligos = MultipleSelectedOligos.get(extractType, plugin, selectedRegions);
            if (multipleSelectedOligos != null) {
                List<IntervalExtraction> intervalExtractions = new ArrayList<IntervalExtraction>();
                // Each oligo gets its own IntervalExtraction. The direction of its first interval
                // picks extract for left-to-right, and reverseComplement otherwise.
                for (Map.Entry<SequenceAnnotation, Integer> entry : multipleSelectedOligos.entrySet()) {
                    final DocumentSource documentSource = new DocumentSource(plugin, selectedRegions.getSelectedSequences());
                    ExtractType extractTypeForThisOligo;
                    if (entry.getKey().getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                        extractTypeForThisOligo = ExtractType.extract;
                    } else {
                        extractTypeForThisOligo = ExtractType.reverseComplement;
                    }
                    Integer intervalDocIndex = entry.getValue();
                    SequenceDocument oligoSequence = documentSource.getSequence(intervalDocIndex);
                    // Circular sequences pass their length so the arranger can rotate around the
                    // origin, while linear ones pass -1, which turns rotation off.
                    final IntervalArranger arranger1 = IntervalArranger.create(dialogOptions, extractTypeForThisOligo, oligoSequence.isCircular() ? oligoSequence.getSequenceLength() : -1);
                    intervalExtractions.add(new IntervalExtraction(intervalDocIndex, entry.getKey(), dialogOptions, documentSource, extractTypeForThisOligo, plugin.component, arranger1, plugin.getPairedReadManager(intervalDocIndex), nameGenerator));
                }
                return new IntervalExtraction.MultiIntervalExtraction(intervalExtractions);
            } else if (dialogOptions.usesCustomOptions()) {
                return new AlignmentExtractionTask(extractType, dialogOptions, new AlignmentContext(plugin, selectedRegions), plugin.component, arranger, plugin.pairedReadManager, nameGenerator);
            } else if (plugin.isAlignment()) {
                SimpleListener refreshListener = new SimpleListener() {
                    public void objectChanged() {
                        plugin.update();
                    }
                };
                // The original is kept when the editor is read-only, unless the operation is a
                // translation.
                boolean keepOriginal = !plugin.editor.isEditable() && extractType != ExtractType.translate;
                SequenceAlignmentDocument alignmentDocument = plugin.getAlignmentDocument();
                // This is null for a single region, as generateDocumentName shows.
                String defaultName = generateDocumentName(selectedRegions, extractType, dialogOptions, alignmentDocument, nameGenerator);
                AlignmentBuilder alignmentBuilder = new AlignmentBuilder(dialogOptions, refreshListener, alignmentDocument, defaultName, selectedRegions.getSelection(), false, nameGenerator);

                return new SequenceExtractionTask(new AlignmentContext(plugin, selectedRegions), dialogOptions, extractType, alignmentBuilder, plugin.component, arranger, plugin.pairedReadManager, keepOriginal, nameGenerator);
            } else {
                boolean hasApprovedSequenceLevelEFDs = IntervalUtils.hasApprovedSequenceLevelEFDs(extractType, plugin, selectedRegions);
                return new BatchExtractionTask(selectedRegions, dialogOptions, new DocumentSource(plugin, selectedRegions.getSelectedSequences()), plugin.component, extractType, arranger, hasApprovedSequenceLevelEFDs, plugin.pairedReadManager, nameGenerator);
            }
        }
    }

    /**
     * A single region returns null. Otherwise the name is derived from the alignment document's
     * name, with a null increment flag.
     */
    private static String generateDocumentName(SelectedRegionSet selectedRegions, final ExtractType extractType, ExtractionOptions dialogOptions, SequenceAlignmentDocument alignmentDocument, ExtractionNamer nameGenerator) throws DocumentOperationException {
        if (selectedRegions.isSingleRegion()) {
            return null;
        }
        return nameGenerator.createName(false, alignmentDocument.getName(), extractType, dialogOptions.getNameOptions(), null);
    }

    public List<AnnotatedPluginDocument> getResults() {
        return results;
    }
    
    public List<AnnotatedPluginDocument> getPendingResults() {
        return pendingResults;
    }

    /**
     * Checks for cancellation after wrapping. A failed history write is only printed, and the
     * document is still returned without the entry.
     */
    protected AnnotatedPluginDocument createDocumentWithHistory(PluginDocument sequence, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(sequence, progressListener);
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        try {
            DocumentHistory documentHistory = annotatedDoc.getDocumentHistory();
            final DocumentHistoryEntry entry = documentHistory.createDocumentHistoryEntry();
            entry.addField("description", "Extraction/Reverse Complement/Translation", "");
            documentHistory.addHistoryEntry(entry, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return annotatedDoc;
    }

    /**
     * Intervals are normalised to the sequence's length and circularity, then arranged. It returns
     * null when no interval remains, or when the extracted sequence is empty after gaps are
     * removed, e.g. a selection made only of gaps.
     */
    protected SequenceDocument extractIntervals(SequenceDocument doc, List<Interval> selectedRegions, String name, boolean allGaps) throws DocumentOperationException {
        List<SequenceAnnotationInterval> normalizedRegions = IntervalUtils.normalizeIntervals(selectedRegions, doc.getSequenceLength(), doc.isCircular());
        List<SequenceAnnotationInterval> intervals = arranger.arrangeIntervals(normalizedRegions);
        if (intervals.isEmpty()) {
            return null;
        }
        // The dialog's name is reset only for a single-document source whose selection is not all
        // gaps.
        if(alignment.getDocumentCount() == 1 && !allGaps) {
            isOverrideName(name);
        }

        SequenceDocument extracted = extractSequence(doc, dialogOptions, name, intervals, true);
        if (extracted.getSequenceLength() == 0) {
            return null;
        }
        return extracted;
    }

    /**
     * A null from extractIntervals is passed on, so callers must expect null for empty selections.
     */
    protected AnnotatedPluginDocument extractAndWrap(SequenceDocument doc, List<Interval> interval, String name, ProgressListener progressListener) throws DocumentOperationException {
        SequenceDocument extracted = extractIntervals(doc, interval, name, false);
        return extracted == null ? null : createDocumentWithHistory(extracted, progressListener);
    }

    /**
     * The all-gaps flag over the interval is passed to the namer along with the document's name.
     */
    public String generateName(SequenceDocument document, Interval interval, Boolean incrementChanged) throws DocumentOperationException {
        boolean allGaps = IntervalUtils.isAllGaps(interval, document.getCharSequence());
        return nameGenerator.createName(allGaps, document.getName(), extractType, dialogOptions.getNameOptions(), incrementChanged);
    }

    protected boolean isOverrideName(final String name) throws DocumentOperationException {
        return matchesNameAndReset(name, dialogOptions);
    }

    /**
     * When the name equals the dialog's extraction name, this calls getDefaultExtractionName,
     * whose return value is not used, and answers true.
     */
    static boolean matchesNameAndReset(final String name, ExtractionOptions dialogOptions) throws DocumentOperationException {
        if (name.equals(dialogOptions.getExtractionName())) {
            dialogOptions.getDefaultExtractionName();
            return true;
        }
        return false;
    }

    /**
     * Returns null when there is no manager or it has no paired reads, so callers must accept a
     * null extractor.
     */
    protected PairedReadExtractor createPairedReadExtractor(SelectedRegionSet.RegionInterval region, GapIndexMap gapMap, ExtractType extractType) {
        if(pairedReadManager != null && pairedReadManager.hasAnyPairedReads()) {
            return new PairedReadExtractor(pairedReadManager, region.getInterval(), gapMap, alignment, extractType);
        }
        return null;
    }

    /**
     * True only for a single selected sequence, and then only for a single region or when the
     * options rebuild the alignment.
     */
    protected boolean shouldRebuildAlignment() {
        return selectedRegions.isSingleSequence() && (selectedRegions.isSingleRegion() || dialogOptions.rebuildsAlignment());
    }

    /**
     * Weights are the index counts per region. For example, regions with 3 and 1 indices get 75%
     * and 25% of the progress.
     */
    protected CompositeProgressListener createProgressListener(ProgressListener progressListener, List<SelectedRegionSet.RegionInterval> regionList) {
        double[] progressMap = new double[regionList.size()];
        for (int i = 0; i < progressMap.length; i++) {
            progressMap[i] = regionList.get(i).getSequenceIndices().size();
        }
        return new CompositeProgressListener(progressListener, progressMap);
    }
}
