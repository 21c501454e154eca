/*
 * Extracts the selected regions of one or more sequences into new documents. A single selection
 * goes down a direct path: one extracted document, notes copied from its fields, and optionally
 * the selected segments replaced in the source. Otherwise each region's positions are walked by
 * extractRegion. Each position is either copied whole or extracted with a computed name and
 * reading frame, and the result goes into an ExtractedSequenceCollector together with its
 * mate-pair record. In batch mode a single shared collector, created in the constructor, gathers
 * every region and one ExtractedDocumentBuilder builds them all. In per-region mode each region
 * gets its own collector and builder. Both paths finish by renaming a lone result.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.common.DocumentHelper;
import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.method.sequenceproperties.SequenceProperties;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.Positions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SelectedRegionsExtractor extends AbstractExtractor {

    private final SelectedRegions selectedRegions;
    /**
     * Shared collector for batch mode. When null, per-region mode is used. run, createExtractor
     * and isSingleStandalone all branch on this.
     */
    private final com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedSequenceCollector listExtractor;
    private final ImportUtilities.CreateSequenceListAction createAction;
    private final boolean rawOutput;


    SelectedRegionsExtractor(SelectedRegions selectedRegions, ExtractionOptions options, SequenceProperties sequenceProperties, Component cancelParent, ExtractType type, ExtractionStrategy strategy, boolean linked, PairedReadManager readManager, ExtractionContext context, boolean rawOutput) throws DocumentOperationException {
        super(selectedRegions, type, options, sequenceProperties, cancelParent, strategy, readManager, context);
        // The field holds the regions after splitIntoSinglePositions. The size check and
        // countRegionPositions below use the constructor parameter instead.
        this.selectedRegions = selectedRegions.splitIntoSinglePositions(true);
        // Linked output asks for standalone sequences, otherwise for a sequence list.
        this.createAction = linked ? ImportUtilities.CreateSequenceListAction.CreateStandAloneSequences : ImportUtilities.CreateSequenceListAction.CreateSequenceList;
        //only create the list extractor if there is more than one region and we're not doing standalones
        if(selectedRegions.getRegions().size() == 1 || linked) {
            listExtractor = null;
        } else {
            listExtractor = new com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedSequenceCollector(selectedRegions.countRegionPositions(), createAction);
        }
        this.rawOutput = rawOutput;
    }

    @Override
    public void run(ProgressListener progress) throws DocumentOperationException {
        // Results are rebuilt on every run.
        results = new NullIgnoringList();
        if (isSingleSelection()) {
            SelectedRegions.SingleSelection selection = selectedRegions.getSingleSelection();
            int docIndex = selection.getPosition();
            SequenceDocument sequence = getSequence(docIndex);
            List<Interval> intervals = selection.getIntervals();
            List<SequenceAnnotationInterval> annotationIntervals = toAnnotationIntervals(intervals);

            // Worked out from the source before extraction. The && skips canReplaceSegments unless
            // the replace option is set.
            boolean shouldReplaceSegments = extractionOptions.isReplaceSelection() && canReplaceSegments(sequence, annotationIntervals);
            SequenceDocument result = extractSequence(extractType, sequence, intervals, extractionOptions.getSequenceName(), false, false);
            if(result != null) {
                //special case, extracted whole sequence where there are no options that would alter the sequence
                if(intervals.size() == 1 && isPlainExtraction() && coversWholeSequence(sequence, intervals.get(0))) {
                    result = ensureCircular(sequence, result);
                }

                // Notes are read from the extracted sequence before it is wrapped, then set on the
                // new document and saved once after the loop.
                List<DocumentNote> notes = SequenceExtractionUtilities.getNotesFromFieldValues(result);
                AnnotatedPluginDocument extracted = createDocument(result, progress, Collections.singletonList(sequenceProperties.getDocument(docIndex)));

                //copy over notes from fields
                AnnotatedPluginDocument.DocumentNotes documentNotes = extracted.getDocumentNotes(true);
                for(DocumentNote note : notes) {
                    documentNotes.setNote(note);
                }
		    	documentNotes.saveNotes();
                results.add(extracted);

                // Segments are replaced only after the extracted copy is in the results.
                if (shouldReplaceSegments) {
                    replaceSegments(annotationIntervals, getAlphabet(), false);
                }
            }
        } else {
		    List<SelectedRegions.RegionPositions> regions = selectedRegions.getRegions();
		    if (listExtractor == null) {
                extractEach(progress, regions);
            } else {
                extractBatch(progress, regions);
            }
		}
        // Runs after both paths, so a lone batch or per-region result is also renamed.
        renameSingleResult();
    }

    private List<SequenceAnnotationInterval> toAnnotationIntervals(List<Interval> intervals) {
        List<SequenceAnnotationInterval> sequenceIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (Interval r : intervals) {
            // An interval whose from exceeds its toExclusive is marked rightToLeft.
            SequenceAnnotationInterval.Direction d = r.getFrom() > r.getToExclusive() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
            // The start is shifted up by one and the exclusive end is passed as is: min 4,
            // maxExclusive 10 becomes (5, 10).
            sequenceIntervals.add(new SequenceAnnotationInterval(r.getMin()+1, r.getMaxExclusive(), d));
        }
        return sequenceIntervals;
    }

    private void extractBatch(ProgressListener listener, List<SelectedRegions.RegionPositions> regions) throws DocumentOperationException {
        // The weights split progress into setup (0.1), region extraction (0.8) and the final build
        // (0.1). Each beginSubtask call moves to the next share.
        CompositeProgressListener progress = new CompositeProgressListener(listener, new double[] {0.1, 0.8, 0.1});
        progress.beginSubtask();
        com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedDocumentBuilder batchExtractor = new com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedDocumentBuilder(true, extractionOptions, extractionOptions.getSequenceName());
        progress.beginSubtask();
        CompositeProgressListener positionsListener = createRegionProgress(progress, regions);
        // With 100 or more regions the whole-sequence shortcut in extractRegion is disabled. For
        // 150 regions every position goes through extractSequence.
        boolean fewRegions = regions.size() < 100;
        // One collector spans all regions, so a document used by several regions is listed once.
        DocumentCollector builder = DocumentCollector.create(sequenceProperties);
        for (SelectedRegions.RegionPositions region : regions) {
            positionsListener.beginSubtask();
            builder.addRegion(region);
            // Returns the shared listExtractor, so the value is ignored and every region
            // accumulates into it.
            extractRegion(region, positionsListener, fewRegions);
        }
        progress.beginSubtask();
        batchExtractor.build(listExtractor, progress, builder.getDocuments());
	    results.addAll(batchExtractor.getDocuments());
    }

    private void extractEach(ProgressListener listener, List<SelectedRegions.RegionPositions> regions) throws DocumentOperationException {
        CompositeProgressListener positionsListener = createRegionProgress(listener, regions);
        List<AnnotatedPluginDocument> linkedDocs = new ArrayList<AnnotatedPluginDocument>();
        for (SelectedRegions.RegionPositions region : regions) {
            // Per-region mode: each region gets its own collector, document builder and sequence
            // collector.
            DocumentCollector builder = DocumentCollector.create(sequenceProperties);
            builder.addRegion(region);
            positionsListener.beginSubtask();
            com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedDocumentBuilder regionExtractor = createRegionExtractor(region);
            Logs.info("building extractor");
            // Within each region, extraction takes 9 parts of progress and building takes 1.
            CompositeProgressListener buildAndRun = new CompositeProgressListener(positionsListener, new double[] {9, 1});
            buildAndRun.beginSubtask();
			com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedSequenceCollector extractor = extractRegion(region, buildAndRun, true);
            buildAndRun.beginSubtask();
            regionExtractor.build(extractor, buildAndRun, builder.getDocuments());
            Logs.info("getting documents");
            List<AnnotatedPluginDocument> extractions = regionExtractor.getDocuments();
            //extractions from sequence lists are updated from their source and saved afterwards
            if (this.createAction == ImportUtilities.CreateSequenceListAction.CreateStandAloneSequences) {
                // Relies on extractions.get(i) matching region position i.
                for (int i = 0; i < region.getPositions().size(); i++) {
                    int offset = region.getPositions().get(i);
                    AnnotatedPluginDocument original = sequenceProperties.getDocument(offset);
                    if (DocumentType.isSequenceList(original)) {
                        AnnotatedPluginDocument extraction = extractions.get(i);
                        DocumentHelper.copyProperties(original, extraction);
                        linkedDocs.add(extraction);
                    }
                }
            }
            results.addAll(extractions);
            Logs.info("done");
        }

        // All copied sequence-list extractions are saved together once every region is done.
        AnnotatedPluginDocument.batchSave(linkedDocs, true, ProgressListener.EMPTY);
    }

    private com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedDocumentBuilder createRegionExtractor(SelectedRegions.RegionPositions region) throws DocumentOperationException {
        boolean isMultiRegion = selectedRegions.hasMultipleRegions();
        String name = chooseSequenceName(region, isMultiRegion);
        return new com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedDocumentBuilder(isMultiRegion, extractionOptions, name);
    }

    private String chooseSequenceName(SelectedRegions.RegionPositions region, boolean isMultipleRegions) throws DocumentOperationException {
        if (isMultipleRegions) {
            // With several regions, a single standalone gets an empty name and anything else is
            // named from its source documents. A lone region uses the name from the options.
            return isSingleStandalone(region) ? "" : getNameFromRegions(region);
        } else {
            return extractionOptions.getSequenceName();
        }
    }

    private com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedSequenceCollector extractRegion(SelectedRegions.RegionPositions region, ProgressListener listener, boolean fewerListeners) throws DocumentOperationException {
        Positions positions = region.getPositions();
        com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedSequenceCollector extractor = createExtractor(positions);
	    // A position count below 100000 gives one subtask per position, larger counts use the
	    // counting ticker.
	    ProgressTicker progress = createTicker(listener, positions.size());
        // The mate-pair resolver may be null, which is why the add call below checks it.
        MatePairResolver matePairResolver = createMatePairResolver(region, new ColumnMapping(region.getPositions(), false), extractType);
        for(int i = 0; i < positions.size(); i++) {
			int baseDocIndex = positions.get(i);
            // Ticks before the work, so progress moves even for positions that give no result.
            progress.tick();

            SequenceDocument sequence = getSequence(baseDocIndex);
            Interval region1 = region.getInterval();
            // The whole-sequence check only runs when fewerListeners is set.
            boolean wholeSequence = fewerListeners && coversWholeSequence(sequence, region1);

            SequenceDocument resultSequence;
            if(wholeSequence && isPlainExtraction()) {
                // A combined alignment/sequence document is unwrapped so that only its sequence is
                // copied.
                SequenceDocument toCopy = sequence instanceof CombinedAlignmentAndSequenceDocument ?
                        ((CombinedAlignmentAndSequenceDocument)sequence).getSequenceDocument() : sequence;
                resultSequence = ensureCircular(sequence, toCopy);
            } else {
                List<Interval> filteredRegion = Collections.singletonList(region1);
                // For a circular source the end is clamped to the sequence length. Length 500 with
                // from 0 and toExclusive 520 becomes 0 to 500.
                if (wholeSequence && sequence.isCircular()) {
                    filteredRegion = wrapIntervals(filteredRegion, sequence.getSequenceLength());
                }

                boolean singleSelection = isSingleStandalone(region);
                boolean nameForeseeable = isSingleSelection();
                // Tri-state: true for a single standalone, otherwise null, which leaves the
                // decision to getExtractionName.
                Boolean isStandalone = singleSelection ? true : null;
                // A single selection already knows its final name, so the options name is used.
                String name = nameForeseeable ? extractionOptions.getSequenceName() : getExtractionName(sequence, filteredRegion.get(0), isStandalone);
                // Automatic framing temporarily sets the shared options to the frame detected for
                // this sequence, or to the first listed value when none is found. extractSequence
                // reads it in between, and it is set back to automatic afterwards.
                boolean switchFrame = extractionOptions.getFrameOption() == TranslationOptions.FrameOptionValue.automatic;
                if(switchFrame) {
                    TranslationOptions.FrameOptionValue frame = ExtractionUtils.getFrameOption(sequence);
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        @Override
                        public void run() {
                            if(frame == null) {
                                extractionOptions.setFrameOption((TranslationOptions.FrameOptionValue) TranslationOptions.FrameOptionValue.getValues(false).get(0));
                            } else {
                                extractionOptions.setFrameOption(frame);
                            }
                        }
                    });
                }
                resultSequence = extractSequence(extractType, sequence, filteredRegion, name, Boolean.TRUE.equals(isStandalone), false);
                if (switchFrame) {
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        @Override
                        public void run() {
                            extractionOptions.setFrameOption(TranslationOptions.FrameOptionValue.automatic);
                        }
                    });
                }
            }

            if(resultSequence != null) {
                // The mate-pair entry is null when there is no resolver or the read has no mapped
                // mate.
                extractor.add(baseDocIndex, resultSequence, matePairResolver == null ? null :  matePairResolver.getMatePair(baseDocIndex), false);
            }
            // Cancellation is checked after each position and aborts with Canceled.
            if (listener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        return extractor;
    }

    private List<Interval> wrapIntervals(List<Interval> filteredRegion, final int sequenceLength) {
        return filteredRegion.stream()
                .map(input -> new Interval(input.getFrom(), Math.min(sequenceLength, input.getToExclusive())))
                .collect(Collectors.toList());
    }

    /**
     * Only a circular source changes anything. The result is converted to an editable copy if
     * needed, otherwise the passed result itself is marked circular.
     */
    private SequenceDocument ensureCircular(SequenceDocument sequence, SequenceDocument resultSequence) {
        if(sequence.isCircular()) {
            if(!(resultSequence instanceof EditableSequenceDocument)) {
                resultSequence = DocumentHelper.toEditable(resultSequence);
            }
            ((EditableSequenceDocument) resultSequence).setCircular(true);
        }
        return resultSequence;
    }

    private SequenceDocument.Alphabet getAlphabet() throws DocumentOperationException {
        // Translation always yields protein. Otherwise the alphabet comes from sequence 0.
        return extractType == ExtractType.translate ? SequenceDocument.Alphabet.PROTEIN : SequenceUtilities.getAlphabet(getSequence(0));
    }

    private com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedSequenceCollector createExtractor(Positions positions) throws DocumentOperationException {
        // Per-region mode gets a fresh collector sized to the position count. Batch mode reuses
        // the shared one.
        if(listExtractor == null) {
            return new com.nordedex.plugins.sequenceviewer.extraction.method.sequencedocumentextractor.ExtractedSequenceCollector(positions.size(), createAction);
        }
        return listExtractor;
    }

    private boolean coversWholeSequence(SequenceDocument sequence, Interval region1) {
        // The interval must start at 0 and reach at least the length. For length 500, maxExclusive
        // 500 or 520 both count.
        return region1.getMin() == 0 && region1.getMaxExclusive() >= sequence.getSequenceLength();
    }

    //true if we're in a case where we always create an individual standalone for each sequence
    private boolean isSingleStandalone(SelectedRegions.RegionPositions region) {
        // Batch mode never produces individual standalones.
        if(listExtractor != null) {
            return false;
        } else {
            return region.getPositions().size() == 1 || createAction == ImportUtilities.CreateSequenceListAction.CreateStandAloneSequences;
        }
    }

    private boolean isPlainExtraction() {
        // Plain means no genetic code and no reverse complement, so the copied bases stay
        // unchanged.
        return extractionOptions.getGeneticCode() == null && extractionOptions.getReverseComplement() == ExtractionOptions.ReverseComplement.None;
    }

    private String getNameFromRegions(SelectedRegions.RegionPositions region) throws DocumentOperationException {
        String commonName = ExtractionUtils.getCommonDocumentName(new ExtractionUtils.DocumentLookup() {
            @Override
            public AnnotatedPluginDocument getDocument(int index) {
                return sequenceProperties.getDocument(index);
            }

            @Override
            public boolean isSingleSource() {
                return extractionOptions.isSingleSource();
            }
        }, region);

        // Without a common source name, the name is built from the position count instead.
        if (commonName == null) {
           return DirectionalIntervalFilter.makeUniqueCountName(region.getPositions().size(), extractType, true);
        } else {
            return DirectionalIntervalFilter.nameForExtraction(false, commonName, extractType, extractionOptions.getNamingOption(), true);
        }
    }

    /**
     * If only one extraction took place then it might be possible to generate provisional name of result document
     *
     * @throws DocumentOperationException if an error occurs
     */
    private void renameSingleResult() throws DocumentOperationException {
        // The options name is applied through applyName and also set on the lone result.
        if (results.size() == 1) {
            String name = extractionOptions.getSequenceName();
            applyName(name);
            results.get(0).setName(name);
        }
    }

    @Override
    protected com.nordedex.plugins.pointligation.LigationTask createLigationTask(int selectionIndex, URN documentUrn, List<SequenceAnnotationInterval> regions, SequenceDocument.Alphabet alphabet, boolean replaceSegment) throws DocumentOperationException{
        // Ligation here expects exactly one source document. The intervals are normalized against
        // its sequence 0, circularity included.
        assert sequenceProperties.getDocumentCount() == 1;
        List<SequenceAnnotationInterval> mappedRegions = strategy.normalizeCircular(regions, sequenceProperties.getSequence(0));

        // Translation is chosen first, then nucleotide. Any other alphabet falls through to the
        // protein task.
        if(extractType.equals(ExtractType.translate)){
            return new com.nordedex.plugins.pointligation.TranslationLigationTask(selectionIndex, documentUrn, -1, mappedRegions, extractionOptions.getGeneticCode(), extractionOptions.getFrameOption().getFrame(), extractionOptions.getTranslationSetting(), rawOutput, false);
        }
        else if(alphabet ==  SequenceDocument.Alphabet.NUCLEOTIDE){
            return new com.nordedex.plugins.pointligation.SequenceLigationTask.Nucleotide(selectionIndex, documentUrn, -1, mappedRegions, rawOutput, false, false);
        }
        return new com.nordedex.plugins.pointligation.SequenceLigationTask.Protein(selectionIndex, documentUrn, -1, mappedRegions, rawOutput, false, false);
	}

    private interface ProgressTicker {
        void tick();
    }

    private static class CountingTicker implements ProgressTicker {

        private int count = 0;
        private final ProgressListener listener;
        private final int total;

        public CountingTicker(ProgressListener listener, int total) {
            this.listener = listener;
            this.total = total;
        }

        @Override
        public void tick() {
            // The remainder test uses the value before the increment, so the listener is updated
            // on ticks 1, 1001, 2001 and so on, each time with the new count.
            if(count++ % 1000 == 0) {
                listener.setProgress(count, total);
            }
        }
    }

    private static class SubtaskTicker implements ProgressTicker {

        private final CompositeProgressListener subtasks;

        SubtaskTicker(ProgressListener listener, int count) {
            // One subtask per expected tick. Each tick begins the next one.
            subtasks = new CompositeProgressListener(listener, count);
        }

        @Override
        public void tick() {
            subtasks.beginSubtask();
        }
    }

	/**
	 * Uses one subtask per position, or a counting ticker for very large position counts.
	 */
	private static ProgressTicker createTicker(ProgressListener listener, int count) {
        // Exactly 100000 positions already use the counting ticker.
        if(count < 100000) {
            return new SubtaskTicker(listener, count);
        }
		return new CountingTicker(listener, count);
	}
}
