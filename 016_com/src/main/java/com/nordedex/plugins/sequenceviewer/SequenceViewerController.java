/*
 * Turns one or more annotated documents (single sequences, sequence lists, an alignment or a list
 * of alignments) into the row data a sequence canvas draws, and routes edits, reordering,
 * scrolling and repainting back through that data. parseDocuments flattens the inputs into one row
 * list and records each row's source document and its index inside that source. setSequences and
 * reloadDocuments then hand the list to the store, name, annotation, metadata, graph and color
 * helpers. Rows are read through an optional displayOrder permutation, which reorder and move
 * calls update together with the per-row helpers, and commitSequenceCount later writes that order
 * into the lists. initialize must run before settingsChanged, and the canvas listener finishes
 * start-up once the canvas has a width.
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
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.actions.GoToResidueOptionsOwner;
import com.nordedex.plugins.sequenceviewer.actions.SortMenu;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationEditor;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationNavigator;
import com.nordedex.plugins.sequenceviewer.annotations.SparseList;
import com.nordedex.plugins.sequenceviewer.annotations.RealTimeAnnotationManager;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeConfidence;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeDNABackgroundScheme1;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeManager;
import com.nordedex.plugins.sequenceviewer.controls.SequenceDescriptor;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerQueryCentricControls;
import com.nordedex.plugins.sequenceviewer.editing.CircularityFlags;
import com.nordedex.plugins.sequenceviewer.editing.SequenceEditingController;
import com.nordedex.plugins.sequenceviewer.rendering.CircularLayoutPainter;
import com.nordedex.plugins.sequenceviewer.rendering.OverlayRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.PrintingRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.RegionPainter;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.RendererHelper;
import com.nordedex.plugins.sequenceviewer.rendering.RulerLayoutPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.StandardLayoutPainter;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.UndoManager;
import com.nordedex.plugins.sequenceviewer.translation.FrameTranslator;
import com.nordedex.utilities.ArrayListInteger;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.DocumentPreferenceFlusher;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;

import unnamed.StatisticsCalculator;
import unnamed.DispatchThreadTask;

/*
 * This class is responsible for taking a sequence or alignment document and configuring a SequenceCanvas to display it.
 * It holds a "Model" aspect: containing the data as state and containing methods to mutate the state like "reorderSequences" and a controller aspect which
 * mutates the "UI". For example "scrollTo(Location location)" that scrolls the SequenceCanvas.
 */
public final class SequenceViewerController {


    public final boolean verbose = false;

    /**
     * Runs start-up only once, on the first invalidation after the canvas has a non-zero viewport
     * width. The zoom and location held in savedZoom and savedLocation are applied only at that
     * point, so a zoom set earlier has no effect until the canvas is laid out. initialized is set
     * before updateVisibleLocations because that method returns early while the flag is false.
     * Clearing edit state and publishing the selection are deferred so they run after this
     * invalidation has finished.
     */
    private SequenceCanvas.InvalidationHandler canvasListener = new SequenceCanvas.InvalidationHandler() {
        public void onInvalidated() {
            if (canvas.getViewPortWidth() > 0) {
                if(!initialized) {
                    scrollController.setZoomLevelAt(savedZoom, savedLocation);
                    initialized = true;
                    updateVisibleLocations();
                    notifyStateChanged();
                    Utils.invokeLaterReal(new Runnable() {
                        public void run() {
                            resetEditing();
                            repaintScheduler.publishSelection();
                        }
                    });
                }
            }
        }
    };

    /**
     * Static registry shared by every controller: initialize adds this controller and dispose
     * removes it, so it holds only controllers that are initialized and not yet disposed.
     */
    public final static List<SequenceViewerController> instances = new ArrayList<SequenceViewerController>();
    /**
     * Sized from the number of input documents given to the constructor, not from the number of
     * rows.
     */
    public final DocumentEditCache indexMap;
    public final ViewerPreferences stats = new ViewerPreferences();
    public final ConsensusSequence consensus = new ConsensusSequence(this);
    public final SequenceStore sequenceStore = new SequenceStore(this);
    public final FrameTranslator translationCache = new FrameTranslator(this);
    public RealTimeAnnotationManager annotationModel;
    public SequenceNames sequenceNames;
    public final SequenceFinder editor = new SequenceFinder(this);
    public final SelectionController selectionModel = new SelectionController(this);
    public final SelectionRepainter layoutManager = new SelectionRepainter(this);
    public final ComponentUtilOrderingHelper orderingHelper;
    public final GoToResidueOptionsOwner updater = new GoToResidueOptionsOwner(this, selectionModel);
    final PrintingRenderer renderHelper = new PrintingRenderer(this);
    /**
     * Field initializers run in declaration order, so canvasListener must stay declared above this
     * line; moved below it, the canvas would be constructed with a null listener.
     */
    public final SequenceCanvas canvas = new SequenceCanvas(canvasListener);
    public final AnnotationManager annotationManager = new AnnotationManager(this);

    /**
     * viewportModel, coordinateMapper, sequencePainter and scrollController are built from one
     * another in this order, so each must be declared after the helpers it is given.
     */
    public final SequenceLayout viewportModel = new SequenceLayout(this);
    public final CanvasLayout coordinateMapper = new CanvasLayout(this, annotationManager, viewportModel);
    public final SequenceViewerRenderer sequencePainter = new SequenceViewerRenderer(this, coordinateMapper, viewportModel);
    /**
     * Same object as sequencePainter; the constructor installs it as the painter of both the
     * canvas and renderHelper.
     */
    final RegionPainter painter = sequencePainter;
    public final ZoomController scrollController = new ZoomController(this, selectionModel, viewportModel);
    public final SequenceEditingController editingModel = new SequenceEditingController(this, selectionModel);
    public final AnnotationEditor annotationEditor = new AnnotationEditor(this);
    public final StatisticsCalculator statisticsCalculator = new StatisticsCalculator(this);
    public final UndoManager repaintScheduler = new UndoManager(this);
    public final RendererHelper rendererHelper = new RendererHelper(this);
    public final AnnotationNavigator annotationLayout = new AnnotationNavigator(this);
    public final SequenceViewerPropertyRetriever propertyRetriever = new SequenceViewerPropertyRetriever(this);

    
    public SequenceMapper sequenceMapper;
    public SequenceGraphCollection viewModel;

    public ColorSchemeManager colorScheme;
    public ColorSchemeManager secondaryColorScheme;

    public SequenceViewerPanel panel;
    public SequenceCanvasMouseController viewRefresher;
    ComponentUtil editHandler;

    public EditableGraphManager sequenceMetadata;

    public CanvasPainter layoutRenderer;
    final IncomingMessageRouter mouseHandler = new IncomingMessageRouter(this);
    public SequenceGapIndex contigOrdering;
    public final TooltipOptions keyHandler = new TooltipOptions(this);
    public final EasterEggMenu dragHandler = new EasterEggMenu(this);
    /**
     * Starts with no reference sequence, so nothing is filtered; setSequences replaces it with a
     * filter built from the reference row when hide gaps is on.
     */
    public SequenceGapMapper gapFilter = new SequenceGapMapper(null);
    public final ContigReference contigReference = new ContigReference(this);
    public final SortMenu actions;
    public PairedReadManager pairedReads;
    public final OverlayRenderer overlayRenderer = new OverlayRenderer(this);
    public CircularityFlags visibilityModel;
    /**
     * Only read in this class: updateVisibleLocations uses it to shift residue numbers when the
     * visible range of a circular layout wraps past the origin, and updateViewModel passes it on
     * through getGapOffset.
     */
    public int gapOffset;
    public boolean initialized = false;
    /**
     * False while sequenceList is a list this controller received and must not change, such as the
     * alignment's immutable sequence list; ensureListWritable copies it before the first write and
     * sets this flag.
     */
    private boolean ownsDocumentList;
    private List<SequenceDocument> sequenceList;
    /**
     * Non-null only while the hide-gaps filter is applied; holds the unfiltered rows indexed by
     * source row, while sequenceList holds the filtered copies.
     */
    private SequenceDocument[] originalSequences;
    private boolean alignmentMode;
    /*
     * NB: sourceDocuments is null when a single document is displayed, otherwise it holds the source document of every row
     */
    private AnnotatedPluginDocument[] sourceDocuments;
    /**
     * Set when exactly one document is passed; it is then returned as the source of every row and
     * sourceDocuments stays null.
     */
    private AnnotatedPluginDocument singleDocument;
    /**
     * For each row, the index of that sequence inside its source document (0 for a plain
     * sequence); null unless at least one input is a sequence list. It is indexed by display row
     * because reorder and move calls permute it along with the rows.
     */
    private int[] sourceIndices;
    /**
     * The documents as passed to parseDocuments; in alignment mode documents[0] is the one the
     * alignment is read from and saved to.
     */
    private AnnotatedPluginDocument[] documents;
    /**
     * Parallel to documentSnapshot: the revision each snapshot document had when snapshotDocuments
     * ran, compared later by isRevisionCurrent.
     */
    private int[] revisionNumbers;
    private AnnotatedPluginDocument[] documentSnapshot;
    private List<URN> urns;
    /**
     * Maps a display row to a row of sequenceList; null means the identity. It is created lazily
     * with originalCount entries and cleared by resetSequenceCount and commitSequenceCount.
     */
    private int[] displayOrder;
    /**
     * Null means every row is flagged; allocated by setSequenceFlag the first time a row is
     * cleared, with one entry per row at that moment.
     */
    private boolean[] visibilityFlags;
    /**
     * Row count as of the last parse or commit; sequenceCount can drop below it after
     * removeSequences until commitSequenceCount copies it back.
     */
    private int originalCount;
    /**
     * Holds the per-row referenced documents only when two or more rows reference a document; with
     * exactly one, referenceDocument and referenceIndex hold it instead and this stays null.
     */
    private List<AnnotatedPluginDocument> extraDocuments;
    private int referenceIndex = -1;
    private AnnotatedPluginDocument referenceDocument = null;
    private SequenceAlignmentDocument alignmentDocument;
    private boolean disposed;
    private boolean singleSequence;
    private boolean contig;
    public DocumentPreferenceFlusher documentPreferences;
    public SequenceViewerControls controls;
    public SequenceViewerQueryCentricControls queryControls;

    /**
     * True until initialize has run; settingsChanged throws while it is set, and
     * initContigOrdering uses it to allow its first call.
     */
    private boolean initializing = true;
    public final SequenceViewer viewer;
    public final SequenceViewerType viewerType;
    private boolean controlsCreated = false;
    public boolean aminoAcid;

