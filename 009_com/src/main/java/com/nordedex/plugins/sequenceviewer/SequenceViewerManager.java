/*
 * Holds the shared state of one sequence viewer and coordinates its many collaborators. It parses
 * the given documents into rows, which may come from an alignment, from standalone sequences or
 * from sequence lists, some possibly backed by on-disk data, and keeps the mappings between view
 * order, committed order and source documents. Construction calls setDocuments, which builds the
 * rows, controls, colors and graphs; completeInitialization must run before settingsChanged is
 * allowed, and onViewportReady applies the first zoom once the canvas has a width. Edits, reorders
 * and removals are forwarded with the same indices to residues, annotations, graphs, names,
 * editing and selection so their per-row data stay aligned. A static list collects instances
 * between completeInitialization and dispose.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.SequenceDocumentFactory;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.common.usage.tracking.UsageTracker;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AlignmentLayout;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.actions.ActionsHelper;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActions;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationMatchController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationViewActions;
import com.nordedex.plugins.sequenceviewer.annotations.GeneratorProgress;
import com.nordedex.plugins.sequenceviewer.annotations.MethylationEffectHelper;
import com.nordedex.plugins.sequenceviewer.annotations.QualifierDialogs;
import com.nordedex.plugins.sequenceviewer.annotations.ReferenceIndexMapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeConfidence;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeDNABackgroundScheme1;
import com.nordedex.plugins.sequenceviewer.colors.SequenceViewerColors;
import com.nordedex.plugins.sequenceviewer.controls.SequenceDocumentInfo;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerQueryCentricControls;
import com.nordedex.plugins.sequenceviewer.editing.GapInsertion;
import com.nordedex.plugins.sequenceviewer.editing.GapInsertionSequences;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.editing.SequenceVisibilityState;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasPainterController;
import com.nordedex.plugins.sequenceviewer.rendering.CursorGlyphRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.HorizontalRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.IdentityGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.PairedReadRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.RendererSettings;
import com.nordedex.plugins.sequenceviewer.rendering.ScaledGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.rendering.VerticalRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectionHelper;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.plugins.sequenceviewer.statistics.StatisticsContext;
import com.nordedex.plugins.sequenceviewer.tasks.DelayedTask;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerBaseTranslation;
import com.nordedex.utilities.DialogTextUtilities;
import com.nordedex.utilities.IndexComparators;
import com.nordedex.utilities.IntList;
import com.nordedex.utilities.NucleotideSupport;
import com.nordedex.utilities.DocumentPreferenceFlusher;
import com.nordedex.utilities.Utils;
import com.google.common.primitives.Booleans;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Main interface to the geneious sequence viewer. Contains the state needed for the internals of the
 * viewer and is used to communicate between all of the subcomponents of the viewer.
 */
public final class SequenceViewerManager {
    public boolean debugLogging = false;
    /**
     * Computed once while the instance is constructed, when debugLogging still holds its initial
     * false, so this is 2000 ms; setting debugLogging afterwards does not change it. Several
     * timing logs below use half of this value for individual steps.
     */
    public final int slowLogThresholdMs = debugLogging ? 100 : 2000;
    private byte[] excessiveMemoryBuffer = UserEditablePreferences.getBooleanSettingIfNotPresent("Test.UseExcessiveMemoryInSequenceViewer", false) ? new byte[500000000] : null;
    /**
     * Shared by every instance: completeInitialization adds this manager and dispose removes it.
     * It is a plain ArrayList with no synchronization here.
     */
    public static final List<SequenceViewerManager> allViewers = new ArrayList<SequenceViewerManager>();
    public final DocumentIndexList documentTracker;
    /**
     * The collaborators created in field initializers receive this manager before the constructor
     * body runs, in declaration order, so at that moment fields declared after them, and fields
     * assigned in the constructor such as cursor and actionsManager, are still null.
     */
    public final ProgressRunner progressRunner = new ProgressRunner(this);
    public final SequenceViewerParentDescendantDialogs parentDescendantDialogs = new SequenceViewerParentDescendantDialogs(this);
    public final EdtRunner edtRunner = new EdtRunner(this);
    public final AnnotationRow layoutState = new AnnotationRow();
    public final ConsensusSequence consensusBuilder = new ConsensusSequence(this);
    public final SequenceViewerResidues residues = new SequenceViewerResidues(this);
    public final SequenceViewerBaseTranslation translation = new SequenceViewerBaseTranslation(this);
    public GeneratorProgress annotationsHelper;
    public SequenceViewerNames sequenceNames;
    public final SequenceViewerFindable findable = new SequenceViewerFindable(this);
    public final SequenceViewerSelectionController selectionManager = new SequenceViewerSelectionController(this);
    public final FlashingCursorController preferences = new FlashingCursorController(this);
    public final SequenceViewerCursor cursor;
    public final SequenceViewerActions actionsManager;
    public final CanvasPainterController canvasPainter = new CanvasPainterController(this);
    public final StatusBar statusBar = new StatusBar(this);
    public final SequenceCanvas canvas = new SequenceCanvas(this);
    public final SequenceViewerAnnotations annotationsManager = new SequenceViewerAnnotations(this);
    public final SequenceViewerLayout viewportLayout = new SequenceViewerLayout(this);
    public final SequenceViewerLocations locations = new SequenceViewerLocations(this, annotationsManager, viewportLayout);
    public final SequenceViewerCanvasPainter painterController = new SequenceViewerCanvasPainter(this, locations, viewportLayout);
    /**
     * The same object as painterController, held through the painter interface that the
     * constructor hands to canvas and canvasPainter.
     */
    final SequenceViewerPainter painter = painterController;
    public final SequenceViewerZoom zoom = new SequenceViewerZoom(this, selectionManager, viewportLayout);
    public final SequenceViewerEditing editing = new SequenceViewerEditing(this, selectionManager);
    public final QualifierDialogs selectionTracker = new QualifierDialogs(this);
    public final StatisticsContext graphs = new StatisticsContext(this);
    public final SelectionHelper selectionState = new SelectionHelper(this);
    public final RendererSettings rendererSettings = new RendererSettings(this);
    public final ColorHelper colorHelper = new ColorHelper(this);
    public final AnnotationViewActions tooltipHelper = new AnnotationViewActions(this);
    public final SequenceViewerPropertyRetriever propertyRetriever = new SequenceViewerPropertyRetriever(this, null);
    public final AnnotationMatchController extensionsHelper = new AnnotationMatchController(this);
    public SequenceViewerExtensions extensions;
    public final HorizontalRenderer horizontalRenderer = new HorizontalRenderer(this);
    public final VerticalRenderer verticalRenderer = new VerticalRenderer(this);
    public TreeLimits sequenceTree;
    public SequenceGraphs graphsView;
    public SequenceViewerColors colors;
    public SequenceViewerColors subColors;
    public SequenceViewerPanel panel;
    public SequenceViewerMouseHandler scrollHelper;
    public List<SequenceViewerOptionsBinding> bindings;
    SequenceViewerKeyHandler undoHelper;
    public NucleotideGraphs nucleotideGraphs;
    public SequenceViewerGraphicsTransformer transformer;
    public SequenceRowLayout contigOrdering;
    public SequenceViewerModel toolTipsHelper = new SequenceViewerModel(this);
    public final SequenceViewerToolTips toolTips = new SequenceViewerToolTips(this);
    public final SequenceViewerEasterEggs easterEggs = new SequenceViewerEasterEggs(this);
    /**
     * Starts as an empty gap state; setSequences resets it to empty on each alignment parse and
     * replaces it with one built from the reference row when a query-centric view with a reference
     * is shown.
     */
    public GapState gapState = new GapState(null);
    public final ReferenceSequenceTracker referenceSequence = new ReferenceSequenceTracker(this);
    public final ActionsHelper actionsHelper;
    public PairedReadManager pairedReads;
    public final PairedReadRenderer sizeHelper = new PairedReadRenderer(this);
    public final MethylationEffectHelper annotationsAux = new MethylationEffectHelper(this);
    public SequenceVisibilityState sequenceVisibility;
    public SequenceDocumentInfo controlsState;
    public SubViewerController subViewer = new SubViewerController(this);
    public int maxSequenceLength;
    /**
     * maxX and minX hold the horizontal extents of the drawn content; getMaxX and getMinX call
     * residues.updateExtents before reading them, and getMinX returns minX negated.
     */
    public int maxX;
    public int minX;
    public boolean alignmentMode = true;
    /**
     * viewportInitialized is set once by onViewportReady when the canvas first has a width;
     * scrollPositionChanged and scrollTo do nothing until then. viewportLaidOut gates mouse-state
     * and annotation-layer updates in settingsChanged.
     */
    public boolean viewportInitialized = false;
    public boolean viewportLaidOut = false;

    private boolean allSequencesLoaded; //true if sequences holds all sequences
    private boolean originalAllSequencesLoaded; //true if originalSequences holds all sequences
    private List<SequenceDocument> originalSequences;
    private List<SequenceDocument> sequences;  //the current sequences, possibly the same list as originalSequences
    private SequenceDocument[] untransformedSequences;  //the sequences before the gap state was applied to them
    private boolean hasAlignment; //true if the viewer shows an alignment
    /**
     * The alignment's circular length as read in parseOriginalSequences; getCircularLength caps it
     * at maxSequenceLength, and getDisplayLength only uses it when it is positive.
     */
    private int circularLength;
    private int[] sequenceDocumentIndices;   //maps from the sequence index to the index in the documents array
    private boolean[] documentVisible;   //which documents are visible
    private boolean anyDocumentVisible;
    private AnnotatedPluginDocument singleDocument; //only set if there is only one document
    /**
     * Per view row, the index of that row inside its source: a running index for alignment rows,
     * the entry index for sequence-list rows and -1 for rows from a standalone sequence document.
     * setDocuments builds it only when several documents are shown and one of them is a list;
     * ensureSortOrder creates an identity version for a single list. originalTableOrder is the
     * committed copy that resetSequenceCount restores.
     */
    private int[] tableOrder;
    private int[] originalTableOrder;
    private AnnotatedPluginDocument[] documents;   //the original document array that was last parsed
    /**
     * documentRevisions and trackedDocuments are parallel arrays filled by
     * recordDocumentRevisions; isUpToDate compares each tracked document's current revision number
     * against the recorded one.
     */
    private int[] documentRevisions;  //used to track the revision of the documents when they were loaded
    private AnnotatedPluginDocument[] trackedDocuments;
    private List<URN> urns;   //the URNs that this instance was constructed with
    private Set<URN> urnsIncludingReferences;
    private int[] sortOrder;   //maps from the current index to the original index (null means no reordering)
    /**
     * Per-row visibility; null means every row is visible for isSequenceVisible. It is permuted
     * and shifted together with the other per-row arrays when rows move.
     */
    private boolean[] sequenceVisibleFlags;
    /**
     * Row count of the committed order. resetSequenceCount starts from it, commitSequenceOrder
     * overwrites it with the current count after rows were removed, and ensureSortOrder sizes the
     * identity sortOrder from it.
     */
    private int originalSequenceCount;
    private List<AnnotatedPluginDocument> referencedDocuments;   //cache of the referenced documents if any
    private int singleReferenceIndex = -1; //used instead of referencedDocuments if exactly one of the sequences has a reference
    private AnnotatedPluginDocument singleReferencedDocument = null;
    private SequenceAlignmentDocument alignment; //the current alignment document, only set if hasAlignment is true
    private boolean disposed;
    private boolean singleNonListSequence;
    private boolean contig;     //true if the sequences are an assembly
    private boolean queryCentric;   //true if the sequences are a query centric alignment
    public DocumentPreferenceFlusher utilities;
    public SequenceViewerControls controls;
    public SequenceViewerQueryCentricControls queryCentricControls;
    public static final String QUERY_CENTRIC_OPTIONS_KEY = "queryCentricOptions";
    private boolean initializing = true;
    public final SequenceViewer sequenceViewer;
    public final SequenceViewerType sequenceViewerType;
    private boolean controlsCreated = false;
    private SequenceListSummary summary = null;  //summary about the sequences in the list
    /**
     * originalSummary, originalSequenceList and originalAlignmentData keep the on-disk backing as
     * it was when the documents were parsed or last marked original; restoreOriginalSequences
     * copies them back over the current values.
     */
    private SequenceListSummary originalSummary = null;
    private DefaultSequenceListDocument sequenceList;
    private DefaultSequenceListDocument originalSequenceList;
    private SequenceListOnDisk.AlignmentData alignmentData;
    private SequenceListOnDisk.AlignmentData originalAlignmentData;
    public boolean needsRefresh;
    public double zoomLevel = 0.0;
    /**
     * Location used by onViewportReady for the first zoom; it stays at Location(-1, 0) unless
     * setAnchorLocation is called before the viewport is ready.
     */
    private SequenceViewerLocations.Location anchorLocation = new SequenceViewerLocations.Location(-1, 0);
    private int sequenceCount;
    private int currentAlignmentIndex = 0;
    private List<SequenceAlignmentDocument> alignments;
    private boolean largeSequenceList;
    /**
     * -1 shows every entry of the list; any other value is the index of the only list entry being
     * shown, with listSequences holding the whole list and selectedSequenceDocument wrapping that
     * entry. setDocuments does not reset it, so a value set by setSelectedSequenceIndex survives
     * the reparse that follows.
     */
    private int selectedSequenceIndex = -1;
    private AnnotatedPluginDocument selectedSequenceDocument = null;
    private List<? extends SequenceDocument> listSequences = null;
    private boolean contigOrderingInitialized;
    private boolean parsing = false;
    private CursorGlyphRenderer cursorTransformer;
    private SequenceViewerGraphicsTransformer identityTransformer;
    private SequenceViewerGraphicsTransformer scaledTransformer;
    /**
     * Filled by scrollPositionChanged from the visible rectangle; getStartPosition,
     * getEndPosition, getStartSequence and getEndSequence read startLocation and endLocation
     * directly, so they can only be used after the first scrollPositionChanged with an initialized
     * viewport.
     */
    private SequenceViewerLocations.Location startLocation = null;
    private SequenceViewerLocations.Location endLocation = null;
    private SequenceViewerLocations.Location viewLocation = null;
    /**
     * Set while scrollPositionChanged runs viewportLayout.recalculate, so a nested scroll
     * notification from that recalculation skips it instead of recursing.
     */
    private boolean recalculating = false;
    /**
     * When false, refreshSequences returns at once; setUpdatesEnabled(true) runs one
     * refreshSequences to catch up.
     */
    private boolean updatesEnabled = true;
    /**
     * refreshSequences schedules this task unless annotation locations changed, in which case
     * refreshNow runs immediately; refreshViews cancels a pending run through cancelRefresh.
     */
    private DelayedTask refreshTask = new DelayedTask(edtRunner.getScheduler()) {
        @Override
        protected void perform() {
            refreshNow(false);
        }
    };
    /**
     * Used only by getTreeRemovals: confirming blocks a nested confirmation while the dialog is
     * open, and the failure time suppresses new prompts for 5 seconds after the user refuses.
     */
    private long lastConfirmFailureTime = 0;
    private boolean confirming = false;
    public static final String SEQUENCE_DELETED = "Sequence Deleted";
    /**
     * Set when repaint asks the canvas components to repaint and cleared by repaintDone, so
     * repaint calls in between only invalidate cached colors and background without issuing more
     * repaint requests.
     */
    private boolean repaintPending = false;
    private List<Color> customColors = new ArrayList<Color>();

