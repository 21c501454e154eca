/*
 * Extracts the selected regions of a sequence source into new documents by one of two paths. A
 * single span becomes one document directly. Several region sets are extracted row by row into a
 * SequenceListOutput, which the ResultWriter turns into documents. An extracted piece can be
 * marked circular when outsideGapOnly holds and its reference or the alignment's trailing gaps
 * call for it, and it may replace the alignment row's reference instead of being output. Results
 * go into the inherited documents and referenceDocuments lists, which extract then validates, and
 * the reference dialog's answer is cached per instance so it is asked at most once.
 */
package com.nordedex.plugins.sequenceviewer.extraction.operation;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.EditableSequenceUtilities;
import com.nordedex.geneious.common.ListUtilities;
import com.nordedex.geneious.common.consensusSequence.ConsensusSequenceUtilities;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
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
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.operation.alignment.AlignmentData;
import com.nordedex.plugins.sequenceviewer.extraction.operation.output.ResultWriter;
import com.nordedex.plugins.sequenceviewer.extraction.operation.output.SequenceListOutput;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.IntList;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * extract fills the inherited documents and referenceDocuments lists; referenceDocuments is only
 * ever added to here, and the cached dialog answer lasts for the life of the instance.
 */
class ExtractionOperation extends ExtractionBase {

    /**
     * Fetched once in the constructor and then read by extract, RegionExtractor and
     * confirmReferenceUpdate.
     */
    private final SelectedRegions selectedRegions;
    private final ExtractionContext source;
    /**
     * Receives the reference and sequence-list output; at the end of extract its documents and
     * reference documents are copied into the result lists.
     */
    ResultWriter resultWriter;
    private final PairedReadManager pairedReadManager;
    /**
     * Never reassigned here; when false, needsReferenceUpdate returns false, so no extracted
     * sequence replaces an alignment reference.
     */
    private boolean keepReferences;
    /**
     * Answer from confirmReferenceUpdate: null until the dialog has been answered, then true for
     * update and false for keep.
     */
    private Boolean updateReferenceChoice = null;

    /**
     * The sequence source and extraction settings go to ExtractionBase, and the selected regions
     * are fetched from the source once here.
     */
    ExtractionOperation(ExtractionContext source, ExtractionOptions options, ExtractType type, ResultWriter resultWriter, Component parent, ExtractionCallback callback, PairedReadManager pairedReadManager, boolean keepReferences, ExtractionOptionsHolder optionsHolder) {
        super(source.getSequenceSource(), type, options, source.getExtractionSettings(), parent, callback, pairedReadManager, optionsHolder);
        this.source = source;
        this.resultWriter = resultWriter;
        this.pairedReadManager = pairedReadManager;
        this.keepReferences = keepReferences;
        this.selectedRegions = source.getSequenceSource().getSelectedRegions(true);
    }

