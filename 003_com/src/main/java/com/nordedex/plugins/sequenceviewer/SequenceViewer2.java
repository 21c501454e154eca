/*
 * Holds the model state behind a sequence viewer and wires together the many collaborator objects
 * that each receive this instance. setDocuments flattens the given annotated documents into
 * parallel per-slot arrays: sequence documents, owning annotated documents and the index of each
 * sequence inside its owner. Display rows reach those slots through indexOrder, and also through
 * alignmentMap once it is set. Edits enter through replaceText, replaceChar, replaceSequences,
 * moveSequences and deleteRange, which pass the same change to each collaborator and then schedule
 * a deferred recalculation. Export views copy a row and apply unsaved edits only when the edit
 * history marks that row modified.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.plugins.sequenceviewer.colors.Background1NucleotideColorScheme;
import com.nordedex.plugins.sequenceviewer.colors.QualityColorScheme;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeManager;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.rendering.BackgroundRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasMetrics;
import com.nordedex.plugins.sequenceviewer.rendering.CoordinateTransform;
import com.nordedex.plugins.sequenceviewer.rendering.IsometricTransform;
import com.nordedex.plugins.sequenceviewer.rendering.PlainTransform;
import com.nordedex.plugins.sequenceviewer.rendering.RenderTarget;
import com.nordedex.plugins.sequenceviewer.rendering.SequencePrinter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerRenderer;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActions;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationActions2;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLayoutManager;
import com.nordedex.plugins.sequenceviewer.annotations.RealTimeAnnotationManager;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEditor;
import com.nordedex.plugins.sequenceviewer.statistics.SequenceCollection;
import com.nordedex.plugins.sequenceviewer.translation.FrameCodonResolver;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;

import unnamed.DeferredTask;
import unnamed.RegionPairList;
import unnamed.SequenceSelection2;
import unnamed.UndoRedoManager;

/**
 * Field initializers run in textual order before the constructor body, so a collaborator built
 * from an earlier initializer must not depend on a field declared below it.
 */
public final class SequenceViewer2 {

    /**
     * Returns the index of the sequence displayed in the row
     *
     * @param row row number
     * @return index of the sequence
     */
    public int translateIndex(int row) {
        // indexOrder maps a display row to a storage slot, and alignmentMap can remap that slot
        // again. For example, with indexOrder [0,2,1], row 1 gives slot 2, which is then passed to
        // alignmentMap.mapIndex.
        int index = indexOrder[row];
        if (alignmentMap != null) {
            index = alignmentMap.mapIndex(index);
        }
        return index;
    }

    public int getSequenceIndex(int row) {
        // sequenceRows is indexed by display row: moveSequences shifts it together with
        // indexOrder. Each entry is the position of the sequence inside its owning document (0 for
        // a standalone sequence), not a slot number.
        return sequenceRows[row];
    }

    public int[] getSequenceOrder() {
        return indexOrder;
    }

    public int getDocumentCount() {
        // Counts the documents handed to the viewer, not rows: one sequence list or alignment
        // counts as one however many rows it supplies.
        return sourceDocuments.length;
    }

    public AnnotatedPluginDocument getDocument(int index) {
        return sourceDocuments[index];
    }

    public AnnotatedPluginDocument[] getDocuments() {
        return sourceDocuments;
    }