    /**
     * Zoom and location applied by canvasListener at the first layout; initialize overwrites
     * savedZoom, so setViewPosition only takes effect for the zoom when called after initialize.
     */
    double savedZoom = 0;
    CanvasLayout.Location savedLocation = new CanvasLayout.Location(-1, 0);
    private int sequenceCount;
    private int currentAlignmentIndex = 0;
    private List<SequenceAlignmentDocument> alignments;
    /**
     * Set by the first initContigOrdering call on a contig; later calls are expected only after
     * initialization, which the assertion there checks.
     */
    private boolean contigOrderingInitialized;
    /**
     * Set for the whole of reloadDocuments: a nested call throws, and settingsChanged returns
     * without doing anything while it is set.
     */
    private boolean reparsing = false;
    private CanvasPainter circularLayout;
    private CanvasPainter standardLayout;
    private CanvasPainter rulerLayout;
    private CanvasLayout.Location startLocation = null;
    private CanvasLayout.Location endLocation = null;
    private CanvasLayout.Location centerLocation = null;
    /**
     * Deferred display update: refreshSequences schedules it, and prepareRepaint flushes it so
     * pending model updates are applied before the canvas paints.
     */
    private DispatchThreadTask repaintTask = new DispatchThreadTask() {
        @Override
        protected void execute() {
            updateDisplay(false);
        }
    };
    /**
     * Together with computingScore, throttles score recalculation in getTranslationFrameScore:
     * after a failed attempt no new attempt starts for five seconds, and none starts while one is
     * running.
     */
    private long lastFailureTime = 0L;
    private boolean computingScore = false;
    /**
     * Coalesces repaint requests: once set, later calls to repaintCanvasAndScroll skip calling
     * repaint on the components until clearRepaintPending resets it.
     */
    private boolean repaintPending = false;

    /**
     * When true, hasWrapAround reports wrap-around for a single-sequence viewer regardless of the
     * per-row circular flags.
     */
    public boolean circularDocument = false;

    /**
     * @param displayIndex the index in the current 'window' of sequences that are displayed
     * @return index into the sequenceList, taking into account any gap filters and reordering where needed
     */
    public int toDisplayIndex(int displayIndex) {
        // Two mappings are applied in turn: displayOrder first, then the sequence mapper when one
        // exists. Example: with displayOrder {2,0,1}, display row 0 becomes row 2, which is then
        // passed to sequenceMapper.mapIndex.
        int mappedIndex = toSourceIndex(displayIndex);
        if(sequenceMapper != null) {
            mappedIndex = sequenceMapper.mapIndex(mappedIndex);
        }
        return mappedIndex;
    }

    /**
     * Identity while no reordering is pending; e.g. with displayOrder null, row 3 maps to 3.
     */
    private int toSourceIndex(int displayIndex) {
        return displayOrder != null ? displayOrder[displayIndex] : displayIndex;
    }

    /**
     * @param sequenceIndex the index in the current 'window' of sequences that are displayed
     * @return the index of the sequence within its source document, or 0 if this is not tracked
     */
    public int getSequenceGroup(int sequenceIndex) {
        // Read directly by display row because sourceIndices is permuted with the rows. Example: a
        // three-sequence list followed by a plain sequence gives {0, 1, 2, 0}.
        if(sourceIndices == null) return 0;
        else return sourceIndices[sequenceIndex];
    }

    public int[] getDisplayOrder() {
        return displayOrder;
    }

    public int getOriginalCount() {
        return originalCount;
    }

    public int getDocumentCount() {
        // Counts input documents, not rows: one alignment of fifty rows gives 1.
        return documents.length;
    }

    public AnnotatedPluginDocument getDocument(int index) {
        return this.documents[index];
    }

    public AnnotatedPluginDocument[] getDocuments() {
        return documents;
    }