    @Override
    public void extract(ProgressListener progress) throws DocumentOperationException {
        // A single span yields one document directly; otherwise each region set is extracted row
        // by row into a sequence list.
        if(isSingleRegion()) {
            SelectedRegions.RegionSpan regionSpan = selectedRegions.getSpan();
            int index = regionSpan.getIndex();
            SequenceDocument originalSequence = getDocument(index);

            // Only the first interval feeds the outside-gap test, while the whole list is passed
            // to extractSequence.
            List<Interval> regionSet = regionSpan.getRegionSets();
            Interval interval = regionSet.get(0);

            boolean outsideGapOnly = ExtractionUtils.isOutsideGapOnly(interval, originalSequence.getCharSequence());
            // Reference replacement is considered only when there is exactly one interval. It is
            // decided before extraction, so the reference dialog may appear before anything is
            // extracted.
            boolean updateReference = regionSet.size() == 1 && needsReferenceUpdate(index, outsideGapOnly, optionsHolder, keepReferences);
            
            SequenceDocument resultDoc = extractSequence(type, originalSequence, regionSet, options.getDocumentName(), false, true);

            if(resultDoc != null) {
                // markCircular may return a new editable copy, which is why the returned document
                // replaces resultDoc.
                resultDoc = applyCircularity(optionsHolder, index, resultDoc, outsideGapOnly);
            }

            // Index -1 is the case applyCircularity treats as extracting the whole alignment; only
            // then, for a plain extract with outsideGapOnly, does the result take the source
            // document's settings and notes.
            boolean addCircularFlagAndNotes = index == -1 &&
                    outsideGapOnly && resultDoc instanceof DefaultSequenceDocument && type == ExtractType.extract;
            if(addCircularFlagAndNotes) {
                ConsensusSequenceUtilities.copySourceSettings((DefaultSequenceDocument)resultDoc, source.getDocument());
            }

            // The source document is given as the sole origin of the new document; a null
            // extraction produces no document.
            AnnotatedPluginDocument resultPluginDoc = resultDoc == null ? null : createDocument(resultDoc, progress, Collections.singletonList(source.getDocument()));
            if(addCircularFlagAndNotes && resultPluginDoc != null) {
                DocumentNoteUtilities.addNotesTo(resultPluginDoc, source.getDocument().getDocumentNotes(false).getAllNotes());
            }

            // Replacing the reference: the result is written as a reference, the alignment row is
            // pointed at it, and the source document is saved so the new link is stored; documents
            // is emptied so the result is not also output as a plain document.
            if (updateReference && resultPluginDoc != null) {
                AnnotatedPluginDocument newReference = resultWriter.writeReference(resultPluginDoc);
                referenceDocuments.add(newReference);
                // The reference updater is given the index mapped through the alignment, not the
                // raw span index.
                int trueIndex = optionsHolder.getAlignment().getIndex(index);
                source.getReferenceUpdater().setReferencedDocument(trueIndex, newReference);

                source.getDocument().saveDocument();

                documents = Collections.emptyList();
            } else {
                documents = new NullIgnoringList<AnnotatedPluginDocument>(Collections.singletonList(resultPluginDoc));
            }
        } else {
            // Starts empty here and receives documents only from the ResultWriter after the
            // branch.
            documents = new NullIgnoringList<AnnotatedPluginDocument>();

            // Translation always yields protein; other types start from the source's alphabet, and
            // mergeAlphabet then requires every extracted row to match it.
            SequenceDocument.Alphabet alphabet = type == ExtractType.translate ? SequenceDocument.Alphabet.PROTEIN : source.getAlphabet();

            List<SelectedRegions.RegionSet> selectedRegionSets = selectedRegions.getRegionSets();
            // Two equal shares of progress: the first for extracting all region sets, the second
            // for writing the sequence list.
            CompositeProgressListener overallProgress = new CompositeProgressListener(progress, 2);
            overallProgress.beginSubtask();

            // If no region set has any row index, nothing is written and the user is told that no
            // sequences matched.
            if (selectedRegionSets.stream().anyMatch(selectedRegionSet -> selectedRegionSet.getIndexes().size() > 0)) {
                CompositeProgressListener detailedProgress = regionProgress(overallProgress, selectedRegionSets);
                RegionExtractor regionExtractor = new RegionExtractor();
                RegionCollector regionCollector = RegionCollector.create(optionsHolder);

                // Extract region sets and collect them
                SequenceListOutput sequenceListOutput = new SequenceListOutput(selectedRegions.getSourceDocuments(), SequenceListBuilder.CreateSequenceListAction.CreateSequenceList);
                // Each set is collected before it is extracted, and the alphabet returned for one
                // set is carried into the next, so all sets must agree on one alphabet.
                for (SelectedRegions.RegionSet selectedRegionSet : selectedRegionSets) {
                    detailedProgress.beginSubtask();

                    //collect region sets
                    regionCollector.collect(selectedRegionSet);

                    //extract
                    alphabet = regionExtractor.extractRegion(selectedRegionSet, sequenceListOutput, alphabet, detailedProgress);
                }

                // Output created sequence list (if any)
                overallProgress.beginSubtask();
                // The list is written once, after every region set has been added, together with
                // what RegionCollector gathered.
                resultWriter.writeSequenceList(sequenceListOutput, overallProgress, regionCollector.getCollected());

                // Gap-only rows are reported only after the list is written, so a cancel or
                // failure inside the loop skips the message.
                regionExtractor.finish();
            } else {
                // The no-match dialog is suppressed while running under the test harness.
                if(!TestGeneious.isRunningTest()) {
                    reportNoMatches(selectedRegions.getSelectedIndexes().size());
                }
            }
        }

        // On both paths, whatever the ResultWriter produced is appended to the result lists before
        // validation.
        documents.addAll(resultWriter.getDocuments());
        referenceDocuments.addAll(resultWriter.getReferenceDocuments());

        validateOutputs();
    }