    public void onViewportReady() {
        // The body runs only the first time the canvas reports a positive viewport width; earlier
        // calls (width 0) and later calls do nothing. The initial zoom uses zoomLevel and
        // anchorLocation as set by completeInitialization or setAnchorLocation.
        if (canvas.getViewPortWidth() > 0 && !viewportInitialized) {
            viewportInitialized = true;
            zoom.zoomToLocation(zoomLevel, anchorLocation);
            viewportLaidOut = true;
            scrollPositionChanged();
            notifyStateChanged();
            // Editing, selection, hover and mouse state are refreshed in a later event-loop pass,
            // after the zoom and scroll above; the viewer may have been disposed by then, hence
            // the check.
            Utils.runLater(new Runnable() {
                @Override
                public void run() {
                    if (isDisposed()) {
                        return;
                    }
                    clearEditing();
                    selectionState.update();
                    cursor.updateHoverState();
                    scrollHelper.updateMouseState();
                }
            });
            // Diagnostic for non-release builds: if annotations were laid out more often than
            // expected by the time the viewport is ready (more than 2 times when wrapping, more
            // than 4 otherwise), a message with getDetailedDescription is shown, and under tests
            // an assertion fails first.
            final int layoutAnnotationsCalls = annotationsManager.getLayoutGeneration();
            if (layoutAnnotationsCalls > (viewportLayout.isWrapping() ? 2 : 4) && !BuildInfo.isReleaseBuild()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        String s = "numberOfLayoutAnnotationsCalls=" + layoutAnnotationsCalls + ". Wrap=" + viewportLayout.isWrapping() + ". Tell Alex what you did. " + getDetailedDescription();
                        if (TestGeneious.isRunningTest()) {
                            assert false : s;
                        }
                        Dialogs.showMessageDialog(s);
                    }
                });
            }
        }
    }

    /**
     * Preference key for viewer options; the dedicated annotations viewer keeps its options under
     * a separate key from the normal sequence view.
     */
    public static String getOptionsKey(boolean dedicatedAnnotationsViewer) {
        return dedicatedAnnotationsViewer ? "sequenceViewDedicatedAnnotationsOptions" : "sequenceViewOptions";
    }

    /**
     * Applies the sort permutation and then, when a tree is present, the tree's own index mapping.
     * Example: with sortOrder {2, 0, 1}, index 0 becomes 2 before the tree mapping; -1 stays -1
     * through the sort step.
     */
    public int toViewIndex(int originalIndex) {
        int t = mapToOriginalIndex(originalIndex);
        if (sequenceTree != null) {
            t = sequenceTree.mapIndex(t);
        }
        return t;
    }

    /**
     * Looks the index up in sortOrder, or returns it unchanged when no reordering has happened;
     * -1, used for the consensus row, is passed through. With sortOrder {2, 0, 1}, index 1 maps to
     * 0.
     */
    private int mapToOriginalIndex(int originalIndex) {
        if (originalIndex == -1) return -1;
        return sortOrder != null ? sortOrder[originalIndex] : originalIndex;
    }

    /**
     * When one entry of a list is shown, every row maps to that entry's index. Otherwise
     * tableOrder is used when present; without it, only a single sequence list gets the
     * sort-mapped index and everything else gets -1.
     */
    public int toLayoutIndex(int index) {
        if (selectedSequenceIndex >= 0) {
            return selectedSequenceIndex;
        }
        if (tableOrder == null) {
            if (isSingleSequenceList(true)) {
                return mapToOriginalIndex(index);
            }
            return -1;
        }
        return tableOrder[index];
    }

    public int[] getSequenceOrder() {
        return sortOrder;
    }

    public int getOriginalSequenceCount() {
        return originalSequenceCount;
    }

    public int getDocumentCount() {
        return documents.length;
    }

    public AnnotatedPluginDocument getDocument(int docIndex) {
        return documents[docIndex];
    }

    /**
     * In single-entry mode this returns a one-element array holding the wrapper built for the
     * shown entry instead of the list document itself; getDocumentCount and getDocument still work
     * on the full documents array.
     */
    public AnnotatedPluginDocument[] getDocuments() {
        if (selectedSequenceDocument != null) {
            return new AnnotatedPluginDocument[]{selectedSequenceDocument};
        }
        return documents;
    }

    public SequenceType getSequenceType() {
        return isAminoAcid() ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    public SequenceSelection.SequenceDocumentType getSequenceSelectionType() {
        return isAlignment() ? SequenceSelection.SequenceDocumentType.Alignment : SequenceSelection.SequenceDocumentType.Sequence;
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return isAminoAcid() ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    /**
     * Resolution order: the shown list entry when allowSequenceSubset is true, then the only
     * document, then the per-row lookup. For sets of sequences a view index is first mapped
     * through sortOrder unless isOriginalIndex says it already is; for alignments the index is
     * used as given.
     */
    public AnnotatedPluginDocument getDocumentAt(int viewIndex, boolean isOriginalIndex, boolean allowSequenceSubset) {
        if (allowSequenceSubset && selectedSequenceDocument != null) {
            return selectedSequenceDocument;
        }
        if (singleDocument != null) {
            return singleDocument;
        }
        if (!hasAlignment && !isOriginalIndex) {
            viewIndex = mapToOriginalIndex(viewIndex);
        }
        return getDocumentForIndex(viewIndex);
    }

    /**
     * sequenceDocumentIndices is built only when the document count is not 1, which is exactly
     * when singleDocument is null, so the array lookup below is reached only when that array
     * exists.
     */
    private AnnotatedPluginDocument getDocumentForIndex(int index) {
        if (singleDocument != null) {
            return singleDocument;
        }
        return documents[sequenceDocumentIndices[index]];
    }

    /**
     * Returns true if the document is visible.
     *
     * @param index the index
     * @return <code>true</code> if the document is visible.
     */
    public boolean isDocumentVisible(int index) {
        // Negative indices, including the consensus row, are never visible. The row is mapped
        // through toViewIndex and then to its source document (0 when there is a single document),
        // whose flag comes from the visibility check made in setDocuments.
        if (index < 0) {
            return false;
        }
        int a = toViewIndex(index);
        int i = sequenceDocumentIndices != null ? sequenceDocumentIndices[a] : 0;
        return documentVisible[i];
    }

    /**
     * Returns the documents whose visibility flag was set when setDocuments ran, in document
     * order; anyDocumentVisible short-circuits to an immutable empty list.
     */
    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        if (!anyDocumentVisible) {
            return Collections.emptyList();
        }
        List<AnnotatedPluginDocument> list = new ArrayList<AnnotatedPluginDocument>();
        for (int i = 0; i < documentVisible.length; i++) {
            if (documentVisible[i]) {
                list.add(documents[i]);
            }
        }
        return list;
    }

    public boolean hasSelectedLists() {
        return anyDocumentVisible;
    }

    /**
     * Returns an editable document for the given sequence index.  It may be the same as
     * the original document or a copy depending on the type of document it is.
     *
     * @param index index of sequence in the view
     */
    public AnnotatedPluginDocument getEditableDocument(int index) {
        if (hasAlignment) {
            return DocumentUtilities.createAnnotatedPluginDocument(getSequence(index));
        } else if (isSequenceList(index)) {
            return DocumentUtilities.createAnnotatedPluginDocument(getSequence(index));
        } else {
            return getDocumentCopy(index);
        }
    }

    /**
     * Alignments never count as lists. A single sequence-list document makes every row a list
     * entry; with several documents the row's own source document decides, looked up after mapping
     * through sortOrder.
     */
    public boolean isSequenceList(int index) {
        if (isAlignment()) {
            return false;
        }
        if (isSingleSequenceList(false)) {
            return true;
        }
        int originalIndex = mapToOriginalIndex(index);
        return SequenceListDocument.class.isAssignableFrom(getDocumentForIndex(originalIndex).getDocumentClass());
    }

    /**
     * For an alignment, the original alignment document is returned while nothing has changed and
     * a rebuilt one otherwise. Other rows return their original document while unchanged; a
     * changed row from a sequence document is duplicated with the edits applied to the duplicate,
     * and any other row is wrapped from getSequence. Null means duplication or sequence creation
     * failed.
     */
    public AnnotatedPluginDocument getDocumentCopy(int index) {
        if (hasAlignment) {
            if (!editing.isAnythingChanged()) {//no changes have been made to the sequence
                return documents[0];
            } else {
                return getAlignmentDocument();
            }
        }
        if (!editing.isSequenceChanged(index)) {
            return getDocumentForIndex(mapToOriginalIndex(index));
        }
        if (index != -1 && !isAlignmentDocument()) {
            AnnotatedPluginDocument annDoc = getDocumentForIndex(mapToOriginalIndex(index));
            if (SequenceDocument.class.isAssignableFrom(annDoc.getDocumentClass())) {
                AnnotatedPluginDocument newAnnDoc = DocumentUtilities.duplicateDocument(annDoc, false);
                if (newAnnDoc == null) {
                    return null;
                }
                editing.applyEdits(newAnnDoc, index, false, AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive);
                return newAnnDoc;
            }
        }
        SequenceDocument doc = getSequence(index);
        if (doc == null) {
            return null;
        }
        return DocumentUtilities.createAnnotatedPluginDocument(doc);
    }

    /**
     * Two ways of building the result: while rows are backed by on-disk alignment data, the new
     * document reuses that data and holds only the reference row in memory; otherwise every row is
     * fetched with getSequence(i, true), with reference index and mate pairing carried over.
     * Consensus annotations, consensus tracks, contig flag, circular length and the first
     * document's sample name are then applied in both cases. Returns null if any row cannot be
     * produced.
     */
    public AnnotatedPluginDocument getAlignmentDocument() {
        if (!isAlignmentDocument()) {
            throw new UnsupportedOperationException("Must be an alignment document");
        }
        DefaultAlignmentDocument newAlignment;
        if (alignmentData != null) {
            newAlignment = new DefaultAlignmentDocument();
            newAlignment.setName(getOriginalAlignment().getName());
            if (referenceSequence.hasReference()) {
                // setDocuments only combines an in-memory reference with on-disk rows when the
                // reference is row 0, so only that position is expected here.
                assert referenceSequence.getIndex() == 0;
                newAlignment.addSequence(getSequence(0));
                newAlignment.setContigReferenceSequenceIndex(0);
            }
            newAlignment.setAlignmentDataForSequencesNotInMemory(alignmentData);
        } else {
            List<SequenceDocument> inMemorySequences = new ArrayList<SequenceDocument>();
            for (int i = 0; i < getSequenceCount(); i++) {
                SequenceDocument sequence = getSequence(i, true);
                if (sequence == null) {
                    return null;
                }
                inMemorySequences.add(sequence);
            }
            newAlignment = new DefaultAlignmentDocument(
                    getOriginalAlignment().getName(),
                    inMemorySequences.toArray(new SequenceDocument[inMemorySequences.size()])
            );
            newAlignment.setContigReferenceSequenceIndex(referenceSequence.getIndex());
            if (pairedReads.hasAnyPairedReads()) {
                for (int i = 0; i < getSequenceCount(); i++) {//update read pair info
                    newAlignment.setMates(i, pairedReads.getMateIndex(i), pairedReads.getMateExpectedDistance(i));
                }
            }
        }

        List<SequenceAnnotation> consensusAnnotations = new ArrayList<SequenceAnnotation>();
        // Row -1 stands for the consensus throughout this class; its annotations become the
        // consensus annotations of the new alignment.
        for (SequenceAnnotationWrapper wrapper : annotationsManager.getAnnotationsForAll(-1, false)) {
            consensusAnnotations.add(wrapper.getAnnotation(true));
        }
        newAlignment.setAnnotationsOnConsensus(consensusAnnotations);

        AnnotationTrackSet trackSet = annotationsManager.getTrackGroup(-1);
        if (trackSet != null) {
            for (SequenceViewerAnnotationTrack track : trackSet.getTracks()) {
                newAlignment.getTrackManager(false).addTrack(track.toSequenceTrack());
            }
        }

        newAlignment.setContig(isContig());
        if (getCircularLength() > 0) {
            newAlignment.setCircularLength(getCircularLength());
        }

        AnnotatedPluginDocument annotatedAlignment = DocumentUtilities.createAnnotatedPluginDocument(newAlignment);
        // The sample name is taken from the first displayed document.
        annotatedAlignment.setFieldValue(DocumentField.SAMPLE_NAME_FIELD, getDocument(0).getFieldValue(DocumentField.SAMPLE_NAME_FIELD));
        return annotatedAlignment;
    }

    /**
     * Always returns an editable sequence document.
     *
     * @param index the index of the document
     * @return a typed sequence instance
     */
    public SequenceDocument getSequence(int index) {
        return getSequence(index, false);
    }

    /**
     * Returns the consensus for -1 and otherwise picks the least costly form that still reflects
     * edits: the immutable display sequence when nothing is attached to it, the loaded original
     * when the row is unchanged and can be wrapped, or a rebuilt or duplicated document. Null is
     * returned when memory runs out building the consensus or a document cannot be duplicated.
     */
    public SequenceDocument getSequence(int index, boolean displaySequence) {
        // The consensus is created as a new document on each call, with the annotations and tracks
        // of row -1 attached; running out of memory is reported to the user and yields null.
        if (index == -1) {
            String bases;
            try {
                bases = consensusBuilder.getConsensus();
            } catch (OutOfMemoryError e) {
                Dialogs.showMessageDialog("There is not enough free memory to create the consensus sequence. " + ErrorUtilities.OUT_OF_MEMORY_ADVICE);
                return null;
            }
            DefaultSequenceDocument consensus = SequenceDocumentFactory.createSequence(isAminoAcid(), "Consensus", bases, annotationsManager.getAnnotations(-1, true, false),
                    new Date(), consensusBuilder.getConsensusGraph());
            AnnotationTrackSet group = annotationsManager.getTrackGroup(-1);
            if (group != null) {
                for (SequenceViewerAnnotationTrack track : group.getTracks()) {
                    consensus.getTrackManager(false).addTrack(track.toSequenceTrack());
                }
            }
            return consensus;
        }
        // Display requests may use the residues' immutable sequence directly, but only when it
        // carries nothing the viewer added: not circular, no annotations, no edited name, no
        // edited graph, and the loaded original is itself immutable.
        if (displaySequence) {
            ImmutableSequence sequence = residues.getImmutableSequence(index);
            if (sequence != null && !sequenceVisibility.isCircular(index) && annotationsManager.getAnnotationCount(index, false, false) == 0 && sequenceNames.getEditedName(index) == null && nucleotideGraphs.getEditedGraph(index) == null && getSequenceDocument(index) instanceof ImmutableSequence) {
                return sequence;
            }
        }
        // For list entries and alignment rows whose loaded sequence cannot be placed inside an
        // annotated document, a new document is always assembled from the viewer's state, even if
        // the row is unchanged.
        int originalIndex = mapToOriginalIndex(index);
        if (!displaySequence && (isSequenceList(index) || hasAlignment) && !PrivateApiUtilities.isSequenceDocumentThatCanBeWrappedInsideAnAnnotatedPluginDocument(sequences.get(originalIndex))) {
            return createSequenceDocument(index);
        }
        // Unchanged rows return the loaded sequence object itself.
        if (!editing.isSequenceChanged(index)) {//no changes have been made to the sequence
            return sequences.get(originalIndex);
        }
        if (isSequenceList(index)) {
            return createSequenceDocument(index);
        }
        // A changed row from a standalone sequence document is produced by duplicating that
        // document and replaying the edits on the duplicate.
        if (!isAlignmentDocument()) {
            AnnotatedPluginDocument newAnnDoc = DocumentUtilities.duplicateDocument(getDocumentForIndex(originalIndex), false);
            if (newAnnDoc == null) {
                return null;
            }
            editing.applyEdits(newAnnDoc, index, false, AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive);
            return (SequenceDocument) newAnnDoc.getDocumentOrNull();
        }
        return createSequenceDocument(index);
    }

    /**
     * Assembles a new document from the viewer's current state of the row rather than from the
     * loaded sequence: residues, name, annotations, nucleotide graph and circular flag. Each track
     * is copied and then has the row's track state applied to the copy, leaving the row's own
     * tracks untouched. The genetic code is recorded only when controls exist, which is not yet
     * the case inside the first setDocuments.
     */
    public DefaultSequenceDocument createSequenceDocument(int index) {
        List<SequenceAnnotation> annotations = annotationsManager.getAnnotations(index, true, false);
        CharSequence sequenceString = residues.getResidues(index);
        String name = sequenceNames.getName(index);
        DefaultSequenceDocument newSeq = SequenceDocumentFactory.createSequence(isAminoAcid(), name, sequenceString, annotations, new Date(), nucleotideGraphs.getGraph(index));
        newSeq.setCircular(isCircularSequence(index));

        //create copies of the tracks
        AnnotationTrackSet group = annotationsManager.getTrackGroup(index);
        if (group != null) {
            List<SequenceViewerAnnotationTrack> tracks = group.getTracks();
            if (!tracks.isEmpty()) {
                SequenceTrack.Manager trackManager = newSeq.getTrackManager(false);
                for (SequenceViewerAnnotationTrack track : tracks) {
                    SequenceTrack trackCopy = track.getSequenceTrack().createCopy();
                    track.applyTo(trackCopy, false);
                    trackManager.addTrack(trackCopy);
                }
            }
        }
        if (controls != null) {
            newSeq.setFieldValue(DocumentField.GENETIC_CODE_FIELD, controls.translationControls.getGeneticCode().getDescription());
        }
        return newSeq;
    }

    /**
     * Returns the sequence that the viewer was loaded with, without edits applied.
     */
    public SequenceDocument getSequenceDocument(int index) {
        // Indexed by view row but returns the sequence as loaded, looked up through sortOrder.
        return sequences.get(mapToOriginalIndex(index));
    }

    /**
     * A live read-only view rather than a snapshot: its size and elements are recomputed from
     * getSequenceCount and getSequenceDocument on every call, so it follows later reorders and
     * removals.
     */
    public List<SequenceDocument> getSequences() {
        return new AbstractList<SequenceDocument>() {
            @Override
            public int size() {
                return getSequenceCount();
            }

            @Override
            public SequenceDocument get(int index) {
                return getSequenceDocument(index);
            }
        };
    }

    /**
     * In a query-centric view the loaded rows have been rewritten by the gap state, and
     * untransformedSequences keeps the rows as they were before that; outside that view it is null
     * and the loaded row is returned.
     */
    public SequenceDocument getSequenceForDisplay(int index) {
        if (untransformedSequences == null) {
            return getSequenceDocument(index);
        } else {
            return untransformedSequences[mapToOriginalIndex(index)];
        }
    }

    /**
     * The reference row of a contig backed by on-disk reads is replaced inside the
     * ContigSequenceList, leaving the other rows on disk. Any other row first forces all rows into
     * an in-memory list, resetting the tree unless this is the reference row, so the set below
     * writes into that list.
     */
    public void setSequence(int index, SequenceDocument doc) {
        if (index == referenceSequence.getIndex() && sequences instanceof ContigSequenceList) {
            ((ContigSequenceList) sequences).setReferenceSequence(doc);
        } else {
            loadSequencesIntoMemory(false, false, index != referenceSequence.getIndex(), false);
            sequences.set(mapToOriginalIndex(index), doc);
        }
    }

    public boolean isAllSequencesLoaded() {
        return allSequencesLoaded;
    }

    /**
     * Fully load the sequences from disk into memory so they can be edited. This
     * can take a long time
     *
     * @param checkMemory whether to check for enough memory
     * @return false if canceled
     */
    public boolean loadSequencesIntoMemory(final boolean checkMemory, boolean doGapInsertions, boolean resetTree, boolean updateState) {
        // With rows not yet in memory, each row is read in a cancellable progress task into a new
        // list, keeping the current edits of the reference row, and the list is installed either
        // by replaying gap insertions or by replacing the rows directly. Returns false when the
        // user cancels or free memory runs out, true otherwise. With everything already loaded,
        // only the requested gap-insertion replay or detach from on-disk data is done.
        if (!allSequencesLoaded) {
            RunnableWithProgress<List<SequenceDocument>> loadTask = new RunnableWithProgress<List<SequenceDocument>>() {
                @Override
                public List<SequenceDocument> run(ProgressListener listener) {
                    int size = sequences.size();
                    List<SequenceDocument> loadedSequences = new ArrayList<SequenceDocument>(size);
                    // Memory to keep free: the preference value in MB (500 by default) plus up to
                    // the same amount again at 1000 bytes per row. Example: 500 MB and 200,000
                    // rows give 524,288,000 + min(524,288,000, 200,000,000) = 724,288,000 bytes.
                    long l = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.memoryToReserveInMb", 500) * 1024L * 1024L;
                    long l2 = l + Math.min(l, sequences.size() * 1000L);
                    SystemUtilities.LowMemoryChecker memoryChecker = new SystemUtilities.LowMemoryChecker(l2);
                    for (int i = 0; i < size; i++) {
                        if (listener.setProgress(i, size)) {
                            return null;
                        }
                        // Memory is checked only every 100 rows and only when the caller asked for
                        // it; a low reading stops the load with a message and reports
                        // cancellation.
                        if (checkMemory && i % 100 == 0 && memoryChecker.isLowOnMemory()) {
                            Dialogs.showMessageDialog(String.format("There is not enough free memory to load all %,d sequences.", size), "Not enough memory");
                            return null;
                        }
                        SequenceDocument s;
                        try {
                            s = sequences.get(i);
                        } catch (RuntimeException e) {
                            // A runtime failure whose message is exactly out of memory is treated
                            // like low memory when checking is enabled; anything else propagates.
                            if ("out of memory".equals(e.getMessage()) && checkMemory) {
                                Dialogs.showMessageDialog(String.format("There is not enough free memory to load all %,d sequences.", size), "Not enough memory");
                                return null;
                            }
                            throw e;
                        }
                        //this preserves the current edits
                        int index = referenceSequence.hasReference() ? toViewIndex(referenceSequence.getIndex()) : -1;
                        // Only the row whose position equals the reference's view index is
                        // swapped, and only when something has been edited.
                        if (index == i && editing.isAnythingChanged()) {
                            s = getSequence(referenceSequence.getIndex());
                        }
                        loadedSequences.add(s);
                    }
                    return loadedSequences;
                }
            };
            statusBar.showProgress("Loading Sequences");
            // Returns null when the task is cancelled or stops for lack of memory.
            List<SequenceDocument> loadedSequences = progressRunner.runWithProgress("Loading Sequences", checkMemory, true, loadTask);
            statusBar.clearProgress();
            if (loadedSequences != null) {
                statusBar.showProgress("Parsing Sequences");
                // With gap insertions the loaded rows are handed to the editing component to
                // apply; otherwise they replace the current rows and, if resetTree is set, the
                // on-disk backing is dropped.
                if (doGapInsertions) {
                    editing.applyLoadedSequences(new GapInsertionSequences(loadedSequences, resetTree, updateState));
                } else {
                    setSequenceList(loadedSequences);
                    if (resetTree) {
                        detachFromDiskData();
                    }
                }
                statusBar.clearProgress();
                return true;
            } else {//canceled
                return false;
            }
        } else {
            // Already in memory: gap insertions are replayed only when a tree reset is requested
            // and the rows still come from an on-disk list or alignment.
            if (doGapInsertions && resetTree && (getSequenceListDocument() != null || getAlignmentData() != null)) {
                statusBar.showProgress("Parsing Sequences");
                editing.applyLoadedSequences(new GapInsertionSequences(null, resetTree, updateState));
                statusBar.clearProgress();
            } else if (resetTree) {
                detachFromDiskData();
            }
        }
        return true;
    }

    /**
     * Copies the given rows into a new ArrayList, so later set calls never write into the caller's
     * list, and marks every row as loaded.
     */
    public void setSequenceList(List<SequenceDocument> newSequences) {
        sequences = new ArrayList<SequenceDocument>(newSequences);
        allSequencesLoaded = true;
    }

    /**
     * Editing needs the rows loaded only when they came from on-disk data; without an original
     * on-disk list or alignment they count as ready.
     */
    public boolean isLoadedForEditing() {
        if (isAlignment()) {
            return originalAlignmentData == null || allSequencesLoaded;
        }
        return originalSequenceList == null || allSequencesLoaded;
    }

    /**
     * Drops the on-disk backing and its summary. When something was actually detached after
     * initialization, the contig layout is rebuilt for alignments and nucleotide graphs are
     * rebuilt from a copy of the rows in which the reference row carries its current edits.
     */
    public void detachFromDiskData() {
        boolean changed = alignmentData != null || sequenceList != null;
        alignmentData = null;
        sequenceList = null;
        summary = null;
        if (changed && isAlignment() && !isInitializing()) {
            initializeContigOrdering();
        }
        if (changed && !isInitializing()) {
            List<SequenceDocument> sequencesCopy = new ArrayList<SequenceDocument>(sequences);
            if (editing.isAnythingChanged() && referenceSequence.hasReference()) {
                sequencesCopy.set(referenceSequence.getIndex(), getSequence(referenceSequence.getIndex()));
            }
            nucleotideGraphs = new NucleotideGraphs(sequencesCopy, referenceSequence.getIndex(), false, this);
        }
    }

    public SequenceListSummary getSummary() {
        return summary;
    }

    /**
     * Prefers the row's annotated document and lists only the fields that have a value there; rows
     * without one, such as list entries, fall back to the sequence's own displayable fields.
     */
    public List<DocumentField> getDisplayableFieldsFor(int i) {
        AnnotatedPluginDocument doc = getAnnotatedDocument(i);
        if (doc != null) {
            List<DocumentField> displayableFields = new ArrayList<DocumentField>();
            for (DocumentField field : doc.getExtendedDisplayableFields()) {
                if (doc.getFieldValue(field) != null) {
                    displayableFields.add(field);
                }
            }
            return displayableFields;
        }
        return sequences.get(mapToOriginalIndex(i)).getDisplayableFields();
    }

    public Object getFieldValue(int index, String fieldName) {
        if (index == -1) {
            return null;
        }
        SequenceDocument document = sequences.get(mapToOriginalIndex(index));

        // Mapping quality is always read from the sequence itself, even when an annotated document
        // exists.
        AnnotatedPluginDocument doc = fieldName.equals(DocumentField.MAPPING_QUALITY.getCode()) ? null : getAnnotatedDocument(index);

        Object value = doc != null ? doc.getFieldValue(fieldName) : document.getFieldValue(fieldName);

        // A missing description value falls back to the sequence's own description; any other
        // missing field stays null.
        if (value == null) {
            if (DocumentField.DESCRIPTION_FIELD.getCode().equals(fieldName)) {
                return document.getDescription();
            } else {
                return null;
            }
        }
        return value;
    }

    /**
     * Gets an AnnotatedPluginDocument version of the sequence at index if there is one.
     *
     * @param index index of the sequence in the viewer
     * @return the AnnotatedPluginDocument or null if there is none. Will not be a sequence
     * list document.
     */
    private AnnotatedPluginDocument getAnnotatedDocument(int index) {
        AnnotatedPluginDocument doc;
        // Alignment rows use their referenced document, which may be null; other rows use their
        // source document, except that a single list document has no per-row document.
        if (hasAlignment) {
            doc = getReferencedDocument(index);
        } else {
            if (isSingleSequenceList(false)) {
                return null;
            }
            doc = getDocumentAt(index, false, false);
        }
        if (doc != null && SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            return null;
        }
        return doc;
    }

    public List<SequenceAlignmentDocument> getAlignments() {
        return alignments;
    }

    /**
     * Alignment lists return the selected alignment; a single alignment comes from the first
     * document, unwrapping a combined alignment-and-sequence document. Calling this for a plain
     * set of sequences throws.
     */
    public SequenceAlignmentDocument getOriginalAlignment() {
        if (alignments != null) {
            return alignments.get(currentAlignmentIndex);
        } else if (hasAlignment) {
            PluginDocument doc = documents[0].getDocumentOrNull();
            if (doc instanceof CombinedAlignmentAndSequenceDocument) {
                return ((CombinedAlignmentAndSequenceDocument) doc).getAlignmentDocument();
            } else {
                return (SequenceAlignmentDocument) doc;
            }
        } else {
            throw new IllegalStateException("Should not call getOriginalAlignment on a sequence set");
        }
    }

    public int getCurrentAlignmentIndex() {
        if (alignments != null) {
            return currentAlignmentIndex;
        } else {
            throw new IllegalStateException("Should not call getCurrentAlignmentIndex on a non alignment list document");
        }
    }

    public int getSelectedSequenceIndex() {
        return selectedSequenceIndex;
    }

    public boolean isLargeSequenceList() {
        return largeSequenceList;
    }

    public List<? extends SequenceDocument> getListSequences() {
        return listSequences;
    }

    public boolean hasAlignmentList() {
        return alignments != null;
    }

    /**
     * Asks the user to save or discard. Saving and discarding both return true so the caller may
     * continue; discarding also clears the actions' state. Only cancel returns false.
     */
    private boolean confirmSaveChanges(String message) {
        Dialogs.SaveChanges saveChanges = Dialogs.showSaveChangesDialog(message, getParentComponent());
        switch (saveChanges) {
            case SAVE:
                editing.saveChanges();
                return true;
            case DONT_SAVE:
                editing.discardChanges();
                actionsManager.clearState();
                return true;
            case CANCEL:
                return false;
            default:
                throw new IllegalStateException("saveChanges=" + saveChanges);
        }
    }

    /**
     * Requires controls to exist. setDocuments takes the alignment index from
     * controls.alignmentSelector when the list holds more than one alignment, not from
     * currentAlignmentIndex, and the selector is refreshed before the reparse.
     */
    public boolean setCurrentAlignmentIndex(int newAlignmentIndex) {
        if (editing.isAnythingChanged()) {
            if (!confirmSaveChanges("Changes must be saved or discarded before you can switch to another alignment.")) {
                return false;
            }
        }
        residues.clearCache();
        currentAlignmentIndex = newAlignmentIndex;
        if (controls.alignmentSelector != null) {
            controls.alignmentSelector.refresh();
        }
        reparseOriginalDocuments();
        return true;
    }

    /**
     * Pending control edits are committed before the change check so they are counted. After
     * confirmation the sub-viewer state is saved, the list controls reset and the documents
     * reparsed with the new index, so setDocuments shows only that entry, or the whole list for
     * -1.
     */
    public boolean setSelectedSequenceIndex(int newSequenceIndex) {
        selectionManager.deselectAll();
        controls.commitEdits();
        if (editing.isAnythingChanged()) {
            if (!confirmSaveChanges("Changes must be saved or discarded before you can switch to another sequence.")) {
                return false;
            }
        }
        residues.clearCache();
        selectedSequenceIndex = newSequenceIndex;
        subViewer.saveState(false);
        controls.sequenceListControls.reset();
        reparseOriginalDocuments();
        subViewer.refresh();
        controls.updateSequenceControls(false);
        annotationsHelper.refresh();
        return true;
    }

    /**
     * reparse the original documents.
     */
    public void reparseOriginalDocuments() {
        if (editing.hasUnsavedChanges()) {
            throw new IllegalStateException("Shouldn't reparseOriginalDocuments when there are unsaved changes");
        }
        SequenceViewerSelectionState currentState = selectionManager.getSelectionState();
        selectionManager.deselectAll();
        residues.clearCache();
        setDocuments(documents, false);
        subViewer.restoreState();
        currentState.validate(this);
        selectionManager.setSelectionState(currentState, false, false);
        refreshSequences();
        refreshLayout();
        annotationsManager.revalidate();
    }

    public int getSequenceCount() {
        return getSequenceCount(true);
    }

    /**
     * correctForSubview false in single-entry mode gives the size of the whole list; in every
     * other case the current row count, which excludes rows removed by removeSequences.
     */
    public int getSequenceCount(boolean correctForSubview) {
        if (getSelectedSequenceIndex() != -1 && !correctForSubview) {
            return listSequences.size();
        } else {
            return sequenceCount;
        }
    }

    /**
     * Creates a new sequence viewer manager
     */
    public SequenceViewerManager(SequenceViewerPanel canvasComponent, SequenceViewer newSequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerType sequenceViewerSetup, SequenceViewerCommonActionsProvider commonActionsProvider) {
        actionsManager = new SequenceViewerActions(this, selectionManager, commonActionsProvider);
        documentTracker = new DocumentIndexList(documents.length);
        sequenceViewer = newSequenceViewer;
        sequenceViewerType = sequenceViewerSetup;
        canvasComponent.canvas = canvas;
        canvas.setPainter(painter);
        canvasPainter.setPainter(painter);
        panel = canvasComponent;
        scrollHelper = new SequenceViewerMouseHandler(this);
        bindings = new ArrayList<SequenceViewerOptionsBinding>();
        undoHelper = new SequenceViewerKeyHandler(this, editing, selectionManager);
        cursor = new SequenceViewerCursor(this);
        long start = Logs.start();
        setDocuments(documents, true);
        if (!isDedicatedAnnotationsViewer() && !isSubViewer()) {
            UsageTracker.record("SequenceViewer" + controlsState.getKey() + ":colorScheme", colors.getColorScheme().getName());
            UsageTracker.record("SequenceViewer" + controlsState.getKey() + ":wrap", "" + controls.preferences.wrap.get());
        }
        Logs.duration(start, slowLogThresholdMs, "SequenceViewerManager.setDocuments");
        actionsHelper = new ActionsHelper(this);
    }

    /**
     * False as soon as any tracked document, including referenced documents, has a revision number
     * different from the one recorded by recordDocumentRevisions.
     */
    public boolean isUpToDate() {
        for (int i = 0; i < trackedDocuments.length; i++) {
            if (trackedDocuments[i].getRevisionNumber() != documentRevisions[i]) {
                return false;
            }
        }
        return true;
    }

    public int getTrackedDocumentCount() {
        return trackedDocuments.length;
    }

    /**
     * A LinkedHashSet removes documents that appear both as displayed and as referenced, while
     * keeping displayed documents first, so each is tracked once with its current revision number.
     */
    public void recordDocumentRevisions() {
        Set<AnnotatedPluginDocument> docSet = new LinkedHashSet<AnnotatedPluginDocument>();
        docSet.addAll(Arrays.asList(documents));
        if (referencedDocuments != null) {
            for (AnnotatedPluginDocument doc : referencedDocuments) {
                if (doc != null) {
                    docSet.add(doc);
                }
            }
        }
        if (singleReferencedDocument != null) {
            docSet.add(singleReferencedDocument);
        }
        List<AnnotatedPluginDocument> allDocs = new ArrayList<AnnotatedPluginDocument>(docSet);
        int s = allDocs.size();
        documentRevisions = new int[s];
        trackedDocuments = new AnnotatedPluginDocument[s];
        for (int i = 0; i < s; i++) {
            trackedDocuments[i] = allDocs.get(i);
            documentRevisions[i] = trackedDocuments[i].getRevisionNumber();
        }
    }

    private static boolean containsSequenceList(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument document : documents) {
            if (SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return true;
            }
        }
        return false;
    }

    private static boolean[] getDocumentVisibility(AnnotatedPluginDocument[] documents) {
        boolean[] isVisible = new boolean[documents.length];
        for (int i = 0; i < isVisible.length; i++) {
            isVisible[i] = SequenceViewerParentDescendantDialogs.isVisible(documents[i]);
        }
        return isVisible;
    }

    /**
     * (Re)sets the list of docs in this sequence view. This gets called at initialization
     * time and also when the documents are reparsed (for example when a new alignment is selected).
     *
     * @param newDocuments the new docs
     * @param initialSetup true when called from the constructor
     */
    private void setDocuments(AnnotatedPluginDocument[] newDocuments, final boolean initialSetup) {
        // Upper bound on list size for the single-entry browsing mode decided below.
        final int MAX_CACHED_SEQUENCES = 100000;
        // Only a single document supplies a URN to the layout state.
        URN urnForDocument = newDocuments.length == 1 ? newDocuments[0].getURN() : null;
        documents = newDocuments;
        documentVisible = getDocumentVisibility(documents);
        anyDocumentVisible = Booleans.contains(documentVisible, true);

        utilities = new DocumentPreferenceFlusher(getOptionsKey(isDedicatedAnnotationsViewer()), documents);
        hasAlignment = false;
        contig = false;
        queryCentric = false;
        urns = new ArrayList<URN>();
        urnsIncludingReferences = new LinkedHashSet<URN>();
        long s1 = Logs.start();
        // Per-row source-document indices are collected only when there is not exactly one
        // document.
        final IntList documentIndices = newDocuments.length != 1 ? new IntList() : null;
        if (newDocuments.length == 1) {
            singleDocument = newDocuments[0];
        } else {
            singleDocument = null;
        }
        // Per-parse state is cleared so a reparse does not keep an earlier list entry, summary or
        // on-disk list; selectedSequenceIndex is not cleared here, so a reparse keeps the chosen
        // entry.
        listSequences = null;
        selectedSequenceDocument = null;
        summary = null;
        originalSequenceList = null;
        sequenceList = null;
        originalSummary = null;

        editing.reset();
        controlsState = new SequenceDocumentInfo(isDedicatedAnnotationsViewer());
        // Table indices are needed only when several documents are shown and at least one is a
        // sequence list.
        final IntList tableIndices = newDocuments.length > 1 && containsSequenceList(newDocuments) ? new IntList() : null;
        List<SequenceDocument> allSequences = new ArrayList<SequenceDocument>();
        final SequenceListLoader loader = new SequenceListLoader();

        boolean allInMemory = true;
        int maxLength = -1;
        if (newDocuments.length == 1 && newDocuments[0].getDocumentClass().getName().contains("Lastz")) {
            controlsState.lastz = true;
        }

        for (int i = 0; i < newDocuments.length; i++) {
            final int documentIndex = i;
            AnnotatedPluginDocument doc = newDocuments[i];

            urns.add(doc.getURN());
            urnsIncludingReferences.add(doc.getURN());
            PluginDocument pluginDoc = doc.getDocumentOrCrash();

            // In alignment or contig viewers a combined alignment-and-sequence document is treated
            // as its alignment.
            if (sequenceViewerType.isAlignmentOrContig() && pluginDoc instanceof CombinedAlignmentAndSequenceDocument) {
                pluginDoc = ((CombinedAlignmentAndSequenceDocument) pluginDoc).getAlignmentDocument();
            }
            if (sequenceViewerType.isAlignmentOrContig() && (pluginDoc instanceof SequenceAlignmentDocument || pluginDoc instanceof SequenceAlignmentListDocument)) {
                // Only one alignment may appear among the documents; a second throws.
                if (hasAlignment) {
                    throw new IllegalStateException("There should only be 1 alignment");
                }
                hasAlignment = true;
                if (pluginDoc instanceof SequenceAlignmentDocument) {
                    alignment = (SequenceAlignmentDocument) pluginDoc;
                } else {
                    // From an alignment list, the first alignment is used unless controls already
                    // exist and there are several alignments, in which case the selector's choice
                    // is used.
                    alignments = ((SequenceAlignmentListDocument) pluginDoc).getAlignments();
                    currentAlignmentIndex = 0;
                    if (controls != null && alignments.size() > 1) {
                        currentAlignmentIndex = controls.alignmentSelector.getSelectedIndex();
                    }
                    alignment = alignments.get(currentAlignmentIndex);
                }
                contig = alignment.isContig();
                queryCentric = alignment.isQueryCentricAlignment();
                long getSequencesStart = Logs.start();
                allSequences = alignment.getSequencesInImmutableList();
                allInMemory = false;
                // The immutable row list must agree with the alignment's declared row count; a
                // mismatch throws with both numbers.
                if (allSequences.size() != alignment.getNumberOfSequences()) {
                    throw new IllegalStateException("In alignment " + alignment.getName() + " (class=" + alignment.getClass().getName() + "). getNumberOfSequences()=" + alignment.getNumberOfSequences() + " getSequences.size()=" + allSequences.size());
                }
                if (pluginDoc instanceof DefaultAlignmentDocument) {
                    DefaultAlignmentDocument defaultAlignmentDocument = (DefaultAlignmentDocument) pluginDoc;
                    urnsIncludingReferences.addAll(defaultAlignmentDocument.getUrnsForVisibleByDefaultTracks());
                    summary = defaultAlignmentDocument.getSummary();
                    originalSummary = summary;
                    alignmentData = defaultAlignmentDocument.getAlignmentDataForSequencesNotInMemory();
                    originalAlignmentData = alignmentData;
                    // When rows not in memory exist and the reference is row 0, the in-memory
                    // reference is combined with the on-disk rows in one list.
                    if (alignmentData != null && alignment.getContigReferenceSequenceIndex() == 0) {
                        allSequences = new ContigSequenceList(alignment.getSequence(0), alignmentData.getSequences());
                    }
                }

                Logs.duration(getSequencesStart, 100, "alignment.getSequences() - this should really be almost instant for a document that is already loaded");
                int numSequencesInAlignment = allSequences.size();
                int tableIndex = 0;
                if (tableIndices != null) {
                    // Alignment rows get table indices 0, 1, 2 in row order.
                    for (int s = 0; s < numSequencesInAlignment; s++) {
                        tableIndices.append(tableIndex++);
                    }
                }
                singleNonListSequence = false;
                controlsState.alignment = true;
                controlsState.sequenceCount = numSequencesInAlignment;
                // maxLength is taken from the first row only.
                maxLength = allSequences.get(0).getSequenceLength();
                controlsState.contig = contig;
                controlsState.queryCentric = queryCentric;
                controlsState.reference = alignment.getContigReferenceSequenceIndex() >= 0;
                layoutState.initialize(true, numSequencesInAlignment, contig, urnForDocument, isDedicatedAnnotationsViewer());
                // Every alignment row maps to this same document.
                if (documentIndices != null) {
                    for (int s = 0; s < alignment.getNumberOfSequences(); s++) {
                        documentIndices.add(i);
                    }
                }
                warnIfBlastxQueryCentric(alignment);
            } else if (!(pluginDoc instanceof SequenceListDocument) && !(pluginDoc instanceof MultipleTableDocument)) {
                if (!(pluginDoc instanceof SequenceDocument)) {
                    throw new IllegalArgumentException("document should either be a Sequence or a SequenceAlignment. Got " + pluginDoc.getClass());
                }
                SequenceDocument sequence = (SequenceDocument) pluginDoc;
                if (tableIndices != null) {
                    tableIndices.append(-1);
                }
                maxLength = Math.max(maxLength, sequence.getSequenceLength());
                allSequences.add(sequence);
                if (documentIndices != null) {
                    documentIndices.add(i);
                }
            } else {
                SequenceListDocument listDocument;
                if (pluginDoc instanceof MultipleTableDocument) {
                    listDocument = ((MultipleTableDocument) pluginDoc).getSequenceList();
                } else {
                    listDocument = (SequenceListDocument) pluginDoc;
                }

                final List sequenceExisting;
                // The viewer type decides whether the nucleotide or the amino-acid part of the
                // list is shown.
                if (isNucleotide()) {
                    sequenceExisting = listDocument.getNucleotideSequences();
                } else {
                    sequenceExisting = listDocument.getAminoAcidSequences();
                }

                boolean loadAllSequences = true;
                largeSequenceList = false;
                // Single-entry browsing applies only to a single document whose list has between 2
                // and 100,000 entries and does not provide a summary; for example a plain list of
                // 5,000 entries qualifies, while a one-entry list or a list with a summary does
                // not.
                if (newDocuments.length == 1 && sequenceExisting.size() > 1 && sequenceExisting.size() <= MAX_CACHED_SEQUENCES && !(sequenceExisting instanceof SequenceListSummary.Provider)) {
                    largeSequenceList = true;
                }

                // On first setup the initial entry is chosen by SequenceViewerSequenceSelector; -1
                // keeps the whole list, and anything outside -1 to size-1 falls back to entry 0.
                if (largeSequenceList && initialSetup) {
                    selectedSequenceIndex = SequenceViewerSequenceSelector.getInitialSequenceIndex(this, doc, MAX_CACHED_SEQUENCES);
                    if (selectedSequenceIndex >= sequenceExisting.size() || selectedSequenceIndex < -1) {
                        selectedSequenceIndex = 0;
                    }
                }

                // With one entry chosen, only that entry is loaded and the full load below is
                // skipped.
                if (selectedSequenceIndex != -1) {
                    maxLength = showSingleSequence(allSequences, sequenceExisting);
                    loadAllSequences = false;
                } else if (newDocuments.length == 1 && sequenceExisting instanceof SequenceListSummary.Provider) {
                    if (listDocument instanceof DefaultSequenceListDocument) {
                        sequenceList = (DefaultSequenceListDocument) listDocument;
                        originalSequenceList = sequenceList;
                    }
                    summary = ((SequenceListSummary.Provider) sequenceExisting).getSummary();
                    originalSummary = summary;
                    maxLength = (int) summary.getSequenceLengthsExcludingGaps().getMax();
                    if (maxLength > SequenceListOnDisk.getMaximumCachedUnalignedSequenceLength()) {
                        loadAllSequences = true;
                    } else {
                        allSequences = sequenceExisting;
                        loadAllSequences = false;
                        allInMemory = false;
                    }
                }
                if (loadAllSequences) {
                    final List<SequenceDocument> listToAppendTo = allSequences;
                    final AtomicBoolean outOfMemoryFlag = new AtomicBoolean(false);
                    final AtomicReference<XMLSerializationException> exceptionReference = new AtomicReference<XMLSerializationException>();
                    // Loads every entry through the loader in a cancellable task, appending rows,
                    // table indices and document indices together so the three stay aligned;
                    // returns the longest length, or null when cancelled or stopped by a failure.
                    RunnableWithProgress<Integer> loadTask = new RunnableWithProgress<Integer>() {
                        @Override
                        public Integer run(ProgressListener listener) {
                            int max = 0;
                            int size = sequenceExisting.size();
                            for (int i = 0; i < size; i++) {
                                if (listener.setProgress(i, size)) {
                                    return null;
                                }
                                try {
                                    SequenceDocument sequence = loader.load(sequenceExisting, i);
                                    max = Math.max(max, sequence.getSequenceLength());
                                    try {
                                        listToAppendTo.add(sequence);
                                        if (tableIndices != null) {
                                            tableIndices.append(i);
                                        }
                                        if (documentIndices != null) {
                                            documentIndices.add(documentIndex);
                                        }
                                    } catch (OutOfMemoryError e) {
                                        // During the first setup an out-of-memory error while
                                        // appending is turned into a serialization exception, so
                                        // the handler below treats both alike.
                                        if (initialSetup) {
                                            throw new XMLSerializationException(e);
                                        }
                                        throw e;
                                    }
                                } catch (XMLSerializationException e) {
                                    // On the first setup of a list that qualified for single-entry
                                    // browsing, a load failure switches to showing entry 0; any
                                    // other first-setup failure is recorded for an error dialog;
                                    // later failures propagate unchecked.
                                    if (initialSetup && largeSequenceList && selectedSequenceIndex == -1) {
                                        outOfMemoryFlag.set(true);
                                        return null;
                                    }
                                    if (initialSetup) {
                                        exceptionReference.set(e);
                                        return null;
                                    }
                                    throw new RuntimeException(e);
                                }
                            }
                            return max;
                        }
                    };
                    Integer maxLen = progressRunner.runWithProgress("Loading Sequences for " + pluginDoc.getName(), true, loadTask);

                    // A recorded failure discards what the loader holds and the partial rows,
                    // shows the error and aborts initialization.
                    XMLSerializationException loadException = exceptionReference.get();
                    if (loadException != null) {
                        loader.discard();
                        listToAppendTo.clear();
                        ErrorUtilities.showErrorDialog("Can't load sequences for " + pluginDoc.getName(), loadException);
                        throw new SequenceViewerAbortInitializationException();
                    }
                    // Fallback to single-entry mode: the on-disk state gathered so far is cleared
                    // and only entry 0 is shown.
                    if (outOfMemoryFlag.get()) {
                        Logs.info("Switching to show first sequence only in list, probably because not enough memory");
                        selectedSequenceIndex = 0;
                        allSequences = new ArrayList<SequenceDocument>();
                        summary = null;
                        originalSummary = null;
                        sequenceList = null;
                        originalSequenceList = null;
                        maxLength = showSingleSequence(allSequences, sequenceExisting);
                    } else {
                        // A null result without a recorded failure means the user cancelled, which
                        // also aborts.
                        if (maxLen == null) {
                            throw new SequenceViewerAbortInitializationException();
                        }
                        maxLength = Math.max(maxLength, maxLen);
                    }
                }

                // When exactly one row results, entry 0 of the list is loaded once more through
                // the loader; a failure aborts the first setup with an error dialog and otherwise
                // propagates unchecked.
                if (allSequences.size() == 1 && !sequenceExisting.isEmpty()) {
                    try {
                        loader.load(sequenceExisting, 0);
                    } catch (XMLSerializationException e) {
                        if (initialSetup) {
                            loader.discard();
                            ErrorUtilities.showErrorDialog("Can't load sequence for " + pluginDoc.getName(), e);
                            throw new SequenceViewerAbortInitializationException();
                        }
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        sequenceDocumentIndices = documentIndices != null ? documentIndices.toIntArray() : null;

        tableOrder = null;
        if (tableIndices != null) {
            tableOrder = new int[tableIndices.size()];
            for (int i = 0; i < tableOrder.length; i++) {
                tableOrder[i] = tableIndices.get(i);
            }
        }
        // originalTableOrder is a separate copy, so reordering tableOrder never changes it;
        // resetSequenceCount copies it back.
        originalTableOrder = copyOf(tableOrder);

        Logs.duration(s1, slowLogThresholdMs / 2, "SequenceViewerManager: Fetch sequences from documents");
        //nothing to display
        if (allSequences.size() < 1) {
            // Returning here skips rows, tree, controls and colors, so after a first call with no
            // rows those remain unset.
            return;
        }
        controlsState.maxLength = maxLength;
        // Rows of 100,000 residues or more count as long, for example a 150,000 base sequence;
        // single-entry mode is always treated as long.
        controlsState.longSequences = maxLength >= 100000;

        if (listSequences != null) {
            controlsState.longSequences = true;
        }

        if (!isAlignmentDocument()) {
            // A single standalone sequence, or one list entry shown in single-entry mode, counts
            // as a single sequence, since isSingleSequenceList(true) is false in that mode.
            singleNonListSequence = getDocumentCount() == 1 && !isSingleSequenceList(true);
            controlsState.alignment = false;
            controlsState.sequenceCount = allSequences.size();
            controlsState.contig = false;
            controlsState.queryCentric = false;
            // Quality graphs are detected from the summary when there is one, otherwise by
            // checking every row's class.
            if (allSequences instanceof SequenceListSummary.Provider) {
                SequenceListSummary sequenceListSummary = ((SequenceListSummary.Provider) allSequences).getSummary();
                controlsState.nucleotideGraphs = sequenceListSummary.getNumberOfNucleotideGraphs() > 0L;
            } else {
                for (SequenceDocument sequence : allSequences) {
                    if (NucleotideGraph.class.isAssignableFrom(sequence.getClass())) {
                        controlsState.nucleotideGraphs = true;
                    }
                }
            }
            layoutState.initialize(false, allSequences.size(), false, urnForDocument, isDedicatedAnnotationsViewer());
        }
        sequenceVisibility = new SequenceVisibilityState(this, allSequences);

        int sequenceCountBeforeTree = allSequences.size();
        // For a tree document the rows are copied into a fresh ArrayList and treated as in memory
        // before TreeLimits is built from them; if the row list is shorter afterwards, the tree is
        // invalidated.
        if (PhylogenyDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            allSequences = new ArrayList<SequenceDocument>(allSequences);
            allInMemory = true;
        }
        long treeStart = Logs.start();
        sequenceTree = new TreeLimits(this, documents[0], allSequences);
        Logs.duration(treeStart, 100, "initialize SequenceViewerTree");
        if (sequenceCountBeforeTree > allSequences.size()) {
            sequenceTree.invalidate("sequences changed!");
        }

        controlsState.singleSequence = singleNonListSequence;
        controlsState.protein = isAminoAcid();
        controlsState.circular = sequenceVisibility.hasCircular();
        controlsState.tree = sequenceTree.hasTree() || sequenceTree.hasGrouping();

        if (isAlignmentDocument()) {
            referenceSequence.update(alignment);
        }
        // Query-centric controls are created once, before setSequences, which asks them whether
        // the query-centric view is active.
        if (queryCentricControls == null) {
            queryCentricControls = new SequenceViewerQueryCentricControls(controlsState, this);
            queryCentricControls.initialize();
        }
        long setSequencesStart = Logs.start();
        if (allInMemory && allSequences instanceof ArrayList) {
            ((ArrayList<SequenceDocument>) allSequences).trimToSize();
        }
        setSequences(allSequences, allInMemory, initialSetup);
        Logs.duration(setSequencesStart, slowLogThresholdMs / 2, "SequenceViewerManager: setSequences");

        long finishStart = Logs.start();
        // annotationsHelper, extensions and controls are created only on the first call; on that
        // call setSequences has already run, so code reached from it must allow controls to be
        // null.
        if (annotationsHelper == null) {
            annotationsHelper = new GeneratorProgress(this);
        }
        if (extensions == null) {
            extensions = new SequenceViewerExtensions(this, controlsState.getKey());
        }
        if (controls == null) {
            controls = new SequenceViewerControls(controlsState, this);
            controls.initialize();
            controlsCreated = true;
        }
        // The remaining steps need both rows and controls in place: contig layout, graph view,
        // revision snapshot, actions, transformer, editing and names.
        initializeContigOrdering();
        graphsView.update(this);
        recordDocumentRevisions();
        actionsManager.initialize();
        updateTransformer();
        editing.initialize();
        sequenceNames.refresh();
        loader.finish();
        if (!sequenceViewer.quiet) {
            Logs.duration(finishStart, slowLogThresholdMs / 2, "SequenceViewerManager: Finish setDocuments");
        }
    }

    /**
     * Stores the whole list and shows one entry: a non-editable entry is replaced by an editable
     * copy, which is wrapped as selectedSequenceDocument and added as the only row. Returns that
     * entry's length.
     */
    private int showSingleSequence(List<SequenceDocument> allSequences, List<? extends SequenceDocument> sequenceExisting) {
        listSequences = sequenceExisting;
        SequenceDocument sequence = listSequences.get(selectedSequenceIndex);
        if (!(sequence instanceof EditableSequenceDocument)) {
            sequence = SequenceDocumentFactory.createEditableCopy(sequence);
        }
        selectedSequenceDocument = DocumentUtilities.createAnnotatedPluginDocument(sequence);
        allSequences.add(sequence);
        return sequence.getSequenceLength();
    }

    /**
     * Posts a status message through the EDT runner when a protein query-centric alignment has a
     * reference row whose referenced document holds nucleotides, telling the user only one
     * translation frame is shown.
     */
    private void warnIfBlastxQueryCentric(SequenceAlignmentDocument alignment) {
        if (alignment.isQueryCentricAlignment() && isAminoAcid()) {
            int refIndex = alignment.getContigReferenceSequenceIndex();
            if (refIndex >= 0) {
                AnnotatedPluginDocument reference = alignment.getReferencedDocument(refIndex);
                if (reference != null && NucleotideSequenceDocument.class.isAssignableFrom(reference.getDocumentClass())) {
                    final String SHOWING_MOST_COMM_FRAME = "Only the most common translation frame for BLASTX results is shown in the query centric view.";
                    edtRunner.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            statusBar.setMessage(SHOWING_MOST_COMM_FRAME);
                            statusBar.showMessage(SHOWING_MOST_COMM_FRAME, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Gets the documents that are referenced by the sequences of this alignment document.
     */
    public void fetchReferencedDocuments() {
        if (!hasAlignment) {
            return;
        }
        if (documents == null) {
            return;
        }
        PluginDocument cachedDocument = documents[0].getDocumentOrNull();
        if (cachedDocument instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) cachedDocument;
            referencedDocuments = null;
            singleReferenceIndex = -1;
            singleReferencedDocument = null;
            int start = 0;
            int end = getSequenceCount();
            if (summary != null) {
                if (referenceSequence.hasReference()) {
                    start = referenceSequence.getIndex();
                    end = start + 1;
                } else {
                    start = 0;
                    end = 0;
                }
            }
            for (int i = start; i < end; i++) {
                AnnotatedPluginDocument referencedDocument = alignmentDocument.getReferencedDocument(i);
                if (referencedDocuments == null && referencedDocument != null) {
                    if (singleReferencedDocument == null) {
                        singleReferencedDocument = referencedDocument;
                        singleReferenceIndex = i;
                    } else {
                        //more than one referenced document, so switch to the list
                        referencedDocuments = new ArrayList<AnnotatedPluginDocument>(getSequenceCount());
                        for (int j = 0; j < i; j++) {
                            referencedDocuments.add(null);
                        }
                        referencedDocuments.set(singleReferenceIndex, singleReferencedDocument);
                        singleReferencedDocument = null;
                        singleReferenceIndex = -1;
                    }
                }
                if (referencedDocuments != null) {
                    referencedDocuments.add(referencedDocument);
                }
            }
        }
    }

    /**
     * Opens the referenced document of the sequence with the given index.
     *
     * @param index          the index of a sequence in the sequence viewer.
     * @param openInNewFrame whether to open the document in a new window.
     * @return true if the document was opened.
     */
    public boolean addReferencedDocument(int index, boolean openInNewFrame) {
        return addReferencedDocuments(Collections.singletonList(index), openInNewFrame);
    }

    /**
     * Opens or selects the documents referenced by the given rows. Local ones are used directly;
     * for the rest the user is asked once, and declining returns false. Remote ones are downloaded
     * under a progress dialog and stored back into the alignment only when every displayed
     * database supports references between documents, with one save at the end. Returns true when
     * at least one document ends up opened or selected.
     */
    public boolean addReferencedDocuments(List<Integer> viewIndices, boolean openInNewFrame) {
        boolean referencesUnsupported = false;
        for (AnnotatedPluginDocument document : getDocuments()) {
            if ((Object) document.getDatabase() instanceof WritableDatabaseService && !((WritableDatabaseService) (Object) document.getDatabase()).supportsReferencesBetweenDocuments()) {
                referencesUnsupported = true;
            }
        }
        final List<AnnotatedPluginDocument> localDocs = new ArrayList<AnnotatedPluginDocument>();
        final List<Integer> nonLocalReferences = new ArrayList<Integer>();
        boolean showedDialog = false;
        for (Integer viewIndex : viewIndices) {
            AnnotatedPluginDocument doc = getReferencedDocument(viewIndex);
            if (doc == null) {
                continue;
            }
            if (doc.isInLocalRepository()) {
                localDocs.add(doc);
                continue;
            }
            if (!showedDialog) {
                showedDialog = true;
                boolean multiple = viewIndices.size() > 1;
                if (!Dialogs.showYesNoDialog(DialogTextUtilities.getNotInLocalFolderMessage(multiple, referencesUnsupported, multiple ? "referenced documents" : "referenced document", "chosen"), multiple ? "Documents not in local folder." : "Document not in local folder.", null, Dialogs.DialogIcon.QUESTION)) {
                    return false;
                }
            }
            nonLocalReferences.add(viewIndex);
        }
        if (!nonLocalReferences.isEmpty()) {
            final boolean cannotStoreReferences = referencesUnsupported;
            DelayDialog.executeTask(getParentComponent(), "Adding document" + (nonLocalReferences.size() > 1 ? "s" : ""), new Runnable() {
                @Override
                public void run() {
                    boolean needsSaving = false;
                    SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) documents[0].getDocumentOrNull();
                    for (Integer viewIndex : nonLocalReferences) {
                        AnnotatedPluginDocument document = downloadDocument(getReferencedDocument(viewIndex), false);
                        if (document != null) {
                            if (!cannotStoreReferences) {
                                alignmentDocument.setReferencedDocument(viewIndex, document);
                                needsSaving = true;
                            }
                            localDocs.add(document);
                        }
                    }
                    if (needsSaving) {
                        documents[0].saveDocument();
                    }
                }
            });
        }
        if (!localDocs.isEmpty()) {
            if (openInNewFrame) {
                DocumentUtilities.openDocumentsInNewWindow(localDocs);
                return true;
            }
            List<URN> urnsToSelect = new ArrayList<URN>();
            for (AnnotatedPluginDocument doc : localDocs) {
                urnsToSelect.add(doc.getURN());
            }
            // When the only result is a sequence list, its entry for this row is selected over the
            // row's ungapped extent, converted to sequence coordinates with getSequenceIndex; a
            // row without referenced-sequence details just selects the document.
            if (localDocs.size() == 1 && SequenceListDocument.class.isAssignableFrom(localDocs.get(0).getDocumentClass())) {
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) documents[0].getDocumentOrNull();
                List<SequenceSelection.SelectionInterval> intervals = new LinkedList<SequenceSelection.SelectionInterval>();
                Integer viewIndex = viewIndices.get(0);
                int alignmentSequenceIndex = toViewIndex(viewIndex);
                SequenceType sequenceType = alignmentDocument.getSequenceType();
                SequenceAlignmentDocument.ReferencedSequence referenced = alignmentDocument.getReferencedSequence(alignmentSequenceIndex);
                if (referenced == null) {
                    DocumentUtilities.selectDocuments(urnsToSelect);
                    return true;
                }
                int sequenceIndexInList = referenced.getIndexInSequenceListDocument();
                SequenceSelection.SequenceIndex sequenceListIndex = new SequenceSelection.SequenceIndex(sequenceIndexInList, sequenceType, SequenceSelection.SequenceDocumentType.Sequence);

                int sequenceLength = residues.getCharSequence(viewIndex).getUngappedLength();
                int start = getSequenceIndex(viewIndex, residues.getFirstResidueIndex(viewIndex), 0, null);
                int end = getSequenceIndex(viewIndex, residues.getFirstResidueIndex(viewIndex) + sequenceLength, sequenceLength, null);

                intervals.add(new SequenceSelection.SelectionInterval(sequenceListIndex, start, end));

                DocumentUtilities.selectDocuments(urnsToSelect, new SequenceSelection(intervals));
                return true;
            }
            DocumentUtilities.selectDocuments(urnsToSelect);
            return true;
        }
        return false;
    }

    /**
     * The single-reference path compares the raw index with the stored row; the list path checks
     * the raw index and then its view mapping against the list size, returning null when either is
     * out of range or nothing is stored.
     */
    public AnnotatedPluginDocument getReferencedDocument(int index) {
        if (singleReferencedDocument != null && index == singleReferenceIndex) {
            return singleReferencedDocument;
        }
        if (referencedDocuments == null) {
            return null;
        }
        if (index < 0 || index >= referencedDocuments.size()) {
            return null;
        }
        int viewIndex = toViewIndex(index);
        if (viewIndex < 0 || viewIndex >= referencedDocuments.size()) {
            return null;
        }
        return referencedDocuments.get(viewIndex);
    }

    /**
     * Mirrors getReferencedDocument: clears the single-reference fields when the index matches,
     * otherwise empties the list slot found through toViewIndex.
     */
    public void clearReferencedDocument(int index) {
        if (index == singleReferenceIndex) {
            singleReferencedDocument = null;
            singleReferenceIndex = -1;
            return;
        }
        if (referencedDocuments == null) {
            return;
        }
        if (index < 0 || index >= referencedDocuments.size()) {
            return;
        }
        int viewIndex = toViewIndex(index);
        if (viewIndex < 0) {
            return;
        }
        referencedDocuments.set(viewIndex, null);
    }

    public void setZoomLevel(double newLevel) {
        zoomLevel = newLevel;
    }

    public void setAnchorLocation(SequenceViewerLocations.Location location) {
        anchorLocation = location;
    }

    public boolean isAminoAcid() {
        return !isNucleotide();
    }

    public boolean isNucleotide() {
        return sequenceViewerType.isNucleotide();
    }

    public String getResiduesWord() {
        if (isNucleotide()) {
            return "bases";
        } else {
            return "residues";
        }
    }

    public String getResidueWord() {
        if (isNucleotide()) {
            return "base";
        } else {
            return "residue";
        }
    }

    public String getResiduesWordCapitalized() {
        if (isNucleotide()) {
            return "Bases";
        } else {
            return "Residues";
        }
    }

    public String getResidueWordCapitalized() {
        if (isNucleotide()) {
            return "Base";
        } else {
            return "Residue";
        }
    }

    /**
     * Restores the committed count, then lets an on-disk summary override it. Example: a contig
     * whose summary reports 999 reads and which has a reference gives 1000 rows. Also drops
     * sortOrder and restores the committed table order.
     */
    private void resetSequenceCount() {
        sequenceCount = originalSequenceCount;
        if (summary != null) {
            sequenceCount = (int) summary.getNumberOfSequences();
            if (isAlignment() && referenceSequence.hasReference()) {
                //for alignments, the sequence summary does NOT include the contig
                sequenceCount++;
            }
        }
        sortOrder = null;
        tableOrder = copyOf(originalTableOrder);
    }

    private static int[] copyOf(int[] docIndices) {
        //create a copy of the array so it doesn't accidentally get modified
        return docIndices != null ? Arrays.copyOf(docIndices, docIndices.length) : null;
    }

    /**
     * Makes the current sequence order the original order.
     */
    public void commitSequenceOrder() {
        originalTableOrder = copyOf(tableOrder);
        originalSequenceCount = sequenceCount;
        if (sortOrder != null) {
            loadSequencesIntoMemory(false, false, true, false);
            GeneralUtilities.reorder(sequences, sortOrder);
            if (!hasAlignment) {
                GeneralUtilities.reorder(sequenceDocumentIndices, sortOrder);
            }
        }
        sortOrder = null;
        if (sequenceDocumentIndices != null && sequenceDocumentIndices.length > getSequenceCount()) {
            int[] trimmedMapping = new int[getSequenceCount()];
            System.arraycopy(sequenceDocumentIndices, 0, trimmedMapping, 0, getSequenceCount());
            sequenceDocumentIndices = trimmedMapping;
        }
        if (sequences.size() != sequenceCount) {
            List<SequenceDocument> trimmedSequences = new ArrayList<SequenceDocument>(sequenceCount);
            for (int i = 0; i < sequenceCount; i++) {
                trimmedSequences.add(sequences.get(i));
            }
            sequences = trimmedSequences;
            allSequencesLoaded = true;
        }
        markSequencesAsOriginal();
        markAllAsOriginal();
    }

    /**
     * Installs the parsed rows as both current and original. Rows from an on-disk list or
     * alignment that carry annotations are loaded into memory at once, and cancelling during setup
     * aborts. In a query-centric view with a reference, each row is then rewritten through a gap
     * state built from the reference, and the unrewritten rows are kept for display.
     */
    private void setSequences(List<SequenceDocument> newSequences, boolean allInMemory, boolean initialSetup) {
        sequences = newSequences;
        originalSequences = newSequences;
        allSequencesLoaded = allInMemory;
        originalAllSequencesLoaded = allInMemory;

        if (sequenceList != null && summary != null && summary.getNumberOfAnnotations() > 0L) {
            Logs.info("Loading sequences into memory for sequence list with %,d annotations over %,d sequences", summary.getNumberOfAnnotations(), summary.getNumberOfSequences());
            if (!loadSequencesIntoMemory(initialSetup, false, false, false)) {
                assert initialSetup;
                throw new SequenceViewerAbortInitializationException();
            }
            originalSequences = sequences;
            originalAllSequencesLoaded = true;
        }
        if (alignmentData != null && summary != null && summary.getNumberOfAnnotations() > 0L) {
            Logs.info("Loading sequences into memory for alignment with %,d annotations over %,d sequences", summary.getNumberOfAnnotations(), summary.getNumberOfSequences());
            if (!loadSequencesIntoMemory(initialSetup, false, false, false)) {
                assert initialSetup;
                throw new SequenceViewerAbortInitializationException();
            }
            originalSequences = sequences;
            originalAllSequencesLoaded = true;
        }

        if (isAlignment()) {
            referenceSequence.update(alignment);
            int refIndex = referenceSequence.getIndex();
            gapState = new GapState(null);
            untransformedSequences = null;
            int numberOfSequences = newSequences.size();
            // The reference index must lie inside the row list, and the rewrite only applies while
            // the query-centric view is active.
            if (refIndex >= 0 && refIndex < numberOfSequences && queryCentricControls.isQueryCentricView()) {
                gapState = new GapState(newSequences.get(refIndex).getCharSequence());
                untransformedSequences = new SequenceDocument[numberOfSequences];
                // Loads all rows first so the set calls below write into an in-memory list.
                loadSequencesIntoMemory(false, false, true, false);
                for (int i = 0; i < numberOfSequences; i++) {
                    untransformedSequences[i] = newSequences.get(i);
                    sequences.set(i, gapState.transform(newSequences.get(i), i == refIndex));
                }
            }
        }

        sequenceCount = newSequences.size();
        sortOrder = null;
        originalSequenceCount = sequenceCount;
        sequenceVisibleFlags = null;

        // The tree reloads against the new rows before counts, names and parsing are set up.
        if (sequenceTree.hasTree()) {
            sequenceTree.reload();
        }
        resetSequenceCount();
        sequenceNames = new SequenceViewerNames(this);

        long s1 = Logs.start();
        parseOriginalSequences(true);
        Logs.duration(s1, slowLogThresholdMs / 2, "SequenceViewerManager parseOriginalSequences");
        initializeColors();
        updateGraphs(true);
    }

    /**
     * Builds the row layout for contigs and query-centric alignments; an assertion guards against
     * a second build during initialization. Paired reads are passed only when pairs are being
     * linked, which also raises the starting size from 10 to 100, and on-disk alignment data
     * supplies a precomputed layout matching the link mode. The selection intervals are cleared in
     * every case.
     */
    public void initializeContigOrdering() {
        if (isContig() || isQueryCentricAlignment()) {
            assert !((initializing || !panel.isInitialized()) && contigOrderingInitialized) : "initializeContigOrdering should only be called once during intialization since its a performance bottleneck on big contigs";
            contigOrderingInitialized = true;

            long t0 = Logs.start();
            PairedReadManager pairedRead = null;
            viewportLayout.updatePairedReadMode();
            if (viewportLayout.isLinkingPairs()) {
                pairedRead = pairedReads;
            }
            final int defaultStartingSize = (pairedRead != null) ? 100 : 10;
            boolean linkAllPairs = (Boolean) controls.preferences.linkAllPairs.getValue();
            AlignmentLayout layout = null;
            if (alignmentData != null) {
                if (viewportLayout.isLinkingPairs()) {
                    if (linkAllPairs) {
                        layout = alignmentData.getLinkAllPairsLayout();
                    } else {
                        layout = alignmentData.getLinkNearbyPairsLayout();
                    }
                } else {
                    layout = alignmentData.getLinkNoPairsLayout();
                }
            }
            contigOrdering = new SequenceRowLayout(residues.getVisibleSequences(), defaultStartingSize,
                    referenceSequence.getIndex(), pairedRead, linkAllPairs, layout, alignment.getCircularLength());
            Logs.duration(t0, 100, "initializeContigOrdering");
        }
        selectionManager.getSelection().setIntervals((Interval) null, (Interval) null);
    }

    /**
     * Runs its body only while colors is null; later calls keep the existing schemes. A confidence
     * scheme is offered only for nucleotide rows with quality values, and subColors is created
     * alongside.
     */
    private void initializeColors() {
        if (colors == null) {
            List colorSchemes = new ArrayList();
            if (isNucleotide() && nucleotideGraphs.hasQualities()) {
                colorSchemes.add(new ColorSchemeConfidence(this, new ColorSchemeDNABackgroundScheme1()));
            }
            colors = new SequenceViewerColors(this, isAminoAcid(), colorSchemes, isAlignment(), isPairwiseAlignment(), false);
            subColors = new SequenceViewerColors(this, true, new ArrayList(), isAlignment(), isPairwiseAlignment(), true);
        }
    }

    /**
     * Puts back the state recorded by setSequences or the mark methods. Rows backed by an on-disk
     * list or alignment are not all in memory, so the loaded flag is cleared in that case.
     */
    public void restoreOriginalSequences() {
        sequences = originalSequences;
        allSequencesLoaded = originalAllSequencesLoaded;
        summary = originalSummary;
        sequenceList = originalSequenceList;
        alignmentData = originalAlignmentData;
        if (sequenceList != null || alignmentData != null) {
            allSequencesLoaded = false;
        }
    }

    /**
     * Rebuilds every derived structure from the loaded rows and is not reentrant: a nested call
     * throws, and settingsChanged returns early while it runs. Edits are discarded when the
     * originals changed. Steps run in order: reference and circular length, counts, referenced
     * documents, paired reads, names, residues, nucleotide graphs, colors, annotations with
     * consensus ones passed through the gap state, then the graph view.
     */
    public void parseOriginalSequences(boolean changedOriginalSequences) {
        if (parsing) {
            throw new IllegalStateException();
        }
        parsing = true;
        residues.clearCache();
        if (hasAlignment) {
            referenceSequence.update(alignment);
            circularLength = alignment.getCircularLength();
        }
        resetSequenceCount();
        if (changedOriginalSequences) {
            editing.discardChanges();
        }
        long s1 = Logs.start();
        fetchReferencedDocuments();
        Logs.duration(s1, slowLogThresholdMs, "SequenceViewerManager.fetchReferencedDocuments");
        pairedReads = null;
        if (isAlignmentDocument()) {
            pairedReads = alignment.getImmutablePairedReadManager();
        } else if (isNucleotide() || NucleotideSupport.isAvailable() && SequenceUtilities.getNumberOfSequences(documents[0], SequenceDocument.Alphabet.NUCLEOTIDE) == 0L) {
            if (isSingleSequenceList(true) && documents[0].getDocumentOrNull() instanceof PairedReads) {
                pairedReads = ((PairedReads) documents[0].getDocumentOrNull()).getImmutablePairedReadManager();
            } else if (MultipleTableDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                SequenceListDocument sequenceListDocument = ((MultipleTableDocument) documents[0].getDocumentOrNull()).getSequenceList();
                if (sequenceListDocument instanceof PairedReads) {
                    pairedReads = ((PairedReads) sequenceListDocument).getImmutablePairedReadManager();
                }
            }
        }
        // Without a source, an empty manager sized to the row count is used, so pairedReads is
        // never null after this point.
        if (pairedReads == null) {
            pairedReads = new PairedReadManager(getSequenceCount());
        }

        long s11 = Logs.start();
        sequenceNames.setOriginalNames(sequences, changedOriginalSequences);
        Logs.duration(s11, slowLogThresholdMs, "names.setOriginalNames");

        long s2 = Logs.start();
        residues.parseOriginalSequences(sequences);
        Logs.duration(s2, slowLogThresholdMs, "residues.parseOriginalSequences");
        consensusBuilder.invalidate();
        graphs.invalidate();
        // True only on the first parse, before any nucleotide graph object existed.
        boolean firstTime = nucleotideGraphs == null;

        s1 = Logs.start();
        nucleotideGraphs = new NucleotideGraphs(sequences, referenceSequence.getIndex(), firstTime, this);
        Logs.duration(s1, slowLogThresholdMs, "new SequenceViewerNucleotideGraphs");

        initializeColors();
        List<SequenceAnnotation> consensusAnnotations = Collections.emptyList();
        if (isAlignmentDocument()) {
            consensusAnnotations = alignment.getAnnotationsOnConsensus();
        }
        s1 = Logs.start();
        annotationsManager.setSequences(sequences, gapState.transformAnnotations(consensusAnnotations));
        Logs.duration(s1, slowLogThresholdMs, "annotations.setSequences");
        List graphList = nucleotideGraphs.getGraphs(sequences.size());

        PluginDocument alignmentDocument = documents[0].getDocumentOrNull();
        if (hasAlignmentList()) {
            alignmentDocument = getOriginalAlignment();
        }
        AnnotatedPluginDocument[] sequenceDocuments;
        // The graph view needs the source document of each row; with several documents it is
        // gathered through sequenceDocumentIndices.
        if (documents.length == 1) {
            sequenceDocuments = documents;
        } else {
            //the document of each sequence
            sequenceDocuments = new AnnotatedPluginDocument[sequenceDocumentIndices.length];
            for (int i = 0; i < sequenceDocuments.length; i++) {
                sequenceDocuments[i] = documents[sequenceDocumentIndices[i]];
            }
        }
        s1 = Logs.start();
        graphsView = new SequenceGraphs(this, sequences.size(), sequenceDocuments, alignmentDocument, isAminoAcid(), layoutState, graphList, hasAlignment, !gapState.isEmpty(), propertyRetriever, getSummary());
        Logs.duration(s1, slowLogThresholdMs, "new SequenceViewerGraphs");

        if (controls != null) {
            controls.updateGraphControls();
        }
        if (annotationsHelper != null) {
            annotationsHelper.setSequenceCount(sequences.size());
        }
        if (colors != null) {
            updateColorHistograms();
        }
        if (controls != null) {
            controls.sequenceListControls.update();
        }
        parsing = false;
    }

    public void setCircularLength(int newCircularLength) {
        circularLength = newCircularLength;
    }

    /**
     * Hover state is kept only when requested and nothing has been edited.
     */
    public void updateGraphs(boolean preserveHoverState) {
        boolean backup = preserveHoverState && !editing.isAnythingChanged();
        if (graphsView != null) {
            List graphList = nucleotideGraphs.getGraphs(getSequenceCount());
            List<Integer> visibleSequences = Collections.unmodifiableList(residues.getVisibleSequences());
            graphsView.setSequences(consensusBuilder.getConsensusResidues(), visibleSequences, getSequenceCount(), getMaxSequenceLength(), backup, graphList, editing.getEditState());
        }
    }

    public int getMaxSequenceLength() {
        return maxSequenceLength;
    }

    public int getMinX() {
        residues.updateExtents();
        return -minX;
    }

    public int getMaxX() {
        residues.updateExtents();
        return maxX;
    }

    public int getDisplayLength() {
        return getDisplayLength(false);
    }

    public int getTotalDisplayWidth() {
        return getDisplayLength(true) - getMinX();
    }

    /**
     * A positive effective circular length wins; otherwise, with names included, the wider of the
     * longest row and the content's right extent is returned.
     */
    public int getDisplayLength(boolean includeNames) {
        if (getEffectiveCircularLength() > 0) {
            return getEffectiveCircularLength();
        } else if (includeNames) {
            return Math.max(maxSequenceLength, getMaxX());
        } else {
            return maxSequenceLength;
        }
    }

    /**
     * -1 when the consensus row is shown above the sequences, 0 otherwise.
     */
    public int getMinimumSequenceNumber() {
        return consensusBuilder.isShown() ? -1 : 0;
    }

    /**
     * Ends initialization: the viewer joins allViewers, graph computation starts, and the initial
     * zoom is chosen with zoom-to-fit (1.0) taking precedence over the annotation zoom, which
     * takes precedence over the default. Clearing initializing is what makes settingsChanged
     * usable.
     */
    public void completeInitialization() {
        allViewers.add(this);
        graphs.start();
        zoomLevel = layoutState.defaultZoom;
        if (annotationsManager.getVisibleTypes().size() > 0) {
            zoomLevel = layoutState.annotationZoom;
        }
        if ((Boolean) controls.preferences.zoomToFit.getValue()) {
            zoomLevel = 1.0;
        }
        initializing = false;
        extensionsHelper.initialize();
        residues.updateExtents();
    }

    public void clearEditing() {
        editing.stopEditing();
    }

    public void refreshLayout() {
        if (isDisposed()) {
            return;
        }
        painterController.reset();
        settingsChanged(false, true);
    }

    /**
     * Skipped when disposed or while parsing, and throws if called before completeInitialization.
     * layoutChanged false also refreshes names; spawnScheduleTasks is passed to the layout update
     * and also validates the panel if validation is pending.
     */
    public void settingsChanged(boolean layoutChanged, boolean spawnScheduleTasks) {
        if (isDisposed()) {
            return;
        }
        if (parsing) {
            return;
        }
        locations.clearCache();
        viewportLayout.update(spawnScheduleTasks);
        if (initializing) {
            throw new IllegalStateException("Should not call settingsChanged() during initialization.");
        }
        layoutState.update();
        updateTransformer();
        graphsView.update(this);
        if (!layoutChanged) {
            sequenceNames.refresh();
        }
        if (viewportInitialized) {
            zoom.refresh();
        }
        if (canvas.isShowing() && viewportLaidOut) {
            scrollHelper.updateMouseState();
        }
        if (spawnScheduleTasks) {
            panel.validateNowIfPending();
        }
        if (viewportLaidOut) {
            annotationsManager.updateVisibleLayers();
        }
        controls.annotationControls.getFilterPanel().updateFilterPanelEnabledAndWatermark();
        if (isSubViewer()) {
            repaintAll();
        }
        annotationsManager.update();
    }

    /**
     * Chooses among three transformers, each created on first use and reused: the alternative one
     * with the overview panel as overlay when visible, a scaled one when the layout is scaled, or
     * the identity one.
     */
    private void updateTransformer() {
        if (controls.preferences.useAlternativeTransformer()) {
            if (cursorTransformer == null) {
                cursorTransformer = new CursorGlyphRenderer();
            }
            transformer = cursorTransformer;
            cursorTransformer.setOverlay(controls.overviewPanel.isVisible() ? controls.overviewPanel : null);
        } else if (layoutState.scaled) {
            if (scaledTransformer == null) {
                scaledTransformer = new ScaledGraphicsTransformer();
            }
            transformer = scaledTransformer;
        } else {
            if (identityTransformer == null) {
                identityTransformer = new IdentityGraphicsTransformer();
            }
            transformer = identityTransformer;
        }
    }

    /**
     * Recomputes the visible model range after any scroll. The visible rectangle is shifted into
     * layout coordinates, the transformer origin moved, and the start, end and view locations
     * derived; for circular layouts the range comes from the lowest and highest x on row 0 and may
     * wrap past the total width. Repaints and control updates follow, and for alignments the
     * layout is recalculated once under the recalculating guard.
     */
    public void scrollPositionChanged() {
        if (!viewportInitialized) {
            return;
        }
        refreshViews(false);
        Rectangle visibleRect = canvas.getVisibleRect();
        visibleRect.translate(viewportLayout.getOffsetX(), viewportLayout.getOffsetY());
        transformer.setOrigin((int) visibleRect.getMinX(), (int) visibleRect.getMinY());
        Logs.fine("scrollPositionChanged visible visibleRectangle =" + visibleRect + ", getBounds =" + canvas.getBounds() + " scroll bounds=" + canvas.scroll.getBounds() + " panel getBounds=" + panel.getBounds());
        int extraStartRows = 0;
        int extraEndRows = 0;
        Point location = transformer.getViewPoint(visibleRect);
        Point start;
        Point end;
        if (!transformer.isCircular()) {
            start = transformer.toModel(visibleRect.getLocation());
            end = transformer.toModel(new Point((int) visibleRect.getMaxX(), (int) visibleRect.getMaxY()));
        } else {
            int xlowexit;
            int xhighexit;
            // With no rows, or when no limit is found, the full width from 0 to the total width is
            // used.
            if (transformer.getRowCount() != 0) {
                xlowexit = transformer.getLowestX(0.0, 0.0, visibleRect);
                xhighexit = transformer.getHighestX(0.0, 0.0, visibleRect);
            } else {
                xlowexit = Integer.MIN_VALUE;
                xhighexit = Integer.MAX_VALUE;
            }
            if (xlowexit == Integer.MIN_VALUE) {
                xlowexit = 0;
            }
            if (xhighexit == Integer.MAX_VALUE) {
                xhighexit = viewportLayout.getTotalWidth();
            }
            // A range that wraps is folded back into 0 to total width and the start or end
            // position shifted by one full sequence length. Example: total width 1000 and lowest x
            // -50 give start x 950 with the start position lowered by maxSequenceLength.
            if (xlowexit < 0) {
                xlowexit += viewportLayout.getTotalWidth();
                extraStartRows = -maxSequenceLength;
            }
            if (xhighexit > viewportLayout.getTotalWidth()) {
                xhighexit -= viewportLayout.getTotalWidth();
                extraEndRows = maxSequenceLength;
            }
            start = new Point(xlowexit, 0);
            end = new Point(xhighexit, 0);
        }
        viewLocation = locations.getLocation(location, false, true);
        startLocation = locations.getLocation(start, false, true);
        endLocation = locations.getLocation(end, false, true);
        startLocation.position += extraStartRows;
        endLocation.position += extraEndRows;
        repaintAll();
        controls.annotationControls.updateScrollPosition();
        annotationsManager.updateVisibleLayers();
        if (viewportInitialized && !recalculating && isAlignment()) {
            recalculating = true;
            viewportLayout.recalculate(true);
            recalculating = false;
        }
        if (!isSubViewer()) {
            editing.updateVisibleBounds(new SelectionBounds());
        }
        controls.updateStatus();
    }

    public boolean hasViewLocation() {
        return viewLocation != null;
    }

    public void setAlignmentMode(boolean enabled) {
        alignmentMode = enabled;
    }

    public void applyBindings() {
        for (SequenceViewerOptionsBinding binding : bindings) {
            binding.apply();
        }
    }

    public SequenceViewerLocations.Location getViewLocation() {
        // Returns a copy, so callers cannot move the stored location; null before the first scroll
        // update.
        return viewLocation != null ? new SequenceViewerLocations.Location(viewLocation) : viewLocation;
    }

    public int getStartPosition() {
        return startLocation.position;
    }

    public int getEndPosition() {
        return endLocation.position;
    }

    public int getStartSequence() {
        return startLocation.sequence;
    }

    public int getEndSequence() {
        return endLocation.sequence;
    }

    public double getZoom() {
        return zoom.zoomLevel;
    }

    public boolean isContig() {
        return contig;
    }

    public boolean isQueryCentricAlignment() {
        return queryCentric;
    }

    public boolean isSingleSequence() {
        return singleNonListSequence;
    }

    public void notifyStateChanged() {
        panel.stateChanged();
    }

    public void refreshSequences() {
        refreshSequences(false, false);
    }

    public void setUpdatesEnabled(boolean enabled) {
        updatesEnabled = enabled;
        if (enabled) {
            refreshSequences();
        }
    }

    /**
     * Unless contig space changed, alignments, annotation moves and a single circular sequence get
     * a partial visibility update; everything else updates all rows. The remaining work runs at
     * once when annotation locations moved, otherwise through the delayed refresh task.
     */
    public void refreshSequences(boolean updateAnnotationLocations, boolean hasContigSpaceChanged) {
        if (!updatesEnabled) {
            return;
        }
        if (!hasContigSpaceChanged && (isAlignment() || updateAnnotationLocations || isSingleCircularSequence())) {
            residues.updateVisible(false);
        } else {
            residues.updateAllVisible();
        }
        consensusBuilder.invalidate();
        if (updateAnnotationLocations) {
            refreshNow(true);
        } else {
            refreshTask.schedule();
        }
    }

    /**
     * The work behind the delayed refresh: tool tips, graphs, actions, colors and translation
     * controls; it reads colors and controls, which exist once the first setDocuments has
     * finished.
     */
    private void refreshNow(boolean preserveState) {
        toolTipsHelper.update();
        graphs.invalidate();
        updateGraphs(preserveState);
        actionsManager.update();
        colors.refresh();
        controls.translationControls.update();
    }

    private void cancelRefresh() {
        refreshTask.cancel();
    }

    public void refreshViews() {
        refreshViews(true);
    }

    /**
     * Cancels the delayed refresh and pending layout and color work and clears caches; the
     * controls panel is updated only when asked, and scrollPositionChanged passes false.
     */
    public void refreshViews(boolean updateControlsPanel) {
        if (isDisposed()) {
            return;
        }
        cancelRefresh();
        annotationsManager.clearCache();
        viewportLayout.cancelLayout();
        colors.cancelPendingUpdates();
        subColors.clearCache();
        if (updateControlsPanel) {
            controls.updatePanel();
        }
    }

    public boolean isAlignment() {
        return hasAlignment;
    }

    public int getHeaderRowCount() {
        return isAlignment() ? 2 : 1;
    }

    /**
     * An alignment of exactly two rows.
     */
    public boolean isPairwiseAlignment() {
        return hasAlignment && getSequenceCount() == 2;
    }

    public boolean isAlignmentDocument() {
        return hasAlignment;
    }

    public SequenceAlignmentDocument getAlignment() {
        return alignment;
    }

    public List<URN> getUrns() {
        return urns;
    }

    public Set<URN> getUrnsIncludingReferences() {
        return urnsIncludingReferences;
    }

    /**
     * Decides whether an edit over rows startSeq to endSeq can change the consensus. All rows
     * always count; a pairwise alignment counts when the range starts at row 1; otherwise at least
     * half the rows must be covered. Example: with 10 rows, rows 3 to 7 (5 × 2 = 10 ≥ 10) count,
     * rows 3 to 6 do not.
     */
    public boolean affectsConsensus(int startSeq, int endSeq) {
        if (!isAlignment()) {
            return false;
        }
        if (startSeq == 0 && endSeq == getSequenceCount() - 1) {
            return true;
        }
        if (getSequenceCount() == 2) {
            return startSeq == 1;
        } else {
            return (endSeq - startSeq + 1) * 2 >= getSequenceCount();
        }
    }

    /**
     * Forwards one gap insertion to every per-row structure so they stay aligned, mirrors it onto
     * the consensus annotations when it may affect the consensus, and invalidates the layout.
     */
    public void applyGapInsertion(GapInsertion gapInsertion) {
        refreshSequences(false, gapInsertion.contigSpaceChanged);
        annotationsManager.applyGapInsertion(gapInsertion);
        annotationsHelper.invalidate(gapInsertion.firstSequence, gapInsertion.lastSequence);
        nucleotideGraphs.applyGapInsertion(gapInsertion);
        if (gapInsertion.affectsConsensus && affectsConsensus(gapInsertion.firstSequence, gapInsertion.lastSequence)) {
            annotationsManager.applyToConsensus(gapInsertion.toConsensusInsertion());
            annotationsHelper.invalidate(-1, -1);
        }
        viewportLayout.invalidateLayout();
    }

    /**
     * Passes true for changed contig space so every row's visibility is updated, then shifts
     * graphs and annotations of row seq by the inserted length.
     */
    public void insertResidues(int seq, int position, String bases) {
        refreshSequences(false, true);
        nucleotideGraphs.insertResidues(seq, position, bases.length());
        annotationsManager.insertResidues(seq, position, bases);
        annotationsHelper.invalidate(seq, seq);
        viewportLayout.invalidateLayout();
    }

    /**
     * Sorts the sequences into the order described by the comparator.
     */
    public void sortSequences(final Comparator<Integer> comparator) {
        int total = getSequenceCount();
        final Integer[] indices = new Integer[total];
        for (int i = 0; i < total; i++) {
            indices[i] = i;
        }
        progressRunner.runWithProgress("Sorting", false, new Runnable() {
            @Override
            public void run() {
                Arrays.sort(indices, comparator);
            }
        });
        int[] sorted = new int[total];
        //keep the reference sequence first
        boolean keepReferenceFirst = false;
        if (isAlignment() && referenceSequence.hasReference() && referenceSequence.isReference(0)) {
            sorted[0] = 0;
            keepReferenceFirst = true;
        }
        for (int i = 0; i < total; i++) {
            if (keepReferenceFirst) {
                if (indices[i] == 0) {
                    keepReferenceFirst = false;
                } else {
                    sorted[i + 1] = indices[i];
                }
            } else {
                sorted[i] = indices[i];
            }
        }
        reorderSequences(sorted);
    }

    private void ensureSortOrder() {
        if (sortOrder == null) {
            sortOrder = new int[originalSequenceCount];
            for (int i = 0; i < originalSequenceCount; i++) {
                sortOrder[i] = i;
            }
        }
        if (isSingleSequenceList(false) && tableOrder == null) {
            tableOrder = new int[originalSequenceCount];
            for (int i = 0; i < originalSequenceCount; i++) {
                tableOrder[i] = i;
            }
        }
    }

    /**
     * permutation[i] is the old row placed at new position i, as built by sortSequences, and inv
     * maps old rows to new ones. Example: {0, 2, 3, 1} gives inv {0, 3, 1, 2}. Every per-row
     * structure is updated with the same permutation, and the single referenced-document row
     * follows through inv.
     */
    public void reorderSequences(int[] permutation) {
        int[] inv = new int[permutation.length];
        for (int i = 0; i < permutation.length; i++) {
            inv[permutation[i]] = i;
        }
        prepareForReorder();
        GeneralUtilities.reorder(sequenceVisibleFlags, permutation);
        GeneralUtilities.reorder(sortOrder, permutation);
        GeneralUtilities.reorder(tableOrder, permutation);

        residues.reorder(permutation, inv);
        pairedReads = pairedReads.reorderSequences(permutation);
        annotationsManager.reorder(permutation, inv);
        nucleotideGraphs.reorder(permutation);
        graphsView.reorder(permutation, inv, getSequenceCount());
        sequenceNames.reorder(permutation, inv);
        editing.reorder(permutation, inv);
        sequenceVisibility.reorder(permutation, inv);
        annotationsHelper.reorder(permutation);
        selectionManager.reorder(inv);
        if (viewportLaidOut) {
            viewportLayout.invalidateRows();
        }
        updateGraphs(false);
        referenceSequence.reorder(inv);
        if (contigOrdering != null) {
            contigOrdering.reorder(permutation, inv);
        }
        if (singleReferenceIndex >= 0) {
            singleReferenceIndex = inv[singleReferenceIndex];
        }
    }

    /**
     * Clears residue caches and highlights, makes sure sortOrder and, for a single list,
     * tableOrder exist, and clears row selection and highlight before rows move.
     */
    private void prepareForReorder() {
        residues.clearCache();
        residues.resetHighlights();
        ensureSortOrder();
        selectionManager.clearRowSelection();
        selectionManager.clearHighlight();
    }

    /**
     * Moves rows sequenceFrom to sequenceTo by dir positions after clamping both ends into range
     * and dir so the block stays inside the rows. Example: 10 rows, block 2 to 4: dir -5 becomes
     * -2 and dir 8 becomes 5. prepareForReorder runs even when nothing moves.
     */
    public void shiftRegion(int sequenceFrom, int sequenceTo, int dir) {
        prepareForReorder();

        if (sequenceFrom < 0 && sequenceTo < 0) {
            return;
        }
        if (sequenceFrom < 0) {
            sequenceFrom = 0;
        }
        if (sequenceTo < 0) {
            sequenceTo = 0;
        }
        int last = getSequenceCount() - 1;

        if (sequenceFrom >= getSequenceCount()) {
            sequenceFrom = last;
        }
        if (sequenceTo >= getSequenceCount()) {
            sequenceTo = last;
        }

        if (sequenceFrom > sequenceTo) {
            return;
        }
        if (dir < -sequenceFrom) {
            dir = -sequenceFrom;
        }
        if (dir > last - sequenceTo) {
            dir = last - sequenceTo;
        }
        // A zero or fully clamped shift leaves the rows unchanged.
        if (dir == 0) {
            return;
        }

        IndexComparators.shift(sequenceVisibleFlags, sequenceFrom, sequenceTo, dir);
        IndexComparators.shift(sortOrder, sequenceFrom, sequenceTo, dir);
        IndexComparators.shift(tableOrder, sequenceFrom, sequenceTo, dir);
        residues.shift(sequenceFrom, sequenceTo, dir);
        if (pairedReads.hasAnyPairedReads()) {
            pairedReads = pairedReads.reorderSequences(SequenceGraphs.shiftPermutation(sequenceFrom, sequenceTo, dir, getSequenceCount()));
        }
        annotationsManager.shift(sequenceFrom, sequenceTo, dir);
        nucleotideGraphs.shift(sequenceFrom, sequenceTo, dir);
        graphsView.shift(sequenceFrom, sequenceTo, dir, getSequenceCount());
        sequenceNames.shift(sequenceFrom, sequenceTo, dir);
        editing.shift(sequenceFrom, sequenceTo, dir);
        sequenceVisibility.shift(sequenceFrom, sequenceTo, dir);
        annotationsHelper.shift(sequenceFrom, sequenceTo, dir);
        selectionManager.shift(sequenceFrom, sequenceTo, dir);
        viewportLayout.invalidateRows();
        updateGraphs(false);
        referenceSequence.shift(sequenceFrom, sequenceTo, dir);

        if (contigOrdering != null) {
            contigOrdering.shift(sequenceFrom, sequenceTo, dir);
        }
        actionsHelper.update();
        singleReferenceIndex = ReferenceIndexMapper.shiftIndex(singleReferenceIndex, sequenceFrom, sequenceTo, dir);
    }

    /**
     * Updates annotations, graphs and layout for residues replaced in rows start to end over
     * columns startIndex to endIndex; when the consensus may change, its annotations get a
     * replacement of the same length.
     */
    public void replaceResidues(int start, int end, int startIndex, int endIndex, SequenceCharSequence[] replacements, boolean selectChange) {
        refreshSequences(false, selectChange);
        annotationsManager.replaceResidues(start, end, startIndex, endIndex, replacements);
        annotationsHelper.invalidate(start, end);
        if (affectsConsensus(start, end)) {
            CharSequence consensusReplacement = CharSequenceUtilities.repeatedCharSequence("A", endIndex - startIndex + 1);
            // Just putting in a filler
            SequenceCharSequence[] consensusReplacementArray = new SequenceCharSequence[]{SequenceCharSequence.valueOf(consensusReplacement)};
            annotationsManager.replaceResidues(-1, -1, startIndex, endIndex, consensusReplacementArray);
            annotationsHelper.invalidate(-1, -1);
        }
        nucleotideGraphs.replaceResidues(start, end, startIndex, endIndex);
        viewportLayout.invalidateLayout();
    }

    void scrollTo(SequenceViewerLocations.Location location) {
        scrollTo(location, location);
    }

    /**
     * Moves the scrollbars to the appropriate place to highlight the given locations
     *
     * @param firstLocation  location of the first base
     * @param secondLocation location to scroll to.
     */
    public void scrollTo(SequenceViewerLocations.Location firstLocation, SequenceViewerLocations.Location secondLocation) {
        if (viewportInitialized && !isSubViewer()) {
            beforeScroll();
            canvas.invalidate();
            canvas.scroll.getViewport().getView().invalidate();
            for (int i = 0; i < 2; i++) {
                Point2D firstPoint = locations.getPoint(firstLocation);
                Point2D lastPoint = locations.getPoint(secondLocation);

                Rectangle visibleRectangle = canvas.getVisibleRect();
                Point2D midPoint;
                if (controls.preferences.wrap.get().booleanValue() && viewportLayout.getTotalHeight() > visibleRectangle.getHeight()) {
                    midPoint = firstPoint;
                } else {
                    double midPointX = (firstPoint.getX() + lastPoint.getX()) / 2.0;
                    if (midPointX > viewportLayout.getTotalWidth()) {
                        midPointX -= (double) viewportLayout.getTotalWidth();
                    }
                    double midPointY = (firstPoint.getY() + lastPoint.getY()) / 2.0;
                    midPoint = new Point2D.Double(midPointX, midPointY);
                }
                Point midPointInt = new Point((int) midPoint.getX(), (int) midPoint.getY());
                transformer.normalize(midPointInt);
                Point2D pt = transformer.toView((Point2D) midPointInt);
                int wrappingOffsetX = -viewportLayout.getOffsetX();
                int wrappingOffsetY = -viewportLayout.getOffsetY();

                //now scroll the visible rectangle to the correct position
                visibleRectangle.x = wrappingOffsetX + (int) (pt.getX() - visibleRectangle.width / 2);
                visibleRectangle.y = wrappingOffsetY + (int) (pt.getY() - visibleRectangle.height / 2);

                if (visibleRectangle.y < 0) {
                    visibleRectangle.y = 0;
                }
                if (visibleRectangle.x < 0) {
                    visibleRectangle.x = 0;
                }
                canvas.scrollRectToVisible(visibleRectangle);
                annotationsManager.updateVisibleLayers();
            }
            repaintAll();
            scrollPositionChanged();
        }
    }

    public void setStatus(String s) {
        statusBar.setStatus(s);
    }

    /**
     * Returns how many layout rows the tree would lose for this edit, or 0 when nothing is
     * affected, for the consensus row, while vertically compressing a contig, or when the user
     * declines. A refusal suppresses further prompts for 5 seconds, and confirming blocks a prompt
     * while one is open.
     */
    public int getTreeRemovals(int seq, int start, int end) {
        if (seq < 0) {
            return 0;
        }
        if (viewportLayout.isVerticallyCompressingContig()) {
            //can't do layout modifications when vertically compressing a contig
            return 0;
        }
        int removed = sequenceTree.getRemovalCount(seq, start, end);
        if (removed != 0) {
            if (lastConfirmFailureTime > System.currentTimeMillis() - 5000 || confirming) {
                return 0;
            }
            confirming = true;
            if (!editing.confirmTreeChange(false)) {
                confirming = false;
                lastConfirmFailureTime = System.currentTimeMillis();
                return 0;
            }
            confirming = false;
        }
        return removed;
    }

    /**
     * Empties a row rather than removing it: the name becomes SEQUENCE_DELETED, all residues are
     * cleared and recorded as a replacement, and in alignments a full-length gap insertion is
     * recorded unless another change already happened. The row's annotations are cleared,
     * alignments are marked changed and lose the row's referenced document, and the selection is
     * cleared.
     */
    public void deleteSequence(int i, boolean otherModificationHappened) {
        sequenceNames.setFieldValue(i, new DocumentFieldAndValue(sequenceNames.getNameColumn().getField(), SEQUENCE_DELETED));
        SequenceCharSequence[] replacements = new SequenceCharSequence[]{residues.getCharSequence(i)};
        int length = residues.getLength(i);
        if (length > 0) {
            residues.clearCache();
            residues.clearResidues(i, i, 0, length - 1);
            replaceResidues(i, i, 0, length - 1, replacements, false);
            if (isAlignment() && !otherModificationHappened) {
                GapInsertion insert = new GapInsertion(i, 0, SequenceCharSequence.withOnlyGaps(maxSequenceLength).toString());
                editing.addEdit(insert, false);
            }
            annotationsManager.revalidate();
        }
        if (isAlignment()) {
            editing.setChanged(true);
            clearReferencedDocument(i);
        }
        annotationsManager.clearSequence(i);
        annotationsManager.revalidate();
        selectionManager.deselectAll();
    }

    /**
     * Removes rows by moving them to the end and shrinking the count. Example: 10 rows, removing 2
     * to 4 shifts them by 5 to rows 7 to 9 and leaves 7 rows; paired reads then drop rows 9, 8 and
     * 7. A reference in the range is cleared first, and the row list itself keeps the moved rows
     * until commitSequenceOrder trims it.
     */
    public void removeSequences(int startSeq, int endSeq) {
        if (referenceSequence.hasReference() && referenceSequence.getIndex() >= startSeq && referenceSequence.getIndex() <= endSeq) {
            referenceSequence.setIndex(-1, false);
        }
        int total = getSequenceCount();
        int numRemoved = endSeq - startSeq + 1;
        int numAbove = total - 1 - endSeq;
        assert numAbove >= 0;

        shiftRegion(startSeq, endSeq, numAbove);

        sequenceCount = total - numRemoved;
        if (singleReferenceIndex >= sequenceCount) {
            singleReferenceIndex = -1;
        }

        SequenceViewerSelectionState selection = selectionManager.getSelectionState();
        selection.removeDeletedSequences(this);
        selection.validate(this);
        selectionManager.setSelectionState(selection, false, false);

        sequenceNames.refresh();
        refreshSequences();
        residues.setSequenceCount(sequenceCount);
        if (contigOrdering != null) {
            contigOrdering.setSequenceCount(sequenceCount);
        }
        annotationsHelper.setSequenceCount(sequenceCount);
        sequenceNames.setSequenceCount(sequenceCount);
        annotationsManager.setSequenceCount(sequenceCount, numRemoved);
        editing.setSequenceCount(sequenceCount);
        sequenceVisibility.setSequenceCount(sequenceCount);
        for (int i = 0; i < numRemoved; i++) {
            pairedReads = pairedReads.removeSequence(--total);
        }
        controls.sequenceListControls.update();
        editing.fireChanged();
    }

    public void repaintAll() {
        repaint(true, true);
    }

    public void repaintCanvas() {
        repaint(false, false);
    }

    public void repaintWithColors() {
        repaint(true, false);
    }

    /**
     * Colors, and optionally background, are invalidated on every call; the components are asked
     * to repaint only when no repaint is pending, and the horizontal renderer is invalidated each
     * time.
     */
    private void repaint(boolean includeColorScheme, boolean includeBackground) {
        if (includeColorScheme) {
            painterController.invalidateColors();
            if (includeBackground) {
                painterController.invalidateBackground(true);
            }
        }
        if (!repaintPending) {
            repaintPending = true;
            for (JComponent component : panel.getCanvasComponents()) {
                component.repaint();
            }
        }
        horizontalRenderer.invalidate(false);
    }

    public void repaintDone() {
        repaintPending = false;
    }

    public void beforeScroll() {
    }

    /**
     * The index is mapped through toViewIndex before it is stored in the alignment, matching the
     * lookup in getReferencedDocument.
     */
    public boolean setReferencedDocument(int viewIndex, AnnotatedPluginDocument document) {
        return alignment.setReferencedDocument(toViewIndex(viewIndex), document);
    }

    /**
     * Saves the first document, re-reads referenced documents and repaints.
     */
    public void saveAndRefresh() {
        documents[0].saveDocument();
        fetchReferencedDocuments();
        repaintAll();
    }

    public void updateColorHistograms() {
        Map baseMap = colors.getBaseFrequencies();
        Map totalMap = colors.getTotalFrequencies();
        graphsView.setColorFrequencies(baseMap, totalMap);
    }

    public void dispose() {
        allViewers.remove(this);
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Alignments are never circular; a negative index, such as the consensus row, uses row 0.
     */
    public boolean isCircularSequence(int index) {
        if (isAlignment()) {
            return false;
        }
        if (index < 0) {
            index = 0;
        }
        return sequenceVisibility.isCircular(index);
    }

    public boolean isSingleCircularSequence() {
        return getSequenceCount() == 1 && sequenceVisibility.isCircular(0);
    }

    /**
     * On circular rows position and length are wrapped modulo the row length before conversion.
     * Example: length 1000, position 1250 becomes 250. Rows of length 0 are not wrapped.
     */
    public int getSequenceIndex(int index, int position, int length, SimpleListener listener) {
        if (isCircularSequence(index)) {
            int sequenceLength = residues.getLength(index);
            if (sequenceLength > 0) {
                position %= sequenceLength;
                assert !isAlignment();
                length %= sequenceLength;
            }
        }
        return annotationsManager.convertPosition(index, position, length, listener);
    }

    /**
     * Adds the document through DocumentUtilities and returns the first resulting document, or
     * null when nothing was produced.
     */
    public static AnnotatedPluginDocument downloadDocument(AnnotatedPluginDocument doc, boolean quiet) {
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        docs.add(doc);
        List<AnnotatedPluginDocument> results = DocumentUtilities.addAndReturnGeneratedDocuments(docs, quiet, new ArrayList());
        if (results.size() < 1) {
            return null;
        }
        return results.get(0);
    }

    /**
     * A null flag array stands for all rows visible, so making a row visible then needs no array;
     * the array is allocated only when a row is hidden.
     */
    public void setSequenceVisible(int seq, boolean visible) {
        if (sequenceVisibleFlags == null) {
            if (visible) {
                return;
            } else {
                sequenceVisibleFlags = new boolean[getSequenceCount()];
            }
        }
        sequenceVisibleFlags[seq] = visible;
    }

    /**
     * Negative indices and a missing flag array both count as visible.
     */
    public boolean isSequenceVisible(int index) {
        if (index < 0) {
            return true;
        }
        if (sequenceVisibleFlags == null) {
            return true;
        }
        return sequenceVisibleFlags[index];
    }

    /**
     * Per-document preferences live in a child node named after the URN under this class's package
     * node.
     */
    public static Preferences getPreferencesFor(URN urn) {
        return Preferences.userNodeForPackage(SequenceViewerManager.class).node("perDocumentProperties").node(urn.toString());
    }

    public void requestFocus() {
        canvas.requestFocusInWindow();
    }

    /**
     * Compact diagnostic text built from viewer type, counts, lengths, reference, annotations,
     * graphs and documents.
     */
    public String getSummaryDescription() {
        String s = "" + sequenceViewerType;
        if (isDedicatedAnnotationsViewer()) {
            s += ".Annotations";
        }
        return s + " #Seqs=" + getSequenceCount() + " maxLen=" + maxSequenceLength + " circAlign=" + getCircularLength() + " hasSequenceListSummary=" + (getSummary() != null) + " refSeq=" + referenceSequence.getIndex() + " "
                + describeAnnotations() + " graphs=" + nucleotideGraphs.getDescription() + " " + describeDocuments();
    }

    public String getDetailedDescription() {
        String s = " sequenceViewerType=" + sequenceViewerType + " isAlignment=" + isAlignment() + " getNumberOfSequences=" + getSequenceCount() + " minimumSequenceNumber=" + getMinimumSequenceNumber()
                + " maximumSequenceLength=" + maxSequenceLength + "/" + getCircularLength() + " hasSubViewer=" + (subViewer.getSubViewer() != null) + " isSubViewer=" + isSubViewer()
                + " isAnythingChanged=" + editing.isAnythingChanged() + " hasSequenceListSummary=" + (getSummary() != null) + " wrapping=" + viewportLayout.isWrapping()
                + " isVerticallyCompresingContig=" + viewportLayout.isVerticallyCompressingContig() + " refSeq=" + referenceSequence.getIndex() + " editing=" + editing.isEditing()
                + " lockLayout=" + controls.layoutControls.lockLayout.getValue() + " disposed=" + isDisposed() + " isPro=" + layoutState.isPro() + " isDedicatedAnnotationsTable=" + isDedicatedAnnotationsViewer()
                + " locationPrefix=" + controls.getLocationPrefix() + " selection=" + selectionManager.getSelection() + " isQueryCentricAlignment= " + isQueryCentricAlignment() + " isGradualZoomEnabled=" + zoom.isGradualZoomEnabled()
                + " isGraduallyZoomingNow=" + zoom.isGraduallyZoomingNow() + " graphs=" + nucleotideGraphs.getDescription() + " #tracks=" + annotationsManager.getTracks().size();
        s += " " + describeAnnotations();
        if (documents != null) {
            s += " " + describeDocuments();
        }
        return s;
    }

    /**
     * Lists at most the first 10 documents.
     */
    private String describeDocuments() {
        String s = "#docs=" + documents.length;
        for (int i = 0; i < Math.min(documents.length, 10); i++) {
            s += " doc=" + documents[i].getDocumentClass() + " name=" + documents[i].getName();
        }
        return s;
    }

    /**
     * Selected annotations are listed by name only when fewer than 10 are selected.
     */
    private String describeAnnotations() {
        List<AnnotationPosition> selected = selectionManager.getSelectedAnnotationIdentifiers();
        return "#visibleAnnos=" + annotationsManager.getVisibleAnnotationCount() + " #annos=" + annotationsManager.getTotalAnnotationCount() + "/" + annotationsManager.getSequenceAnnotationCount() + "/" + annotationsManager.getConsensusAnnotationCount() + "/" + annotationsManager.getTrackAnnotationCount() +
                " #selected=" + selected.size() + (selected.size() < 10 ? " selected=" + selected.stream().map(AnnotationPosition::toString).collect(Collectors.joining(",")) : "");
    }

    public void addCustomColor(Color c) {
        customColors.add(c);
    }

    public List<Color> getCustomColors() {
        return customColors;
    }

    public void requestFocusIfAllowed() {
        if (!sequenceViewer.focusOptions.isFocusDisabled()) {
            canvas.requestFocusInWindow();
        }
    }

    /**
     * yesIfSublist set means a list in single-entry mode is not treated as a list.
     */
    public boolean isSingleSequenceList(boolean yesIfSublist) {
        if (yesIfSublist && selectedSequenceIndex >= 0) {
            return false;//treat it as a regular document
        }
        return documents.length == 1 && SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass());
    }

    /**
     * Editable either by document class or because the rows came from an on-disk list document.
     */
    public boolean isEditableSequenceList() {
        return documents.length == 1 && (EditableSequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass()) || originalSequenceList != null);
    }

    public void setTableOrder(int[] rowOrder) {
        tableOrder = rowOrder;
    }

    public boolean areControlsCreated() {
        return controlsCreated;
    }

    /**
     * Replaces the rows with a realigned on-disk list, copying them into memory when the longest
     * row exceeds the on-disk cache limit, then reloads everything. The list must provide a
     * summary, as the cast requires.
     */
    public void setRealignedSequenceList(DefaultSequenceListDocument seqListDoc, boolean hasEdits) {
        List listSequencesOnDisk = isNucleotide() ? seqListDoc.getNucleotideSequences() : seqListDoc.getAminoAcidSequences();
        sequences = listSequencesOnDisk;
        summary = ((SequenceListSummary.Provider) listSequencesOnDisk).getSummary();
        if (summary.getSequenceLengthsExcludingGaps().getMax() > SequenceListOnDisk.getMaximumCachedUnalignedSequenceLength()) {
            Logs.info("Loading all sequences from sequence list on disk of genome sized sequences");
            sequences = new ArrayList<SequenceDocument>(sequences);
        }
        sequenceList = seqListDoc;
        reloadSequences(hasEdits);
    }

    /**
     * Marks rows as not loaded, loads annotated rows when there are edits, snapshots viewer state
     * before reparsing so annotation tracks can be restored afterwards, then refreshes
     * annotations, layout, controls and graphs.
     */
    public void reloadSequences(boolean hasEdits) {
        allSequencesLoaded = false;
        if (hasEdits) {
            loadAnnotatedSequences();
        }
        SequenceViewerState state = new SequenceViewerState(this);
        parseOriginalSequences(false);
        AnnotationTrackSet.restore(state, this);
        annotationsManager.reloadTracks();
        annotationsManager.updateTypes();
        settingsChanged(false, true);
        controls.reload();
        updateGraphs(false);
    }

    /**
     * Only rows whose summary reports annotations are loaded into memory.
     */
    public void loadAnnotatedSequences() {
        if (summary != null && summary.getNumberOfAnnotations() > 0L) {
            loadSequencesIntoMemory(false, false, false, false);
        }
    }

    /**
     * With a reference, row 0 in its current edited form is kept in memory in front of the on-disk
     * rows; sortOrder is dropped.
     */
    public void setAlignmentData(SequenceListOnDisk.AlignmentData newAlignmentData) {
        SequenceListOnDisk seqs = newAlignmentData.getSequences();
        if (referenceSequence.hasReference()) {
            sequences = new ContigSequenceList(getSequence(0), seqs);
        } else {
            sequences = seqs;
        }
        summary = seqs.getSummary();
        alignmentData = newAlignmentData;
        sortOrder = null;
    }

    /**
     * Returns the on-disk list only while rows are still backed by one: for a sequence list the
     * row list must itself be on disk, for an alignment the alignment data supplies it.
     */
    public SequenceListOnDisk getSequenceListOnDisk() {
        if (sequenceList != null) {
            if (sequences instanceof SequenceListOnDisk) {
                return (SequenceListOnDisk) sequences;
            } else {
                return null;
            }
        } else if (alignmentData != null) {
            return alignmentData.getSequences();
        } else {
            return null;
        }
    }

    public DefaultSequenceListDocument getSequenceListDocument() {
        return sequenceList;
    }

    public SequenceListOnDisk.AlignmentData getAlignmentData() {
        return alignmentData;
    }

    public SequenceListOnDisk<SequenceDocument> getAlignmentSequencesOnDisk() {
        return alignmentData != null ? alignmentData.getSequences() : null;
    }

    public DefaultSequenceListDocument getOriginalSequenceListDocument() {
        return originalSequenceList;
    }

    public SequenceListOnDisk.AlignmentData getOriginalAlignmentData() {
        return originalAlignmentData;
    }

    /**
     * Records the current rows, summary and loaded flag as original; markAllAsOriginal also
     * records the on-disk alignment data.
     */
    public void markSequencesAsOriginal() {
        originalSequences = sequences;
        originalSummary = summary;
        originalAllSequencesLoaded = allSequencesLoaded;
    }

    public void markAllAsOriginal() {
        originalSequences = sequences;
        originalSummary = summary;
        originalAlignmentData = alignmentData;
        originalAllSequencesLoaded = allSequencesLoaded;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public EndGapsManager getEndGapsManager() {
        return alignmentData != null ? alignmentData.getEndGapsManager() : null;
    }

    public void logState(String message) {
        if (message == null) {
            message = "";
        }
        if (message.length() > 0) {
            message += ": ";
        }
        Logs.info(message + "State=" + selectionManager.getSelectionState());
        List<SequenceAnnotationWrapper> selectedAnnotations = selectionManager.getSelectedAnnotations();
        Logs.info("#seqs=" + getSequenceCount());
        for (int i = 0; i < Math.min(10, getSequenceCount()); i++) {
            Logs.info("seq " + i + ":" + sequenceNames.getName(i) + " length=" + residues.getLength(i) + " annos=" + annotationsManager.getAnnotationCount(i, false, false) + "/" + annotationsManager.getAnnotationCount(i, true, false) + "/" + annotationsManager.getAnnotationCount(i, true, false));
        }
        for (SequenceAnnotationWrapper wrapper : selectedAnnotations) {
            if (!wrapper.isSelected()) {
                throw new RuntimeException("Annotation isn't selected but should be!");
            }
        }
    }

    public boolean isDedicatedAnnotationsViewer() {
        return propertyRetriever.isDedicatedExtensionViewer();
    }

    /**
     * Circular display is off while editing, so every display length then uses the linear form.
     */
    public int getEffectiveCircularLength() {
        return editing.isEditing() ? 0 : getCircularLength();
    }

    /**
     * Never exceeds the longest row: circular length 5000 with a longest row of 4800 gives 4800; 0
     * stays 0.
     */
    public int getCircularLength() {
        return Math.min(circularLength, maxSequenceLength);
    }

    public JComponent getParentComponent() {
        return isDedicatedAnnotationsViewer() ? panel : canvas;
    }

    /**
     * True for a dedicated annotations viewer whose first extension can print, or once the
     * viewport has been laid out.
     */
    public boolean isPrintable() {
        return isDedicatedAnnotationsViewer() && ((SequenceViewerExtensions.Entry) extensions.getEntries().get(0)).getExtension().getExtendedPrintable() != null || viewportLaidOut;
    }

    public boolean isParsing() {
        return parsing;
    }

    /**
     * A sub-viewer is recognized by its panel having a parent manager.
     */
    public boolean isSubViewer() {
        return panel.getParentManager() != null;
    }

    public boolean hasSequenceList() {
        for (AnnotatedPluginDocument document : documents) {
            if (SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return true;
            }
        }
        return false;
    }

    public boolean isMultipleTableDocument() {
        return documents[0].isPluginDocumentInstanceOf(MultipleTableDocument.class);
    }

    /**
     * Busy while a progress task runs or the editor reports work in progress.
     */
    public boolean isBusy() {
        return progressRunner.isRunning() || editing.isBusy();
    }
}