    public SequenceType getSequenceType() {
        // Decided by the viewer type, not by inspecting residues.
        return aminoAcid() ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return aminoAcid() ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    /**
     * Returns the source document of the specified sequence.
     *
     * @param sequenceIndex - the sequence we want the document for
     * @param useSource     if true the index is used as given, otherwise it is first mapped through the display order.
     * @return document - the document associated with the given sequence
     */
    public AnnotatedPluginDocument getDocumentAt(int sequenceIndex, boolean useSource) {
        // A single input document is the source of every row. Outside alignment mode the index is
        // passed through displayOrder unless useSource says it is already a source index; in
        // alignment mode it is used as given.
        if(singleDocument != null) return singleDocument;
        if(!alignmentMode && !useSource) {
            sequenceIndex = toSourceIndex(sequenceIndex);
        }
        return sourceDocuments[sequenceIndex];
    }

    /**
     * Alignment rows and members of sequence lists have no document of their own, so each gets a
     * new document built from the row's current state; any other row is handled by
     * getDocumentForEditing.
     */
    public AnnotatedPluginDocument getDocumentForExport(int sequenceIndex) {
        if(alignmentMode) {
            return DocumentUtilities.createAnnotatedPluginDocument(getSequence(sequenceIndex));
        }

        if(isSequenceList(sequenceIndex)) {
            return DocumentUtilities.createAnnotatedPluginDocument(getSequence(sequenceIndex));
        }

        return getDocumentForEditing(sequenceIndex);
    }

    /**
     * Looks at the source document of the row after mapping through displayOrder; always false for
     * alignments, whose rows are never treated as list members.
     */
    public boolean isSequenceList(int sequenceIndex) {
        if(isAlignment()) return false;
        sequenceIndex = toSourceIndex(sequenceIndex);
        return SequenceListDocument.class.isAssignableFrom((singleDocument != null ? singleDocument : sourceDocuments[sequenceIndex]).getDocumentClass());
    }

    /**
     * If and only if the viewer does not have any unsaved changes then this returns the actual document so that it
     * can be edited or saved.
     *
     * @param sequenceIndex The sequence the document is required for
     * @return See above description
     */
    public AnnotatedPluginDocument getDocumentForEditing(int sequenceIndex) {
        // In alignment mode the whole alignment is returned: the stored document when nothing is
        // unsaved, otherwise one rebuilt from the current rows. Otherwise an unedited row returns
        // its source document, and an edited row returns a copy carrying the edits.
        if(alignmentMode) {
            if(!editingModel.hasUnsavedChanges()) {
                return documents[0];
            } else {
                return createAlignmentDocument();
            }
        }
        if(!editingModel.hasEditsAt(sequenceIndex)) {
            if(singleDocument != null) {
                return singleDocument;
            } else {
                return sourceDocuments[toSourceIndex(sequenceIndex)];
            }
        } else {
            // Index -1 is the consensus row, which has no source document, so it is wrapped from
            // getSequence, which builds it from the current consensus.
            if(sequenceIndex == -1 || isAlignmentMode()) {
                SequenceDocument doc = getSequence(sequenceIndex);
                if(doc == null) return null;
                return DocumentUtilities.createAnnotatedPluginDocument(doc);
            } else {
                AnnotatedPluginDocument doc = singleDocument != null ? singleDocument : sourceDocuments[toSourceIndex(sequenceIndex)];
                // A plain sequence document is duplicated and this row's unsaved edits are applied
                // to the copy rather than to the source; null comes back if duplication fails.
                if(SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    AnnotatedPluginDocument newDoc = DocumentUtilities.duplicateDocument(doc, false);
                    if(newDoc == null) return null;
                    editingModel.applyUnsavedChanges(newDoc, sequenceIndex);
                    return newDoc;
                } else {
                    // The source is a sequence list, so only this row is rebuilt from its current
                    // state and wrapped on its own.
                    SequenceDocument doc2 = getSequence(sequenceIndex);
                    if(doc2 == null) return null;
                    return DocumentUtilities.createAnnotatedPluginDocument(doc2);
                }
            }
        }
    }

    /**
     * Throws outside alignment mode and returns null if any row cannot be built. The new alignment
     * keeps the current contig reference row and contig flag so it matches what is shown.
     */
    public AnnotatedPluginDocument createAlignmentDocument() {
        if(!isAlignmentMode()) throw new UnsupportedOperationException("Must be an alignment document");
        List<SequenceDocument> seqs = new ArrayList<SequenceDocument>();
        for(int i = 0; i < getSequenceCount(); i++) {
            SequenceDocument doc = getSequence(i);
            if(doc == null) return null;
            seqs.add(doc);
        }
        DefaultAlignmentDocument doc = new DefaultAlignmentDocument(seqs.toArray(new SequenceDocument[seqs.size()]), null, null, "x");
        doc.setContigReferenceSequenceIndex(contigReference.getReferenceIndex());
        doc.setContig(isContig());
        return DocumentUtilities.createAnnotatedPluginDocument(doc);
    }
    /**
     * @param sequenceIndex - the index of the sequence for which we want the document
     * @return - the Geneious SequenceDocument containing the current state of the
     *         sequence to be displayed in the viewer window display
     */
    public SequenceDocument getSequence(int sequenceIndex) {
        // Index -1 builds the consensus from the consensus string, the consensus annotations and
        // its graph, stamped with the current time. Other rows return the stored document when
        // unedited and otherwise a document rebuilt or duplicated with the edits applied.
        if(sequenceIndex == -1) {
            return SequenceCreation.createSequence(aminoAcid(), "Consensus", consensus.toConsensusString(), annotationManager.getAnnotations(-1, true), new Date(), consensus.getNucleotideGraph());
        }
        int sourceIndex = toSourceIndex(sequenceIndex);
        if(isSequenceList(sequenceIndex) && !PrivateApiUtilities.isSequenceDocumentThatCanBeWrappedInsideAnAnnotatedPluginDocument(sequenceList.get(sourceIndex))) {
            // sequences that cannot be wrapped in a document are rebuilt from the current state
            return createSequenceDocument(sequenceIndex);
        } else if(!editingModel.hasEditsAt(sequenceIndex)) {
            // No edits, so the stored object itself is returned and callers share it with the
            // viewer.
            return sequenceList.get(sourceIndex);
        } else {
            if(isSequenceList(sequenceIndex)) {
                return createSequenceDocument(sequenceIndex);
            } else {
                // Outside alignment mode the row's source document is duplicated and edited so
                // fields of the source carry over; alignment rows are rebuilt from their current
                // residues instead.
                if(!isAlignmentMode()) {
                    AnnotatedPluginDocument doc = DocumentUtilities.duplicateDocument(singleDocument != null ? singleDocument : sourceDocuments[sourceIndex], false);
                    if(doc == null) return null;
                    editingModel.applyUnsavedChanges(doc, sequenceIndex);
                    return (SequenceDocument)doc.getDocumentOrNull();
                } else {
                    return createSequenceDocument(sequenceIndex);
                }
            }
        }
    }

    /**
     * @param i - the index of the sequence for which we want the document
     * @return - the Geneious SequenceDocument generated from the current state of the
     *         sequence displayed
     */
    public DefaultSequenceDocument createSequenceDocument(int i) {
        // Builds a new document from what the viewer currently holds for row i: residues from the
        // sequence store, the displayed name, the row's annotations and its metadata, with the
        // circular flag taken from the per-row circularity flags.
        List annotations = annotationManager.getAnnotations(i, false);
        CharSequence residues = sequenceStore.getCharSequence(i);

        String name = sequenceNames.getName(i);
        DefaultSequenceDocument doc = SequenceCreation.createSequence(
                aminoAcid(),
                name,
                residues,
                annotations,
                new Date(),
                sequenceMetadata.getSequenceMetadata(i)
        );
        doc.setCircular(isCircularAt(i));
        return doc;
    }
    
    /**
     * @param i index of sequence
     * @return the SequenceDocument used to generate the sequence display
     */
    public SequenceDocument getOriginalSequence(int i) {
        // Maps through displayOrder only; when hide gaps is on this is the filtered copy, not the
        // unfiltered row.
        return sequenceList.get(toSourceIndex(i));
    }

    /**
     * Returns the sequence document for given index as it was before the hide gaps filter was applied
     *
     * @param i Index of sequence
     * @return the unfiltered sequence, or the displayed sequence if no filter is applied
     */
    public SequenceDocument getDisplaySequence(int i) {
        // originalSequences is indexed by source row like sequenceList, so the same displayOrder
        // mapping applies to both.
        if(originalSequences == null) {
            return getOriginalSequence(i);
        } else {
            return originalSequences[toSourceIndex(i)];
        }
    }

    /**
     * @param i        index of sequence
     * @param sequence the SequenceDocument we want to replace the one at index i
     */
    public void setSequence(int i, SequenceDocument sequence) {
        // Copies the list first if it is not owned, so a shared or immutable list is never written
        // to.
        ensureListWritable();
        sequenceList.set(toSourceIndex(i), sequence);
    }

    /**
     * Copy-on-write: e.g. the alignment's immutable row list is copied into a new ArrayList on the
     * first write, and later writes go to that copy.
     */
    private void ensureListWritable() {
        if(!ownsDocumentList) {
            sequenceList = new ArrayList<SequenceDocument>(sequenceList);
            ownsDocumentList = true;
        }
    }

    /**
     * @param i index of sequence
     * @return list of DocumentFields describing attributes of the sequence
     */
    public List<DocumentField> getDisplayableFields2(int i) {
        // Fields come from the row's own annotated document when it has one; rows from lists or
        // without a document fall back to the fields of the sequence itself.
        AnnotatedPluginDocument annotatedPluginDocument = findDocument(i);
        if(annotatedPluginDocument != null) {
            return annotatedPluginDocument.getExtendedDisplayableFields();
        }
        SequenceDocument sequenceDocument = sequenceList.get(toSourceIndex(i));
        return sequenceDocument.getDisplayableFields();
    }

    /**
     * Reads from the annotated document when the row has its own, otherwise from the sequence. A
     * missing description falls back to the sequence's description, while any other missing field
     * returns null.
     */
    public Object getFieldValue(int i, String fieldCode) {
        SequenceDocument sequenceDocument = sequenceList.get(toSourceIndex(i));
        AnnotatedPluginDocument annotatedPluginDocument = findDocument(i);
        Object value;
        if(annotatedPluginDocument != null) {
            value = annotatedPluginDocument.getFieldValue(fieldCode);
        } else {
            value = sequenceDocument.getFieldValue(fieldCode);
        }

        if(value == null) {
            if(DocumentField.DESCRIPTION_FIELD.getCode().equals(fieldCode)) {
                return sequenceDocument.getDescription();
            }
            return null;
        }
        return value;
    }

    /**
     * Returns the annotated document whose fields describe exactly this row, or null. Later
     * members of a list return null at once, and any document that is itself a sequence list is
     * rejected, so list rows never use list-level fields; alignment rows use their referenced
     * document.
     */
    private AnnotatedPluginDocument findDocument(int i) {
        AnnotatedPluginDocument doc;
        if(alignmentMode) {
            doc = getReferencedDocument(i);
        } else {
            if(getSequenceGroup(i) > 0) return null;
            doc = getDocumentAt(i, false);
        }
        if(doc != null && SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            return null;
        }
        return doc;
    }

    public List<SequenceAlignmentDocument> getAlignmentList() {
        return alignments;
    }

    /**
     * Returns the current alignment document being edited.
     *
     * @return - either the alignment document parsed in the constructor,
     *         or the selected alignment in the alignmentList
     */
    public SequenceAlignmentDocument getCurrentAlignment() {
        // A list of alignments takes priority; otherwise a single alignment is read from
        // documents[0], unwrapping a combined alignment-and-sequence document first. Calling this
        // for a plain sequence set throws.
        if(alignments != null) {
            return alignments.get(currentAlignmentIndex);
        } else if(alignmentMode) {
            PluginDocument doc = documents[0].getDocumentOrNull();
            if(doc instanceof CombinedAlignmentAndSequenceDocument) {
                return ((CombinedAlignmentAndSequenceDocument)doc).getAlignmentDocument();
            } else {
                return (SequenceAlignmentDocument)doc;
            }
        } else {
            throw new IllegalStateException("Should not call getCurrentAlignmentDocument on a sequence set");
        }
    }

    /**
     * Valid only when the input is a list of alignments; otherwise it throws.
     */
    public int getCurrentAlignmentIndex() {
        if(alignments != null) {
            return currentAlignmentIndex;
        } else {
            throw new IllegalStateException("Should not call getCurrentAlignmentDocument on a non alignment list document");
        }
    }

    public boolean isAlignmentList() {
        return alignments != null;
    }

    /**
     * Changes the current alignment being edited.
     *
     * @param newIndex index of the new alignment to be edited
     * @return true if the alignment was changed, false if the user cancelled
     */
    public boolean selectAlignment(int newIndex) {
        // With unsaved changes the user is asked first: Cancel or closing the dialog keeps the
        // current alignment and returns false, Yes saves before switching, No continues without
        // saving.
        if(editingModel.hasUnsavedChanges()) {
            int userResponse = JOptionPane.showConfirmDialog(canvas.getRootPane().getParent(),
                    "Before you can change the selected alignment you must save changes to this one. Do you want to save the changes?",
                    "Save changes?",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if(userResponse == JOptionPane.CANCEL_OPTION || userResponse == JOptionPane.CLOSED_OPTION) {
                return false;
            } else if(userResponse == JOptionPane.YES_OPTION){
                editingModel.saveChanges();
            }
        }

        // Cached rows of the old alignment are dropped before the index changes. parseDocuments
        // reads the index back from controls.alignmentList when controls exist, so the combo box
        // is updated before reparsing.
        sequenceStore.invalidate();
        currentAlignmentIndex = newIndex;
        if(controls.alignmentList != null) {
            controls.alignmentList.updateAlignmentComboBox();
        }

        reparseOriginalDocuments();
        return true;
    }

    /**
     * Throws when residue or annotation changes are pending, because parsing replaces all rows
     * from the stored documents. The selection is copied, made valid for the new rows and restored
     * before annotations, rows and view are refreshed.
     */
    public void reparseOriginalDocuments() {
        if(editingModel.hasResidueOrAnnotationChanges()) {
            throw new IllegalStateException("Shouldn't reparseOriginalDocuments when there are unsaved changes");
        }

        parseDocuments(documents);
        SequenceViewerSelectionState curSelection = selectionModel.copySelectionState();
        curSelection.ensureValid(this);
        selectionModel.setSelectionState(curSelection, false, false);

        annotationManager.refreshAnnotations();
        refreshSequences();
        refreshView();
    }

    /**
     * (in case of mapped sequence) - this may be larger than the array of
     * actual sequences
     *
     * @return number of sequences to be displayed
     */
    public int getSequenceCount() {
        // Can be lower than the row lists after removeSequences until commitSequenceCount
        // truncates them.
        return sequenceCount;
    }


    /**
     * The canvas and renderHelper share one painter, and the panel gets the canvas before parsing.
     * parseDocuments runs before SortMenu is built, so rows and controls already exist when the
     * menu is created.
     */
    public SequenceViewerController(SequenceViewerPanel panel, SequenceViewer viewer, AnnotatedPluginDocument[] documents, SequenceViewerType viewerType) {
        this.indexMap = new DocumentEditCache(documents.length);
        this.viewer = viewer;
        this.viewerType = viewerType;

        panel.canvas = canvas;
        canvas.setPainter(painter);
        renderHelper.setPainter(painter);
        this.panel = panel;
        viewRefresher = new SequenceCanvasMouseController(this);
        editHandler = new ComponentUtil(this, editingModel, selectionModel);
        orderingHelper = new ComponentUtilOrderingHelper(this);
        Logs.start();

        parseDocuments(documents);

        actions = new SortMenu(this);
    }

    /**
     * Compares each snapshot document's current revision with the one recorded by
     * snapshotDocuments; any difference means a document changed since the last parse.
     */
    public boolean isRevisionCurrent() {
        for (int i = 0; i < documentSnapshot.length; i++) {
            if(documentSnapshot[i].getRevisionNumber() != revisionNumbers[i]) {
                return false;
            }
        }
        return true;
    }

    public int getSnapshotCount() {
        return documentSnapshot.length;
    }

    /**
     * Collects the input documents, the documents referenced by alignment rows and the single
     * reference document. The LinkedHashSet drops duplicates while keeping first-seen order, so a
     * document both passed in and referenced is recorded once.
     */
    public void snapshotDocuments() {
        Set<AnnotatedPluginDocument> allDocs = new LinkedHashSet<AnnotatedPluginDocument>();
        allDocs.addAll(Arrays.asList(documents));

        if(extraDocuments != null) {
            for (AnnotatedPluginDocument document : extraDocuments) {
                if(document != null) {//different rows can have no or different referred documents
                    allDocs.add(document);
                }
            }
        }
        if(referenceDocument != null) {
            allDocs.add(referenceDocument);
        }
        ArrayList<AnnotatedPluginDocument> docList = new ArrayList<AnnotatedPluginDocument>(allDocs);

        int count = docList.size();
        revisionNumbers = new int[count];
        documentSnapshot = new AnnotatedPluginDocument[count];

        for (int i = 0; i < count; i++) {
            documentSnapshot[i] = docList.get(i);
            revisionNumbers[i] = documentSnapshot[i].getRevisionNumber();
        }
    }

    /**
     * True if any input holds a sequence list, which is when per-row source indices must be
     * recorded.
     */
    private static boolean containsSequenceList(AnnotatedPluginDocument[] docs) {
        for(AnnotatedPluginDocument doc : docs) {
            if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the documents to display and sets up the sequences and controls of this controller from them.
     *
     * @param documents The documents to display
     */
    private void parseDocuments(AnnotatedPluginDocument[] documents) {

        // Only a single input has a selected URN; it is passed to stats.update for both alignments
        // and sequence sets.
        URN selectedUrn = documents.length == 1 ? documents[0].getURN() : null;
        this.documents = documents;

        // A new preference flusher is created on every parse so preferences follow the current
        // document set.
        documentPreferences = new DocumentPreferenceFlusher("sequenceViewOptions", this.documents);

        alignmentMode = false;
        contig = false;
        urns = new ArrayList<URN>();

        Logs.start();

        // The per-row source list is kept only for two or more inputs; with one input
        // sourceDocuments ends up null and singleDocument is used instead.
        List<AnnotatedPluginDocument> aligmentDocuments = documents.length != 1 ? new ArrayList<AnnotatedPluginDocument>() : null;

        if(documents.length == 1) {
            singleDocument = documents[0];
        } else {
            singleDocument = null;
        }

        SequenceDescriptor desc = new SequenceDescriptor();
        // Per-row indices inside source documents are recorded only when some input is a list;
        // otherwise every row is its own document and sourceIndices stays null.
        ArrayListInteger sourceIndexList = containsSequenceList(documents) ? new ArrayListInteger() : null;
        List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();

        // Becomes false when the rows are the alignment's immutable list, so setSequences does not
        // take ownership of it and writes trigger a copy.
        boolean shouldCopy = true;
        int columnCount = -1;
        for(AnnotatedPluginDocument doc : documents) {
            urns.add(doc.getURN());
            PluginDocument docOrNull = doc.getDocumentOrNull();
            // Combined documents are unwrapped to their alignment only in alignment or contig
            // viewers; other viewers fall through to the sequence branches.
            if(viewerType.isAlignmentOrContig() && docOrNull instanceof CombinedAlignmentAndSequenceDocument) {
                docOrNull = ((CombinedAlignmentAndSequenceDocument)docOrNull).getAlignmentDocument();
            }

            // At most one alignment may appear among the inputs; a second one throws.
            if(viewerType.isAlignmentOrContig() && (docOrNull instanceof SequenceAlignmentDocument ||
                    docOrNull instanceof SequenceAlignmentListDocument)) {
                if(alignmentMode) {
                    throw new IllegalStateException("There should only be 1 alignment");
                }
                alignmentMode = true;
                if(docOrNull instanceof SequenceAlignmentDocument) {
                    alignmentDocument = (SequenceAlignmentDocument)docOrNull;
                } else {
                    alignments = ((SequenceAlignmentListDocument)docOrNull).getAlignments();
                    currentAlignmentIndex = 0;
                    // On a reparse with controls already present, the index chosen in the
                    // alignment list control replaces the default of 0.
                    if(controls != null) {
                        currentAlignmentIndex = controls.alignmentList.getCurrentIndex();
                    }
                    alignmentDocument = alignments.get(currentAlignmentIndex);

                }
                contig = alignmentDocument.isContig();

                long t1 = Logs.start();
                sequenceDocuments = alignmentDocument.getSequencesInImmutableList();
                shouldCopy = false;

                // Throws when the alignment's row list and its reported sequence count disagree,
                // since every later step assumes one row per sequence.
                if(sequenceDocuments.size() != alignmentDocument.getNumberOfSequences()) {
                    throw new IllegalStateException("In alignment " + alignmentDocument.getName() + " (class=" + alignmentDocument.getClass().getName() +

                            "). getNumberOfSequences()=" + alignmentDocument.getNumberOfSequences() + " getSequences.size()=" + sequenceDocuments.size());
                }
                Logs.duration(t1, 100, "alignment.getSequences() - this should really be almost instant for a document that is already loaded");

                // Each alignment row gets its position in the alignment as its source index, e.g.
                // 0, 1, 2 for three rows.
                int size = sequenceDocuments.size();
                int count = 0;
                if(sourceIndexList != null) {
                    for (int j = 0; j < size; j++) {
                        sourceIndexList.addInt(count++);
                    }
                }

                singleSequence = false;
                desc.alignment = true;
                desc.sequenceCount = size;
                // The first row's length is used as the column count for the whole alignment.
                columnCount = sequenceDocuments.get(0).getSequenceLength();
                desc.protein = contig;
                desc.queryCentric = alignmentDocument.isQueryCentricAlignment();
                stats.update(true, size, contig, selectedUrn);

                // Every alignment row records the alignment document itself as its source, one
                // entry per row.
                if(aligmentDocuments != null) {
                    for(int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
                        aligmentDocuments.add(doc);
                    }
                }
                showBlastxNotice(alignmentDocument);
            }  else if(docOrNull instanceof SequenceListDocument) {

                //each sequence of a sequence list is tracked together with its source document and its index in that list
                SequenceListDocument sequenceDocument = (SequenceListDocument)docOrNull;
                // The viewer type chooses which accessor is read, so only nucleotide or only amino
                // acid members of the list become rows, each tagged with its position in the list.
                if(isNucleotide()) {
                    int count = 0;
                    for (NucleotideSequenceDocument seq : sequenceDocument.getNucleotideSequences()) {
                        columnCount = Math.max(columnCount, seq.getSequenceLength());
                        sequenceDocuments.add(seq);

                        assert sourceIndexList != null;
                        sourceIndexList.addInt(count ++);
                        if(aligmentDocuments != null) {
                            aligmentDocuments.add(doc);
                        }
                    }
                } else if(aminoAcid()) {
                    int count = 0;
                    for (AminoAcidSequenceDocument seq : sequenceDocument.getAminoAcidSequences()) {
                        columnCount = Math.max(columnCount, seq.getSequenceLength());
                        sequenceDocuments.add(seq);
                        assert sourceIndexList != null;
                        sourceIndexList.addInt(count ++);

                        if(aligmentDocuments != null) {
                            aligmentDocuments.add(doc);
                        }
                    }
                }
            } else if(docOrNull instanceof SequenceDocument) {
                SequenceDocument sequenceDocument = (SequenceDocument)docOrNull;
                // A plain sequence is the whole of its document, so its source index is 0.
                if(sourceIndexList != null) {
                    sourceIndexList.addInt(0);
                }
                columnCount = Math.max(columnCount, sequenceDocument.getSequenceLength());
                sequenceDocuments.add(sequenceDocument);
                if(aligmentDocuments != null) {
                    aligmentDocuments.add(doc);
                }
            } else {
                // Any input that is neither a sequence, a list nor (in an alignment viewer) an
                // alignment is rejected.
                throw new IllegalArgumentException("document should either be a Sequence or a SequenceAlignment");
            }
        }

        // Built only when there are two or more inputs, one entry per row in parse order.
        sourceDocuments = aligmentDocuments != null ? aligmentDocuments.toArray(new AnnotatedPluginDocument[aligmentDocuments.size()]) : null;

        sourceIndices = null;
        if(sourceIndexList != null) {
            sourceIndices = new int[sourceIndexList.size()];
            for(int i = 0; i < sourceIndices.length; i++) {
                sourceIndices[i] = sourceIndexList.getInt(i);
            }
        }

        // With no rows the rest of set-up is skipped, so sequenceList, controls and the helpers
        // keep whatever they held before, or stay unset on the first parse.
        if(sequenceDocuments.size() < 1) {
            return;
        }

        desc.columnCount = columnCount;

        if(!isAlignmentMode()) {
            // Single-sequence mode needs exactly one input that is not a list; it also decides the
            // circular option offered to the controls.
            singleSequence = getDocumentCount() == 1 && !isSingleSequenceList();
            desc.alignment = false;
            desc.sequenceCount = sequenceDocuments.size();
            desc.protein = false;
            desc.queryCentric = false;
            for(SequenceDocument seq : sequenceDocuments) {
                // Any row that carries a nucleotide graph marks the descriptor as chromatogram
                // data.
                if(NucleotideGraph.class.isAssignableFrom(seq.getClass())) {
                    desc.chromatogram = true;
                }
            }
            this.stats.update(false, sequenceDocuments.size(), false, selectedUrn);
        }

        // The row count is taken before SequenceMapper is built; for a phylogeny input the list is
        // copied first so the mapper may change it, and a smaller size afterwards triggers the
        // warning.
        visibilityModel = new CircularityFlags(sequenceDocuments);
        int addedSequenceGroup = sequenceDocuments.size();
        if(PhylogenyDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            sequenceDocuments = new ArrayList<SequenceDocument>(sequenceDocuments);
            shouldCopy = true;
        }
        sequenceMapper = new SequenceMapper(this, documents[0], sequenceDocuments);
        if(addedSequenceGroup > sequenceDocuments.size()) {
            sequenceMapper.warn("sequences changed!");
        }
        desc.circular = singleSequence;
        desc.unalignedFlag = aminoAcid();
        desc.circularAllowed = visibilityModel.isAllCircular();
        desc.indexGaps = sequenceMapper.hasIndexGaps();

        if(isAlignmentMode()) {
            contigReference.setAlignment(alignmentDocument);
        }

        // The query-centric controls are created once and reused on later parses; they must exist
        // before setSequences, which reads their hide-gaps setting.
        if(queryControls == null) {
            queryControls = new SequenceViewerQueryCentricControls(desc, this);
            queryControls.restorePreferences2();
        }

        // Only a list this controller will own is trimmed; the alignment's immutable list is left
        // as it is.
        if(shouldCopy && sequenceDocuments instanceof ArrayList) {
            ((ArrayList)sequenceDocuments).trimToSize();
        }
        setSequences(sequenceDocuments, shouldCopy);

        // The real-time annotation model and the controls are created only on the first parse; on
        // later parses reloadDocuments resizes the model and reloads the graph options.
        if(annotationModel == null) {
            annotationModel = new RealTimeAnnotationManager(this);
        }
        if(controls == null) {
            controls = new SequenceViewerControls(desc, this);
            controls.restorePreferences2();
            controlsCreated = true;
        }
        // The remaining steps rely on the rows and controls set above: contig ordering reads the
        // sequence store, and updateRenderer reads the layout controls.
        initContigOrdering();
        viewModel.updateRows(this);
        snapshotDocuments();
        updater.reset();
        updateRenderer();
        editingModel.restoreEditMode();
    }

    /**
     * Shown only for a query-centric alignment in an amino acid viewer whose reference row
     * references a nucleotide document; the message is posted later on the event thread.
     */
    private void showBlastxNotice(SequenceAlignmentDocument alignmentDocument) {
        if(alignmentDocument.isQueryCentricAlignment() && aminoAcid()) {
            int referenceIndex = alignmentDocument.getContigReferenceSequenceIndex();
            if(referenceIndex >= 0) {
                AnnotatedPluginDocument referenceDocument = alignmentDocument.getReferencedDocument(referenceIndex);
                if(referenceDocument != null && NucleotideSequenceDocument.class.isAssignableFrom(referenceDocument.getDocumentClass())) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            panel.setDefaultStatusMessage("Only the most common translation frame for BLASTX results is shown in the query centric view.");
                            panel.setStatus("Only the most common translation frame for BLASTX results is shown in the query centric view.", true);
                        }
                    });
                    
                }
            }
        }
    }