    /**
     * Returns resultDoc unchanged unless outsideGapOnly holds. A row with a reference copies that
     * reference's circularity. A row without one is marked when the alignment has trailing gaps
     * and either index is -1, or index is 0 or equals getAlignmentIndex() and its trailing gaps
     * start at the trailing gap count. Because && binds tighter than ||, index -1 needs only a
     * positive trailing gap count. Example: trailing gap count 5, index 0, trailing gaps start at
     * 5 gives circular; a start of 7 leaves the document unchanged.
     */
    private static SequenceDocument applyCircularity(final AlignmentData optionsHolder, int index, SequenceDocument resultDoc, boolean outsideGapOnly) throws DocumentOperationException {
        if (!outsideGapOnly) {
            return resultDoc;
        }
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = optionsHolder.getReferencedSequence(index);
        if(referencedSequence != null) {
            SequenceDocument referencedDocument;
            try {
                // The reference document is requested in the alphabet of the aligned sequence at
                // index; an out-of-range index is rethrown unchecked with the alignment's name
                // appended to the message.
                referencedDocument = referencedSequence.getSequenceDocument(SequenceUtilities.getAlphabet(optionsHolder.getSequence(index)));
            } catch(IndexOutOfBoundsException ex) {
                throw new RuntimeException(ex.getMessage() + " " + optionsHolder.getAlignment().getName(), ex);
            }
            boolean referenceIsCircular = referencedDocument != null && referencedDocument.isCircular();
            if (referenceIsCircular) {
                resultDoc = markCircular(resultDoc);
            }
        } else if(optionsHolder.getTrailingGapCount() > 0) {
            boolean tryingToExtractWholeAlignment = index == -1;
            if(tryingToExtractWholeAlignment || (index == 0 || optionsHolder.getAlignmentIndex() == index)
                    && optionsHolder.getSequence(index).getCharSequence().getTrailingGapsStartIndex() == optionsHolder.getTrailingGapCount()) {
                resultDoc = markCircular(resultDoc);
            }
        }
        return resultDoc;
    }

    /**
     * Sets the flag on an editable copy when the document is not already editable, so callers must
     * use the returned document, not the argument.
     */
    private static SequenceDocument markCircular(SequenceDocument resultDoc) {
        if(!(resultDoc instanceof EditableSequenceDocument)) {
            resultDoc = EditableSequenceUtilities.toEditable(resultDoc);
        }
        ((EditableSequenceDocument)resultDoc).setCircular(true);
        return resultDoc;
    }

    /**
     * Extracts each selected region set and counts the rows that contained only gaps.
     */
    private class RegionExtractor {

        /**
         * Rows skipped because they held only gaps in their interval; finish compares this with
         * processedCount.
         */
        private int matchedCount = 0;
        /**
         * Every row visited across all region sets, gap-only or not.
         */
        private int processedCount = 0;