    public SequenceType getSequenceType() {
        return isAminoAcid() ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return isAminoAcid() ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    public AnnotatedPluginDocument getAnnotatedDocument(int index, boolean useRowIndex) {
        // In alignment mode every slot holds the same alignment document, so no row translation is
        // needed. For sequence sets the index is treated as a display row and translated through
        // indexOrder, unless the caller says it is already a slot index.
        if (!isAlignmentSet && !useRowIndex)
            index = indexOrder[index];
        return annotatedDocuments[index];
    }

    public AnnotatedPluginDocument getDocumentForExport(int index) {
        // Alignment rows and sequence-list rows are always exported as freshly wrapped sequences
        // built from the current row content. Only standalone sequences go through
        // getDocumentView, which may return the stored document itself.
        if (isAlignmentSet)
            return DocumentUtilities.createAnnotatedPluginDocument(
                    getSequenceDocument(index));

        if (isListDocument(index))
            return DocumentUtilities.createAnnotatedPluginDocument(
                    getSequenceDocument(index));

        return getDocumentView(index);
    }
    public boolean isListDocument(int index) {
        // Alignment rows never count as list rows, even though all of them share one owning
        // document.
        if (isAlignmentMode()) return false;
        int docIndex = indexOrder[index];
        return SequenceListDocument.class.isAssignableFrom(annotatedDocuments[docIndex].getDocumentClass());
    }

    /**
     * gives a document that reflects the current state of the sequence viewer.
     * depending on the current edit state, this either return the current annotated document
     * or a modified copy of that document.
     * Note that the document may be modified in memory but unsaved, so by directly operating on
     * it you may be working on stale data if changes are made without the context of the
     * sequence viewer.  If you are directly operating on this document, you should
     * probably do so from within a DocumentOperation.
     *
     * @param index the zero-based index of the desired document
     *
     * @return a document representing the current state of the viewer
     */
    public AnnotatedPluginDocument getDocumentView(int index) {
        // In alignment mode the index is ignored and the whole alignment is returned: the original
        // source document when nothing is unsaved, otherwise a new alignment rebuilt from every
        // row.
        if (isAlignmentSet) {
            if (!editHistory.hasUnsavedChanges())
                return sourceDocuments[0];
            return buildAlignmentDocument();
        }
        // An unmodified row returns its stored annotated document directly, with no copy made.
        if (!editHistory.isSequenceModified(index))
            return annotatedDocuments[indexOrder[index]];

        // For a standalone sequence, the owning document is duplicated and the unsaved edits are
        // applied to the copy, so the stored document stays untouched. A failed duplication gives
        // null. Index -1 and list rows skip this branch and get a sequence built by
        // getSequenceDocument.
        if (index != -1 && !isAlignment()) {
            AnnotatedPluginDocument apd = annotatedDocuments[indexOrder[index]];
            if (SequenceDocument.class.isAssignableFrom(apd.getDocumentClass())) {
                AnnotatedPluginDocument newCopy = DocumentUtilities.duplicateDocument(apd, false);
                if (newCopy == null) return null;

                editHistory.applyUnsavedChanges(newCopy, index);
                return newCopy;
            }
        }

        SequenceDocument seq = getSequenceDocument(index);
        if (seq == null) return null;

        return DocumentUtilities.createAnnotatedPluginDocument(seq);
    }

    public AnnotatedPluginDocument buildAlignmentDocument() {
        // Only valid in alignment mode. Sequence sets throw here instead of returning a document.
        if (!isAlignment())
            throw new UnsupportedOperationException("Must be an alignment document");

        // Sequences are collected in display-row order, so reordering rows changes the order in
        // the built alignment. If any row yields null, the whole build returns null.
        List<SequenceDocument> seqs = new ArrayList<SequenceDocument>();
        for (int i = 0; i < getSequenceCount(); i++) {
            SequenceDocument seq = getSequenceDocument(i);
            if (seq == null) return null;
            seqs.add(seq);
        }

        DefaultAlignmentDocument align = new DefaultAlignmentDocument(
                seqs.toArray(new SequenceDocument[0]),
                null, null, "x");
        return DocumentUtilities.createAnnotatedPluginDocument(align);
    }

    public SequenceDocument getSequenceDocument(int index) {
        // Index -1 stands for the consensus row, which has no stored document. A new sequence is
        // built from the current consensus string on every call.
        if (index == -1) {
            return SequenceCreation.createSequence(isAminoAcid(), "Consensus", nameProvider.getConsensusString(), null, new Date(), null);
        }
        int docIndex = indexOrder[index];
        // List rows whose stored sequence cannot be wrapped directly are always rebuilt as copies,
        // even when they have no edits.
        if (isListDocument(index) && !PrivateApiUtilities.isSequenceDocumentThatCanBeWrappedInsideAnAnnotatedPluginDocument(sequenceDocuments[docIndex])) {
            return createSequenceCopy(index);
        }

        // An unmodified row returns the stored sequence object itself. In hidden-gap alignment
        // mode this is the ungapped version.
        if (!editHistory.isSequenceModified(index))
            return sequenceDocuments[docIndex];

        // we have modified the document without saving
        if (isListDocument(index)) {
            return createSequenceCopy(index);
        }

        // For a standalone sequence, the owning annotated document is duplicated, the unsaved
        // edits are applied to the copy, and the edited sequence is unwrapped from it.
        if (!isAlignment()) {
            AnnotatedPluginDocument apd = DocumentUtilities.duplicateDocument(
                    annotatedDocuments[docIndex], false);
            if (apd == null) return null;
            editHistory.applyUnsavedChanges(apd, index);
            return (SequenceDocument)apd.getDocumentOrNull();
        }

        // Modified alignment rows are rebuilt from the viewer's in-memory state.
        return createSequenceCopy(index);
    }

    public DefaultSequenceDocument createSequenceCopy(int index) {
        // The copy is assembled from each collaborator's current per-row state: annotations from
        // the layout manager, characters from the sequence cache, the name from the field source,
        // the graph from the graph collection and the circular flag from the edit history. It
        // therefore reflects unsaved in-memory edits rather than the stored document.
        List anns = annotationEditor.getAnnotations(index, false);
        CharSequence data = sequenceCache.getSequence(index);

        String name = nameSource.getName(index);

        DefaultSequenceDocument ret = SequenceCreation.createSequence(
                isAminoAcid(), name, data, anns, new Date(), graphs.getGraph(index));
        ret.setCircular(isCircular(index));
        return ret;
    }

    public SequenceDocument getOriginalSequence(int index) {
        // Returns the slot's stored sequence. When reference gaps are hidden, this is the ungapped
        // replacement made in setSequenceDocuments.
        return sequenceDocuments[indexOrder[index]];
    }

    public SequenceDocument getOriginalSequenceAt(int index) {
        if (originalSequences == null)
            return getOriginalSequence(index);
        // originalSequences exists only while reference gaps are hidden. It keeps the sequences as
        // they were before ungapping, indexed by slot.
        return originalSequences[indexOrder[index]];
    }

    public void setSequenceDocument(int index, SequenceDocument doc) {
        // The index is a display row and is translated through indexOrder before the slot is
        // overwritten.
        sequenceDocuments[indexOrder[index]] = doc;
    }

    public List<DocumentField> getDisplayableFields2(int row) {
        // Fields come from the row's owning annotated document when it has one of its own. List
        // rows yield null from findDocument, so their fields come from the sequence document
        // instead.
        AnnotatedPluginDocument doc = findDocument(row);
        if (doc != null) {
            return doc.getExtendedDisplayableFields();
        }
        return sequenceDocuments[indexOrder[row]].getDisplayableFields();
    }

    public String getFieldValue2(int row, String fieldCode) {
        AnnotatedPluginDocument doc = findDocument(row);
        Object ret;
        if (doc != null)
            ret = doc.getFieldValue(fieldCode);
        else
            ret = sequenceDocuments[indexOrder[row]].getFieldValue(fieldCode);
        // A missing field value stays null rather than becoming the string "null".
        if (ret == null)
            return null;
        return ret.toString();
    }

    private AnnotatedPluginDocument findDocument(int index) {
        // Alignment rows resolve to the row's referenced document, which may be null. List rows
        // return null so that callers fall back to the plain sequence document.
        AnnotatedPluginDocument doc;
        if (isAlignmentSet) // check if it's an alignment
            doc = getReferencedDocument(index);
        else {
            doc = getAnnotatedDocument(index, false);
            if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass()))
                return null;
        }
        return doc;
    }


    /**
     * Zoom and location applied once by canvasListener when the canvas first gets a width. onOpen
     * and setSavedView replace these values before that happens.
     */
    double savedScale = 0.0;
    CanvasLayout.ResidueLocation savedOrigin = new CanvasLayout.ResidueLocation(-1 ,0);
    private int sequenceCount;
    /**
     * Fires on every canvas invalidation but acts only once: the first time the viewport has a
     * positive width. initialized is set before updateViewport because updateViewport returns
     * early until it is true. Committing the edit and publishing the selection are deferred to a
     * later event. This field sits above canvas so that it is already assigned when the canvas is
     * constructed with it.
     */
    private SequenceCanvas.InvalidationListener canvasListener = new SequenceCanvas.InvalidationListener() {
        public void invalidated() {

            if (canvas.getViewPortWidth() > 0 && !initialized) {
                scrollController.applyZoom(savedScale, savedOrigin);
                initialized = true;
                updateViewport();
                fireStateChanged();
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        SequenceViewer2.this.commitEdit();
                        SequenceViewer2.this.eventDispatcher.publishSelection();
                    }
                });
            }
        }
    };

    /**
     * Shared by all instances: onOpen adds a viewer and close removes it.
     */
    public static final List<SequenceViewer2> openViewers = new ArrayList<SequenceViewer2>();

    // setttings
    public final SequenceViewerPreferences settings = new SequenceViewerPreferences();

	// line names support
    public final ConsensusCache nameProvider = new ConsensusCache(this);

    // sequences
    public final AlignmentSequenceStore sequenceCache = new AlignmentSequenceStore(this);

    // translations
    public final FrameCodonResolver translationManager = new FrameCodonResolver(this);

    // annotation module
    public final RealTimeAnnotationManager annotationManager;

    // sequence state
    public SequenceFields nameSource;
    public final SequenceSearcher selectionState = new SequenceSearcher(this);
    public final SequenceSelection2 historyManager = new SequenceSelection2(this);
    public final CursorBlinker viewState = new CursorBlinker(this);

    // presentation model
    public final ZoomCursorManager sequenceSetManager;

    // controller
    public final SequenceViewerActions actionController = new SequenceViewerActions(this, historyManager);

    /**
     * The next few collaborators are built from earlier ones. coordinateMapper needs
     * annotationEditor and viewport, and renderer needs coordinateMapper and viewport, so their
     * declaration order matters. painter is the same object as renderer.
     */
    final SequencePrinter painterHolder = new SequencePrinter(this);
    public final SequenceCanvas canvas = new SequenceCanvas(canvasListener);
    public final AnnotationLayoutManager annotationEditor = new AnnotationLayoutManager(this);
    public final SequenceViewerLayout viewport = new SequenceViewerLayout(this);
    public final CanvasLayout coordinateMapper = new CanvasLayout(this, annotationEditor, viewport);
    public final SequenceViewerRenderer renderer = new SequenceViewerRenderer(this, coordinateMapper, viewport);
    final RenderTarget painter = renderer;

    public final ZoomController scrollController = new ZoomController(this, historyManager, viewport);

    /**
     * Built from historyManager, which is declared and initialized above it.
     */
    public final AnnotationEditor editHistory = new AnnotationEditor(this, historyManager);
    public final AnnotationActions2 annotationSelection = new AnnotationActions2(this);
    public final SequenceCollection statisticsManager = new SequenceCollection(this);
    public final UndoRedoManager eventDispatcher = new UndoRedoManager(this);

    public final BackgroundRenderer backgroundRenderer = new BackgroundRenderer(this);

    // alignment support
    public TreeViewState alignmentMap;
    public SequenceGraphManager viewerState;

    public ColorSchemeManager colorScheme;
    public ColorSchemeManager secondaryColorScheme;
    public SequenceViewerPanel panel;
    public SequenceMouseHandler layoutManager;
    SequenceKeyListener columnGraphics;
    public GraphCollection graphs;
    public CoordinateTransform renderStrategy;

	final SelectionMessageHandlers statusUpdater = new SelectionMessageHandlers(this);

    public SequenceColumnGroups sequenceIndex;
    
    public final TooltipController caretModel = new TooltipController(this);
    
    public final EasterEggMenu scrollModel = new EasterEggMenu(this);

    /**
     * Replaced by a remover built from the reference sequence only when an alignment load hides
     * reference gaps (see setSequenceDocuments).
     */
    public GapRemover charCache = new GapRemover(null);

    // reference sequence (currently used to remove gaps)
    public final ReferenceSequenceTracker referenceTracker = new ReferenceSequenceTracker(this);

    /**
     * Passed to viewerState with each residue update and used by updateViewport to shift positions
     * when a circular view wraps past its start or end.
     */
    public int offset;

    public boolean initialized = false;

    /**
     * Number of times an alignment's sequences are appended in setDocuments. For example, 3
     * sequences with repeatCount 2 give 6 rows, with sequenceRows 0 to 5.
     */
    public int repeatCount = 1;



    /**
     * Indexed by slot. compactDocuments reorders and truncates it, and when reference gaps are
     * hidden it holds the ungapped sequences.
     */
    private SequenceDocument[] sequenceDocuments;
    private SequenceDocument[] originalSequences;
    private boolean isAlignmentSet;
    private AnnotatedPluginDocument[] annotatedDocuments;
    private int[] sequenceRows;
    private AnnotatedPluginDocument[] sourceDocuments;
    private int[] revisionNumbers;
    private List<URN> urns;
    /**
     * Maps display row to slot. resetOrder and compactDocuments restore it to the identity
     * mapping, and moveSequences shifts its entries.
     */
    private int[] indexOrder;
    /**
     * Indexed by display row and shifted by moveSequences alongside indexOrder.
     */
    private boolean[] hiddenRows;
    /**
     * Row count at load time or at the last compaction. resetOrder restores sequenceCount from it,
     * which undoes the reduction made by deleteRange unless compactDocuments ran first.
     */
    private int savedCount;
    /**
     * Set only in alignment mode, from the first source document.
     */
    private List<AnnotatedPluginDocument> referencedDocuments;
    private SequenceAlignmentDocument alignmentDocument;
    private boolean closed;
    private boolean isSingleDocument;
    private boolean isContig;

	public int getSequenceCount() {
        return sequenceCount;
    }

    public SequenceViewerControls controls;
    /**
     * True until onOpen finishes. refreshSettings throws while it is set.
     */
    private boolean initializing = true;
    public final SequenceViewer viewer;
    private SequenceViewerType viewerType;
    public boolean dirty;

    /**
     * The panel gets the canvas and the painter is installed before documents load.
     * annotationManager is assigned only after setDocuments, so it is still null while
     * setDocuments runs.
     */
    public SequenceViewer2(SequenceViewerPanel viewerPanel, SequenceViewer viewer, AnnotatedPluginDocument[] docs, SequenceViewerType viewerType) {
        this.viewer = viewer;
        this.viewerType = viewerType;

        viewerPanel.canvas = canvas;

        canvas.setPainter(painter);
        painterHolder.setPainter(painter);

        panel = viewerPanel;
        layoutManager = new SequenceMouseHandler(this);
        columnGraphics = new SequenceKeyListener(this, editHistory, historyManager);


        sequenceSetManager = new ZoomCursorManager(this);
        setDocuments(docs);
        annotationManager = new RealTimeAnnotationManager(this);
    }

    public boolean isRevisionUnchanged() {
        // Compares each source document's current revision with the one captured by
        // recordRevisions. Any difference means a document changed since the viewer last loaded or
        // recorded it. The arrays have the same length because recordRevisions sizes
        // revisionNumbers from sourceDocuments.
        for (int i = 0; i < sourceDocuments.length; i++) {
            if (sourceDocuments[i].getRevisionNumber() != revisionNumbers[i])
                return false;
        }
        return true;
    }

    public void recordRevisions() {
        revisionNumbers = new int[sourceDocuments.length];
        for (int i = 0; i < sourceDocuments.length; i++) {
            revisionNumbers[i] = sourceDocuments[i].getRevisionNumber();
        }
    }

    private void setDocuments(AnnotatedPluginDocument[] docs) {
        // A document URN is passed to settings.setup only when exactly one document is shown.
        URN url = docs.length == 1 ? docs[0].getURN() : null;
        this.sourceDocuments = docs;
        recordRevisions();
        isAlignmentSet = false;
        isContig = false;
        urns = new ArrayList<URN>();

        // Starting value. Alignment loading redefines it as having fewer than 100 rows.
        isSingleDocument = docs.length == 1 && !SequenceListDocument.class.isAssignableFrom(docs[0].getDocumentClass());

        List<AnnotatedPluginDocument> annos = new ArrayList<AnnotatedPluginDocument>();
        List<Integer> rowToSeqIndex = new ArrayList<Integer>();
        List<SequenceDocument> seqDocs = new ArrayList<SequenceDocument>();
        // Each document adds rows to three parallel lists (seqDocs, rowToSeqIndex, annos). These
        // later become the slot arrays.
        for (AnnotatedPluginDocument doc : docs) {
            urns.add(doc.getURN());
            PluginDocument pd = doc.getDocumentOrNull();

            // treat CombinedAlignmentAndSequenceDocument specially depending on viewer type
            if (viewerType.isAlignmentOrContig() && pd instanceof CombinedAlignmentAndSequenceDocument) {
                pd = ((CombinedAlignmentAndSequenceDocument)pd).getAlignmentDocument();
            }

            if (viewerType.isAlignmentOrContig() && (pd instanceof SequenceAlignmentDocument || pd instanceof SequenceAlignmentListDocument)) {
                // A second alignment among the documents is rejected with an exception.
                if (isAlignmentSet)
                    throw new IllegalStateException("There should only be 1 alignment");
                isAlignmentSet = true;

                if (pd instanceof SequenceAlignmentDocument) {
                    alignmentDocument = (SequenceAlignmentDocument)pd;
                } else {  // We have an alignment list
                    // The alignment index stored in settings is used, and it falls back to 0 when
                    // out of range. For example, a stored 3 with a 2-alignment list selects
                    // alignment 0.
                    currentAlignmentIndex = settings.alignmentIndex;
                    alignmentList = ((SequenceAlignmentListDocument)pd).getAlignments();
                    if (currentAlignmentIndex >=  alignmentList.size()) {
                        currentAlignmentIndex = 0;
                    }
                    alignmentDocument = alignmentList.get(currentAlignmentIndex);
                }
                isContig = alignmentDocument.isContig();

                long time = Logs.start();
                List<SequenceDocument> seqs = ((List<SequenceDocument>)alignmentDocument.getSequences());
                // The sequence list must match the alignment's reported count, otherwise loading
                // stops with an exception that names both numbers.
                if(seqs.size() != alignmentDocument.getNumberOfSequences()) {
                    throw new IllegalStateException("In alignment "+alignmentDocument.getName()+" (class="+alignmentDocument.getClass().getName()+"). getNumberOfSequences()="+alignmentDocument.getNumberOfSequences()+" getSequences.size()="+seqs.size());
                }
                Logs.duration(time, 100L, "alignment.getSequences() - this should really be almost instant for a document that is already loaded");
                final int numSequences = seqs.size();

                int seqIndex = 0;
                for (int i = 0; i < repeatCount; i++) {
                    for (SequenceDocument s : seqs) {
                        seqDocs.add(s);
                        rowToSeqIndex.add(seqIndex++);
                    }
                }

                // For alignments, "single document" is redefined as fewer than 100 rows, with
                // repeats counted.
                isSingleDocument = seqDocs.size() < 100;
                this.settings.setup(true, numSequences, isSingleDocument, isContig, alignmentDocument.isQueryCentricAlignment(), url);

                // Every alignment row shares the same owning annotated document.
                for (int i = 0; i < alignmentDocument.getNumberOfSequences(); i++)
                    annos.add(doc);

                showContigNotice(alignmentDocument);
            } else if (pd instanceof SequenceListDocument) {
                SequenceListDocument list = (SequenceListDocument)pd;
                // Only sequences of the viewer's own type are taken from a list. A nucleotide
                // viewer skips the list's amino-acid sequences and the reverse. Row indexes
                // restart at 0 for each list.
                if (isNucleotide()) {
                    int seqIndex = 0;
                    for (NucleotideSequenceDocument seq : list.getNucleotideSequences()) {
                        seqDocs.add(seq);
                        rowToSeqIndex.add(seqIndex++);
                        annos.add(doc);
                    }
                } else if (isAminoAcid()) {
                    int seqIndex = 0;
                    for (AminoAcidSequenceDocument seq : list.getAminoAcidSequences()) {
                        seqDocs.add(seq);
                        rowToSeqIndex.add(seqIndex++);
                        annos.add(doc);
                    }
                }
            } else if (pd instanceof SequenceDocument) {
                SequenceDocument s = (SequenceDocument)pd;
                rowToSeqIndex.add(0);
                seqDocs.add(s);
                annos.add(doc);
            } else {
                // Documents that are neither alignments handled above, nor lists, nor sequences
                // stop the load.
                throw new IllegalArgumentException("document should either be a Sequence or a SequenceAlignment");
            }
        }

        annotatedDocuments = annos.toArray(new AnnotatedPluginDocument[0]);
        sequenceRows = new int[rowToSeqIndex.size()];
        for (int i = 0; i < sequenceRows.length; i++) {
            sequenceRows[i] = rowToSeqIndex.get(i);
        }

        // With no sequences the load stops here. The slot arrays, indexOrder and alignmentMap keep
        // their previous values, which are still null on the first load.
        if (seqDocs.size() < 1)
            return;

        // Alignments already called settings.setup with their own arguments inside the loop.
        if (!isAlignment())
            settings.setup(false, seqDocs.size(), isSingleDocument, false, false, url);

        // The count is taken just before TreeViewState receives the list. A warning is logged if
        // the list is shorter after construction.
        int numSequences = seqDocs.size();
        alignmentMap = new TreeViewState(this, sourceDocuments[0], seqDocs, settings);
        if (numSequences > seqDocs.size()) {
            alignmentMap.logWarning("sequences changed!");
        }
        // setSequenceDocuments builds graphs through rebuildViews, and the next line reads graphs,
        // so this call must come first.
        setSequenceDocuments(seqDocs.toArray(new SequenceDocument[0]));
        settings.setContig(graphs.isAllGraphs() && this.isContig);
        settings.setNucleotide(isNucleotide());

        updateReferencedDocuments();

        actionController.onViewChanged();
        updateRenderer();
        editHistory.updateCircularStatus();
    }

    private void showContigNotice(SequenceAlignmentDocument alignment) {
        // The notice appears only for amino-acid query-centric alignments whose reference document
        // holds nucleotides. It is posted to the event thread later.
        if(alignment.isQueryCentricAlignment() && isAminoAcid()) {
            int refIndex = alignment.getContigReferenceSequenceIndex();
            if(refIndex >= 0) {
                AnnotatedPluginDocument refDocument = alignment.getReferencedDocument(refIndex);
                if(refDocument != null && NucleotideSequenceDocument.class.isAssignableFrom(refDocument.getDocumentClass())) {
                    final String noticeText = "Only the most common translation frame for BLASTX results is shown in the query centric view.";
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            panel.setDefaultStatusMessage(noticeText);
                            panel.setStatus(noticeText, true);
                        }
                    });
                }
            }
        }
    }

    public void updateReferencedDocuments() {
        // No-op outside alignment mode. The list is left unchanged when the first source document
        // does not load as a SequenceAlignmentDocument.
        if (!isAlignmentSet) return;
        
        if (sourceDocuments == null)
            return;
        PluginDocument doc = sourceDocuments[0].getDocumentOrNull();

        if (doc instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc;
            referencedDocuments = alignment.getReferencedDocuments();
        }

    }

    public boolean addDocumentToLocalFolder(int row) {
        return addDocumentsToLocalFolder(Collections.singletonList(row));
    }

    /**
     * Collects the URN of each row's referenced document that is already local. At the first
     * non-local document the user is asked once for all rows, and declining returns false without
     * changing anything. Rows without a referenced document are skipped. The local list shadows
     * the urns field.
     */
    public boolean addDocumentsToLocalFolder(final List<Integer> rows) {
        final List<URN> urns = new ArrayList<URN>();
        final List<Integer> notLocal = new ArrayList<Integer>();

        boolean asked = false;
        for (Integer row : rows) {
            AnnotatedPluginDocument doc = getReferencedDocument(row);
            if (doc == null) continue;

            if (doc.isInLocalRepository()) {
                urns.add(doc.getURN());
            } else {
                if (!asked) {
                    asked = true;
                    boolean multipleDocs = rows.size() > 1;
                    String msg = multipleDocs ?
                            "The documents you have selected are not in your local folders.\nAdd them?" :
                            "The document you have selected is not in your local folders.\nAdd it?";
                    String title = multipleDocs ? "Documents not in local folder." : "Document not in local folder.";
                    if (!Dialogs.showYesNoDialog(msg, title, null, Dialogs.DialogIcon.QUESTION)) {
                        return false;
                    }
                }
                notLocal.add(row);
            }
        }

        if (!notLocal.isEmpty()) {
            Runnable r = new Runnable() {
                public void run() {
                    boolean changes = false;
                    // Each non-local row's referenced document is added through
                    // addGeneratedDocuments. On success it replaces the alignment's reference for
                    // that row and its URN is collected. The source document is saved once, and
                    // only if something changed.
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)sourceDocuments[0].getDocumentOrNull();
                    for (Integer i : notLocal) {
                        AnnotatedPluginDocument doc = getReferencedDocument(i);
                        doc = addGeneratedDocuments(doc, false);
                        if (doc != null) {
                            changes = true;
                            alignment.setReferencedDocument(i, doc);
                            urns.add(doc.getURN());
                        }
                    }
                    if (changes) {
                        sourceDocuments[0].saveDocument();
                    }
                }
            };
            DelayDialog.executeTask("Adding document"+(notLocal.size() > 1 ? "s" : ""), r);
        }

        // Returns the result of selecting the collected documents, or false when none were
        // collected.
        if (!urns.isEmpty()) {
            return DocumentUtilities.selectDocuments(urns);
        }
        return false;
    }

    public AnnotatedPluginDocument getReferencedDocument(int row) {
        // Returns null outside alignment mode, for rows out of range, and when the translated
        // index is negative.
        if (referencedDocuments == null) return null;
        if (row < 0 || row >= referencedDocuments.size()) return null;
        int seqIndex = translateIndex(row);
        if(seqIndex < 0) {
            return null;
        }
        return referencedDocuments.get(seqIndex);
    }

    /**
     * Takes effect only if called before canvasListener's first sized invalidation.
     */
    public void setSavedView(double zoom, CanvasLayout.ResidueLocation locationInSequence){
        savedScale = zoom;
        savedOrigin = locationInSequence;
    }

    public boolean isAminoAcid(){
        return !isNucleotide();
    }

    public boolean isNucleotide() {
        return viewerType.isNucleotide();
    }
    public String getUnitsPlural(){
        if(isNucleotide()){
            return "bases";  // Plural
        }
        return "residues";
    }
    public String getUnitSingular(){
        if(isNucleotide()){
            return "base";
        }
        return "residue";
    }

    public String getUnitsCapitalized(){
        if(isNucleotide()){
            return "Bases";  // Plural
        }
        return "Residues";
    }
    public String getUnitSingularCapitalized(){
        if(isNucleotide()){
            return "Base";
        }
        return "Residue";
    }

    /**
     * Restores the count saved at load or compaction and resets the order to identity. This
     * requires indexOrder to be at least as long as sequenceDocuments, which setSequenceDocuments
     * and compactDocuments both ensure.
     */
    private void resetOrder() {
        sequenceCount = savedCount;
        for (int i = 0; i < sequenceDocuments.length; i++) {
            indexOrder[i] = i;
        }
    }

    /**
     * Physically reorders the slot arrays by the current order and truncates them to
     * sequenceCount, after which indexOrder is the identity again. savedCount is updated first so
     * a later resetOrder keeps the reduced count. For example, 5 slots with count 3 end as arrays
     * of length 3 with order [0,1,2]. annotatedDocuments is reordered only for sequence sets,
     * because alignment slots all share one document.
     */
    public void compactDocuments() {
        savedCount = sequenceCount;

        ArrayUtilities.reorder(sequenceDocuments, indexOrder);
        if (!isAlignmentSet) // it's a sequence list
            ArrayUtilities.reorder(annotatedDocuments, indexOrder);

        if (annotatedDocuments.length > getSequenceCount()) {
            AnnotatedPluginDocument[] shrink = new AnnotatedPluginDocument[getSequenceCount()];
            System.arraycopy(annotatedDocuments, 0, shrink, 0, getSequenceCount());
            annotatedDocuments = shrink;
        }
        if (sequenceDocuments.length != sequenceCount) {
            SequenceDocument[] shrink = new SequenceDocument[sequenceCount];
            System.arraycopy(sequenceDocuments, 0, shrink, 0, sequenceCount);
            sequenceDocuments = shrink;
        }
        if (indexOrder.length != sequenceCount)
            indexOrder = new int[sequenceCount];
        for (int i = 0; i < sequenceDocuments.length; i++)
            indexOrder[i] = i;
    }

    /**
     * In alignment mode the reference is reloaded and the gap state reset. A gap remover is built
     * from the reference sequence only when the reference index is in range.
     */
    private void setSequenceDocuments(SequenceDocument[] sequences) {
        if (isAlignmentMode()) {
            referenceTracker.loadFromDocument(alignmentDocument);

            int refIndex = referenceTracker.getReferenceIndex();

            charCache = new GapRemover(null);
            originalSequences = null;
            if (refIndex >= 0 && refIndex < sequences.length) {
                GapRemover gapRemover = new GapRemover(sequences[refIndex].getCharSequence());

                // reference gaps are only hidden while the cached sequences stay small enough
                sequencesCached = (10L+gapRemover.getIntervalCount())*sequences.length < 1000000L && settings.isSandboxed();
                if(sequencesCached && settings.getHideGapsInReference()) {
                    charCache = gapRemover;
                    // Originals are kept by slot, and each slot then holds the ungapped copy made
                    // by the reference-based remover.
                    originalSequences = new SequenceDocument[sequences.length];
                    for(int i=0; i<sequences.length; i++) {
                        originalSequences[i] = sequences[i];
                        sequences[i] = charCache.extractUngapped(sequences[i]);
                    }
                }

            }
        }
        this.sequenceDocuments = sequences;

        // The per-row arrays are sized from the new count before alignmentMap, resetOrder and the
        // edit history are reset, because resetOrder fills indexOrder over the sequence array's
        // length.
        sequenceCount = sequences.length;
        indexOrder = new int[sequenceCount];
        savedCount = sequenceCount;
        hiddenRows = new boolean[sequenceCount];

        alignmentMap.reset();
        resetOrder();
        editHistory.reset();

        // nameSource must exist before rebuildViews, which calls setDocuments on it.
        nameSource = new SequenceFields(this, sequences);

        rebuildViews();

        // Creates the color schemes only if none exist yet; later calls keep them.
        initColorSchemes();

        updateViewerState(true);

        // Runs last because it reads sequences that rebuildViews loaded into sequenceCache.
        createAlignmentIndex();
    }

    /**
     * Starts true and is recomputed only by an alignment load with an in-range reference.
     */
    private boolean sequencesCached = true;

    public boolean isSequencesCached() {
        return sequencesCached;
    }

    public boolean canUseCharCache() {
        return referenceTracker.hasReference() && settings.getHideGapsInReference() && sequencesCached;
    }

    public void createAlignmentIndex() {
        // Built only for contig alignments, from the cached sequences and the reference index.
        if (isContigAlignment()) {
            sequenceIndex = new SequenceColumnGroups(Arrays.asList(sequenceCache.getSequences()), 10, referenceTracker.getReferenceIndex());
        }
    }

    private void initColorSchemes() {
        // Color schemes are created once per viewer and survive reloads. The quality scheme is
        // added only for nucleotides with quality data, which is why graphs must be built before
        // this call.
        if (colorScheme == null) {
            List xtras = new ArrayList<>();
            if(isNucleotide() && graphs.hasQualityData()) {
                xtras.add(new QualityColorScheme(this, new Background1NucleotideColorScheme()));
            }
            colorScheme = new ColorSchemeManager(this, isAminoAcid(), xtras, isAlignmentMode(), isPairwiseAlignment(), false);
            secondaryColorScheme = new ColorSchemeManager(this, true, new ArrayList<>(), isAlignmentMode(), isPairwiseAlignment(), true);
        }
    }

    private boolean rebuilding = false;
    private CoordinateTransform defaultRenderer;
    private CoordinateTransform plainRenderer;
    private CoordinateTransform stripedRenderer;
    
    /**
     * Rebuilds every derived view of sequenceDocuments. A nested call throws because of the
     * rebuilding flag, and refreshSettings returns early while the flag is set.
     */
    public void rebuildViews() {
        if (rebuilding)
            throw new IllegalStateException();
        rebuilding = true;
        
        sequenceCache.pauseBackgroundCalculations();
        
        resetOrder();

        updateReferencedDocuments();

        if (isAlignmentSet) {
            referenceTracker.loadFromDocument(alignmentDocument);
        }

        nameSource.setDocuments(sequenceDocuments);
        sequenceCache.setSequences(sequenceDocuments);
        nameProvider.invalidate();

        statisticsManager.recalculate();

        // graphs is rebuilt before initColorSchemes because that method checks graphs for quality
        // data.
        graphs = new GraphCollection(sequenceDocuments, settings, isAlignmentSet, referenceTracker.getReferenceIndex());
        initColorSchemes();

        annotationEditor.setDocuments(sequenceDocuments);

        NucleotideGraph[] graphArray = graphs.getGraphArray(sequenceDocuments.length);
        PluginDocument doc = sourceDocuments[0].getDocumentOrNull();

        // For an alignment list, the currently selected alignment is used instead of the first
        // source document.
        if(isAlignmentList()) {
            doc = getCurrentAlignmentDocument();
        }

        viewerState = new SequenceGraphManager(annotatedDocuments, doc, isAminoAcid(), settings, graphArray, isAlignmentSet, !charCache.hasGaps(), new SequenceViewerPropertyRetriever(this));
        if (panel.controls != null) {
            panel.controls.graphControls.updateGraphs();
        }

        if (colorScheme != null)
            updateColorMaps();

        rebuilding = false;
    }

    public void updateViewerState(boolean forceRedraw) {
        // No-op before viewerState exists. Otherwise it pushes the consensus, current sequences,
        // graphs, count and offset in one call.
        if (viewerState != null) {

            List<NucleotideGraph> graphList =  Arrays.asList(graphs.getGraphArray(getSequenceCount()));
            List<CharSequence> seqList = Arrays.asList(sequenceCache.getSequences());
            viewerState.setResidues2(nameProvider.getConsensusText(),
                    seqList, getSequenceCount(), getOffset(), forceRedraw, graphList, editHistory.hasFreeEndGaps());
        }
    }

    public int getOffset() {
        return offset;
    }

    public int getSelectionOffset() {
        // Returns -1 when the consensus row is shown, so selections can start at that row;
        // otherwise 0.
        return nameProvider.isUseConsensus() ? -1 : 0;
    }

    /**
     * Registers the viewer and schedules statistics initialization on the event thread. It also
     * picks the starting zoom: annotatedZoom when any annotation type exists, otherwise
     * defaultZoom. canvasListener applies that zoom later. Clearing initializing is what allows
     * refreshSettings to run.
     */
    public void onOpen() {
        openViewers.add(this);
        nameSource.refresh();
        SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statisticsManager.initialize();
			}
		});
      
        savedScale = settings.defaultZoom;
        
        if (annotationEditor.getAnnotationTypes().size() > 0) {
        	savedScale = settings.annotatedZoom;
        }

        initializing = false;
    }

    public void commitEdit() {
        editHistory.commitPendingEdit();
    }

    public void refreshAll() {
        renderer.resetLayout();
        refreshSettings(false);
    }

    /**
     * Returns quietly during a rebuild, but throws if called before onOpen. Hit regions and layout
     * caches are cleared before the renderer is chosen and the layout refreshed. The mouse handler
     * is refreshed only while the canvas is showing.
     */
    public void refreshSettings(boolean justColors) {
        if (rebuilding) return;

        coordinateMapper.clearHitRegions();
        viewport.clearCache();

        if (initializing)
            throw new IllegalStateException("Should not call settingsChanged() during initialization.");

        settings.refreshSandbox();
        updateRenderer();
        viewerState.refresh();

        if (!justColors)
            nameSource.refresh();

        scrollController.refreshLayout(!justColors);

        if (canvas.isShowing())
            layoutManager.refresh();

        notifyViewChanged();
    }

    /**
     * A circular view takes priority over the slanted setting. Each transform is created on first
     * use and then reused.
     */
    private void updateRenderer() {
        if (settings.isCircularView()) {
            if (defaultRenderer == null) {
                defaultRenderer = new CanvasMetrics();
            }
            renderStrategy = defaultRenderer;
        }
        else {
            if (settings.slantedView) {
                if (stripedRenderer == null) {
                    stripedRenderer = new IsometricTransform();
                }
                renderStrategy = stripedRenderer;
            }
            else {
                if (plainRenderer == null) {
                    plainRenderer = new PlainTransform();
                }
                renderStrategy = plainRenderer;
            }
        }
    }

    private CanvasLayout.ResidueLocation startRange = null;
    private CanvasLayout.ResidueLocation endRange = null;

    private CanvasLayout.ResidueLocation selectedRange = null;

    private void notifyViewChanged() {
    }

    /**
     * Does nothing until canvasListener has marked the viewer initialized. The visible rectangle
     * is shifted by the left gutter and top offset, and the transform's origin is set from it. The
     * centre, start and end are then hit-tested into residue locations.
     */
    public void updateViewport() {
        if (!initialized)
            return;

        prepareEdit();
        Rectangle rc = canvas.getVisibleRect(); // displayed sequence area
        rc.translate(viewport.getLeftGutter(), viewport.getTopOffset());
        renderStrategy.setOrigin((int)rc.getMinX(), (int)rc.getMinY());
        int adjust1 = 0, adjust2 = 0;

        Point middle = renderStrategy.getVisibleCenter(rc);  // gives visible midpoint in plain coords
        Point start, end;
        if (!renderStrategy.isCircular()) {
            start = renderStrategy.toPlain(rc.getLocation());
            end = renderStrategy.toPlain(new Point((int) rc.getMaxX(), (int) rc.getMaxY()));
        } else {
            // In a circular view the visible span comes from the transform. A zero extent or an
            // unbounded side means the full content width. A negative start wraps forward: with
            // content width 1000, s = -50 becomes 950 and its position is later shifted by
            // -offset. An end past the width wraps back and is shifted by +offset.
            int s, e;
            if (renderStrategy.getExtent()!= 0) {
                s = renderStrategy.getVisibleStart(0, 0, rc);
                e = renderStrategy.getVisibleEnd(0, 0, rc);
            } else {
                s = Integer.MIN_VALUE;
                e = Integer.MAX_VALUE;
            }

            if (s == Integer.MIN_VALUE) s = 0;
            if (e == Integer.MAX_VALUE) e = viewport.getContentWidth();
            if (s < 0) {
                s += viewport.getContentWidth();
                adjust1 = -offset;
            }
            if (e > viewport.getContentWidth()) {
                e -= viewport.getContentWidth();
                adjust2 = offset;
            }
            start = new Point(s, 0);
            end = new Point(e, 0);
        }

        selectedRange = coordinateMapper.hitTest(middle, false, true);
        startRange = coordinateMapper.hitTest(start, false, true);
        endRange = coordinateMapper.hitTest(end, false, true);

        startRange.position += adjust1;
        endRange.position += adjust2;

        notifyViewChanged();
        repaintAll();
    }

    public boolean hasSelection() {
        // Becomes true once updateViewport has stored the residue under the visible centre.
        return selectedRange != null;
    }

    public CanvasLayout.ResidueLocation getSelectedRange() {
        return selectedRange;
    }

    /**
     * startRange and endRange are set only by updateViewport.
     */
    int getStartPosition() {
        return startRange.position;
    }

    int getEndPosition() {
        return endRange.position;
    }

    public boolean isContigAlignment() {
        return isContig;
    }

    public void fireStateChanged() {
        panel.stateChanged();
    }

    /**
     * Cheap updates run at once. Statistics, viewer state, actions, colors and controls are
     * recalculated later by documentChangeListener, so a burst of edits triggers them once unless
     * prepareEdit flushes earlier.
     */
    public void onDocumentsChanged() {
        sequenceCache.updateLengths(false);
        nameProvider.invalidate();
        documentChangeListener.schedule();
    }

    /**
     * Statistics are recalculated before the viewer state and colors that use them. The controls
     * field must be assigned by the time this runs.
     */
    private DeferredTask documentChangeListener = new DeferredTask() {
        @Override
        protected void execute() {
            statisticsManager.recalculate();

            updateViewerState(false);

            actionController.updateActionStates();
            colorScheme.recalculateColors();
            controls.complementAndTranslationControls.update();
        }
    };

    /**
     * Flushes any pending deferred recalculation so an edit starts from current state, then
     * restarts the annotation refresh timer and cancels pending viewport updates.
     */
    public void prepareEdit() {
        fireSettingChanged();
        annotationEditor.startRefreshTimer();
        viewport.cancelUpdate();
    }

    public boolean isAlignmentMode() {
        return isAlignmentSet;
    }

    public boolean isPairwiseAlignment() {
        // Counts current rows, so a three-row alignment reduced by deleteRange to two rows counts
        // as pairwise.
        return isAlignmentSet && getSequenceCount() == 2;
    }

    public boolean isAlignment() {
        return isAlignmentSet;
    }

    public SequenceAlignmentDocument getAlignmentDocument2() {
        return alignmentDocument;
    }

    public List<URN> getReferencedDocumentUrns() {
        return urns;
    }

    private void fireSettingChanged() {
        documentChangeListener.flush();
    }

    /**
     * Marks the documents changed before each collaborator updates, and invalidates the layout
     * last.
     */
    public void replaceText(int seqIndex, int start, int length, String text) {
        onDocumentsChanged();

        annotationEditor.onTextReplaced(seqIndex,start,length,text);
        annotationManager.onResiduesChanged(seqIndex, start);
        graphs.onTextReplaced(seqIndex, start, length, text);
        viewport.invalidateLayout();
    }

    public void replaceChar(int index, int seqIndex, char ch) {
        onDocumentsChanged();

        annotationEditor.onCharReplaced(index, seqIndex, ch);
        annotationManager.onResiduesChanged(index, index);
        viewport.invalidateLayout();
    }

    /**
     * The block of rows from..to is shifted by count. The clamping keeps from+count ≥ 0 and
     * to+count ≤ max. For example, with 5 rows, from 1, to 2 and count -3, count becomes -1; from
     * 3, to 4 and count 2 gives 0 and returns.
     */
    public void moveSequences(int from, int to, int count) {
        sequenceCache.pauseBackgroundCalculations();
        if (from < 0 && to < 0)
            return;
        if (from < 0)
            from = 0;
        if (to < 0)
            to = 0;
        int max = getSequenceCount() - 1;
        if (from >= getSequenceCount())
            from = max;
        if (to >= getSequenceCount())
            to = max;
        if (from > to)
            return;

        if (count < -from)
            count = -from;
        if (count > max - to)
            count = max - to;
        if (count == 0)
            return;

        // Every per-row array and collaborator receives the same move so row-indexed state stays
        // aligned. A new per-row structure must be moved here too.
        ArrayUtilities.move(hiddenRows, from, to, count);
        ArrayUtilities.move(indexOrder, from, to, count);
        ArrayUtilities.move(sequenceRows, from, to, count);
        sequenceCache.moveSequences(from, to, count);
        annotationEditor.moveSequences(from, to, count);
        graphs.moveSequences(from, to, count);
        viewerState.moveSequences(from, to, count, getSequenceCount());
        nameSource.moveSequences(from, to, count);
        editHistory.moveSequences(from, to, count);
        annotationManager.moveSequences(from, to, count);
        historyManager.moveSequences(from, to, count);
        viewport.onSequencesMoved();
        updateViewerState(false);
        referenceTracker.moveSequences(from, to, count);

        if (sequenceIndex != null) {
            sequenceIndex.moveSequences(from, to, count);
        }
    }

    public void replaceSequences(int from, int to, final int seqIndex, int count, final SequenceCharSequence[] seqs) {
        onDocumentsChanged();
        annotationEditor.onSequencesReplaced(from, to, seqIndex, count, seqs);
        annotationManager.onResiduesChanged(from, to);
        graphs.onSequencesReplaced(from, to, seqIndex, count);
        viewport.invalidateLayout();
    }

    /** scrolls view to show the center of the selection */
    void scrollTo(CanvasLayout.ResidueLocation target) {
        scrollToRange(target, target);
    }

    /**
     * Works in layout positions, then converts the chosen point to screen coordinates and scrolls
     * so it sits centred. When wrapped content is taller than the view, the first target is
     * centred. Otherwise the midpoint of both targets is used, wrapped back by the content width
     * if it lies past the end. The calculation and scroll run twice, re-reading the visible
     * rectangle each pass.
     */
    public void scrollToRange(CanvasLayout.ResidueLocation target1, CanvasLayout.ResidueLocation target2) { 
        flushPaint();
        canvas.invalidate();
        canvas.scroll.getViewport().getView().invalidate();

        Point2D pos1 = coordinateMapper.positionOf(target1);
        Point2D pos2 = coordinateMapper.positionOf(target2);
        for (int i = 0; i < 2; i++) {
        	Rectangle rc = canvas.getVisibleRect();  // displayed sequence area
        	
            double x,y;
            if (settings.shouldWrap() && viewport.getContentHeight() > rc.getHeight()) {
                x = pos1.getX();
                y = pos1.getY();
            } else { // unwrapped or text fits on a single wrap
                x = (pos1.getX() + pos2.getX()) / 2;
                if (x > viewport.getContentWidth())
                    x -= viewport.getContentWidth();
                y = (pos1.getY() + pos2.getY()) / 2;
            }

            Point2D mid2D = new Point2D.Double(x,y);
            Point mid = new Point((int)mid2D.getX(), (int)mid2D.getY());
            renderStrategy.adjust(mid);
            
            Point2D midT = renderStrategy.toScreen(mid);
            int headerWidth = -viewport.getLeftGutter();
            int headerHeight = -viewport.getTopOffset();
            rc.x = headerWidth + (int)(midT.getX() - rc.width / 2);
            rc.y = headerHeight + (int)(midT.getY() - rc.height / 2);
    		
            // Header offsets are negative, so the computed corner is clamped to stay non-negative.
            if (rc.y < 0) rc.y = 0;
            if (rc.x < 0) rc.x = 0;

            canvas.scrollRectToVisible(rc);
        }
        repaintAll();
        updateViewport();
    }

    public void setStatusText(String status) {
        panel.setStatus(status);
    }

    private long lastEditTime = 0;
    private boolean lastEditBlocked = false;

    /**
     * Returns 0 for a negative start or a wrapped view; otherwise alignmentMap decides. A nonzero
     * answer also needs checkEditable to pass. While a check runs, or within 5 seconds after one
     * was declined, 0 is returned without asking. For example, a decline at t blocks edits at t+3s
     * but asks again at t+6s.
     */
    public int canEditRange(int from, int to, int length) {
        if (from < 0)
        	return 0;
        if (viewport.isWrapped())
            return 0;
        int ret = alignmentMap.checkEditRange(from, to, length);
        if (ret != 0) {
            if (lastEditTime > System.currentTimeMillis() - 5000 || lastEditBlocked) // ensures that only 1 check is running at a time and takes a break upon cancel.
                return 0;
            lastEditBlocked = true;
            if (!editHistory.checkEditable()) {
                lastEditBlocked = false;
                lastEditTime = System.currentTimeMillis();
                return 0;
            }
            lastEditBlocked = false;
        }
        return ret;
    }

    /**
     * Rows start..end are shifted past the remaining rows and then dropped by reducing the count.
     * Trace: 6 rows, delete 1..2 gives count = 6-1-2 = 3, so the block moves to rows 4..5 and the
     * count becomes 4. The arrays keep their length; resetOrder would restore the old count unless
     * compactDocuments runs first.
     */
    public void deleteRange(int start, int end) {
        int oldCount = getSequenceCount();
        int count = oldCount-1-end;
        assert count >= 0;
        moveSequences(start, end, count);
        sequenceCount = oldCount - (end - start + 1);

        // A reference index that now falls beyond the count is cleared.
        if (referenceTracker.getReferenceIndex() >= sequenceCount)
            referenceTracker.setReferenceIndex(-1, false);

        RegionPairList sel = historyManager.copySelection();
        sel.adjustTo(this);
        historyManager.setSelection(sel, false, false);
        nameSource.refresh();
        onDocumentsChanged();

        if (sequenceIndex != null) {
            sequenceIndex.truncate(sequenceCount);
        }
    }

    public void repaintAll() {
        repaint(true, true);
    }

    public void repaintWithoutUpdate() {
        repaint(false, false);
    }

    public void repaintCanvas() {
        repaint(true, false);
    }

    /**
     * canvasChanged drops the rendered buffer and invalidate also marks the renderer dirty. Every
     * canvas component is repainted in all cases.
     */
    private void repaint(boolean canvasChanged, boolean invalidate) {
        if (canvasChanged) {
            renderer.invalidateBuffer();
            if (invalidate)
                renderer.markDirty(true);
        }
        final List<JComponent> comps = panel.getCanvasComponents();
        for (JComponent jComponent : comps) {
            jComponent.repaint();
        }
    }

    public void flushPaint() {
    }

    public void saveAndRefresh() {
        // Saves only the first source document, then reloads the alignment's referenced documents
        // from it.
        sourceDocuments[0].saveDocument();
        updateReferencedDocuments();
        repaintAll();
    }

    public void updateColorMaps() {
        Map bg = colorScheme.getBackgroundMap();
        Map fg = colorScheme.getForegroundMap();
        // With colors switched off, empty maps are pushed so residues are drawn without scheme
        // colors.
        if (!settings.showColors) {
            bg = Collections.emptyMap();
            fg = Collections.emptyMap();
        }
        viewerState.setColorSchemes(bg, fg);
    }

    public void close() {
        openViewers.remove(this);
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public void reloadSequences() {
        nameSource.setDocuments(sequenceDocuments);
        refreshAll();
    }

    public boolean isCodonVisible(int sequence) {
        // Multi-document views never show codons. A negative row is treated as row 0, and a
        // circular view always shows codons.
        if(!isSingleDocument) {
            return false;
        }
        if (sequence < 0) sequence = 0;
        if (settings.isCircularView())
            return true;
        return forceCodons || editHistory.isCircular2(sequence);
    }

    public boolean forceCodons = false;

    public boolean isCircular(int sequence) {
        if(sequence < 0) sequence = 0;
        return editHistory.isCircular2(sequence);
    }

    /**
     * @param sequence sequence number in list
     * @param offset offset of residue considered in coordinates on the centering line.
     * @param start starting residue considered (within-line offset).
     * @return start position relative to the annotation start on the its line.
     */
    public int mapColumn(int sequence, int offset, int start) {
        // When codons are visible and the sequence is non-empty, both positions are wrapped into
        // the sequence length. For example, length 100 and offset 250 give 50.
        if (isCodonVisible(sequence)) {
            int sqlen = sequenceCache.getSequenceLength(sequence);
            if (sqlen > 0) {
                offset = offset % sqlen;
                assert !isAlignmentMode();
                start = start % sqlen;
            }
        }
        return annotationEditor.mapColumn(sequence, offset, start);
    }

    /**
     * Returns the first document reported as added, or null when none was.
     */
    public static AnnotatedPluginDocument addGeneratedDocuments(AnnotatedPluginDocument seq, boolean autoAddNew) {
        List<AnnotatedPluginDocument> docsToAdd = new ArrayList<AnnotatedPluginDocument>();
        docsToAdd.add(seq);
        List<AnnotatedPluginDocument> success = DocumentUtilities.addAndReturnGeneratedDocuments(docsToAdd, autoAddNew, new ArrayList<>());
        if (success.size() < 1) return null;
        return success.get(0);
    }

    public void setHidden(int row, boolean hidden) {
        this.hiddenRows[row] = hidden;
    }

    public boolean isHidden(int row) {
        // Negative rows, such as the consensus row, always count as hidden.
        return row < 0 ||  hiddenRows[row];
    }

    public static Preferences getPreferences(URN urn) {
        // Each document gets its own node, keyed by its URN string, under this package's user
        // preferences.
        return Preferences.userNodeForPackage(SequenceViewer2.class).node("perDocumentProperties").node(urn.toString());
    }

    public void requestCanvasFocus() {
        canvas.requestFocusInWindow();
    }

    private List<Color> highlightColors =  new ArrayList<Color>();
    public void addHighlightColor(Color color) {
        highlightColors.add(color);
    }

    public List<Color> getHighlightColors() {
        return highlightColors;
    }

    public void requestCanvasFocusAgain() {
        canvas.requestFocusInWindow();
    }

    public boolean isSequenceListSelected() {
        return sourceDocuments.length == 1 && SequenceListDocument.class.isAssignableFrom(sourceDocuments[0].getDocumentClass());
    }

    public boolean isEditableSequenceListSelected() {
        return sourceDocuments.length == 1 && EditableSequenceListDocument.class.isAssignableFrom(sourceDocuments[0].getDocumentClass());
    }

    public boolean isAlignmentList() {
        return alignmentList != null;
    }

    public List<SequenceAlignmentDocument> getAlignmentDocuments() {
        return alignmentList;
    }

    public SequenceAlignmentDocument getCurrentAlignmentDocument() {
        // For alignment lists this returns the selected alignment. Single alignments unwrap a
        // combined document, and sequence sets throw.
        if(alignmentList != null) {
            return alignmentList.get(currentAlignmentIndex);
        }
        else if(isAlignmentSet) {
            PluginDocument doc = sourceDocuments[0].getDocumentOrNull();
            if(doc instanceof CombinedAlignmentAndSequenceDocument) {
                return ((CombinedAlignmentAndSequenceDocument) doc).getAlignmentDocument();
            }
            else {
                return (SequenceAlignmentDocument)doc;
            }
        }
        else {
            throw new IllegalStateException("Should not call getCurrentAlignmentDocument on a sequence set");
        }

    }

    public int getCurrentAlignmentIndex() {
        if(alignmentList != null) {
            return currentAlignmentIndex;
        }
        else {
            throw new IllegalStateException("Should not call getCurrentAlignmentDocument on a non alignment list document");
        }
    }

    private int currentAlignmentIndex = 0;

    private List<SequenceAlignmentDocument> alignmentList;

    /**
     * With unsaved changes the user chooses Yes, No or Cancel. Cancel or closing the dialog
     * returns false and keeps the current alignment, and Yes saves first. The new index is stored
     * in settings, which setDocuments reads when reparsing.
     */
    public boolean selectAlignment(int i) {
        if(editHistory.hasUnsavedChanges()) {
            int result = JOptionPane.showConfirmDialog(
                    canvas.getRootPane().getParent(),
                    "Before you can change the selected alignment you must save changes to this one." +
                    " Do you want to save the changes?",
                    "Save changes?",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (result == JOptionPane.CANCEL_OPTION ||  result == JOptionPane.CLOSED_OPTION) {
                return false;
            }
            if(result == JOptionPane.YES_OPTION) {
                editHistory.saveChanges();
            }
        }

        sequenceCache.pauseBackgroundCalculations();
        currentAlignmentIndex = i;

        settings.alignmentIndex = i;
        settings.savePreferences();
        if (panel.controls != null) {
            panel.controls.updateAlignmentComboBox();
        }
        reparseOriginalDocuments();
        return true;
    }

    /**
     * Reloads the same source documents through setDocuments, so the alignment index now stored in
     * settings is used. The selection is then adjusted to the rebuilt rows before annotations and
     * the layout refresh.
     */
    public void reparseOriginalDocuments() {
        if(editHistory.hasPendingChanges()) {
            throw new IllegalStateException("Shouldn't reparseOriginalDocuments when there are unsaved changes");
        }

        setDocuments(sourceDocuments);
        RegionPairList sel = historyManager.copySelection();
        sel.adjustTo(this);
        historyManager.setSelection(sel, false, false);
        annotationEditor.fireChanges();
        refreshAll();
    }

    /**
     * Replaces the per-row index array wholesale; it must hold one entry per row.
     */
    public void setIndexMap(int[] sequenceRows) {
        this.sequenceRows = sequenceRows;
    }
}