    /**
     * Collects the documents referenced by the rows of the alignment.
     * If only one row references a document it is kept as referenceDocument, otherwise all of them are kept in extraDocuments.
     */
    public void updateReferencedDocuments() {
        // Rebuilds reference tracking from documents[0] when it holds an alignment. Example with
        // six rows referencing documents at rows 1 and 4: row 1 sets referenceDocument; at row 4 a
        // list is started with four nulls, row 1's document is moved into it, then rows 4 and 5
        // are appended, giving size 6.
        if(!alignmentMode) return;
        if(documents == null) return;

        PluginDocument pluginDocument = documents[0].getDocumentOrNull();
        // When documents[0] holds no SequenceAlignmentDocument directly, the previous reference
        // fields are left as they were.
        if(pluginDocument instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;
            extraDocuments = null;
            referenceIndex = -1;
            referenceDocument = null;
            for(int i = 0; i < getSequenceCount(); i++) {
                AnnotatedPluginDocument doc = alignment.getReferencedDocument(i);
                if(extraDocuments == null && doc != null) {
                    if(referenceDocument == null) {
                        referenceDocument = doc;
                        referenceIndex = i;
                    } else {
                        extraDocuments = new ArrayList<AnnotatedPluginDocument>(getSequenceCount());
                        for(int j = 0; j < i; j++) {
                            extraDocuments.add(null);
                        }
                        extraDocuments.set(referenceIndex, referenceDocument);
                        referenceDocument = null;
                        referenceIndex = -1;
                    }
                }

                if(extraDocuments != null) {
                    extraDocuments.add(doc);
                }
            }
        }
    }