        SequenceDocument.Alphabet extractRegion(SelectedRegions.RegionSet selectedRegionSet, SequenceListOutput sequenceListOutput,
                                                SequenceDocument.Alphabet alphabet, ProgressListener progress) throws DocumentOperationException {

            // One ReadMapper per region set; gap-only rows are marked by their position i within
            // the set, while getMapping is looked up by the sequence index.
            ReadMapper readMapper = new ReadMapper(pairedReadManager, selectedRegionSet.getInterval(), new IndexList(selectedRegionSet.getIndexes(), false), source.getExtractionSettings(), type);

            // One progress share per row of this region set.
            CompositeProgressListener childProgressIndicatorame = new CompositeProgressListener(progress, selectedRegionSet.getIndexes().size());

            IntList matches = selectedRegionSet.getIndexes();
            for(int i = 0; i < matches.size(); i++) {
                int match = matches.get(i);
                childProgressIndicatorame.beginSubtask();
                processedCount++;
                SequenceDocument originalSequence = getDocument(match);
                Interval interval = selectedRegionSet.getInterval();
                List<Interval> intervals = Collections.singletonList(selectedRegionSet.getInterval());

                // A row holding only gaps in the interval yields no sequence, only a count and a
                // mark in the read mapper.
                if(isGapOnly(originalSequence.getCharSequence(), interval)) {
                    matchedCount++;
                    readMapper.markGapOnly(i);
                } else {
                    // A lone row with keep-original-name takes the user's document name; otherwise
                    // a label is built, passing true for a lone row and null for several.
                    boolean singleSelection = selectedRegionSet.getIndexes().size() == 1;
                    String name;
                    boolean excluded;
                    if(singleSelection && selectedRegions.isKeepOriginalName()) {
                        name = options.getDocumentName();
                        // Here excluded is the result of setDocumentName, while on the other
                        // branch it simply equals singleSelection.
                        excluded = setDocumentName(name);
                    } else {
                        name = buildLabel(originalSequence, intervals.get(0), singleSelection ? true : null);
                        excluded = singleSelection;
                    }
                    SequenceDocument sequence = extractSequence(type, originalSequence, intervals, name, excluded, true);

                    if (sequence != null) {
                        // Every extracted row must share one alphabet; the first mismatch throws.
                        alphabet = mergeAlphabet(alphabet, sequence);

                        boolean outsideGapOnly = ExtractionUtils.isOutsideGapOnly(interval, originalSequence.getCharSequence());

                        // Checked per row; the first row that needs confirmation may show the
                        // dialog, and its cached answer then applies to every later row.
                        boolean updateReference = needsReferenceUpdate(match, outsideGapOnly, optionsHolder, keepReferences);

                        sequence = applyCircularity(optionsHolder, match, sequence, outsideGapOnly);

                        // Each row is stored under its alignment index, with its read mapping and
                        // a flag saying whether it should replace its reference.
                        sequenceListOutput.addSequence(optionsHolder.getAlignment().getIndex(match), sequence, readMapper.getMapping(match), updateReference);
                    }
                }
                // Cancellation is checked after every row on the listener passed in, and it aborts
                // the whole operation.
                if(progress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
            }

            return alphabet;
        }

        /**
         * Call when all region sets have been extracted.
         */
        private void finish() {
            // Example: 4 rows processed and 4 gap-only gives the no-match report; 4 processed and
            // 1 gap-only gives the partial report; 0 processed reports nothing.
            if(processedCount != 0 && matchedCount == processedCount) {
                reportNoMatches(processedCount);
            } else if(matchedCount > 0) {
                reportPartialMatches();
            }
        }

    }

    /**
     * Returns whether or not the reference document (if any) for the sequence at the given index needs to be updated
     * or should be kept.
     *
     * @param sequenceIndex The index of the sequence in document set
     * @return True if the newly extracted sequence should become the reference for this sequence. False if the
     * existing reference should be kept instead.
     */
    private boolean needsReferenceUpdate(int sequenceIndex, boolean extractingWholeSequence,
                                         AlignmentData optionsHolder, boolean keepReferences
    ) throws DocumentOperationException {
        // Both the keepReferences flag and a whole-sequence extraction are required before any
        // alignment check or dialog runs.
        if(!keepReferences) return false;
        if(!extractingWholeSequence) return false;
        return canUpdateReference(sequenceIndex, optionsHolder);
    }

    /**
     * @return True if the reference document needs to be updated, false if the newly extracted sequence needs to be output
     */
    private boolean canUpdateReference(int sequenceIndex, final AlignmentData optionsHolder) throws DocumentOperationException {
        // Above ReadLimits' maximum count no reference is updated; a negative index, such as -1
        // for the whole alignment, never updates one either.
        if(optionsHolder.getLimit() > ReadLimits.getMaxCount()) {
            return false;
        }
        if(sequenceIndex < 0) {
            return false;
        }

        /*
            if using filter and sequence not included in filter
         */
        if (optionsHolder.getAlignment().getSelectedIndices() != null &&
                !optionsHolder.getAlignment().indexFilter.contains(sequenceIndex))
            return false;

        // An existing reference is replaced only after confirmation; a row without one is updated
        // without asking.
        SequenceAlignmentDocument.ReferencedSequence oldReferenceToUpdate = optionsHolder.getReferencedSequence(sequenceIndex);
        if (oldReferenceToUpdate != null) {
            return confirmReferenceUpdate();
        } else {
            return true;
        }
    }

