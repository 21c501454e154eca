/*
 * Checks a "Paste with Active Link" request from the sequence viewer against the region on the
 * clipboard and, if the request passes, builds a new sequence by point ligation and records how
 * its regions map back to the inputs. validatePaste is the entry point: it reads the clipboard,
 * checks the source and destination documents and the selection, and asks the user for a name. It
 * then calls createLigationSteps to build the ordered ligation points and runPasteOperation to run
 * the ligation, then save and link the result on a background thread. The document and URN lists
 * are shared across these calls, with the copied source added first and the destination appended
 * second, so later index reads depend on that order.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.operations.ActiveLinksHelp;
import com.nordedex.geneious.common.privateapi.ClipboardHelper;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceDocumentType;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection.SequenceIndex;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.pointligation.LigationPoint;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;

public class PasteWithActiveLink {

    /**
     * Flip to false to disable this functionality
     */
    private static boolean enabled = true;

    private static final String PASTE_WITH_ACTIVE_LINK_SUFFIX = "to <i>Paste with Active Link</i>.";

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Passes a null holder, so the created document is not reported back. A null reason means the
     * paste ran or the user cancelled, and no dialog is shown.
     */
    public static void checkAndShowError(SequenceViewerManager manager) {
        String reason = validatePaste(manager, null);
        if(reason != null) {
            String title = "Can't " + SequenceViewerCommonActionsProvider.pasteWithActiveLinkAction.getName();

            // The message is wrapped in html because both the action name link and the reasons
            // contain markup.
            String message = "Can't <i>" + getActionNameWithLink() + ".</i><br><br>" + reason;

            Dialogs.showMessageDialog("<html>" + message + "</html>", title);
        }
    }

    /**
     * Replaces the "Active Link" words in the action name with a help link. String.replace leaves
     * the name unchanged if those words are absent.
     */
    private static String getActionNameWithLink() {
        String actionName = SequenceViewerCommonActionsProvider.pasteWithActiveLinkAction.getName();
        String linkText = "Active Link";
        return actionName.replace(linkText, ActiveLinksHelp.createHelpLink(linkText));
    }

    /**
     * Returned as the reason whenever the clipboard holds nothing usable. Only the sequence kind
     * in the wording depends on whether the viewer shows nucleotides.
     */
    static String describeCopy(boolean isNucleotide) {
        return "Copy a single region from a stand-alone " + (isNucleotide ? "nucleotide" : "protein") + " sequence. " +
                "The sequence must have no unsaved changes when copied.";
    }


    /**
     *
     * @param manager The sequence viewer to paste to
     * @param documentHolder if not null this will be filled with a reference to the document after it is created
     * @return null if the paste goes ahead or is cancelled, otherwise a reason it can't.
     */
    @SuppressWarnings("unchecked")
    static String validatePaste(SequenceViewerManager manager, AtomicReference<AnnotatedPluginDocument> documentHolder) {
        // A null result is treated as nothing having been copied, and the user is told how to
        // copy.
        ClipboardHelper.ClipboardContents clipboardContents = (ClipboardHelper.ClipboardContents) GuiUtilities.getClipboardContents(ClipboardHelper.clipboardKey);
        String describeCopy = describeCopy(manager.isNucleotide());
        if(clipboardContents == null) {
            return describeCopy;
        }
        // Only the first copied interval is used. Its residue interval becomes an annotation
        // interval so it can both name the insert and form the first ligation point.
        SelectionInterval copiedSelectionInterval = (SelectionInterval) clipboardContents.getSelection().getIntervals(false).get(0);
        final SequenceAnnotationInterval copiedSourceInterval = new SequenceAnnotationInterval(copiedSelectionInterval.getResidueInterval());
        URN urn;
        try {
            urn = clipboardContents.getUrn();

            // The source is looked up again by URN at paste time, so a document deleted since
            // copying is caught here.
            AnnotatedPluginDocument sourceDocument = DocumentUtilities.getDocumentByURN(urn);
            if(sourceDocument == null) {
                return "The sequence copied to the clipboard is no longer available.";
            }
            // The revision stored at copy time must match the current one, so edits to the source
            // after copying reject the paste.
            if(sourceDocument.getInternalPluginDocumentRevisionNumber() != clipboardContents.getRevisionNumber()) {
                return "The source document has been modified since copying from it.";
            }
            if(!DocumentType.isSequence(sourceDocument)) {
                return describeCopy;
            }

            // A source sequence that is not stored in any database gets the generic copy
            // instructions.
            if(sourceDocument.getDatabase() == null) {
                return describeCopy;
            }


            if(manager.destinationState.hasUnsavedChanges()) {
                return "The destination sequence must not have any unsaved changes to <i>Paste with Active Link</i>.";
            }

            // Requires exactly one document and one region whose source class is a
            // SequenceDocument. The sequence check is repeated below on the loaded document.
            if(manager.getDocumentCount() > 1 || manager.getRegionCount() > 1
                    || !SequenceDocument.class.isAssignableFrom(manager.getDocumentSource(0).getDocumentClass())) {
                return "The destination sequence must be a stand-alone sequence document to <i>Paste with Active Link</i>.";
            }

            AnnotatedPluginDocument destinationDocument = manager.getDocument(0, false, false);
            if(!DocumentType.isSequence(destinationDocument)) {
                return "The destination sequence must be a stand-alone sequence document to <i>Paste with Active Link</i>.";
            }

            // Compares by reference, so pasting a copy of a document into itself is rejected only
            // when the same instance is returned for both.
            if(destinationDocument == sourceDocument) {
                return "The source and destination sequences must not be the same document to <i>Paste with Active Link</i>.";
            }

            if(!(destinationDocument.getDatabase() instanceof WritableDatabaseService)) {
                return "Save this document in a local or shared database to <i>Paste with Active Link</i>.";
            }
            if(!(sourceDocument.getDatabase() instanceof WritableDatabaseService)) {
                return "Copy from a sequence that is saved in a local or shared database to <i>Paste with Active Link</i>.";
            }
            WritableDatabaseService sourceDatabase = (WritableDatabaseService) sourceDocument.getDatabase();
            WritableDatabaseService destinationDatabase = (WritableDatabaseService) destinationDocument.getDatabase();
            // Database roots are compared by reference, so both documents must resolve to the same
            // root object.
            if(sourceDatabase.getDatabaseRoot() != destinationDatabase.getDatabaseRoot()) {
                return "The source and destination documents must be in the same database to <i>Paste with Active Link</i>.";
            }
            // The copied residues must be the same kind as the viewer's sequence. Any
            // non-nucleotide viewer requires amino-acid residues.
            if(manager.getSequenceType() == SequenceType.NUCLEOTIDE) {
                if(copiedSelectionInterval.getSequenceType() != SequenceType.NUCLEOTIDE) {
                    return "You can't paste a protein sequence into a nucleotide sequence.";
                }
            }else {
                if(copiedSelectionInterval.getSequenceType() != SequenceType.AMINO_ACID) {
                    return "You can't paste a nucleotide sequence into a protein sequence.";
                }
            }

            // Here the selected interval counts selected regions, not residues, so its length must
            // be exactly one and its start is used as the region index.
            Interval selection = manager.selection.getSelectedInterval();
            if(selection.getLength() != 1) {
                return "Select a single region to <i>Paste with Active Link</i>.";
            }
            int selectedRegion = selection.getFrom();
            if(manager.selection.getSelectedIntervals().size() != 1) {
                return "Select a single region to <i>Paste with Active Link</i>.";
            }

            // The residue range is zero-based with an exclusive end. A zero-length range is a
            // caret between residues, while a longer range marks residues that the insert
            // replaces.
            Interval selectionInterval = manager.selection.getSelectionRange();

            // We have all our information, now create namings

            // name of inserted (or ligated) region
            String sourceSequenceDescription = describeSource((SequenceDocument) sourceDocument.getDocument(), copiedSourceInterval);
            boolean atEnd = manager.isAtEnd(selectedRegion);

            int sourceSequenceLength = (Integer)sourceDocument.getFieldValue(DocumentField.SEQUENCE_LENGTH);
            int destinationLength = manager.sequences.getSequenceLength(selectedRegion);

            // If every residue of the destination is selected, no part of the destination would
            // survive the paste.
            if(selectionInterval.getLength() == destinationLength) {
                return "The whole destination sequence is selected so it would be entirely replaced.";
            }

            // A ligation is a caret at the very start or very end of a destination that is not at
            // its end. For length 500, a caret at 0 or 500 is a ligation, a caret at 200 is an
            // insertion, and a selection 100..150 is an insertion replacing those 50 residues.
            boolean isLigation = !atEnd && selectionInterval.getLength() == 0 && (selectionInterval.getMin() == 0 || selectionInterval.getMaxExclusive() == destinationLength);
            String defaultName = sourceSequenceDescription + (isLigation ? " ligated with " : " inserted into ") + manager.documentNames.getNameAt(selectedRegion);


            //present options dialog
            AtomicBoolean requestClosePaneAsSeparateDocuments = new AtomicBoolean();
            // A null name means the dialog was cancelled, so null is returned and no error is
            // shown.
            String newDocumentName = showPasteOptionsDialog(manager, defaultName, requestClosePaneAsSeparateDocuments);
            if(newDocumentName == null) {
                return null;
            }

            List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
            List<URN> urns = new ArrayList<URN>();

            // The copied source goes first in both lists. createLigationSteps appends the
            // destination after it.
            urns.add(urn);
            documents.add(sourceDocument);

            // These bounds delimit the destination residues kept around the insert, and default to
            // the whole sequence 0..destinationLength.
            int sourceRegionGenGraphLeftIndex = 0;
            int selArgs0 = selectionInterval.getMin();
            int selArgs1 = selectionInterval.getMaxExclusive();
            int sourceRegionGenGraphRightIndex = destinationLength;
            // Example: at end with destination length 500 and a selection end of 520, the kept
            // destination starts at residue 20 instead of 0.
            if(atEnd && selArgs1 > destinationLength) {
                // at the end of the destination document
                sourceRegionGenGraphLeftIndex = selArgs1 - destinationLength;
            }

            // Also appends the destination document and its URN to the shared lists as a side
            // effect.
            final List<LigationPoint> ligationPoints = createLigationSteps(manager, copiedSourceInterval, urns, documents, urn, selectedRegion, selectionInterval,
                    sourceSequenceLength, destinationLength, atEnd, sourceRegionGenGraphLeftIndex, selArgs0, selArgs1, sourceRegionGenGraphRightIndex);

            // Carries the ordered points, the chosen name, the default name and the at-end flag
            // into the ligation operation.
            final PointLigationOptions pointLigationOptions = new PointLigationOptions(ligationPoints, newDocumentName, defaultName, atEnd, false, false);
            // The dialog's checkbox value decides whether annotations marking each region's source
            // are created.
            pointLigationOptions.setCreateSourceAnnotations(requestClosePaneAsSeparateDocuments.get());

            // The copied interval and the residue selection are passed as plain intervals because
            // the record of interval mappings is built from them later.
            runPasteOperation(documents, urns, pointLigationOptions, documentHolder,
                    copiedSourceInterval.asInterval(), selectionInterval, destinationLength, clipboardContents,
                    sourceRegionGenGraphLeftIndex, selArgs0,
                    selArgs1, sourceRegionGenGraphRightIndex);

            return null; // No error
        }catch (DocumentOperationException e) {
           // Any DocumentOperationException raised during the checks or the ligation becomes the
           // reason shown to the user.
           return e.getMessage();
        }
    }

    /**
     * Runs the ligation synchronously, then saves the result and writes an operation record of
     * interval mappings on a separate thread. The record links the new document to both inputs.
     */
    private static void runPasteOperation(final List<AnnotatedPluginDocument> documents,
                                          final List<URN> urns,
                                          final PointLigationOptions pointLigationOptions,
                                          final AtomicReference<AnnotatedPluginDocument> documentHolder,
                                          final Interval sourceRegionInterval,
                                          final Interval destinationRegionInterval,
                                          final int destinationDocumentLength,
                                          final ClipboardHelper.ClipboardContents clipboardContents,
                                          final int sourceRegionGenGraphLeftIndex,
                                          final int regionGenGraphLeftIndex,
                                          final int regionGenGraphRightIndex,
                                          final int sourceRegionGenGraphRightIndex) throws DocumentOperationException {
        ProgressFrame progress = new ProgressFrame(SequenceViewerCommonActionsProvider.pasteWithActiveLinkAction.getName(), "");
        // Two subtasks share one progress frame: the ligation first, then saving and linking.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);

        // The input documents are passed in list order, with the copied source first and the
        // destination second.
        List<AnnotatedPluginDocument> generatedDocuments = com.nordedex.plugins.sequenceviewer.extraction.ExtractionOperations.pointLigationOperation
                .performOperation(compositeProgress, pointLigationOptions,
                        documents.toArray(new AnnotatedPluginDocument[documents.size()]));
        // Stores the first input's current revision in the clipboard contents, which validatePaste
        // compares on the next paste from the same copy.
        clipboardContents.setRevisionNumber(documents.get(0).getInternalPluginDocumentRevisionNumber());
        // If the user cancelled during ligation, nothing is saved or linked.
        if(compositeProgress.isCanceled()) {
            return;
        }
        compositeProgress.beginNextSubtask();

        // Saving and linking happen off the calling thread, so validatePaste returns before the
        // document exists. A holder is filled only later, and only on success.
        new Thread("pasteAsActiveLink") {
            @Override
            public void run() {
                // The generated documents are saved, and the first saved document is treated as
                // the created one.
                List<AnnotatedPluginDocument> savedDocuments = DocumentUtilities.addAndReturnGeneratedDocuments(generatedDocuments, true, Collections.<AnnotatedPluginDocument>emptyList());
                try {
                    AnnotatedPluginDocument created = savedDocuments.get(0);
                    URN newDocumentUrn = created.getURN();
                    // set documents to be linked
                    OperationRecordDocument operationRecordDocument = new OperationRecordDocument(urns, Collections.emptyList(), "pasteAsActiveLink",
                            created.getCreationDate().getTime(), pointLigationOptions.toXML());
                    //noinspection ConstantConditions
                    operationRecordDocument.addOutputDocument(newDocumentUrn);
                    // The sequence kind is taken from the class of the first input document.
                    SequenceType sequenceType = NucleotideSequenceDocument.class.isAssignableFrom(documents.get(0).getDocumentClass()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                    // Index 0 because each linked document holds a single sequence.
                    SequenceIndex sequenceIndex = new SequenceIndex(0, sequenceType, SequenceDocumentType.Sequence);

                    final URN destinationDocumentUrn = urns.get(0);
                    final URN sourceDocumentUrn = urns.get(1);

                    // The first mapping records the copied interval for the pair of the first URN
                    // and the new document. The reverse mapping places an interval of the same
                    // length at the selection start. Example: copied 10..40 with a selection
                    // starting at 100 gives 100..130 in the new document.
                    int destMin = destinationRegionInterval.getMin();
                    operationRecordDocument.addIntervals(destinationDocumentUrn, newDocumentUrn, toSelectionIntervals(sequenceIndex, sourceRegionInterval));
                    operationRecordDocument.addIntervals(newDocumentUrn, destinationDocumentUrn, toSelectionIntervals(sequenceIndex, new Interval(destMin, destMin + sourceRegionInterval.getLength())));

                    List<Interval> sourceDocIntervals =new ArrayList<Interval>();
                    List<Interval> destinationDocIntervals = new ArrayList<Interval>();

                    // The left flank is kept when the selection starts after the left bound.
                    // Example: bound 0 and start 100 map kept residues 0..100 to 0..100 in the new
                    // document.
                    if(regionGenGraphLeftIndex > sourceRegionGenGraphLeftIndex) {
                        sourceDocIntervals.add(new Interval(sourceRegionGenGraphLeftIndex, regionGenGraphLeftIndex));
                        destinationDocIntervals.add(new Interval(0, regionGenGraphLeftIndex -sourceRegionGenGraphLeftIndex));
                    }
                    // Example for the right flank: destination length 500, selection end 150, left
                    // part 100 and insert 30. Kept residues 150..500 map to 130..480, because the
                    // offset is 100 + 30.
                    if(regionGenGraphRightIndex < sourceRegionGenGraphRightIndex) {
                        sourceDocIntervals.add(new Interval(regionGenGraphRightIndex, sourceRegionGenGraphRightIndex));
                        // we need to include the sequence we inserted in the offset so we correctly link the two sequences in the right place
                        int offset = (regionGenGraphLeftIndex-sourceRegionGenGraphLeftIndex) + sourceRegionInterval.getLength();
                        destinationDocIntervals.add(new Interval(offset, offset + sourceRegionGenGraphRightIndex - regionGenGraphRightIndex));
                    }

                    operationRecordDocument.addIntervals(sourceDocumentUrn, newDocumentUrn, toSelectionIntervalList(sequenceIndex, sourceDocIntervals));
                    operationRecordDocument.addIntervals(newDocumentUrn, sourceDocumentUrn, toSelectionIntervalList(sequenceIndex, destinationDocIntervals));

                    // link the newly generated document and the operation record to the input and output documents
                    operationRecordDocument.linkDocumentsInDatabase(compositeProgress);
                    // The holder is set only after the linking call returns without an exception.
                    if(documentHolder != null) {
                        documentHolder.set(created);
                    }
                }catch (DocumentOperationException e) {
                    // A linking failure is reported in a dialog, because no caller is waiting on
                    // this thread.
                    Dialogs.showMessageDialog("Could not link new document to parents: " + e.getMessage());
                    return;
                } finally {
                    // Runs on success and failure alike, so the progress frame always closes once
                    // the thread ends.
                    progress.setComplete();
                }
            }
        }.start();
    }

    /**
     * A varargs convenience that wraps the given intervals in a list.
     */
    private static List<SelectionInterval> toSelectionIntervals(SequenceIndex index, Interval... intervals) {
        return toSelectionIntervalList(index, Arrays.asList(intervals));
    }

    /**
     * Lists.transform returns a lazy view, so each element access builds a new SelectionInterval
     * with the shared index.
     */
    private static List<SelectionInterval> toSelectionIntervalList(final SequenceIndex index, List<Interval> intervals) {
        return Lists.transform(intervals, new Function<Interval, SelectionInterval>() {
            @Override
            public SelectionInterval apply(Interval interval) {
                return new SelectionInterval(index, interval);
            }
        });
    }

    /**
     * Builds the insert point and up to two flanking destination points in sequence order, then
     * numbers them. It also appends the destination document and URN to the shared lists.
     */
    private static List<LigationPoint> createLigationSteps(SequenceViewerManager manager,
                                                                      SequenceAnnotationInterval copiedSourceInterval,
                                                                      List<URN> urns, List<AnnotatedPluginDocument> documents,
                                                                      URN urn, int selectedRegion,
                                                                      Interval selectionInterval, int sourceSequenceLength,
                                                                      int destinationLength, boolean atEnd,
                                                                      int sourceRegionGenGraphLeftIndex,
                                                                      int selArgs0, int selArgs1,
                                                                      int sourceRegionGenGraphRightIndex) throws DocumentOperationException {
        int sourceDocumentLeftDisplayedIndex = -1;
        int sourceDocumentRightDisplayedIndex = -1;
        boolean immutableLeft = true;
        List<LigationPoint> ligationPoints = new ArrayList<LigationPoint>();
        // first node is the insert

        boolean insertIsFullSequence = copiedSourceInterval.getMinimumIndex() == 1;
        // Annotation indexes are one-based here, so a minimum of 1 and a maximum equal to the
        // source length mean the insert reaches the source's first and last residue.
        boolean insertTailIsFullSequence = copiedSourceInterval.getMaximumIndex() == sourceSequenceLength;
        // For a left-directed interval the head of the insert is its maximum end, so the two end
        // flags swap.
        if(copiedSourceInterval.getDirection().isDirectedLeft()) {
            boolean temp = insertIsFullSequence;
            insertIsFullSequence = insertTailIsFullSequence;
            insertTailIsFullSequence = temp;
        }


        // The insert point is created with index 0 and renumbered at the end once the flanks are
        // placed.
        ligationPoints.add(new com.nordedex.plugins.pointligation.points.SequenceRegionLigationPoint(0, urn, -1,
                Collections.singletonList(copiedSourceInterval), true, insertIsFullSequence, insertTailIsFullSequence));

        // The destination is fetched by the selected region index and becomes the second entry in
        // both lists.
        AnnotatedPluginDocument destinationDocument = manager.getDocument(selectedRegion, false, false);
        documents.add(destinationDocument);
        URN destinationDocumentUrn = destinationDocument.getURN();
        urns.add(destinationDocumentUrn);

        // Converts zero-based half-open bounds to one-based inclusive ones. Left bound 0 with
        // selection start 100 becomes 1..100, and selection end 150 with right bound 500 becomes
        // 151..500.
        SequenceAnnotationInterval leftDestinationInterval = new SequenceAnnotationInterval(sourceRegionGenGraphLeftIndex + 1, selArgs0 + 1 - 1); // display range is start inclusive end inclusive need to convert to internal representation
        SequenceAnnotationInterval rightTailDestinationInterval = new SequenceAnnotationInterval(selArgs1 + 1, sourceRegionGenGraphRightIndex); // display range is start inclusive end inclusive need to convert to internal representation


        // Its first end flag is set whenever the paste is not at the end. Its second is set only
        // for a caret at the destination's very end, which is the ligation case.
        com.nordedex.plugins.pointligation.points.SequenceRegionLigationPoint leftGenerated = new com.nordedex.plugins.pointligation.points.SequenceRegionLigationPoint(0,
                destinationDocumentUrn, -1,
                Collections.singletonList(leftDestinationInterval), true, !atEnd, !atEnd && selectionInterval.getLength() == 0 && selArgs1 == destinationLength);

        // Mirrors the left flank: its first end flag needs a caret at position 0, and its second
        // is set whenever the paste is not at the end.
        com.nordedex.plugins.pointligation.points.SequenceRegionLigationPoint rightGenerated = new com.nordedex.plugins.pointligation.points.SequenceRegionLigationPoint(0,
                destinationDocumentUrn, -1,
                Collections.singletonList(rightTailDestinationInterval), true, !atEnd && selectionInterval.getLength() == 0 && selArgs0 == 0, !atEnd);


        // A flank is added only if it holds at least one residue. The left one goes before the
        // insert and the right one after it, so a caret at 0 gives the order insert then right
        // flank.
        if(selArgs0 > sourceRegionGenGraphLeftIndex) {
            ligationPoints.add(0, leftGenerated);
        }
        if(selArgs1 < sourceRegionGenGraphRightIndex) {
            ligationPoints.add(rightGenerated);
        }

        // Indexes follow list order, so they match the final left-to-right arrangement.
        for(int i=0; i<ligationPoints.size(); i++) {
            ligationPoints.get(i).setIndex(i);
        }
        return ligationPoints;
    }

    /**
     * Uses the first visible annotation that has a single interval equal to the copied one.
     * Failing that, it uses an "extraction" suffix when only part of the sequence was copied,
     * otherwise the plain document name.
     */
    private static String describeSource(SequenceDocument sourceDocument, SequenceAnnotationInterval copiedSourceInterval) {
        for(SequenceAnnotation annotation : sourceDocument.getSequenceAnnotations()) {
            if(SequenceAnnotation.isInvisibleAnnotationType(annotation.getType())) {
                continue;
            }
            if(annotation.getIntervals().size() == 1 && annotation.getInterval().equals(copiedSourceInterval)) {
                return sourceDocument.getName() + " - " + annotation.getName();
            }
        }
        if(copiedSourceInterval.getLength() < sourceDocument.getSequenceLength()) {
            return sourceDocument.getName() + " extraction";
        }
        return sourceDocument.getName();
    }

    /**
     *
     * @return null if cancelled otherwise new document name
     */
    private static String showPasteOptionsDialog(SequenceViewerManager manager, String defaultDocumentName, AtomicBoolean createAnnotations) {
        // The options are keyed by this class, so any stored preferences are shared across pastes.
        Options options = new Options(PasteWithActiveLink.class);

        Options.StringOption documentNameOption = options.addStringOption("documentName", "New document name:", defaultDocumentName);
        // Preference restoring is turned off so each dialog starts from the freshly built default
        // name.
        documentNameOption.setRestorePreferenceApplies(false);
        documentNameOption.setFillHorizontalSpace(true);
        options.beginAlignHorizontally();
        options.addLabel("").setFillHorizontalSpace(true);
        // Defaults to creating annotations. The blank labels on either side pad the checkbox
        // within the horizontal row.
        Options.BooleanOption createAnnotationsOption = options.addBooleanOption("createSourceAnnotations", "Create concatenation annotations", true);
        createAnnotationsOption.setDescription("Create annotations to indicate source sequence of each region in the generated sequence.");
        createAnnotationsOption.setSpanningComponent(true);
        options.addLabel("").setFillHorizontalSpace(true);
        options.endAlignHorizontally();

        Options.Option noteLabel = options.addLabel("<html><center><i><font color='gray'>Note: " + getActionNameWithLink() +
                " does not check for compatible overhangs.<br>It is up to you to ensure these are correct.&nbsp;</font></i></html>");

        noteLabel.setSpanningComponent(true);
        noteLabel.setFillHorizontalSpace(true);

        // A modal dialog owned by the viewer's window. It returns false when cancelled.
        boolean ok = Dialogs.showOptionsDialog(options,
                "Paste with Active Link", true,
                manager.owner);
        if(ok) {
            createAnnotations.set(createAnnotationsOption.getValue());
            // The checkbox result is passed back through the AtomicBoolean, and the name is
            // returned trimmed of surrounding whitespace.
            return ((String)documentNameOption.getValue()).trim();
        }else {
            return null;
        }
    }

}