    /**
     * Opens or selects the document referenced by the specified row.
     *
     * @param rows             the displayed row of the alignment
     * @param openInNewWindows if true, opens the document in a new window, otherwise just selects the document in the main window.
     * @return true if the document was opened or selected
     */
    public boolean addReferencedDocument(int rows, boolean openInNewWindows) {
        return addReferencedDocuments(Collections.singletonList(rows), openInNewWindows);
    }

    /**
     * Opens the referenced documents for the specified list of rows if
     * openInNewWindows is true, or just selects them if openInNewWindow is
     * false. Referenced documents which are not in the local document
     * tree (see {@link AnnotatedPluginDocument#isInLocalRepository()}) are
     * added to it after asking the user.
     *
     * @param rows             the rows in the alignment whose referenced documents are wanted
     * @param openInNewWindows if true will open results in new windows, otherwise just selects them
     * @return true if documents were opened or selected, false if there were none or the user chose to cancel
     *         the operation when asked about copying documents into his
     *         local folder.
     */
    public boolean addReferencedDocuments(List<Integer> rows, boolean openInNewWindows) {
        // Documents already in the local repository are used directly; for the others the user is
        // asked once for all rows, and declining returns false even when some documents were
        // local. Rows with no referenced document are skipped.
        final List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        final List<Integer> docsToCopy = new ArrayList<Integer>();

        boolean questionAsked = false;
        for (final Integer row : rows) {
            AnnotatedPluginDocument doc = getReferencedDocument(row);

            if(doc == null) {
                continue;
            }

            if(doc.isInLocalRepository()) {
                docs.add(doc);
            } else {
                if(!questionAsked) {
                    questionAsked = true;
                    boolean plural = rows.size() > 1;
                    String message = plural ?
                            "The documents you have selected are not in your local folders.\nAdd them?" :
                            "The document you have selected is not in your local folders.\nAdd it?";
                    String title = plural ? "Documents not in local folder." : "Document not in local folder.";

                    boolean result = Dialogs.showYesNoDialog(message, title, null, Dialogs.DialogIcon.QUESTION);
                    if(!result) {
                        return false;
                    }
                }
                docsToCopy.add(row);
            }
        }
        if(!docsToCopy.isEmpty()) {
            // Each copy is made with addGeneratedDocument and then set as that row's reference,
            // and the alignment is saved once at the end if any reference changed. documents[0] is
            // cast to an alignment, so this path expects alignment mode.
            DelayDialog.executeTask("Adding document" + (docsToCopy.size() > 1 ? "s" : ""), new Runnable() {
                public void run() {
                    SequenceAlignmentDocument doc = (SequenceAlignmentDocument)SequenceViewerController.this.documents[0].getDocumentOrNull();
                    boolean saveNeeded = false;
                    for (Integer row : docsToCopy) {
                        AnnotatedPluginDocument addedDocument = addGeneratedDocument(getReferencedDocument(row), false);
                        if(addedDocument != null) {
                            doc.setReferencedDocument(row, addedDocument);
                            saveNeeded = true;
                            docs.add(addedDocument);
                        }
                    }
                    if(saveNeeded) {
                        SequenceViewerController.this.documents[0].saveDocument();
                    }
                }
            });
        }

        // Documents are either opened together in new windows or selected by URN; with none
        // collected the result is false.
        if(!docs.isEmpty()) {
            if(openInNewWindows) {
                DocumentUtilities.openDocumentsInNewWindow(docs);
                return true;
            } else {
                List<URN> docsToSelect = new ArrayList<URN>();
                for (AnnotatedPluginDocument doc : docs) {
                    docsToSelect.add(doc.getURN());
                }
                return DocumentUtilities.selectDocuments(docsToSelect);
            }
        } else {
            return false;
        }
    }

    /**
     * The single reference is matched against the row as given, while the per-row list is indexed
     * through toDisplayIndex. Rows outside the list's range and negative mapped indices return
     * null.
     */
    public AnnotatedPluginDocument getReferencedDocument(int row) {
        if(referenceDocument != null && row == referenceIndex) {
            return referenceDocument;
        } else if(extraDocuments == null) {
            return null;
        } else if(row >= 0 && row < extraDocuments.size()) {
            int index = toDisplayIndex(row);
            if(index < 0) return null;
            return extraDocuments.get(index);
        } else {
            return null;
        }
    }

    /**
     * Values take effect only when canvasListener runs its first-layout start-up.
     */
    public void setViewPosition(double zoom, CanvasLayout.Location location) {
        this.savedZoom = zoom;
        this.savedLocation = location;
    }

    public boolean aminoAcid() {
        return !isNucleotide();
    }

    public boolean isNucleotide() {
        return viewerType.isNucleotide();
    }

    public String getSequenceUnits() {
        return isNucleotide() ? "bases" : "residues";
    }

    public String getResidueUnit() {
        return isNucleotide() ? "base" : "residue";
    }

    public String getResidueUnitsTitle() {
        return isNucleotide() ? "Bases" : "Residues";
    }

    public String getResidueUnitTitle() {
        return isNucleotide() ? "Base" : "Residue";
    }

    /**
     * Drops any pending removal and reordering by restoring the count and clearing displayOrder.
     */
    private void resetSequenceCount() {
        sequenceCount = originalCount;
        displayOrder = null;
    }

    /**
     * Makes pending changes permanent: displayOrder is applied to sequenceList (and to
     * sourceDocuments outside alignment mode), then both are truncated to sequenceCount so rows
     * removed by removeSequences are dropped. Afterwards display and source indices are the same.
     */
    public void commitSequenceCount() {
        originalCount = sequenceCount;
        if(displayOrder != null) {
            ensureListWritable();
            GeneralUtilities.reorder(sequenceList, displayOrder);
            if(!alignmentMode) {
                ArrayUtilities.reorder(sourceDocuments, displayOrder);
            }
        }
        displayOrder = null;
        if(sourceDocuments != null && sourceDocuments.length > getSequenceCount()) {
            AnnotatedPluginDocument[] newArray = new AnnotatedPluginDocument[getSequenceCount()];
            System.arraycopy(sourceDocuments, 0, newArray, 0, getSequenceCount());
            sourceDocuments = newArray;
        }
        if(sequenceList.size() != sequenceCount) {
            List<SequenceDocument> newList = new ArrayList<SequenceDocument>(sequenceCount);
            for (int i = 0; i < sequenceCount; i++) {
                newList.add(sequenceList.get(i));
            }
            sequenceList = newList;
            ownsDocumentList = true;
        }
    }

    /**
     * Installs a new row list and rebuilds everything derived from it. When hide gaps is on and
     * the reference row index is valid, a gap filter is built from the reference row's residues
     * and every row is replaced by its ungapped copy, keeping the originals in originalSequences.
     */
    private void setSequences(List<SequenceDocument> sequences, boolean takeOwnership) {
        this.sequenceList = sequences;
        ownsDocumentList = takeOwnership;

        if(this.isAlignment()) {
            contigReference.setAlignment(alignmentDocument);
            int ref = contigReference.getReferenceIndex();
            gapFilter = new SequenceGapMapper(null);
            originalSequences = null;
            int length = sequences.size();
            //hide gaps
            if(ref >= 0 && ref < length && queryControls.isHideGaps()) {
                gapFilter = new SequenceGapMapper(sequences.get(ref).getCharSequence());
                originalSequences = new SequenceDocument[length];
                ensureListWritable();
                for (int i = 0; i < length; i++) {
                    this.originalSequences[i] = sequences.get(i);
                    this.sequenceList.set(i, gapFilter.extractUngappedDocument(sequences.get(i)));
                }
            }
        }
        // The counts are reset to the new list size and any visibility flags are dropped.
        this.sequenceCount = sequences.size();
        this.displayOrder = null;
        this.originalCount = sequenceCount;
        this.visibilityFlags = null;
        if(sequenceMapper.hasIndexGaps()) {
            sequenceMapper.clearGapFlags();
        }
        resetSequenceCount();
        // SequenceNames must be replaced before reloadDocuments, which passes the rows to it.
        sequenceNames = new SequenceNames(this);
        Logs.start();
        reloadDocuments();
        initColorSchemes();
        updateViewModel(true);
    }