    /**
     * Keeps the first alphabet seen and throws on any later difference; for example, starting from
     * PROTEIN, a row with any other alphabet throws IllegalStateException.
     */
    private SequenceDocument.Alphabet mergeAlphabet(SequenceDocument.Alphabet alphabet, SequenceDocument newSequence) {
        SequenceDocument.Alphabet newAlphabet = SequenceUtilities.getAlphabet(newSequence);
        if(alphabet == null) {
            alphabet = newAlphabet;
        } else if(alphabet != newAlphabet) {
            throw new IllegalStateException("Sequences did not all have the same alphabet.  This is a " + type.getName() + " from a "
                    + source.getSourceKind() + " called " + source.getSourceName() + "; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON);
        }
        return alphabet;
    }

    /**
     * Throws IllegalStateException if either list holds a null, then renames the result when
     * exactly one document exists across both lists.
     */
    private void validateOutputs() throws DocumentOperationException {
        if(documents.contains(null)) {
            throw new IllegalStateException("Extracted document is null");
        }
        if(referenceDocuments.contains(null)) {
            throw new IllegalStateException("Extracted reference document is null");
        }
        // Both lists are counted together, so a lone reference document is renamed to the user's
        // name just like a lone output document.
        List allResults = ListUtilities.concatenate(new Collection[]{documents, referenceDocuments});
        // Now rename with the document name given by the user if there is only one result
        if(allResults.size() == 1) {
            setDocumentName(options.getDocumentName());
            ((AnnotatedPluginDocument) allResults.get(0)).setName(options.getDocumentName());
        }
    }

    /**
     * Show a dialog to get confirmation that the user wants to update the reference to this sequence, or keep
     * the existing reference. The answer is remembered for later calls.
     *
     * @return True if the reference should be updated, false if the existing reference should be kept
     */
    protected boolean confirmReferenceUpdate() throws DocumentOperationException {
        // Whether the selection is singular changes only the wording: the plural suffix and which
        // help text is shown.
        boolean single = selectedRegions.isSingular();

        // The dialog runs only while no answer is stored; later calls return the stored answer.
        if(updateReferenceChoice == null) {
            String string = single ? "" : "s"; // s for plural
            // yes holds the Cancel button label; picking it throws Canceled and ends the
            // operation.
            String yes = "Cancel";
            String choice = "Update reference" + string;
            String altChoice = "Keep existing reference" + string;
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{choice, altChoice, yes},
                    "Update original reference?", null, Dialogs.DialogIcon.QUESTION);

            String message = "<html><b>" + (single ? "This aligned sequence already has a reference to an original sequence. " :
                    "These aligned sequences already have references to original sequences. ") + "</b><br><br>" +
                    "Update the alignment to reference the newly extracted sequence" + string + "?<br><br>" +
                    "<font color=\"gray\">" +
                    "Other alignments that reference the same original sequence" + string + " will not be affected. ";
            if (single) {
                message += "To select the existing original sequence instead, click <img src=\"" +
                        IconUtilities.createIconUrl(IconUtilities.getIcons("goToReferenceBlue.png").getOriginalIcon()) +
                        "\"/> next to its name.";
            }else {
                String mouseSection;
                // The plural help text names CTRL+click as the context-click gesture on a Mac.
                if (SystemUtilities.isMac()) {
                    mouseSection = "CTRL+click";
                } else {
                    mouseSection = "right click";
                }

                message += "To select the existing original sequences instead, " + mouseSection + " on the sequences and " +
                        "choose \"Go to referenced sequences\".";
            }
            message += "</font></html>";

            Object choice2 = Dialogs.showDialog(options, message);
            if(yes.equals(choice2)) {
                throw new DocumentOperationException.Canceled();
            }
            // Any returned value other than the update label is stored as false, meaning keep the
            // existing reference.
            updateReferenceChoice = choice.equals(choice2);
        }
        return updateReferenceChoice;
    }    
}