    /**
     * Only contigs get an ordering. The spacing is 100 when paired reads are linked and 10
     * otherwise, and the ordering is built from the current rows and the reference row.
     */
    public void initContigOrdering() {
        if(isContig()) {

            // The first call always passes; later calls pass only after initialization has
            // finished and the panel reports it is initialized, otherwise the assertion fires when
            // assertions are enabled.
            if(!initializing && panel.isInitialized() || !contigOrderingInitialized) {
                contigOrderingInitialized = true;
            } else {
                assert false: "initializeContigOrdering should only be called once during intialization since its a performance bottleneck on big contigs";
            }

            long time = Logs.start();
            PairedReadManager linkedReads = null;
            viewportModel.invalidateLinkedReadsCache();
            if(viewportModel.isLinkPairedReads()) {
                linkedReads = pairedReads;
            }
            int spacing = linkedReads != null ? 100 : 10;
            boolean detectPairDistance = (Boolean)controls.layout.linkDistantPairedReads.getValue();
            contigOrdering = new SequenceGapIndex(sequenceStore.getSequences(), spacing, contigReference.getReferenceIndex(), linkedReads, detectPairDistance);

            Logs.duration(time, 100, "initializeContigOrdering");
        }
    }

    /**
     * Runs only while colorScheme is unset, so the schemes are created once. The confidence scheme
     * is added only for nucleotide rows with quality values, which needs sequenceMetadata from
     * reloadDocuments.
     */
    private void initColorSchemes() {
        if(colorScheme == null) {
            List plugs = new ArrayList();
            if(isNucleotide() && sequenceMetadata.anyHaveQualities()) {
                plugs.add(new ColorSchemeConfidence(this, new ColorSchemeDNABackgroundScheme1()));
            }
            colorScheme = new ColorSchemeManager(this, aminoAcid(), plugs, isAlignment(), isTwoSequenceAlignment(), false);
            secondaryColorScheme = new ColorSchemeManager(this, true, new ArrayList(), isAlignment(), isTwoSequenceAlignment(), true);
        }
    }

    /**
     * Execute this when the document changes (reload the caches)
     */
    public void reloadDocuments() {
        // Not re-entrant: the reparsing flag makes a nested call throw and keeps settingsChanged
        // from running mid-reload.
        if(this.reparsing) {
            throw new IllegalStateException();
        }

        this.reparsing = true;
        sequenceStore.invalidate();

        resetSequenceCount();
        editingModel.resetEditState();
        Logs.start();
        updateReferencedDocuments();
        if(alignmentMode) {
            contigReference.setAlignment(alignmentDocument);
        }


        // Paired reads come from the alignment, or from a single paired list in a nucleotide
        // viewer; otherwise an empty manager with one slot per row is used, so later calls never
        // see null.
        pairedReads = null;
        if(this.isAlignmentMode()) {
            pairedReads = alignmentDocument.getImmutablePairedReadManager();
        } else if(this.isNucleotide() && isSingleSequenceList() && documents[0].getDocumentOrNull() instanceof PairedReads) {
            pairedReads = ((PairedReads)documents[0].getDocumentOrNull()).getImmutablePairedReadManager();
        }
        if(pairedReads == null) {
            pairedReads = new PairedReadManager(getSequenceCount());
        }

        Logs.start();

        sequenceNames.setDocuments(sequenceList);
        Logs.start();
        sequenceStore.setSequences(sequenceList);
        consensus.reset();
        statisticsCalculator.cancelCalculations();

        //track if we need to create defaults
        boolean createDefaults = sequenceMetadata == null;
        Logs.start();
        sequenceMetadata = new EditableGraphManager(sequenceList, contigReference.getReferenceIndex(), createDefaults, this);

        initColorSchemes();
        List annotationsOnConsensus = Collections.emptyList();
        if(isAlignmentMode()) {
            annotationsOnConsensus = alignmentDocument.getAnnotationsOnConsensus();
        }
        Logs.start();
        // Consensus annotations are passed through the gap filter so their positions match the
        // rows as displayed when gaps are hidden.
        annotationManager.setAnnotations(sequenceList, gapFilter.adjustAnnotations(annotationsOnConsensus));

        List currentGraphs = sequenceMetadata.asGraphList(sequenceList.size());

        PluginDocument pluginDocument = documents[0].getDocumentOrNull();
        if(isAlignmentList()) {
            pluginDocument = getCurrentAlignment();
        }
        // With a single input there is no per-row source array, so that one document stands in for
        // every row.
        AnnotatedPluginDocument[] sources = this.sourceDocuments;
        if (sources == null) {
            sources = new AnnotatedPluginDocument[] {singleDocument};
        }
        Logs.start();
        this.viewModel = new SequenceGraphCollection(
                sequenceList.size(),
                sources,
                pluginDocument,
                aminoAcid(),
                stats,
                currentGraphs,
                alignmentMode,
                !gapFilter.hasGaps(),
                propertyRetriever
        );
        // The controls and the annotation model are touched only if they exist, because the first
        // reload happens inside parseDocuments before they are created.
        if(controls != null) {
            controls.reloadGraphOptions();
        }
        if(annotationModel != null) {
            annotationModel.resize(sequenceList.size());
        }
        if(colorScheme != null) {
            this.applyColorMaps();
        }
        this.reparsing = false;
    }

    /**
     * The graph cache may be reused only when changes are being discarded and nothing is unsaved;
     * otherwise graphs are rebuilt from the current rows and consensus.
     */
    public void updateViewModel(boolean discardChanges) {
        boolean considerCache = discardChanges && !editingModel.hasUnsavedChanges(); 

        if(this.viewModel != null) {
            List currentGraphs = sequenceMetadata.asGraphList(getSequenceCount());
            List sequences = Collections.unmodifiableList(sequenceStore.getSequences());
            viewModel.createGraphs(consensus.getCharSequence(), sequences, getSequenceCount(), getGapOffset(), considerCache, currentGraphs, editingModel.hasFreeEndGaps());
        }
    }

    public int getGapOffset() {
        return gapOffset;
    }

    /**
     * -1 when the consensus is in its compressed-gap state, otherwise 0.
     */
    public int getStartOffset() {
        return this.consensus.isCompressedGap() ? -1 : 0;
    }

    /**
     * Registers the controller, measures names and schedules statistics. The zoom used at first
     * layout is the annotated zoom when any annotation type exists, otherwise the default zoom.
     */
    public void initialize() {
        instances.add(this);

        sequenceNames.measure();
        statisticsCalculator.scheduleRefresh();

        savedZoom = stats.defaultZoom;
        if(annotationManager.getAnnotationTypes().size() > 0) {
            savedZoom = stats.annotatedZoom;
        }
        initializing = false;
    }

    public void resetEditing() {
        editingModel.clearEditState();
    }

    /**
     * Resets the painter and then does a full settings refresh.
     */
    public void refreshView() {
        if(isDisposed()) {
            return;
        }
        sequencePainter.reset();
        settingsChanged(false);
    }

    /**
     * Returns silently when disposed or during a reload, but throws if called before initialize. A
     * quick refresh skips measuring names and passes false to updateZoom; the canvas is only
     * refreshed while it is showing.
     */
    public void settingsChanged(boolean quick) {
        if(isDisposed()) {
            return;
        }
        if(reparsing) {
            return;
        }
        coordinateMapper.invalidate();
        viewportModel.invalidateLayout();
        if(initializing) {
            throw new IllegalStateException("Should not call settingsChanged() during initialization.");
        }
        stats.refresh();
        updateRenderer();
        viewModel.updateRows(this);
        if(!quick) {
            sequenceNames.measure();
        }
        scrollController.updateZoom(!quick);
        if(canvas.isShowing()) {
            viewRefresher.refresh();
        }
    }

    /**
     * Circular layout has priority, then the ruler layout, then the standard one. Each painter is
     * created the first time it is chosen and reused afterwards.
     */
    private void updateRenderer() {
        if(controls.layout.isShowCircular()) {
            if(circularLayout == null) {
                circularLayout = new CircularLayoutPainter();
            }
            layoutRenderer = circularLayout;
        } else if(stats.useRulerLayout) {
            if(rulerLayout == null) {
                rulerLayout = new RulerLayoutPainter();
            }
            layoutRenderer = rulerLayout;
        } else {
            if(standardLayout == null) {
                standardLayout = new StandardLayoutPainter();
            }
            layoutRenderer = standardLayout;
        }
    }

    /**
     * Recomputes the first, last and center locations that are visible on the canvas.
     */
    public void updateVisibleLocations() {
        // Computes the first, last and center locations from the visible rectangle shifted by the
        // viewport offset. Pending updates are flushed first through prepareRepaint so the layout
        // is current. Before the first layout it does nothing.
        if(!initialized) {
            return;
        }
        prepareRepaint();
        Rectangle visibleRect = canvas.getVisibleRect();
        visibleRect.translate(viewportModel.getOffsetX(), viewportModel.getOffsetY());
        layoutRenderer.setOrigin((int)visibleRect.getMinX(), (int)visibleRect.getMinY());
        int startShift = 0;
        int endShift = 0;
        Point center = layoutRenderer.getCenterPoint(visibleRect);
        Point start;
        Point end;
        if(!layoutRenderer.isCircular()) {
            start = layoutRenderer.toCanvasPoint(visibleRect.getLocation());
            end = layoutRenderer.toCanvasPoint(new Point((int)visibleRect.getMaxX(), (int)visibleRect.getMaxY()));
        } else {
            // In a circular layout the visible x range can pass the origin. Example with canvas
            // width 1000: a start x of -50 becomes 950 and an end x of 1030 becomes 30, with
            // residue numbers shifted by minus and plus gapOffset. The MIN_VALUE and MAX_VALUE
            // sentinels mean no bound was found and fall back to 0 and the full width.
            int startX;
            int endX;
            if(layoutRenderer.getRowCount() != 0) {
                startX = layoutRenderer.getFirstVisibleX(0, 0, visibleRect);
                endX = layoutRenderer.getLastVisibleX(0, 0, visibleRect);
            } else {
                startX = Integer.MIN_VALUE;
                endX = Integer.MAX_VALUE;
            }
            if(startX == Integer.MIN_VALUE) {
                startX = 0;
            }
            if(endX == Integer.MAX_VALUE) {
                endX = viewportModel.getCanvasWidth();
            }
            // locations wrapping around the origin of a circular sequence
            if(startX < 0) {
                startX += viewportModel.getCanvasWidth();
                startShift = -gapOffset;
            }
            if(endX > viewportModel.getCanvasWidth()) {
                endX -= viewportModel.getCanvasWidth();
                endShift = gapOffset;
            }
            start = new Point(startX, 0);
            end = new Point(endX, 0);
        }
        centerLocation = coordinateMapper.getLocation(center, false, true);
        startLocation = coordinateMapper.getLocation(start, false, true);
        endLocation = coordinateMapper.getLocation(end, false, true);
        startLocation.residueNumber += startShift;
        endLocation.residueNumber += endShift;
        repaintAll();
        controls.annotations.checkAnnotationNavigationButtonsEnabledStateSoon();
    }

    public boolean hasCenterLocation() {
        return centerLocation != null;
    }

    public CanvasLayout.Location getCenterLocation() {
        return centerLocation;
    }

    /**
     * startLocation and endLocation stay null until updateVisibleLocations has run after the first
     * layout, so these getters need that to have happened.
     */
    public int getFirstVisibleResidue() {
        return startLocation.residueNumber;
    }

    public int getLastVisibleResidue() {
        return endLocation.residueNumber;
    }

    int getFirstVisibleSequence() {
        return startLocation.sequenceNumber;
    }

    int getLastVisibleSequence() {
        return endLocation.sequenceNumber;
    }

    public double getZoomLevel() {
        return scrollController.zoomLevel;
    }

    public boolean isContig() {
        return contig;
    }

    public boolean isSingleSequence() {
        return singleSequence;
    }

    public void notifyStateChanged() {
        panel.stateChanged();
    }

    public void refreshSequences() {
        updateAfterEdit(false);
    }

    /**
     * Alignments, discarded edits and wrapping single sequences need a full refresh of the
     * sequence store, while other edits only clear its window. Discarding updates the display at
     * once; otherwise the update is deferred to repaintTask.
     */
    public void updateAfterEdit(boolean discardChanges) {
        if(isAlignment() || discardChanges || hasWrapAround(0)) {
            sequenceStore.refresh(false);
        } else {
            sequenceStore.clearWindow();
        }
        consensus.reset();

        if(discardChanges) {
            updateDisplay(true);
        } else {
            repaintTask.schedule();
        }
    }

    /**
     * Pending statistics are cancelled before the view model is rebuilt, then the options, color
     * scheme calculation and display controls are refreshed from it.
     */
    private void updateDisplay(boolean discardChanges) {
        statisticsCalculator.cancelCalculations();
        updateViewModel(discardChanges);
        updater.refreshOptions();
        colorScheme.startCalculation();
        controls.display.geneticCodeOrSequencesChanged();

    }

    private void repaintLater() {
        repaintTask.flush();
    }

    /**
     * Deferred display work runs first, then annotation and layout changes are flushed, so
     * painting sees a consistent model; nothing happens once disposed.
     */
    public void prepareRepaint() {
        if(isDisposed()) {
            return;
        }

        repaintLater();

        annotationManager.flushChanges();
        viewportModel.flushDisplay();
    }

    public boolean isAlignment() {
        return alignmentMode;
    }

    /**
     * True only for an alignment of exactly two rows, which the color schemes are told about.
     */
    public boolean isTwoSequenceAlignment() {
        return alignmentMode && getSequenceCount() == 2;
    }

    public boolean isAlignmentMode() {
        return alignmentMode;
    }

    public SequenceAlignmentDocument getAlignmentDocument2() {
        return alignmentDocument;
    }

    public List<URN> getContigUrns() {
        return this.urns;
    }

    /**
     * The sequence refresh runs first so the helpers that shift annotations and metadata work from
     * the edited rows.
     */
    public void insertText(int firstSeqIndex, int firstPos, int lastPos, String text) {
        refreshSequences();
        annotationManager.applyInsertion(firstSeqIndex, firstPos, lastPos, text);
        annotationModel.regenerateRange(firstSeqIndex, firstPos);
        sequenceMetadata.onResiduesInserted(firstSeqIndex, firstPos, lastPos, text);
        viewportModel.residuesChanged();
    }

    /**
     * Same order as insertText for a single changed residue at pos in one row.
     */
    public void replaceResidue(int firstSeqIndex, int pos, char newResidue) {
        refreshSequences();
        annotationManager.applySubstitution(firstSeqIndex, pos, newResidue);
        annotationModel.regenerateRange(firstSeqIndex, firstSeqIndex);
        viewportModel.residuesChanged();
    }

    /**
     * Sorts the current display indices with the comparator and applies the result as a
     * permutation. Example: a sorted result {2, 0, 1} puts old row 2 first, then rows 0 and 1.
     */
    public void sortSequences(Comparator<Integer> comparator) {
        int size = getSequenceCount();
        Integer[] indexes = new Integer[size];
        for (int i = 0; i < size; i++) {
            indexes[i] = i;
        }
        Arrays.sort(indexes, comparator);
        int[] newdisplayOrder = new int[size];
        for (int i = 0; i < size; i++) {
            newdisplayOrder[i] = indexes[i];
        }
        reorderSequences(newdisplayOrder);
    }

    /**
     * Starts from the identity permutation over originalCount rows, so reorders compose onto it.
     */
    private void ensureDisplayOrder() {
        if(displayOrder == null) {
            displayOrder = new int[originalCount];
            for (int i = 0; i < originalCount; i++) {
                displayOrder[i] = i;
            }
        }
    }

    /**
     * newdisplayOrder[i] is the old row shown at new position i and must list each row exactly
     * once; reverseMapping is its inverse. Example: {2,0,1} gives reverseMapping {1,2,0}. Every
     * per-row helper and the single reference index are remapped so they stay aligned with the
     * rows.
     */
    public void reorderSequences(int[] newdisplayOrder) {
        int[] reverseMapping = new int[newdisplayOrder.length];
        for (int i = 0; i < newdisplayOrder.length; i++) {
            reverseMapping[newdisplayOrder[i]] = i;
        }
        sequenceStore.invalidate();
        sequenceStore.resetOrder();

        ensureDisplayOrder();
        GeneralUtilities.reorder(visibilityFlags, newdisplayOrder);
        GeneralUtilities.reorder(displayOrder, newdisplayOrder);
        GeneralUtilities.reorder(sourceIndices, newdisplayOrder);

        sequenceStore.reorder(newdisplayOrder, reverseMapping);
        pairedReads = pairedReads.reorderSequences(newdisplayOrder);
        annotationManager.reorderResidues(newdisplayOrder, reverseMapping);
        sequenceMetadata.reorder(newdisplayOrder);
        viewModel.reorderRows(newdisplayOrder, reverseMapping, getSequenceCount());
        sequenceNames.reorderItems(newdisplayOrder, reverseMapping);
        editingModel.shiftEditStates(newdisplayOrder, reverseMapping);
        visibilityModel.reorderFlags(newdisplayOrder, reverseMapping);
        annotationModel.reorder(newdisplayOrder);
        selectionModel.remapSelectedSequences(reverseMapping);
        viewportModel.refreshLayouts();
        updateViewModel(false);
        contigReference.reorder(reverseMapping);
        if(this.contigOrdering != null) {
            this.contigOrdering.reorderResidues(newdisplayOrder, reverseMapping);
        }
        if(referenceIndex >= 0) {
            this.referenceIndex = reverseMapping[referenceIndex];
        }
    }

    /**
     * Moves the block of rows idx1..idx2 by distance, with both ends clamped into range and
     * distance clamped so the block stays inside. Example with five rows: moving rows 1..2 by 5 is
     * cut to 2, and by -3 to -1. An empty block, both indices negative or a zero distance returns
     * after the store is invalidated.
     */
    public void moveSequences(int idx1, int idx2, int distance) {
        sequenceStore.invalidate();
        sequenceStore.resetOrder();
        ensureDisplayOrder();
        if(idx1 < 0 && idx2 < 0) {
            return;
        } else if(idx1 < 0) {
            idx1 = 0;
        } else if(idx2 < 0) {
            idx2 = 0;
        }
        int rightMost = getSequenceCount() - 1;
        if(idx1 >= getSequenceCount()) {
            idx1 = rightMost;
        }

        if(idx2 >= getSequenceCount()) {
            idx2 = rightMost;
        }

        if(idx1 > idx2) {
            return;
        }

        if(distance < -idx1) {
            distance = -idx1;
        } else if(distance > rightMost - idx2) {
            distance = rightMost - idx2;
        }
        if(distance == 0) {
            return;
        }
        ArrayUtilities.move(visibilityFlags, idx1, idx2, distance);
        ArrayUtilities.move(displayOrder, idx1, idx2, distance);

        ArrayUtilities.move(sourceIndices, idx1, idx2, distance);
        sequenceStore.move(idx1, idx2, distance);

        // Paired reads are only reordered when there are any, using the permutation equivalent to
        // this move.
        if(pairedReads.hasAnyPairedReads()) {
            pairedReads = pairedReads.reorderSequences(SequenceGraphCollection.computeMoveOrder(idx1, idx2, distance, getSequenceCount()));
        }
        annotationManager.moveResidues(idx1, idx2, distance);
        sequenceMetadata.moveGraphs(idx1, idx2, distance);
        viewModel.moveGraphs(idx1, idx2, distance, getSequenceCount());
        sequenceNames.moveItems(idx1, idx2, distance);
        editingModel.moveEditStates(idx1, idx2, distance);
        visibilityModel.moveFlags(idx1, idx2, distance);
        annotationModel.moveSequence(idx1, idx2, distance);
        selectionModel.shiftSelectedSequences(idx1, idx2, distance);
        viewportModel.refreshLayouts();
        updateViewModel(false);

        //readjust the references
        contigReference.move(idx1, idx2, distance);
        if(this.contigOrdering != null) {
            contigOrdering.moveResidues(idx1, idx2, distance);
        }
        actions.refresh();
        // The single reference row index is shifted the same way as the moved block.
        referenceIndex = SparseList.adjustIndex(referenceIndex, idx1, idx2, distance);
    }

    /**
     * Propagates a removal over rows firstSeqIndex..lastSeqIndex to annotations, real-time
     * annotations and metadata. When the range covers every row of an alignment, the consensus row
     * (-1) gets the same removal so its annotations stay in step.
     */
    public void insertSequenceCharacters(int firstSeqIndex, int lastSeqIndex, int insertPoint, int length, SequenceCharSequence[] deletedCharacters) {
        refreshSequences();
        annotationManager.applyDeletion(firstSeqIndex, lastSeqIndex, insertPoint, length, deletedCharacters);
        annotationModel.regenerateRange(firstSeqIndex, lastSeqIndex);
        if(firstSeqIndex == 0 && lastSeqIndex == getSequenceCount() - 1 && isAlignment()) {
            // all rows are affected, so apply the same change to the consensus row
            CharSequence gapChars = CharSequenceUtilities.repeatedCharSequence("A", length - insertPoint + 1);
            SequenceCharSequence[] gaps = {SequenceCharSequence.valueOf(gapChars)};
            annotationManager.applyDeletion(-1, -1, insertPoint, length, gaps);
            annotationModel.regenerateRange(-1, -1);
        }

        sequenceMetadata.onResiduesRemoved(firstSeqIndex, lastSeqIndex, insertPoint, length);
        viewportModel.residuesChanged();
    }

    void scrollTo(CanvasLayout.Location location) {
        scrollToRange(location, location);
    }

    /**
     * Scrolls the canvas to show the range between the two locations.
     *
     * @param idx1 left
     * @param idx2 right
     */
    public void scrollToRange(CanvasLayout.Location idx1, CanvasLayout.Location idx2) {
        // The target point is recomputed from the visible rectangle twice, so the second pass
        // starts from the viewport left by the first scroll. In a wrapped layout taller than the
        // viewport the left location is shown; otherwise the midpoint is centred, wrapping x past
        // the canvas width. Example: left x 900, right x 1300, width 1000 gives x 100.
        this.beforeRepaint();
        canvas.invalidate();
        canvas.scroll.getViewport().getView().invalidate();
        Point2D left = coordinateMapper.getLocationPoint(idx1);
        Point2D right = coordinateMapper.getLocationPoint(idx2);
        for (int i = 0; i < 2; i++) {
            Rectangle rect = canvas.getVisibleRect();
            Point2D point0;
            if(controls.layout.wrap.getValue() && viewportModel.getCanvasHeight() > rect.getHeight()) {
                point0 = left;
            } else {
                double x = (left.getX() + right.getX()) / 2d;

                if(x > viewportModel.getCanvasWidth()) {
                    x -= viewportModel.getCanvasWidth();
                }

                double y = (left.getY() + right.getY()) / 2d;
                point0 = new Point2D.Double(x, y);
            }

            Point point1 = new Point((int)point0.getX(), (int)point0.getY());
            layoutRenderer.adjustPoint(point1);
            Point2D point2d = layoutRenderer.toDisplayPoint(point1);

            int cx = -viewportModel.getOffsetX();
            int cy = -viewportModel.getOffsetY();
            // Centres the rectangle on the point in viewport coordinates and clamps it at the
            // top-left corner, since scrolling cannot go negative.
            rect.x = cx + (int)(point2d.getX() - rect.width / 2);
            rect.y = cy + (int)(point2d.getY() - rect.height / 2);
            if(rect.y < 0) {
                rect.y = 0;
            }
            if(rect.x < 0) {
                rect.x = 0;
            }
            canvas.scrollRectToVisible(rect);
        }
        this.repaintAll();
        this.updateVisibleLocations();
    }

    public void setStatusMessage(String message) {
        panel.setStatus(message);
    }

    /**
     * Returns 0 for the consensus and for collapsed views. A non-zero score triggers a
     * recalculation of scores unless one is running or the last failed less than five seconds ago,
     * in which case 0 is returned. A failed recalculation records the time and returns 0;
     * otherwise the score read before it is returned.
     */
    public int getTranslationFrameScore(int displayIndex, int page, int offset) {
        if(displayIndex < 0) {
            return 0;
        } else if(viewportModel.isCollapsed()) {
            return 0;
        }
        int scoreInt = sequenceMapper.getFrameScore(displayIndex, page, offset);
        if(scoreInt != 0) {
            //avoid retrying within 5 seconds of a failed attempt
            if(lastFailureTime > System.currentTimeMillis() - 5000 || computingScore) {
                return 0;
            }
            computingScore = true;
            if(!editingModel.recalculateScores()) {
                computingScore = false;
                lastFailureTime = System.currentTimeMillis();
                return 0;
            } else {
                computingScore = false;
            }

        }
        return scoreInt;
    }

    /**
     * Removes rows idx1..idx2 by moving them to the end and lowering sequenceCount, then
     * truncating each helper. Example with six rows removing 1..2: two rows are moved by 3 to
     * positions 4..5 and the count drops to 4. A reference row inside the range is cleared first.
     */
    public void removeSequences(int idx1, int idx2) {
        if(this.contigReference.isSet() && contigReference.getReferenceIndex() >= idx1 && contigReference.getReferenceIndex() <= idx2) {
            contigReference.setReferenceIndex(-1, false);
        }
        int oldSize = getSequenceCount();
        int newCount = idx2 - idx1 + 1;
        int increment = oldSize - 1 - idx2;
        assert increment >= 0;
        moveSequences(idx1, idx2, increment);
        sequenceCount = oldSize - newCount;

        if(referenceIndex >= sequenceCount) {
            referenceIndex = -1;
        }

        SequenceViewerSelectionState curSelection = selectionModel.copySelectionState();
        curSelection.ensureValid(this);
        selectionModel.setSelectionState(curSelection, false, false);
        sequenceNames.measure();
        refreshSequences();
        sequenceStore.resize(sequenceCount);
        if(contigOrdering != null) {
            contigOrdering.truncateAt(sequenceCount);
        }
        annotationModel.resize(sequenceCount);
        sequenceNames.removeName(sequenceCount);
        annotationManager.cleanupAnnotations(sequenceCount, newCount);
        editingModel.removeEditState(sequenceCount);
        visibilityModel.removeFlag(sequenceCount);
        // Paired-read entries are removed from the end one row at a time, matching the rows that
        // were moved there.
        for (int i = 0; i < newCount; i++) {
            pairedReads = pairedReads.removeSequence(--oldSize);
        }
    }

    /**
     * Full repaint: invalidates the painter and marks annotations dirty before asking the
     * components to repaint.
     */
    public void repaintAll() {
        repaintCanvasAndScroll(true, true);
    }

    /**
     * Only asks the components to repaint, without invalidating cached drawing.
     */
    public void repaintCanvas() {
        repaintCanvasAndScroll(false, false);
    }

    public void repaintCanvasOnly() {
        repaintCanvasAndScroll(true, false);
    }

    /**
     * The pending flag means a burst of requests results in one repaint call per component until
     * clearRepaintPending resets it.
     */
    private void repaintCanvasAndScroll(boolean invalidate, boolean doScroll) {
        if(invalidate) {

            sequencePainter.invalidate();
            if(doScroll) {
                sequencePainter.setAnnotationsDirty(true);
            }
        }
        if(!repaintPending) {
            repaintPending = true;
            for(JComponent comp : panel.getCanvasComponents()) {
                comp.repaint();
            }
        }
    }

    public void clearRepaintPending() {
        repaintPending = false;
    }

    public void beforeRepaint() {

    }

    /**
     * Saves documents[0] and reloads the referenced documents, which may have changed with the
     * save.
     */
    public void saveAndRefresh() {
        documents[0].saveDocument();
        updateReferencedDocuments();
        repaintAll();
    }

    /**
     * Copies the current background and foreground maps into the view model so rows are redrawn
     * with the active scheme.
     */
    public void applyColorMaps() {
        Map backgrounds = colorScheme.getBackgroundMap();
        Map foregrounds = colorScheme.getForegroundMap();
        viewModel.setColorSchemes(backgrounds, foregrounds);
    }

    /**
     * Once disposed, refreshView, settingsChanged and prepareRepaint return without doing
     * anything.
     */
    public void dispose() {
        instances.remove(this);
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Only single-sequence viewers wrap. A negative index, as for the consensus, reads the flags
     * of row 0.
     */
    public boolean hasWrapAround(int index) {
        if(!singleSequence) {
            return false;
        }else{
            if(index < 0) {
                index = 0;
            }
            return circularDocument || visibilityModel.isCircular2(index);
        }
    }

    public boolean isCircularAt(int index) {
        if(index < 0) {
            index = 0;
        }
        return visibilityModel.isCircular2(index);
    }

    /**
     * For a wrapping row with residues, positions past the end fold back. Example: length 100,
     * indexInColumn 250 becomes 50. The result is then adjusted by the annotation manager.
     */
    public  int getWrappedPosition(int seqIndex, int indexInColumn, int xPos) {
        if(hasWrapAround(seqIndex)) {
            int length = sequenceStore.getLength(seqIndex);
            if(length > 0) {
                indexInColumn = indexInColumn % length;
                assert !isAlignment();
                xPos = xPos % length;
            }
        }
        return annotationManager.getAdjustedPosition(seqIndex, indexInColumn, xPos);

    }

    /**
     * Adds the document through the document utilities and returns the first document produced, or
     * null when none was added.
     */
    public static AnnotatedPluginDocument addGeneratedDocument(AnnotatedPluginDocument doc, boolean createAssembly) {
        List<AnnotatedPluginDocument> aligmentDocument = new ArrayList<AnnotatedPluginDocument>();
        aligmentDocument.add(doc);
        List docs = DocumentUtilities.addAndReturnGeneratedDocuments(aligmentDocument, createAssembly, new ArrayList());
        if(docs.size() < 1) return null;
        return (AnnotatedPluginDocument)docs.get(0);
    }

    /**
     * Allocation is lazy: setting a row to true while no array exists changes nothing, since that
     * is already the default answer.
     */
    public void setSequenceFlag(int seq, boolean visible) {
        if(visibilityFlags == null) {
            if(visible) {
                return;
            }
            visibilityFlags = new boolean[getSequenceCount()];
        }
        visibilityFlags[seq] = visible;
    }

    /**
     * Negative indices, such as the consensus, and the state with no array both report true.
     */
    public boolean isSequenceFlagged(int seq) {
        if(seq < 0) return true;
        if(visibilityFlags == null) {
            return true;
        } else {
            return visibilityFlags[seq];
        }
    }

    /**
     * Preferences are stored per document under the package node, in a child named
     * perDocumentProperties and then one node per URN string.
     */
    public static Preferences getPerDocumentPreferences(URN urn) {
        Preferences prefs = Preferences.userNodeForPackage(SequenceViewerController.class);
        prefs = prefs.node("perDocumentProperties");
        return prefs.node(urn.toString());
    }

    public void focusCanvas() {
        canvas.requestFocusInWindow();
    }

    private List<Color> colors = new ArrayList<Color>();

    public void addColor(Color color) {
        colors.add(color);
    }

    public List<Color> getColors() {
        return colors;
    }

    public void requestFocus() {
        canvas.requestFocusInWindow();
    }

    /**
     * True only for a single input whose document class is a sequence list.
     */
    public boolean isSingleSequenceList() {
        return documents.length == 1 && SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass());
    }

    /**
     * True only for a single input whose document class is an editable sequence list.
     */
    public boolean isPaired() {
        return documents.length == 1 && EditableSequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass());
    }

    /**
     * Replaces the per-row index table; it must have one entry per row in display order, since
     * reorder and move calls permute it with the rows.
     */
    public void setSourceIndices(int[] sourceIndices) {
        this.sourceIndices = sourceIndices;
    }

    public boolean isControlsCreated() {
        return controlsCreated;
    }

}
