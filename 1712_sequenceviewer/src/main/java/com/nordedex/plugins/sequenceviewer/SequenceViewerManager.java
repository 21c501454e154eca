/*
 * Coordinates one Sequence Viewer instance: it holds the viewed documents, the sequences taken
 * from them and the row-order arrays, and hands work to many components that are each built with a
 * reference back to this manager. The constructor calls setDocuments, which sorts the input into
 * an alignment, a sequence list or plain sequences, builds the sequence list and the controls, and
 * then calls setSequenceListCore and parseOriginalSequences to refill names, residues, graphs and
 * annotations. Row order is kept in sequenceOrder (display row to source index) and
 * originalIndexMap (row to index inside its input document); reorder, shift and delete update
 * every component together. On-disk lists stay unloaded until loadSequences copies them into
 * memory. Light refreshes are deferred through refreshTask, and paintVisible finishes setup the
 * first time the canvas has a width.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.SequenceDocumentFactory;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.common.privateapi.DatabaseServiceProvider;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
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
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.actions.SequenceSortMenu;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActionsHandler;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerCommonActionsProvider;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.IndexedValues;
import com.nordedex.plugins.sequenceviewer.annotations.MaskedRegionTracker;
import com.nordedex.plugins.sequenceviewer.annotations.RealTimeAnnotationManager;
import com.nordedex.plugins.sequenceviewer.annotations.SameTypeAnnotationNavigator;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationEditor;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeConfidence;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeDNABackgroundScheme1;
import com.nordedex.plugins.sequenceviewer.colors.SequenceViewerColors;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerControls;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerDescriptor;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerQueryCentricControls;
import com.nordedex.plugins.sequenceviewer.editing.CircularityTracker;
import com.nordedex.plugins.sequenceviewer.editing.RegionSelection;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.editing.SetSequencesInMemoryAction;
import com.nordedex.plugins.sequenceviewer.rendering.AnimatedOverlayRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasClipboard;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.rendering.CircularGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.LinearGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.MiniMap;
import com.nordedex.plugins.sequenceviewer.rendering.PairedReadRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SkewedGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.selection.SelectionHistory;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.plugins.sequenceviewer.statistics.StatisticsCalculator;
import com.nordedex.plugins.sequenceviewer.graphics.DeferredAction;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerBaseTranslation;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.DocumentSettings;
import com.nordedex.utilities.IntList;
import com.nordedex.utilities.LocalFolderMessages;
import com.nordedex.utilities.Utils;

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

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/** Holds the state of a single Sequence Viewer instance and coordinates its components.
 */
public final class SequenceViewerManager {

    /** When true, shorter thresholds are used for slow operation warnings. */
    public boolean testMode = false;

    /**
     * Slow-operation threshold in milliseconds passed to DebugLog.warnIfSlow; the timings inside
     * setDocuments and setSequenceListCore use half of it.
     */
    public final int timeoutMillis = testMode ? 100 : 2000;

    /** Allocates a large buffer when the matching test setting is enabled. */
    private byte[] excessiveMemoryBuffer = UserEditablePreferences.getBooleanSettingIfNotPresent("Test.UseExcessiveMemoryInSequenceViewer", false) ? new byte[500000000] : null;

    /** Managers that are currently displayed. */
    public static final List<SequenceViewerManager> allManagers = new ArrayList<SequenceViewerManager>();

    /**
     * Built in the constructor with a size equal to the number of input documents.
     */
    public final DocumentCache documentCache;
    /**
     * Runs loading and sorting work with a progress listener; loadSequences, setDocuments and
     * sortSequences all go through it, and a null result from its runTask is treated as a cancel
     * or a failure.
     */
    public final ProgressTaskRunner sequenceLoader = new ProgressTaskRunner(this);
    public final SequenceViewerParentDescendantDialogs parentDescendantDialogs = new SequenceViewerParentDescendantDialogs(this);
    public final BackgroundRunner backgroundRunner = new BackgroundRunner(this);
    public final ViewerStatistics viewerStatistics = new ViewerStatistics();
    public final ConsensusCalculator consensus = new ConsensusCalculator(this);
    public final SequenceViewerResidues residues = new SequenceViewerResidues(this);
    public final SequenceViewerBaseTranslation baseTranslation = new SequenceViewerBaseTranslation(this);
    /**
     * Created lazily by the first setDocuments and kept across later reparses; it is told about
     * every row reorder, shift, edit and count change.
     */
    public RealTimeAnnotationManager treeSelection;
    /**
     * Replaced with a new instance on each setSequenceListCore, before parseOriginalSequences
     * fills in the original names.
     */
    public SequenceViewerNames names;
    public final SequenceViewerFindable findable = new SequenceViewerFindable(this);
    public final SequenceViewerSelectionController selectionManager = new SequenceViewerSelectionController(this);
    public final SelectionStateHolder selectionState = new SelectionStateHolder(this);
    /**
     * Final but assigned in the constructor body, after the mouse and key handlers and before
     * setDocuments runs.
     */
    public final SequenceViewerCursor cursor;
    public final SequenceViewerActionsHandler actions;
    public final CanvasClipboard clipboard = new CanvasClipboard(this);
    public final StatusBar statusMessages = new StatusBar(this);
    public final SequenceCanvas canvas = new SequenceCanvas(this);
    public final SequenceViewerAnnotations annotations = new SequenceViewerAnnotations(this);
    public final SequenceViewerLayout layout = new SequenceViewerLayout(this);
    public final SequenceViewerLocations locations = new SequenceViewerLocations(this, annotations, layout);
    public final SequenceViewerCanvasPainter painterState = new SequenceViewerCanvasPainter(this, locations, layout);
    /**
     * The same object as painterState, seen through the painter interface; the constructor gives
     * it to both the canvas and the clipboard.
     */
    final SequenceViewerPainter painter = painterState;
    public final SequenceViewerZoom zoom = new SequenceViewerZoom(this, selectionManager, layout);
    public final SequenceViewerEditing editing = new SequenceViewerEditing(this, selectionManager);
    public final SequenceAnnotationEditor annotationEditor = new SequenceAnnotationEditor(this);
    public final StatisticsCalculator statisticsCalculator = new StatisticsCalculator(this);
    public final SelectionHistory selectionHistory = new SelectionHistory(this);
    public final AnimatedOverlayRenderer renderer = new AnimatedOverlayRenderer(this);
    public final MappingInfo colorSchemes = new MappingInfo(this);
    public final SameTypeAnnotationNavigator annotationLayout = new SameTypeAnnotationNavigator(this);
    public final SequenceViewerPropertyRetriever propertyRetriever = new SequenceViewerPropertyRetriever(this, null);
    public final MaskedRegionTracker annotationTimer = new MaskedRegionTracker(this);
    /**
     * Created once by the first setDocuments from the controls-state type name and reused
     * afterwards.
     */
    public SequenceViewerExtensions extensions;
    public final MiniMap repainter = new MiniMap(this);
    public final CanvasLayout graphics = new CanvasLayout(this);
    /**
     * Rebuilt by every setDocuments from the first input document and the sequence list;
     * getDisplayIndex and scrollDelay depend on it.
     */
    public SequenceTreeLayout sequenceTree;
    /**
     * Rebuilt by each parseOriginalSequences and initialized again in setDocuments and
     * settingsChanged; refreshGraphs skips it while it is still null.
     */
    public SortTracksCommand graphs;
    /**
     * Created only once by initializeColors, so later reparses keep the chosen schemes;
     * backgroundColors is built in the same step.
     */
    public SequenceViewerColors colors;
    public SequenceViewerColors backgroundColors;
    public SequenceViewerPanel panel;
    public SequenceCanvasMouseController scrollHandler;
    SequenceViewerKeyHandler keyHandler;
    /**
     * Rebuilt by parseOriginalSequences and, for on-disk lists, by rebuildSequenceIndex, using the
     * reference row index.
     */
    public SequenceViewerNucleotideGraphs nucleotideGraphs;
    /**
     * Set by updateGraphicsTransformer to one of three cached transformers; every scroll and
     * location conversion goes through it.
     */
    public SequenceViewerGraphicsTransformer graphicsTransformer;
    /**
     * Only built for contigs and query-centric alignments, so it stays null otherwise and reorder,
     * shift and delete check it before use.
     */
    public RowLayout contigOrdering;
    public GapHidingController gapHidingController = new GapHidingController(this);
    public final SequenceViewerToolTips toolTips = new SequenceViewerToolTips(this);
    public final SequenceViewerEasterEggs easterEggs = new SequenceViewerEasterEggs(this);
    /**
     * Starts as a helper built with null; setSequenceListCore swaps in one built on the reference
     * residues when the query-centric view is on, and graphs receive whether it is the identity.
     */
    public GapRemovalHelper consensusAligner = new GapRemovalHelper(null);
    public final ReferenceSequenceTracker referenceSequence = new ReferenceSequenceTracker(this);
    /**
     * Built last in the constructor, after setDocuments, so it sees the first loaded state;
     * shiftSequences resets its sort order.
     */
    public final SequenceSortMenu undoManager;
    /**
     * Either the alignment or list document's paired-read manager, or an empty manager sized to
     * the sequence count; reorder and delete replace it with the returned instance rather than
     * mutating it.
     */
    public PairedReadManager pairedReads;
    public final PairedReadRenderer rowPainter = new PairedReadRenderer(this);
    /**
     * Rebuilt by each setDocuments from the sequence list; answers whether a row is circular and
     * follows every reorder, shift and count change.
     */
    public CircularityTracker sequenceFilter;
    public SequenceViewerDescriptor controlsState;
    public SubViewerPlaceholder subViewer = new SubViewerPlaceholder(this);
    /**
     * Read as the longest sequence length by the circular wrap in updateScrollPosition and as the
     * cap in getCircularLength.
     */
    public int maxSequenceLength;
    /**
     * Set to true once by paintVisible; scrolling, zoom changes and updateScrollPosition do
     * nothing until then.
     */
    public boolean initialized = false;
    public boolean scrolled = false;
    /**
     * False while sequenceDocuments is still an on-disk list; loadSequences copies it into memory
     * and sets this.
     */
    private boolean sequencesLoaded;
    /**
     * Snapshot partners of sequencesLoaded and sequenceDocuments that restoreOriginalSequences
     * brings back; saveOriginalState and setSequenceListCore refresh them.
     */
    private boolean sequencesLoadedCopy;
    private List<SequenceDocument> sequenceDocumentsCopy;
    /**
     * Indexed by source index, so callers go through toSourceIndex; may be an on-disk list, a
     * ReferenceSequenceList or an in-memory ArrayList.
     */
    private List<SequenceDocument> sequenceDocuments;
    /* Sequences before the query centric transformation was applied */
    private SequenceDocument[] unmodifiedSequences;
    /**
     * Only true when an input alignment was found and the viewer type is alignment or contig;
     * setDocuments recomputes it on every call.
     */
    private boolean isAlignment;
    /**
     * Taken from the alignment in parseOriginalSequences or set directly; getCircularLength caps
     * it at maxSequenceLength.
     */
    private int circularLength;
    /**
     * One entry per row naming the input document that holds it; for an alignment every entry is
     * the same document. Null when exactly one input document exists, and singleDocument is used
     * instead.
     */
    private AnnotatedPluginDocument[] documentsWithCopies;
    private AnnotatedPluginDocument singleDocument;
    /**
     * Per row, the index of that sequence inside its own input document, or -1 for a standalone
     * sequence document. Only built when several inputs include a list, or lazily by
     * ensureOrderArrays for a single list; savedIndexMap is the copy resetCounts restores.
     */
    private int[] originalIndexMap;
    private int[] savedIndexMap;
    /* The documents that are being viewed */
    private AnnotatedPluginDocument[] documents;
    /**
     * Parallel to allDocuments: the revision number each document had when refreshDocumentSet last
     * ran.
     */
    private int[] documentRevisions;
    /**
     * The viewed documents plus any referenced documents, with no duplicates; isRevisionChanged
     * walks it.
     */
    private AnnotatedPluginDocument[] allDocuments;
    private List<URN> documentUrns;
    /**
     * Starts with the input URNs; for a default alignment it also gains the URNs of tracks visible
     * by default.
     */
    private Set<URN> visibleUrns;
    /**
     * Maps a display row to a source index; null means identity. ensureOrderArrays creates it
     * before any reorder, and resetCounts or resetOrder drop it.
     */
    private int[] sequenceOrder;
    /**
     * Null means every row is visible; setVisible only allocates it the first time a row is
     * hidden.
     */
    private boolean[] visibleFlags;
    /**
     * The count that resetCounts returns sequenceCount to; resetOrder makes the current count the
     * new baseline.
     */
    private int originalSequenceCount;
    /**
     * Sparse storage for referenced documents: when only one row has a reference, referencedSingle
     * and referencedIndex hold it and this list stays null; a second reference switches to this
     * list, indexed by display row.
     */
    private List<AnnotatedPluginDocument> referencedDocuments;
    private int referencedIndex = -1;
    private AnnotatedPluginDocument referencedSingle = null;
    private SequenceAlignmentDocument alignmentDocument;
    private boolean disposed;
    private boolean singleSequence;
    private boolean contig;
    private boolean queryCentric;
    public DocumentSettings documentCollection;
    public SequenceViewerControls controls;
    public SequenceViewerQueryCentricControls queryCentricControls;
    public static final String QUERY_CENTRIC_OPTIONS_KEY = "queryCentricOptions";
    /**
     * True from construction until onDisplayed; settingsChanged throws while it is set and
     * rebuildSequenceIndex skips its rebuilds.
     */
    private boolean initializing = true;
    public final SequenceViewer sequenceViewer;
    public final SequenceViewerType viewerType;
    private boolean controlsCreated = false;
    /**
     * Each current on-disk field has an original partner captured at load time;
     * restoreOriginalSequences copies the originals back and rebuildSequenceIndex clears the
     * current ones.
     */
    private SequenceListSummary sequenceListSummary = null;
    private SequenceListSummary originalSequenceListSummary = null;
    private DefaultSequenceListDocument sequenceListDocument;
    private DefaultSequenceListDocument originalSequenceListDocument;
    private SequenceListOnDisk.AlignmentData alignmentData;
    private SequenceListOnDisk.AlignmentData originalAlignmentData;
    public boolean flagged;
    /**
     * Zoom and location that paintVisible applies on first paint; onDisplayed picks the zoom.
     */
    public double zoomLevel = 0.0;
    private SequenceViewerLocations.Location visibleLocation = new SequenceViewerLocations.Location(-1, 0);
    /**
     * May be smaller than the backing list after deleteSequences; getSequenceCount returns it.
     */
    private int sequenceCount;
    /**
     * Selected entry of an alignment list; setDocuments reads it back from the controls on later
     * calls.
     */
    private int currentAlignmentIndex = 0;
    private List<SequenceAlignmentDocument> alignments;
    private boolean canSelectSingleSequence;
    /**
     * -1 unless a single entry of a sequence list is being shown, in which case it is the index
     * into sequenceListSource.
     */
    private int currentSequenceIndex = -1;
    /**
     * Wraps the one sequence shown from a list; getDocuments and getDocumentAt return it in place
     * of the input list.
     */
    private AnnotatedPluginDocument selectedSequenceDocument = null;
    private List<? extends SequenceDocument> sequenceListSource = null;
    /**
     * Only read by the assertion in initializeContigOrdering.
     */
    private boolean contigOrderingInitialized;
    /**
     * Set for the whole of parseOriginalSequences; it throws on reentry and settingsChanged
     * returns early while it is set.
     */
    private boolean parsingOriginals = false;
    /**
     * Each transformer is created on first use and cached, so switching layouts back and forth
     * keeps each one's own state.
     */
    private SequenceViewerGraphicsTransformer circularTransformer;
    private SequenceViewerGraphicsTransformer linearTransformer;
    private SequenceViewerGraphicsTransformer skewedTransformer;
    /**
     * Computed by updateScrollPosition; the visible-range getters read them, so they stay null
     * until the first scroll update.
     */
    private SequenceViewerLocations.Location firstVisibleLocation = null;
    private SequenceViewerLocations.Location lastVisibleLocation = null;
    private SequenceViewerLocations.Location centerLocation = null;
    /**
     * Keeps the alignment scroll sync in updateScrollPosition from starting again while
     * layout.syncScroll is still running.
     */
    private boolean syncingLayout = false;
    /**
     * While false, refreshIfEnabled returns at once; setRefreshEnabled(true) runs one refresh to
     * catch up.
     */
    private boolean refreshEnabled = true;

    /**
     * Deferred non-full refresh run on the background runner's executor; refreshIfEnabled
     * schedules it and repaintViews flushes it before invalidating layout and colors.
     */
    private DeferredAction refreshTask = new DeferredAction(backgroundRunner.getExecutor()) {
        @Override
        protected void performAction() {
            refreshViews(false);
        }
    };

    /**
     * Used by scrollDelay: the time of the last refused edit check, so no new prompt is shown for
     * five seconds after it.
     */
    private long lastOperationTime = 0L;
    private boolean checkingEditing = false;
    /**
     * Set when repaint is sent to the canvas components so that later calls skip it until
     * clearRepaintScheduled resets the flag.
     */
    private boolean repaintScheduled = false;
    private List<Color> customColors = new ArrayList<Color>();

    /**
     * Finishes setup on the first call where the viewport has positive width; every later call
     * does nothing. It applies the saved zoom and location, marks the view as scrolled so scroll
     * updates start working, and notifies the panel.
     */
    public void paintVisible() {
        if (canvas.getViewPortWidth() > 0 && !initialized) {
            initialized = true;

            zoom.setZoom(zoomLevel, visibleLocation);

            scrolled = true;

            updateScrollPosition();

            notifyPanelStateChanged();

            // Deferred so that selection and hover restore after the current layout pass; the
            // disposed check covers a viewer closed before the task runs.
            Utils.runLater(new Runnable() {
                @Override
                public void run() {
                    if (isDisposed()) return;
                    clearEditing();
                    selectionHistory.restore();
                    cursor.updateHoverState();
                    scrollHandler.updateHover();
                }
            });

            // Debug check on how many annotation layout passes setup caused: with wrapping, 3
            // passes is over the limit of 2 and warns; without wrapping, 3 passes is within the
            // limit of 4. Release builds skip it.
            final int layoutCalls = annotations.getLayoutPassCount();
            if (layoutCalls > (layout.isWrapping() ? 2 : 4) && !BuildInfo.isRelease()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        String message = "numberOfLayoutAnnotationsCalls=" + layoutCalls + ". Wrap=" + layout.isWrapping() + ". Tell Robin what you did";
                        // In tests the assertion fails first, when JVM assertions are enabled;
                        // otherwise a dialog shows the message.
                        if (TestGeneious.isRunningTest()) {
                            assert false : message;
                        }
                        Dialogs.showMessageDialog(message);
                    }
                });
            }
        }
    }

    /**
     * Separate preference keys keep the dedicated annotations viewer's options apart from the
     * normal viewer's.
     */
    public static String getPreferenceKey(boolean isGTA) {
        return isGTA ? "sequenceViewDedicatedAnnotationsOptions" : "sequenceViewOptions";
    }

    /** Get the index in the current view a sequence is displayed at, accounting for row ordering and the tree.
     */
    public int getDisplayIndex(int sourceSequenceIndex) {
        // Maps in two steps: first through sequenceOrder, then through the tree layout if one
        // exists. With sequenceOrder [2,0,1], input 0 becomes 2 before the tree mapping. An input
        // of -1 (the consensus) stays -1 through the first step.
        int visibleIndex = toSourceIndex(sourceSequenceIndex);
        if (sequenceTree != null) {
            visibleIndex = sequenceTree.toSequenceIndex(visibleIndex);
        }
        return visibleIndex;
    }

    /**
     * -1 stands for the consensus and is passed through unchanged; a null sequenceOrder means the
     * identity mapping.
     */
    private int toSourceIndex(int visibleIndex) {
        if (visibleIndex == -1) {
            return -1;
        }
        return sequenceOrder != null ? sequenceOrder[visibleIndex] : visibleIndex;
    }

    /** Get the index of a sequence that was an input to the view.  Usually this is the index of the document that contained the sequence,
     * except when a single list document was opened into the Sequence Viewer.
     */
    public int getSourceIndex(int visibleIndex) {
        // Checks in order: a single list entry being shown wins and returns its list index for
        // every row; with no originalIndexMap, a single list document maps through sequenceOrder
        // and anything else gives -1. Otherwise the map decides, for example [-1,0,1] for a plain
        // sequence followed by a two-entry list gives 0 for row 1.
        if (currentSequenceIndex >= 0) {
            return currentSequenceIndex;
        }
        if (originalIndexMap == null) {
            return isSequenceListDocument(true) ? toSourceIndex(visibleIndex) : -1;
        }
        return originalIndexMap[visibleIndex];
    }

    public int[] getSequenceOrder() {
        return sequenceOrder;
    }

    public int getOriginalSequenceCount() {
        return originalSequenceCount;
    }

    public int getDocumentCount() {
        return documents.length;
    }

    public AnnotatedPluginDocument getDocument(int i) {
        return documents[i];
    }

    /** @return the single selected sequence document when one is selected from a list, otherwise the viewed documents */
    public AnnotatedPluginDocument[] getDocuments() {
        // Returns the live documents array, not a copy.
        return selectedSequenceDocument != null ? new AnnotatedPluginDocument[] {selectedSequenceDocument} : documents;
    }

    public SequenceType getSequenceType() {
        return isNucleotideOff() ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    public SequenceSelection.SequenceDocumentType getSelectionDocumentType() {
        return isAlignment() ? SequenceSelection.SequenceDocumentType.Alignment : SequenceSelection.SequenceDocumentType.Sequence;
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return isNucleotideOff() ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    /**
     * Precedence: the list entry shown in query-centric mode, then the only input document, then
     * the per-row array. Alignment rows and defaultedDocument calls index the array directly
     * because every alignment row holds the same document.
     */
    public AnnotatedPluginDocument getDocumentAt(int i, boolean defaultedDocument, boolean isQueryCentric) {
        if (isQueryCentric && selectedSequenceDocument != null) {
            return selectedSequenceDocument;
        }
        if (singleDocument != null) {
            return singleDocument;
        }
        if (!this.isAlignment && !defaultedDocument) {
            i = toSourceIndex(i);
        }
        return documentsWithCopies[i];
    }

    /**
     * Alignment rows and list entries have no document of their own, so a new annotated document
     * is built from the current, edited sequence; standalone documents go through
     * duplicateDocumentAt, which returns the original when unedited.
     */
    public AnnotatedPluginDocument getDocumentForEditing(int i) {
        if (isAlignment) {
            return DocumentUtilities.createAnnotatedPluginDocument(getSequenceDocument(i));
        } else if (isSequenceListAt(i)) {
            return DocumentUtilities.createAnnotatedPluginDocument(getSequenceDocument(i));
        }
        return duplicateDocumentAt(i);
    }

    /**
     * Alignment rows never count as list entries, and a single list document counts for every row;
     * otherwise the class of the row's source document decides.
     */
    public boolean isSequenceListAt(int i) {
        if (isAlignment()) {
            return false;
        }
        if (isSequenceListDocument(false)) {
            return true;
        }

        i = toSourceIndex(i);
        return SequenceListDocument.class.isAssignableFrom((singleDocument != null ? singleDocument : documentsWithCopies[i]).getDocumentClass());
    }

    /** Returns the original document if it has not been edited, otherwise a duplicate that includes the edits.
     */
    public AnnotatedPluginDocument duplicateDocumentAt(int sourceIndex) {
        // For an alignment the whole alignment is returned regardless of sourceIndex: the input
        // document when there are no unsaved changes, or a rebuilt alignment with the edits.
        if (isAlignment) {
            if (!editing.hasUnsavedChanges()) {
                return documents[0];
            }
            return createConsensusDocument();
        } else {
            if (!editing.isEdited(sourceIndex)) {
                return singleDocument != null ? singleDocument : documentsWithCopies[toSourceIndex(sourceIndex)];
            }
            // -1 is the consensus row, which has no source document, so it falls through to
            // getSequenceDocument.
            if (sourceIndex != -1 && !isAlignmentView()) {
                AnnotatedPluginDocument doc = singleDocument != null ? singleDocument : documentsWithCopies[toSourceIndex(sourceIndex)];
                if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    AnnotatedPluginDocument result = DocumentUtilities.duplicateDocument(doc, false);
                    // A failed duplication gives null, and the caller must not save anything.
                    if (result == null) return null;
                    // Keeps the active link so the duplicate stays connected to its source
                    editing.applyEditsToDocument(result, sourceIndex, false, AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive);
                    return result;
                }
            }
            // Documents that are not sequence documents, and the consensus, are rebuilt from the
            // viewer's current residues, names and annotations.
            SequenceDocument result = getSequenceDocument(sourceIndex);
            return result != null ? DocumentUtilities.createAnnotatedPluginDocument(result) : null;
        }
    }

    /** Creates an alignment document from the current state of the viewer, including any edits.
     */
    public AnnotatedPluginDocument createConsensusDocument() {

        // Throws for sequence sets; callers must check isAlignmentView first.
        if (!isAlignmentView()) throw new UnsupportedOperationException("Must be an alignment document");

        DefaultAlignmentDocument doc;
        // With on-disk alignment data, only the reference sequence is added in memory and the rest
        // stay as the on-disk data attached to the new document.
        if (alignmentData != null) {
            doc = new DefaultAlignmentDocument();
            doc.setName(getOriginalAlignment().getName());
            if (referenceSequence.hasReference()) {
                // The reference must be row 0 here because ReferenceSequenceList puts the
                // in-memory reference first.
                assert referenceSequence.getIndex() == 0;
                doc.addSequence(getSequenceDocument(0));
                doc.setContigReferenceSequenceIndex(0);
            }
            doc.setAlignmentDataForSequencesNotInMemory(alignmentData);
        } else {
            // In-memory path: every row is fetched with its edits; canUseOriginalDocument lets
            // unedited immutable rows be reused as they are.
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            for (int i = 0; i < getSequenceCount(); i++) {
                SequenceDocument sequenceDocument = getSequence(i, true);
                if (sequenceDocument == null) return null; // Don't save the wrong thing, the action must be cancelled
                sequences.add(sequenceDocument);
            }
            doc = new DefaultAlignmentDocument(getOriginalAlignment().getName(), sequences.toArray(new SequenceDocument[sequences.size()]));
            doc.setContigReferenceSequenceIndex(referenceSequence.getIndex());

            // Mate links and expected distances are copied row by row only when any pair exists.
            if (pairedReads.hasAnyPairedReads()) {
                for (int i = 0; i < getSequenceCount(); i++) {
                    doc.setMates(i, pairedReads.getMateIndex(i), pairedReads.getMateExpectedDistance(i));
                }
            }
        }

        // Consensus annotations (sequence index -1) and consensus tracks become the new
        // alignment's consensus annotations and tracks.
        List<SequenceAnnotation> annos = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotationWrapper wrapper : annotations.getAllAnnotations(-1, false)) {
            annos.add(wrapper.getAnnotation(true));
        }
        doc.setAnnotationsOnConsensus(annos);
        AnnotationTrackList trackList = annotations.getSequenceTracks(-1);
        if (trackList != null) {
            for (SequenceViewerAnnotationTrack track : trackList.getTracks()) {
                doc.getTrackManager(false).addTrack(track.toSequenceTrack());
            }
        }
        doc.setContig(isContig());
        // A circular length is written only when positive; 0 leaves the new document linear.
        if (getCircularLength() > 0) {
            doc.setCircularLength(getCircularLength());
        }
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(doc);
        // The sample name comes from the first viewed document only.
        annotatedPluginDocument.setFieldValue(DocumentField.SAMPLE_NAME_FIELD, getDocument(0).getFieldValue(DocumentField.SAMPLE_NAME_FIELD));
        return annotatedPluginDocument;
    }

    public SequenceDocument getSequenceDocument(int index) {
        return getSequence(index, false);
    }

    /** Returns the sequence at the given index including any edits. An index of -1 returns the consensus.
     * @param canUseOriginalDocument True to return the original immutable sequence if there are no edits
     */
    public SequenceDocument getSequence(int index, boolean canUseOriginalDocument) {
        // An index of -1 builds a fresh consensus document from the current consensus string,
        // consensus annotations and chromatogram graph; running out of memory while building the
        // string shows a dialog and returns null.
        if (index == -1) { // Consensus
            String consen;
            try {
                consen = consensus.getConsensusString();
            } catch (OutOfMemoryError e) {
                Dialogs.showMessageDialog("There is not enough free memory to create the consensus sequence. " + ErrorUtilities.MEMORY_ADVICE);
                return null;
            }
            DefaultSequenceDocument consensusSequence = SequenceDocumentFactory.createSequence(
                    isNucleotideOff(),
                    "Consensus",
                    consen,
                    annotations.getSequenceAnnotations(-1, true, false),
                    new Date(), consensus.getChromatogramGraph());
            // And annotation tracks, if any
            AnnotationTrackList trackList = annotations.getSequenceTracks(-1);
            if (trackList != null) {
                for (SequenceViewerAnnotationTrack track : trackList.getTracks()) {
                    consensusSequence.getTrackManager(false).addTrack(track.toSequenceTrack());
                }
            }
            return consensusSequence;
        }
        // The immutable copy is only returned when nothing would be lost: the row is not circular,
        // has no annotations, no edited name, no edited graph, and its original is itself
        // immutable.
        if (canUseOriginalDocument) {
            ImmutableSequence immutableSequence = residues.getImmutableSequence(index);
            if (immutableSequence != null && !sequenceFilter.isCircular(index) && annotations.countAnnotationsWithExtras(index, false, false) == 0 && names.getEditedName(index) == null && nucleotideGraphs.getEditedGraph(index) == null && getOriginalSequence(index) instanceof ImmutableSequence) {
                return immutableSequence;
            }
        }
        int sourceIndex = toSourceIndex(index);
        // List entries that are not database sequences are always rebuilt, so any viewer-side
        // state is included.
        if (isSequenceListAt(index) && !DatabaseServiceProvider.isDatabaseSequence(sequenceDocuments.get(sourceIndex))) {
            return createSequenceDocument(index);
        }

        // Unedited rows return the stored source sequence, without a copy.
        if (!editing.isEdited(index)) {
            return sequenceDocuments.get(sourceIndex);
        }

        if (isSequenceListAt(index)) {
            return createSequenceDocument(index);
        }

        // Standalone documents are duplicated and the edits applied on the copy, so fields of the
        // original document carry over; a failed duplicate gives null.
        if (!isAlignmentView()) {
            AnnotatedPluginDocument duplicatedDocument = DocumentUtilities.duplicateDocument(singleDocument != null ? singleDocument : documentsWithCopies[sourceIndex], false);
            if (duplicatedDocument == null) {
                return null;
            }
            editing.applyEditsToDocument(duplicatedDocument, index, false, AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive);
            return (SequenceDocument) duplicatedDocument.getDocumentOrNull();
        }
        return createSequenceDocument(index);
    }

    /**
     * Builds a new sequence from the viewer's current state for the row: effective name, residues,
     * annotations, quality graph, circular flag and annotation tracks.
     */
    public DefaultSequenceDocument createSequenceDocument(final int sequenceIndex) {
        List<SequenceAnnotation> annots = annotations.getSequenceAnnotations(sequenceIndex, true, false);
        CharSequence sequence = residues.getResidues(sequenceIndex);
        String name = names.getEffectiveName(sequenceIndex);

        DefaultSequenceDocument newSequenceDocument = SequenceDocumentFactory.createSequence(
                isNucleotideOff(), name, sequence,
                annots, new Date(), nucleotideGraphs.getGraph(sequenceIndex));
        newSequenceDocument.setCircular(isCircularSequence(sequenceIndex));
        // And annotation tracks, if any
        AnnotationTrackList trackList = annotations.getSequenceTracks(sequenceIndex);
        if (trackList != null) {
            List<SequenceViewerAnnotationTrack> annotationTracks = trackList.getTracks();
            if (!annotationTracks.isEmpty()) {
                SequenceTrack.Manager trackManager = newSequenceDocument.getTrackManager(false);
                for (SequenceViewerAnnotationTrack track : annotationTracks) {
                    // Each track is copied and its viewer state written into the copy, so the new
                    // document gets its own track objects.
                    SequenceTrack newTrack = track.getSequenceTrack().createCopy();
                    track.copyStateTo(newTrack, false);
                    trackManager.addTrack(newTrack);
                }
            }
        }
        // The genetic code field is only written once controls exist; during early setup it is
        // left unset.
        if (controls != null) {
            newSequenceDocument.setFieldValue(DocumentField.GENETIC_CODE_FIELD, controls.displayOptions.getGeneticCode().getDescription());
        }
        return newSequenceDocument;
    }

    public SequenceDocument getOriginalSequence(int i) {
        return sequenceDocuments.get(toSourceIndex(i));
    }

    /** Gets the list of sequences as they are loaded for the Sequence Viewer, without edits.
     * Use getSequence() / getSequenceDocument() for the edited sequences.
     */
    public List<SequenceDocument> getSequenceList() {
        // A live read-only view: its size follows getSequenceCount and each get resolves through
        // the current row order, so it reflects later reorders and deletions. AbstractList's
        // default set and add throw UnsupportedOperationException.
        return new AbstractList<SequenceDocument>() {
            public SequenceDocument documentAt(int i) {
                return getOriginalSequence(i);
            }

            @Override
            public int size() {
                return getSequenceCount();
            }

            @Override
            public SequenceDocument get(int i) {
                return documentAt(i);
            }
        };
    }

    /** Gets the sequence as it was before the query centric transformation was applied.
     */
    public SequenceDocument getSequenceForSaving(int i) {
        // Without a query-centric transform this is the normal original; otherwise the
        // pre-transform sequence saved by setSequenceListCore, indexed by source index.
        if (unmodifiedSequences == null) {
            return getOriginalSequence(i);
        }
        return unmodifiedSequences[toSourceIndex(i)];
    }

    /**
     * A reference kept separately in a ReferenceSequenceList is replaced in place without loading
     * the whole list. Otherwise loadSequences first makes the list an in-memory, settable
     * ArrayList, rebuilding the index only when the row is not the reference.
     */
    public void replaceSequence(int i, SequenceDocument doc) {
        if (i == referenceSequence.getIndex() && (sequenceDocuments instanceof ReferenceSequenceList)) {
            ((ReferenceSequenceList) sequenceDocuments).setReferenceSequence(doc);
        } else {
            loadSequences(false, false, i != referenceSequence.getIndex(), false);
            sequenceDocuments.set(toSourceIndex(i), doc);
        }
    }

    public boolean isSequencesLoaded() {
        return sequencesLoaded;
    }

    /**
     * @param showErrors if we can't load a sequence due to running out of memory, show an error
     * @param editAllSequences all sequences will be edited as soon as they are loaded
     * @param performSort whether the sequence index should be rebuilt
     * @param force passed on to the editing action
     * @return If it was successful.
     */
    public boolean loadSequences(final boolean showErrors, boolean editAllSequences, boolean performSort, boolean force) {
        // Returns false only when loading is cancelled or memory runs out; all other paths return
        // true.
        if (!sequencesLoaded) {
            RunnableWithProgress<List<SequenceDocument>> loader = new RunnableWithProgress<List<SequenceDocument>>() {
                public List<SequenceDocument> load(ProgressListener progressListener) {
                    int size = sequenceDocuments.size();
                    List<SequenceDocument> result = new ArrayList<SequenceDocument>(size);
                    SystemUtilities.LowMemoryChecker lowMemoryChecker = new SystemUtilities.LowMemoryChecker();
                    for (int i = 0; i < size; i++) {
                        // A true result from setProgress means the user cancelled, and null makes
                        // the method return false.
                        if (progressListener.setProgress(i, size)) return null;
                        // Low memory is only checked every 100 sequences, at i = 0, 100, 200 and
                        // so on.
                        if (showErrors && i % 100 == 0 && lowMemoryChecker.isLowOnMemory()) {
                            Dialogs.showMessageDialog(String.format("There is not enough free memory to load all %,d sequences.", size), "Not enough memory");
                            return null;
                        }
                        SequenceDocument doc;
                        try {
                            doc = sequenceDocuments.get(i);
                        } catch (RuntimeException e) {
                            // A RuntimeException with the message "out of memory" from the list is
                            // reported the same way as low memory; any other exception, or any
                            // exception when showErrors is false, is rethrown.
                            if ("out of memory".equals(e.getMessage()) && showErrors) {
                                Dialogs.showMessageDialog(String.format("There is not enough free memory to load all %,d sequences.", size), "Not enough memory");
                                return null;
                            }
                            throw e;
                        }
                        // Reflect any unsaved edits to the reference sequence
                        if ((referenceSequence.hasReference() ? getDisplayIndex(referenceSequence.getIndex()) : -1) == i && editing.hasUnsavedChanges()) {
                            doc = getSequenceDocument(referenceSequence.getIndex());
                        }
                        result.add(doc);
                    }
                    return result;
                }

                @Override
                public List<SequenceDocument> run(ProgressListener progressListener) {
                    return load(progressListener);
                }
            };
            statusMessages.pushBusyMessage("Loading Sequences");

            List<SequenceDocument> load = sequenceLoader.runTask("Loading Sequences", showErrors, true, loader);
            statusMessages.popBusyMessage();
            if (load != null) {
                statusMessages.pushBusyMessage("Parsing Sequences");
                // When editAllSequences is true the swap to in-memory sequences goes through the
                // editing system as an action; otherwise the list is set directly.
                if (editAllSequences) {
                    editing.performAction(new SetSequencesInMemoryAction(load, performSort, force));
                } else {
                    setSequenceList(load);
                    if (performSort) {
                        rebuildSequenceIndex();
                    }
                }
                statusMessages.popBusyMessage();
                return true;
            }
            return false;
        }
        // Already loaded: unless all of editAllSequences, performSort and an on-disk source hold,
        // only the optional index rebuild runs. Otherwise the editing action runs with a null
        // list, meaning the sequences already in memory are used.
        if (!editAllSequences || !performSort || (getSequenceListDocumentField() == null && getAlignmentDataField() == null)) {
            if (performSort) {
                rebuildSequenceIndex();
            }
            return true;
        }
        statusMessages.pushBusyMessage("Parsing Sequences");
        editing.performAction(new SetSequencesInMemoryAction(null, performSort, force));
        statusMessages.popBusyMessage();
        return true;
    }

    /**
     * Copied into an ArrayList so that later set and reorder calls work on it.
     */
    public void setSequenceList(List<SequenceDocument> sequences) {
        sequenceDocuments = new ArrayList<SequenceDocument>(sequences);
        sequencesLoaded = true;
    }

    /**
     * Reverting is only possible when the original was not an on-disk list, or when that list has
     * since been loaded.
     */
    public boolean canRevert() {
        return isAlignment() ? (originalAlignmentData == null || sequencesLoaded) : originalSequenceListDocument == null || sequencesLoaded;
    }

    /** Drops the on-disk sequence list after the sequences have been loaded into memory. */
    public void rebuildSequenceIndex() {

        // hasList records whether an on-disk form existed before it is dropped; the contig
        // ordering and quality graphs are only rebuilt in that case and never during setup, when
        // setDocuments builds them itself.
        boolean hasList = alignmentData != null || sequenceListDocument != null;
        alignmentData = null;
        sequenceListDocument = null;
        sequenceListSummary = null;

        if (hasList && isAlignment() && !isInitializing()) {
            initializeContigOrdering();
        }

        if (hasList && !isInitializing()) {
            List<SequenceDocument> list = new ArrayList<SequenceDocument>(sequenceDocuments);
            // Uses the edited reference when there are unsaved changes, so the rebuilt graphs
            // match what is displayed.
            if (editing.hasUnsavedChanges() && referenceSequence.hasReference()) {
                list.set(referenceSequence.getIndex(), getSequenceDocument(referenceSequence.getIndex()));
            }
            nucleotideGraphs = new SequenceViewerNucleotideGraphs(list, referenceSequence.getIndex(), false, this);
        }
    }

    public SequenceListSummary getSequenceListSummary() {
        return sequenceListSummary;
    }

    /**
     * Only fields with a non-null value on the annotated document are listed; rows with no
     * annotated document fall back to the raw sequence's own field list.
     */
    public List<DocumentField> getDisplayableFields2(int i) {
        AnnotatedPluginDocument document = getDocumentInternal(i);
        if (document != null) {
            List<DocumentField> result = new ArrayList<DocumentField>();
            for (DocumentField field : document.getExtendedDisplayableFields()) {
                if (document.getFieldValue(field) != null) {
                    result.add(field);
                }
            }
            return result;
        }
        return sequenceDocuments.get(toSourceIndex(i)).getDisplayableFields();
    }

    public Object getFieldValue2(int i, String code) {
        SequenceDocument sequence = sequenceDocuments.get(toSourceIndex(i));

        // Mapping quality is always read from the sequence itself, never from the annotated
        // document.
        AnnotatedPluginDocument annotatedPluginDocument = code.equals(DocumentField.MAPPING_QUALITY.getCode()) ? null : getDocumentInternal(i);
        Object value = annotatedPluginDocument != null ? annotatedPluginDocument.getFieldValue(code) : sequence.getFieldValue(code);
        if (value == null) {
            // A missing description field falls back to the sequence's own description.
            if (DocumentField.DESCRIPTION_FIELD.getCode().equals(code)) {
                return sequence.getDescription();
            }
            return null;
        }
        return value;
    }

    private AnnotatedPluginDocument getDocumentInternal(int i) {
        // Alignment rows use their referenced document, rows of a single list have none, and other
        // rows use their input document; a document that is itself a list is then hidden by
        // returning null.
        AnnotatedPluginDocument annotatedPluginDocument = isAlignment ? getReferencedDocument(i) : isSequenceListDocument(false) ? null : getDocumentAt(i, false, false);
        if (annotatedPluginDocument != null && SequenceListDocument.class.isAssignableFrom(annotatedPluginDocument.getDocumentClass())) {
            return null;
        }
        return annotatedPluginDocument;
    }

    public List<SequenceAlignmentDocument> getAlignments2() {
        return alignments;
    }

    /** Returns the original alignment document, before edits are applied.
     */
    public SequenceAlignmentDocument getOriginalAlignment() {
        // An alignment list returns its selected alignment; a combined alignment and sequence
        // document returns its alignment part. Sequence sets throw.
        if (alignments != null) {
            return alignments.get(currentAlignmentIndex);
        }
        if (isAlignment) {
            PluginDocument doc = documents[0].getDocumentOrNull();
            if (doc instanceof CombinedAlignmentAndSequenceDocument) {
                return ((CombinedAlignmentAndSequenceDocument) doc).getAlignmentDocument();
            }
            return (SequenceAlignmentDocument) doc;
        }
        throw new IllegalStateException("Should not call getOriginalAlignment on a sequence set");
    }

    public int getCurrentAlignmentIndex() {
        if (alignments != null) {
            return currentAlignmentIndex;
        }
        throw new IllegalStateException("Should not call getCurrentAlignmentIndex on a non alignment list document");
    }

    public int getCurrentSequenceIndex() {
        return currentSequenceIndex;
    }

    public boolean isOrdered() {
        return canSelectSingleSequence;
    }

    public List<? extends SequenceDocument> getSequenceListSource() {
        return sequenceListSource;
    }

    public boolean isAlignmentList() {
        return alignments != null;
    }

    /**
     * Save commits the edits; Don't Save resets edit state and refreshes action enablement; Cancel
     * returns false so the caller stays put.
     */
    private boolean confirmSaveChanges(String message) {
        Dialogs.SaveChanges saveChanges = Dialogs.showSaveChangesDialog(message, getViewComponent());
        switch (saveChanges) {
            case SAVE:
                editing.saveEdits();
                return true;
            case DONT_SAVE:
                editing.resetEditState();
                actions.updateActionStates();
                return true;
            case CANCEL:
                return false;
            default: throw new IllegalStateException("saveChanges=" + saveChanges);
        }
    }

    /**
     * Switching is refused if the user cancels the unsaved-changes prompt. The residue cache is
     * cleared before the reparse so that no data from the old alignment is reused.
     */
    public boolean selectAlignment(int index) {
        if (editing.hasUnsavedChanges()) {
            if (!confirmSaveChanges("Changes must be saved or discarded before you can switch to another alignment.")) {
                return false;
            }
        }

        residues.clearCache();
        currentAlignmentIndex = index;
        if (controls.alignmentListOptions != null) {
            controls.alignmentListOptions.refresh();
        }
        reparseOriginalDocuments();
        return true;
    }

    /**
     * Pending control edits are committed first so they count toward the unsaved-changes check.
     * The sub-viewer is deactivated across the reparse and restored afterwards.
     */
    public boolean selectSequence(int sequenceIndex) {
        controls.commitPendingChanges();
        if (editing.hasUnsavedChanges()) {
            if (!confirmSaveChanges("Changes must be saved or discarded before you can switch to another sequence.")) {
                return false;
            }
        }

        residues.clearCache();
        currentSequenceIndex = sequenceIndex;
        subViewer.setActive(false);
        controls.sequenceSelector.syncComboBoxSelection();
        reparseOriginalDocuments();
        subViewer.restore();
        controls.setBusy(false);
        treeSelection.refresh();

        return true;
    }

    /**
     * Pending edits must be gone before calling. The selection is snapshot, cleared during the
     * reparse, then checked against the new sequences and reapplied, so indices no longer valid
     * are dropped rather than applied.
     */
    public void reparseOriginalDocuments() {

        if (editing.hasPendingEdits()) {
            throw new IllegalStateException("Shouldn't reparseOriginalDocuments when there are unsaved changes");
        }

        SequenceViewerSelectionState currentSelectionState = selectionManager.getSelectionSnapshot();
        selectionManager.selectNothing();

        residues.clearCache();
        setDocuments(this.documents, false);
        subViewer.refresh();
        currentSelectionState.validateAgainst(this);

        selectionManager.applySelection(currentSelectionState, false, false);

        refreshAll();
        refreshDisplay();
        annotations.refreshLayout();
    }

    public int getSequenceCount() {
        return getSequenceCount(true);
    }

    /**
     * @param includeReference True to return the count of all sequences, false to return the size of the source list when a single sequence of a list is shown
     */
    public int getSequenceCount(boolean includeReference) {
        // includeReference true (the default) gives the row count; false while one list entry is
        // shown gives the full list size instead.
        if (currentSequenceIndex == -1 || includeReference) {
            return sequenceCount;
        }
        return sequenceListSource.size();
    }

    /**
     * Field initializers have already built most components by now; the actions handler, mouse,
     * key and cursor handlers are created before setDocuments because it uses the whole component
     * graph, and the undo manager is built after the first load.
     */
    public SequenceViewerManager(SequenceViewerPanel panel, SequenceViewer sequenceViewer, AnnotatedPluginDocument[] documents, SequenceViewerType viewerType, SequenceViewerCommonActionsProvider commonActionsProvider) {
        actions = new SequenceViewerActionsHandler(this, selectionManager, commonActionsProvider);
        this.documentCache = new DocumentCache(documents.length);
        this.sequenceViewer = sequenceViewer;
        this.viewerType = viewerType;
        panel.canvas = canvas;
        canvas.setPainter(painter);
        clipboard.setPainter(painter);
        this.panel = panel;
        scrollHandler = new SequenceCanvasMouseController(this);
        keyHandler = new SequenceViewerKeyHandler(this, editing, selectionManager);
        cursor = new SequenceViewerCursor(this);

        long now = DebugLog.startTimer();
        setDocuments(documents, true);
        DebugLog.warnIfSlow(now, timeoutMillis, "SequenceViewerManager.setDocuments");
        undoManager = new SequenceSortMenu(this);
    }

    /** True if all of the documents the viewer is showing have not been modified since they were loaded. */
    public boolean isRevisionChanged() {
        // Compares each document's current revision with the one captured by refreshDocumentSet; a
        // single difference gives false.
        for (int i = 0; i < allDocuments.length; i++) {
            if (allDocuments[i].getRevisionNumber() != documentRevisions[i]) return false;
        }
        return true;
    }

    public int getDocumentArrayLength() {
        return allDocuments.length;
    }

    /**
     * The LinkedHashSet drops duplicates while keeping viewed documents first, then list
     * references, then the single reference; revisions are captured in the same order.
     */
    public void refreshDocumentSet() {
        Set<AnnotatedPluginDocument> allDocumentsTmp = new LinkedHashSet<AnnotatedPluginDocument>();

        allDocumentsTmp.addAll(Arrays.asList(documents));

        if (referencedDocuments != null) {
            for (AnnotatedPluginDocument document : referencedDocuments) {
                if (document != null) {
                    allDocumentsTmp.add(document);
                }
            }
        }

        if (referencedSingle != null) {
            allDocumentsTmp.add(referencedSingle);
        }

        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>(allDocumentsTmp);
        int size = docs.size();
        documentRevisions = new int[size];
        allDocuments = new AnnotatedPluginDocument[size];
        for (int i = 0; i < size; i++) {
            allDocuments[i] = docs.get(i);
            documentRevisions[i] = allDocuments[i].getRevisionNumber();
        }
    }

    private static boolean hasSequenceListDocument(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument doc : documents) {
            if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds all per-document state from sourceDocuments. showErrors is true only on first
     * construction, where failures show dialogs and abort the viewer; reparses pass false. Each
     * input document is sorted as an alignment, a sequence list or a plain sequence, and anything
     * else throws.
     */
    private void setDocuments(AnnotatedPluginDocument[] sourceDocuments, final boolean showErrors) {

        URN singleDocumentUrn = sourceDocuments.length == 1 ? sourceDocuments[0].getURN() : null;

        documents = sourceDocuments;
        documentCollection = new DocumentSettings(getPreferenceKey(isDedicatedAnnotationsViewer()), documents);
        isAlignment = false;
        contig = false;
        queryCentric = false;
        documentUrns = new ArrayList<URN>();
        visibleUrns = new LinkedHashSet<URN>();

        long sequenceLoadTime = DebugLog.startTimer();

        // Per-row document copies are only collected for multi-document input; a single document
        // is kept in singleDocument.
        final List<AnnotatedPluginDocument> documentsWithCopies = sourceDocuments.length != 1 ? new ArrayList<AnnotatedPluginDocument>() : null;

        if (sourceDocuments.length == 1) {
            singleDocument = sourceDocuments[0];
        } else {
            singleDocument = null;
        }

        sequenceListSource = null;
        selectedSequenceDocument = null;
        sequenceListSummary = null;
        originalSequenceListDocument = null;
        this.sequenceListDocument = null;
        originalSequenceListSummary = null;
        editing.clearHistory();

        controlsState = new SequenceViewerDescriptor(isDedicatedAnnotationsViewer());

        // The original-index map is only needed when several inputs include at least one list, so
        // rows can be traced back to their entry in that list.
        final IntList indexList = sourceDocuments.length > 1 && hasSequenceListDocument(sourceDocuments) ? new IntList() : null;
        List<SequenceDocument> localSequenceDocuments = new ArrayList<SequenceDocument>();
        final DocumentCache2 annotatables = new DocumentCache2();
        // Whether the sequence list is an in memory list that can be trimmed
        boolean inMemoryList = true;
        int maxSequenceLengthLocal = -1;

        // Lastz handling is enabled by a match on the document class name.
        if (sourceDocuments.length == 1 && sourceDocuments[0].getDocumentClass().getName().contains("Lastz")) {
            this.controlsState.lastz = true;
        }
        for (final AnnotatedPluginDocument document : sourceDocuments) {

            documentUrns.add(document.getURN());
            visibleUrns.add(document.getURN());

            PluginDocument doc = document.getDocumentOrCrash();

            // Combined documents are unwrapped to their alignment only for alignment or contig
            // viewer types; other types go on to the sequence checks.
            if (viewerType.isAlignmentOrContig() && doc instanceof CombinedAlignmentAndSequenceDocument) {
                doc = ((CombinedAlignmentAndSequenceDocument) doc).getAlignmentDocument();
            }
            if (viewerType.isAlignmentOrContig() && (doc instanceof SequenceAlignmentDocument || doc instanceof SequenceAlignmentListDocument)) {
                // At most one alignment may appear among the inputs; a second one throws.
                if (isAlignment) {
                    throw new IllegalStateException("There should only be 1 alignment");
                }
                isAlignment = true;
                if (doc instanceof SequenceAlignmentDocument) {
                    alignmentDocument = (SequenceAlignmentDocument) doc;
                } else {
                    alignments = ((SequenceAlignmentListDocument) doc).getAlignments();
                    currentAlignmentIndex = 0;
                    // On later reparses the selected alignment comes from the existing controls;
                    // the first load, or a list with one alignment, uses index 0.
                    if (controls != null && alignments.size() > 1) {
                        currentAlignmentIndex = controls.alignmentListOptions.getSelectedIndex();
                    }
                    alignmentDocument = alignments.get(currentAlignmentIndex);
                }
                contig = alignmentDocument.isContig();
                queryCentric = alignmentDocument.isQueryCentricAlignment();
                long loadSequencesNow = DebugLog.startTimer();
                localSequenceDocuments = alignmentDocument.getSequencesInImmutableList();
                inMemoryList = false;
                // The immutable list and the reported count must agree, otherwise setup fails with
                // both numbers in the message.
                if (localSequenceDocuments.size() != alignmentDocument.getNumberOfSequences()) {
                    throw new IllegalStateException("In alignment " + alignmentDocument.getName() + " (class=" + alignmentDocument.getClass().getName() + "). getNumberOfSequences()=" + alignmentDocument.getNumberOfSequences() + " getSequences.size()=" + localSequenceDocuments.size());
                }
                if (doc instanceof DefaultAlignmentDocument) {
                    DefaultAlignmentDocument alignment = (DefaultAlignmentDocument) doc;
                    visibleUrns.addAll(alignment.getUrnsForVisibleByDefaultTracks());

                    sequenceListSummary = alignment.getSummary();
                    originalSequenceListSummary = sequenceListSummary;
                    alignmentData = alignment.getAlignmentDataForSequencesNotInMemory();
                    originalAlignmentData = alignmentData;
                    // When the reference is row 0 and the other rows live on disk, the list
                    // becomes a ReferenceSequenceList with the reference in memory ahead of the
                    // on-disk rows.
                    if (alignmentData != null && alignmentDocument.getContigReferenceSequenceIndex() == 0) {
                        // The reference sequence is in memory while the rest are on disk
                        localSequenceDocuments = new ReferenceSequenceList(alignmentDocument.getSequence(0), alignmentData.getSequences());
                    }
                }
                DebugLog.warnIfSlow(loadSequencesNow, 100L, "alignment.getSequences() - this should really be almost instant for a document that is already loaded");

                int actualSequenceCount = localSequenceDocuments.size();
                int deletedOffset = 0;
                if (indexList != null) {
                    // Alignment rows map to indices 0..n-1 within the alignment.
                    for (int i = 0; i < actualSequenceCount; i++) indexList.add(deletedOffset++);
                }

                singleSequence = false;
                controlsState.alignment = true;
                controlsState.sequenceCount = actualSequenceCount;
                // The first row's length is taken as the width for the whole alignment.
                maxSequenceLengthLocal = localSequenceDocuments.get(0).getSequenceLength();
                controlsState.contig = contig;
                controlsState.queryCentric = queryCentric;
                controlsState.reference = alignmentDocument.getContigReferenceSequenceIndex() >= 0;

                viewerStatistics.initialize(true, actualSequenceCount, contig, singleDocumentUrn, isDedicatedAnnotationsViewer());

                // Each alignment row points back to the same alignment document.
                if (documentsWithCopies != null) {
                    for (int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
                        documentsWithCopies.add(document);
                    }
                }

                parseSequencesForAlignment(alignmentDocument);

            } else if (doc instanceof SequenceListDocument) {
                SequenceListDocument listDocument = (SequenceListDocument) doc;
                // The viewer type chooses whether the list's nucleotide or amino-acid sequences
                // are shown.
                final List<? extends SequenceDocument> sourceSequenceList = isNucleotide() ? listDocument.getNucleotideSequences() : listDocument.getAminoAcidSequences();

                boolean loadAll = true;
                canSelectSingleSequence = false;

                // Showing one entry at a time is only offered for a single input list with between
                // 2 and 100000 entries that is not an on-disk summary provider.
                if (sourceDocuments.length == 1 && sourceSequenceList.size() > 1 && sourceSequenceList.size() <= 100000 && !(sourceSequenceList instanceof SequenceListSummary.Provider)) {
                    canSelectSingleSequence = true;
                }
                if (canSelectSingleSequence && showErrors) {
                    // The initial entry is only looked up on first construction; reparses keep the
                    // current index. Values outside -1..size-1 fall back to 0, so a stored 7 for a
                    // 5-entry list shows entry 0.
                    currentSequenceIndex = SequenceViewerSequenceSelector.getInitialSequenceIndex(this, document, 100000);

                    if (currentSequenceIndex >= sourceSequenceList.size() || currentSequenceIndex < -1) {
                        currentSequenceIndex = 0;
                    }
                }
                if (currentSequenceIndex != -1) {
                    maxSequenceLengthLocal = setSingleSequenceFromList(localSequenceDocuments, sourceSequenceList);
                    loadAll = false;
                } else if (sourceDocuments.length == 1 && sourceSequenceList instanceof SequenceListSummary.Provider) {
                    if (doc instanceof DefaultSequenceListDocument) {
                        this.sequenceListDocument = (DefaultSequenceListDocument) doc;
                        originalSequenceListDocument = this.sequenceListDocument;
                    }
                    this.sequenceListSummary = ((SequenceListSummary.Provider) sourceSequenceList).getSummary();
                    originalSequenceListSummary = this.sequenceListSummary;

                    maxSequenceLengthLocal = (int) sequenceListSummary.getSequenceLengthsExcludingGaps().getMax();
                    if (maxSequenceLengthLocal > SequenceListOnDisk.getMaximumCachedUnalignedSequenceLength()) {
                        loadAll = true;
                    } else {
                        localSequenceDocuments = (List<SequenceDocument>) sourceSequenceList;
                        loadAll = false;
                        inMemoryList = false;
                    }
                }

                if (loadAll) {
                    final List<SequenceDocument> finalLocalSequenceDocuments = localSequenceDocuments;
                    final AtomicBoolean switchedToFirstOnly = new AtomicBoolean(false);
                    final AtomicReference<XMLSerializationException> loadFailed = new AtomicReference<XMLSerializationException>();
                    RunnableWithProgress<Integer> loader = new RunnableWithProgress<Integer>() {
                        public Integer load(ProgressListener progressListener) {
                            int maxSequenceLength = 0;
                            int size = sourceSequenceList.size();
                            for (int i = 0; i < size; i++) {
                                if (progressListener.setProgress(i, size)) return null;
                                try {
                                    SequenceDocument s = annotatables.getDocument(sourceSequenceList, i);
                                    maxSequenceLength = Math.max(maxSequenceLength, s.getSequenceLength());
                                    try {
                                        finalLocalSequenceDocuments.add(s);
                                        if (indexList != null) {
                                            indexList.add(i);
                                        }
                                        if (documentsWithCopies != null) {
                                            documentsWithCopies.add(document);
                                        }
                                    } catch (OutOfMemoryError er) {
                                        if (showErrors) {
                                            throw new XMLSerializationException(er);
                                        }
                                        throw er;
                                    }
                                } catch (XMLSerializationException exception) {
                                    // A list that could offer single-entry display switches to
                                    // showing only its first entry instead of failing.
                                    if (showErrors && canSelectSingleSequence && currentSequenceIndex == -1) {
                                        switchedToFirstOnly.set(true);
                                        return null;
                                    }
                                    if (showErrors) {
                                        loadFailed.set(exception);
                                        return null;
                                    }
                                    throw new RuntimeException(exception);
                                }
                            }
                            return maxSequenceLength;
                        }

                        @Override
                        public Integer run(ProgressListener progressListener) {
                            return load(progressListener);
                        }
                    };
                    // A null result means the load was cancelled or stopped early.
                    Integer maxSl = sequenceLoader.runTask("Loading Sequences for " + doc.getName(), true, loader);
                    XMLSerializationException xmlSerializationException = loadFailed.get();
                    // A load failure discards partial results, shows the error and aborts viewer
                    // setup.
                    if (xmlSerializationException != null) {
                        annotatables.discard();
                        finalLocalSequenceDocuments.clear();
                        ErrorUtilities.showError("Can't load sequences for " + doc.getName(), xmlSerializationException);
                        throw new SequenceViewerAbortInitializationException();
                    }
                    // The fallback resets the on-disk summary fields so the viewer treats the list
                    // as a single in-memory sequence.
                    if (switchedToFirstOnly.get()) {
                        DebugLog.info("Switching to show first sequence only in list, probably because not enough memory");
                        currentSequenceIndex = 0;
                        localSequenceDocuments = new ArrayList<SequenceDocument>();
                        sequenceListSummary = null;
                        originalSequenceListSummary = null;
                        sequenceListDocument = null;
                        originalSequenceListDocument = null;
                        maxSequenceLengthLocal = setSingleSequenceFromList(localSequenceDocuments, sourceSequenceList);
                    } else {
                        if (maxSl == null) throw new SequenceViewerAbortInitializationException(); // cancelled
                        maxSequenceLengthLocal = Math.max(maxSequenceLengthLocal, maxSl.intValue());
                    }
                }
                // With exactly one sequence, entry 0 is fetched again through annotatables, so a
                // parse failure shows an error and aborts when showErrors is set, or is rethrown
                // otherwise.
                if (localSequenceDocuments.size() == 1 && !sourceSequenceList.isEmpty()) {
                    try {
                        annotatables.getDocument(sourceSequenceList, 0);
                    } catch (XMLSerializationException exception) {
                        if (showErrors) {
                            annotatables.discard();
                            ErrorUtilities.showError("Can't load sequence for " + doc.getName(), exception);
                            throw new SequenceViewerAbortInitializationException();
                        }
                        throw new RuntimeException(exception);
                    }
                }
            } else if (doc instanceof SequenceDocument) {
                SequenceDocument sequenceDocument = (SequenceDocument) doc;

                // -1 in the original-index map marks a standalone sequence document.
                if (indexList != null) {
                    indexList.add(-1);
                }

                maxSequenceLengthLocal = Math.max(maxSequenceLengthLocal, sequenceDocument.getSequenceLength());
                localSequenceDocuments.add(sequenceDocument);
                if (documentsWithCopies != null) {
                    documentsWithCopies.add(document);
                }
            } else {
                throw new IllegalArgumentException("document should either be a Sequence or a SequenceAlignment. Got " + doc.getClass());
            }
        }

        this.documentsWithCopies = documentsWithCopies != null ? documentsWithCopies.toArray(new AnnotatedPluginDocument[documentsWithCopies.size()]) : null;

        originalIndexMap = null;
        if (indexList != null) {
            originalIndexMap = new int[indexList.size()];
            for (int i = 0; i < originalIndexMap.length; i++) {
                originalIndexMap[i] = indexList.get(i);
            }
        }
        savedIndexMap = copyIntArray(originalIndexMap);

        DebugLog.warnIfSlow(sequenceLoadTime, timeoutMillis / 2, "SequenceViewerManager: Fetch sequences from documents");

        // With no sequences the method returns here, before the controls, tree, colors and other
        // components are set up.
        if (localSequenceDocuments.size() < 1) return;

        controlsState.maxLength = maxSequenceLengthLocal;
        // The genome flag is set for sequences of 100000 or more residues, and always when a
        // single list entry is shown.
        controlsState.genome = maxSequenceLengthLocal >= 100000;
        if (sequenceListSource != null) {
            controlsState.genome = true;
        }

        if (!isAlignmentView()) {
            // Single-sequence layout is only used for one document that is not a list, or a list
            // showing one entry.
            singleSequence = getDocumentCount() == 1 && !isSequenceListDocument(true);
            controlsState.alignment = false;
            controlsState.sequenceCount = localSequenceDocuments.size();
            controlsState.contig = false;
            controlsState.queryCentric = false;
            if (localSequenceDocuments instanceof SequenceListSummary.Provider) {
                SequenceListSummary summary = ((SequenceListSummary.Provider) localSequenceDocuments).getSummary();
                controlsState.chromatogram = summary.getNumberOfNucleotideGraphs() > 0L;
            } else {
                // Chromatogram display is turned on if any sequence's class implements
                // NucleotideGraph.
                for (SequenceDocument s : localSequenceDocuments) {
                    if (NucleotideGraph.class.isAssignableFrom(s.getClass())) {
                        controlsState.chromatogram = true;
                    }
                }
            }
            viewerStatistics.initialize(false, localSequenceDocuments.size(), false, singleDocumentUrn, isDedicatedAnnotationsViewer());
        }

        sequenceFilter = new CircularityTracker(this, localSequenceDocuments);

        int count = localSequenceDocuments.size();

        // A phylogeny's sequences are copied into an ArrayList and treated as in memory, since the
        // tree layout may change the list.
        if (PhylogenyDocument.class.isAssignableFrom(sourceDocuments[0].getDocumentClass())) {
            localSequenceDocuments = new ArrayList<SequenceDocument>(localSequenceDocuments);
            inMemoryList = true;
        }
        long now = DebugLog.startTimer();
        sequenceTree = new SequenceTreeLayout(this, sourceDocuments[0], localSequenceDocuments);
        DebugLog.warnIfSlow(now, 100L, "initialize SequenceViewerTree");

        // A shorter list after building the tree layout means entries were removed, so the tree is
        // invalidated.
        if (count > localSequenceDocuments.size()) {
            sequenceTree.invalidate("sequences changed!");
        }

        controlsState.singleSequenceLayout = singleSequence;
        controlsState.protein = isNucleotideOff();
        controlsState.circular = sequenceFilter.hasCircular();
        controlsState.hasTree = sequenceTree.hasTree() || sequenceTree.hasTreeSelection();

        if (isAlignmentView()) {
            referenceSequence.loadFromDocument(alignmentDocument);
        }

        // The query-centric controls, tree selection, extensions and main controls are only
        // created on the first call and kept across reparses.
        if (queryCentricControls == null) {
            queryCentricControls = new SequenceViewerQueryCentricControls(controlsState, this);
            queryCentricControls.initialize();
        }

        now = DebugLog.startTimer();
        // Only in-memory ArrayLists are trimmed; on-disk and wrapper lists are left alone.
        if (inMemoryList && localSequenceDocuments instanceof ArrayList) {
            ((ArrayList) localSequenceDocuments).trimToSize();
        }

        setSequenceListCore(localSequenceDocuments, inMemoryList, showErrors);

        DebugLog.warnIfSlow(now, timeoutMillis / 2, "SequenceViewerManager: setSequences");

        now = DebugLog.startTimer();
        if (treeSelection == null) {
            treeSelection = new RealTimeAnnotationManager(this);
        }

        if (this.extensions == null) {
            extensions = new SequenceViewerExtensions(this, this.controlsState.getTypeName());
        }

        if (controls == null) {
            controls = new SequenceViewerControls(this.controlsState, this);
            controls.initialize();
            controlsCreated = true;
        }

        // Order matters here: contig ordering reads the controls' layout options, the graphs need
        // the tracks parsed earlier, and refreshDocumentSet needs the referenced documents fetched
        // during parsing.
        initializeContigOrdering();

        graphs.initialize(this);

        refreshDocumentSet();

        actions.initialize();

        updateGraphicsTransformer();

        editing.documentsSet();

        names.refresh();

        // Releases the parsed-document cache used during loading once setup has finished.
        annotatables.release();
        if (!sequenceViewer.suppressTimingWarnings) {
            DebugLog.warnIfSlow(now, timeoutMillis / 2, "SequenceViewerManager: Finish setDocuments");
        }
    }

    /**
     * Shows one entry of a list: non-editable sequences are converted to editable ones, wrapped as
     * the selected document and added as the only row. Returns that sequence's length for the
     * maximum-length calculation.
     */
    private int setSingleSequenceFromList(List<SequenceDocument> localSequenceDocuments, List<? extends SequenceDocument> sourceSequenceList) {
        sequenceListSource = sourceSequenceList;
        SequenceDocument sequence = sourceSequenceList.get(currentSequenceIndex);
        if (!(sequence instanceof EditableSequenceDocument)) {
            sequence = SequenceDocumentFactory.toEditable(sequence);
        }
        selectedSequenceDocument = DocumentUtilities.createAnnotatedPluginDocument(sequence);
        localSequenceDocuments.add(sequence);
        return sequence.getSequenceLength();
    }

    /**
     * Only sets a status message: for a protein query-centric alignment whose reference is a
     * nucleotide document, telling the user that only the most common translation frame is shown.
     */
    private void parseSequencesForAlignment(SequenceAlignmentDocument alignmentDocument) {
        if (alignmentDocument.isQueryCentricAlignment()) {
            if (isNucleotideOff()) {
                int referenceIndex = alignmentDocument.getContigReferenceSequenceIndex();
                if (referenceIndex >= 0) {
                    AnnotatedPluginDocument referencedDocument = alignmentDocument.getReferencedDocument(referenceIndex);
                    if (referencedDocument != null && NucleotideSequenceDocument.class.isAssignableFrom(referencedDocument.getDocumentClass())) {
                        final String message = "Only the most common translation frame for BLASTX results is shown in the query centric view.";
                        backgroundRunner.runLater(new Runnable() {
                            @Override
                            public void run() {
                                statusMessages.setDefaultStatus(message);
                                statusMessages.setStatus(message, true);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Only runs for alignments. For an on-disk list only the reference row is scanned, or nothing
     * when there is no reference. Example: references on rows 2 and 5 of 6: row 2 goes into
     * referencedSingle; at row 5 a list is made with 5 nulls, row 2 is moved into it, then row 5
     * is appended.
     */
    public void refreshReferencedDocuments() {
        if (!isAlignment) return;
        if (documents == null) return;
        PluginDocument doc = documents[0].getDocumentOrNull();
        if (doc instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc;
            referencedDocuments = null;
            referencedIndex = -1;
            referencedSingle = null;
            int startIndex = 0;
            int length = getSequenceCount();
            if (sequenceListSummary != null) {
                if (!referenceSequence.hasReference()) {
                    startIndex = 0;
                    length = 0;
                } else {
                    startIndex = referenceSequence.getIndex();
                    length = startIndex + 1;
                }
            }
            for (int i = startIndex; i < length; i++) {
                AnnotatedPluginDocument referencedDocument = alignment.getReferencedDocument(i);
                if (referencedDocuments == null && referencedDocument != null) {
                    if (referencedSingle == null) {
                        referencedSingle = referencedDocument;
                        referencedIndex = i;
                    } else {
                        referencedDocuments = new ArrayList<AnnotatedPluginDocument>(getSequenceCount());
                        for (int j = 0; j < i; j++) {
                            referencedDocuments.add(null);
                        }
                        referencedDocuments.set(referencedIndex, referencedSingle);
                        referencedSingle = null;
                        referencedIndex = -1;
                    }
                }
                if (referencedDocuments != null) {
                    referencedDocuments.add(referencedDocument);
                }
            }
        }
    }

    /**
     * Single-index form of addReferencedDocuments.
     */
    public boolean addReferencedDocument(int index, boolean openNewWindow) {
        return addReferencedDocuments(Collections.singletonList(index), openNewWindow);
    }

    /**
     * Returns true when at least one referenced document was opened or selected. Documents outside
     * the local repository are copied in after one yes/no prompt, and declining returns false.
     * Alignment references are only updated and saved when the database supports links between
     * documents.
     */
    public boolean addReferencedDocuments(List<Integer> indices, boolean openNewWindow) {
        boolean shouldWarn = false;
        for (AnnotatedPluginDocument document : getDocuments()) {
            if (document.getDatabase() instanceof WritableDatabaseService) {
                if (!((WritableDatabaseService) document.getDatabase()).supportsReferencesBetweenDocuments()) {
                    shouldWarn = true;
                }
            }
        }
        final List<AnnotatedPluginDocument> localDocuments = new ArrayList<AnnotatedPluginDocument>();
        final List<Integer> indicesForSave = new ArrayList<Integer>();
        boolean warned = false;
        for (Integer index : indices) {
            AnnotatedPluginDocument referencedDocument = getReferencedDocument(index);
            if (referencedDocument == null) {
                continue;
            }
            if (referencedDocument.isInLocalRepository()) {
                localDocuments.add(referencedDocument);
            } else {
                if (!warned) {
                    warned = true;
                    boolean plural = indices.size() > 1;
                    String message = LocalFolderMessages.getNotInLocalFolderMessage(plural, shouldWarn, plural ? "referenced documents" : "referenced document", "chosen");
                    String title = plural ? "Documents not in local folder." : "Document not in local folder.";
                    boolean doSave = Dialogs.showYesNoDialog(message, title, null, Dialogs.DialogIcon.QUESTION);
                    if (!doSave) return false;
                }
                indicesForSave.add(index);
            }
        }

        if (!indicesForSave.isEmpty()) {
            final boolean finalShouldWarn = shouldWarn;
            DelayDialog.executeTask(getViewComponent(), "Adding document" + (indicesForSave.size() > 1 ? "s" : ""), new Runnable() {
                @Override
                public void run() {
                    boolean documentSaved = false;
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents[0].getDocumentOrNull();
                    for (Integer index : indicesForSave) {
                        AnnotatedPluginDocument referencedDocument = addAndReturnGenerated(getReferencedDocument(index), false);
                        if (referencedDocument != null) {
                            if (!finalShouldWarn) {
                                alignment.setReferencedDocument(index, referencedDocument);
                                documentSaved = true;
                            }
                            localDocuments.add(referencedDocument);
                        }
                    }
                    if (documentSaved) {
                        documents[0].saveDocument();
                    }
                }
            });
        }

        if (!localDocuments.isEmpty()) {
            if (openNewWindow) {
                DocumentUtilities.openDocumentsInNewWindow(localDocuments);
            } else {
                List<URN> localURNs = new ArrayList<URN>();
                for (AnnotatedPluginDocument doc : localDocuments) {
                    localURNs.add(doc.getURN());
                }
                // Select the referenced sequence inside a sequence list reference
                if (localDocuments.size() == 1 && SequenceListDocument.class.isAssignableFrom(localDocuments.get(0).getDocumentClass())) {
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents[0].getDocumentOrNull();
                    List<SequenceSelection.SelectionInterval> selectionIntervals = new LinkedList<SequenceSelection.SelectionInterval>();
                    Integer index = indices.get(0);
                    int sequenceIndex = getDisplayIndex(index);
                    SequenceType sequenceType = alignment.getSequenceType();
                    SequenceAlignmentDocument.ReferencedSequence referencedSequence = alignment.getReferencedSequence(sequenceIndex);
                    if (referencedSequence == null) {
                        DocumentUtilities.selectDocuments(localURNs);
                        return true;
                    }
                    int indexInSequenceListDocument = referencedSequence.getIndexInSequenceListDocument();
                    SequenceSelection.SequenceIndex sequencesIndex = new SequenceSelection.SequenceIndex(indexInSequenceListDocument, sequenceType, SequenceSelection.SequenceDocumentType.Sequence);
                    int ungappedLength = residues.getSequence(index).getUngappedLength();
                    int start = translateCoordinate(index, residues.getStart(index), 0);
                    int end = translateCoordinate(index, residues.getStart(index) + ungappedLength, ungappedLength);
                    selectionIntervals.add(new SequenceSelection.SelectionInterval(sequencesIndex, start, end));
                    DocumentUtilities.selectDocuments(localURNs, new SequenceSelection(selectionIntervals));
                } else {
                    DocumentUtilities.selectDocuments(localURNs);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The single-reference case compares the raw index. The list case first checks the raw index
     * against the list size, then maps it through the display index and checks again.
     */
    public AnnotatedPluginDocument getReferencedDocument(int i) {
        if (referencedSingle != null && i == referencedIndex) {
            return referencedSingle;
        }
        if (referencedDocuments == null) {
            return null;
        }
        if (i < 0 || i >= referencedDocuments.size()) return null;
        i = getDisplayIndex(i);

        return i < 0 || i >= referencedDocuments.size() ? null : referencedDocuments.get(i);
    }

    /**
     * Clears the single reference when the index matches it; otherwise sets the slot at the mapped
     * display index to null and keeps the list size.
     */
    public void removeReferencedDocument(int i) {
        if (i == referencedIndex) {
            referencedSingle = null;
            referencedIndex = -1;
        } else {
            if (referencedDocuments == null) {
                return;
            }
            if (i < 0 || i >= referencedDocuments.size()) return;
            i = getDisplayIndex(i);
            if (i < 0) {
                return;
            }
            referencedDocuments.set(i, null);
        }
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setVisibleLocation(SequenceViewerLocations.Location visibleLocation) {
        this.visibleLocation = visibleLocation;
    }

    public boolean isNucleotideOff() {
        return !isNucleotide();
    }

    public boolean isNucleotide() {
        return viewerType.isNucleotide();
    }

    public String getUnitsPlural() {
        return isNucleotide() ? "bases" : "residues";
    }

    public String getUnitSingular() {
        return isNucleotide() ? "base" : "residue";
    }

    public String getUnitsPluralCapitalised() {
        return isNucleotide() ? "Bases" : "Residues";
    }

    public String getUnitSingularCapitalised() {
        return isNucleotide() ? "Base" : "Residue";
    }

    /**
     * The summary count excludes the reference, so 1000 on-disk sequences with a reference give
     * 1001 rows. The row order is dropped and the original-index map is restored from the saved
     * copy.
     */
    private void resetCounts() {
        sequenceCount = originalSequenceCount;
        if (sequenceListSummary != null) {
            sequenceCount = (int) sequenceListSummary.getNumberOfSequences();
            if (isAlignment() && referenceSequence.hasReference()) {
                sequenceCount++; // The summary excludes the reference sequence
            }
        }
        sequenceOrder = null;
        originalIndexMap = copyIntArray(savedIndexMap);
    }

    private static int[] copyIntArray(int[] a) {
        return a != null ? Arrays.copyOf(a, a.length) : null;
    }

    /** Makes the current order and sequence count the starting point. */
    public void resetOrder() {
        // Makes the current state the new baseline: the order is applied to the backing lists and
        // then dropped, and arrays longer than the current count, left by deletions, are
        // truncated.
        savedIndexMap = copyIntArray(originalIndexMap);
        originalSequenceCount = sequenceCount;
        if (sequenceOrder != null) {
            loadSequences(false, false, true, false);
            GeneralUtilities.reorder(sequenceDocuments, sequenceOrder);
            if (!isAlignment) {
                ArrayUtilities.reorder(documentsWithCopies, sequenceOrder);
            }
        }
        sequenceOrder = null;

        // documentsWithCopies is cut to the current row count.
        if (this.documentsWithCopies != null && this.documentsWithCopies.length > getSequenceCount()) {
            AnnotatedPluginDocument[] trimmedDocumentsWithCopies = new AnnotatedPluginDocument[getSequenceCount()];
            System.arraycopy(this.documentsWithCopies, 0, trimmedDocumentsWithCopies, 0, getSequenceCount());
            this.documentsWithCopies = trimmedDocumentsWithCopies;
        }

        // Truncation copies into a new in-memory list, so the list counts as loaded afterwards.
        if (sequenceDocuments.size() != sequenceCount) {
            List<SequenceDocument> list = new ArrayList<SequenceDocument>(sequenceCount);
            for (int i = 0; i < sequenceCount; i++) {
                list.add(sequenceDocuments.get(i));
            }
            sequenceDocuments = list;
            sequencesLoaded = true;
        }

        // Both snapshots are refreshed so that restoreOriginalSequences returns to this state.
        saveOriginalState();
        saveOriginalStateWithAlignment();
    }

    /**
     * Installs the list and its restore snapshot. On-disk lists with annotations are loaded into
     * memory before parsing; failure there aborts setup.
     */
    private void setSequenceListCore(List<SequenceDocument> localSequenceDocuments, boolean loaded, boolean showErrors) {
        this.sequenceDocuments = localSequenceDocuments;
        sequenceDocumentsCopy = localSequenceDocuments;
        sequencesLoaded = loaded;
        sequencesLoadedCopy = loaded;

        if (sequenceListDocument != null && sequenceListSummary != null && sequenceListSummary.getNumberOfAnnotations() > 0L) {
            DebugLog.info("Loading sequences into memory for sequence list with %,d annotations over %,d sequences", new Object[] {sequenceListSummary.getNumberOfAnnotations(), sequenceListSummary.getNumberOfSequences()});
            if (!loadSequences(showErrors, false, false, false)) {
                assert showErrors;
                throw new SequenceViewerAbortInitializationException();
            }
            sequenceDocumentsCopy = this.sequenceDocuments;
            sequencesLoadedCopy = true;
        }
        if (alignmentData != null && sequenceListSummary != null && sequenceListSummary.getNumberOfAnnotations() > 0L) {
            DebugLog.info("Loading sequences into memory for alignment with %,d annotations over %,d sequences", new Object[] {sequenceListSummary.getNumberOfAnnotations(), sequenceListSummary.getNumberOfSequences()});
            if (!loadSequences(showErrors, false, false, false)) {
                assert showErrors;
                throw new SequenceViewerAbortInitializationException();
            }
            sequenceDocumentsCopy = this.sequenceDocuments;
            sequencesLoadedCopy = true;
        }
        if (isAlignment()) {
            referenceSequence.loadFromDocument(alignmentDocument);

            final int referenceIndex = referenceSequence.getIndex();
            consensusAligner = new GapRemovalHelper(null);
            unmodifiedSequences = null;
            int size = localSequenceDocuments.size();
            // When the query-centric view is on and the reference index is valid, each row is
            // saved in unmodifiedSequences and replaced by its gap-removed transform;
            // loadSequences first turns sequenceDocuments into a settable ArrayList, while
            // localSequenceDocuments still holds the untransformed rows.
            if (referenceIndex >= 0 && referenceIndex < size && queryCentricControls.isQueryCentricViewEnabled()) {
                consensusAligner = new GapRemovalHelper(localSequenceDocuments.get(referenceIndex).getCharSequence());
                unmodifiedSequences = new SequenceDocument[size];
                loadSequences(false, false, true, false);
                for (int i = 0; i < size; i++) {
                    unmodifiedSequences[i] = localSequenceDocuments.get(i);
                    this.sequenceDocuments.set(i, consensusAligner.transform(localSequenceDocuments.get(i), i == referenceIndex));
                }
            }
        }

        // The count is taken from the list as given, and per-row visibility is reset.
        sequenceCount = localSequenceDocuments.size();
        sequenceOrder = null;
        this.originalSequenceCount = sequenceCount;
        visibleFlags = null;

        if (sequenceTree.hasTree()) {
            sequenceTree.applyTreeOrder();
        }

        resetCounts();

        names = new SequenceViewerNames(this);

        long now = DebugLog.startTimer();
        parseOriginalSequences(true);
        DebugLog.warnIfSlow(now, timeoutMillis / 2, "SequenceViewerManager parseOriginalSequences");

        initializeColors();

        refreshGraphs(true);
    }

    /**
     * Only contigs and query-centric alignments get a row layout; batch size is 100 when paired
     * reads are shown and 10 otherwise. On-disk data supplies a precomputed layout matching the
     * link-all, link-nearby or no-pairs setting. The selection ranges are cleared in every case.
     */
    public void initializeContigOrdering() {
        if (this.isContig() || this.isQueryCentric()) {
            // Runs only once during setup because it is slow on large contigs.
            assert !((initializing || !panel.isInitialized()) && contigOrderingInitialized) : "initializeContigOrdering should only be called once during intialization since its a performance bottleneck on big contigs";
            contigOrderingInitialized = true;
            long now = DebugLog.startTimer();
            PairedReadManager pairedReadSource = null;
            this.layout.updatePairedReadLayout();
            if (this.layout.isShowingPairedReads()) {
                pairedReadSource = pairedReads;
            }
            int batchSize = pairedReadSource != null ? 100 : 10;
            boolean isLinkAll = (Boolean) controls.layoutOptions.linkAllPairs.getValue();
            AlignmentLayout alignmentLayout = null;
            if (alignmentData != null) {
                if (this.layout.isShowingPairedReads()) {
                    if (isLinkAll) {
                        alignmentLayout = alignmentData.getLinkAllPairsLayout();
                    } else {
                        alignmentLayout = alignmentData.getLinkNearbyPairsLayout();
                    }
                } else {
                    alignmentLayout = alignmentData.getLinkNoPairsLayout();
                }
            }
            contigOrdering = new RowLayout(residues.getSequences(), batchSize, referenceSequence.getIndex(), pairedReadSource, isLinkAll, alignmentLayout, alignmentDocument.getCircularLength());
            DebugLog.warnIfSlow(now, 100L, "initializeContigOrdering");
        }
        selectionManager.getSelectionState().setRanges((Interval) null, (Interval) null);
    }

    /**
     * Runs only once per manager; a confidence color scheme is added first only for nucleotide
     * data with quality values.
     */
    private void initializeColors() {
        if (this.colors == null) {
            List colorSchemes = new ArrayList();
            if (isNucleotide() && nucleotideGraphs.hasQualities()) {
                colorSchemes.add(new ColorSchemeConfidence(this, new ColorSchemeDNABackgroundScheme1()));
            }
            this.colors = new SequenceViewerColors(this, isNucleotideOff(), colorSchemes, isAlignment(), isPairwiseAlignmentOrOther(), false);
            this.backgroundColors = new SequenceViewerColors(this, true, new ArrayList(), isAlignment(), isPairwiseAlignmentOrOther(), true);
        }
    }

    /**
     * Returns to the snapshot taken at load or by saveOriginalState; if the original was an
     * on-disk list or alignment data, it counts as not loaded.
     */
    public void restoreOriginalSequences() {
        sequenceDocuments = sequenceDocumentsCopy;
        sequencesLoaded = sequencesLoadedCopy;
        sequenceListSummary = originalSequenceListSummary;
        this.sequenceListDocument = originalSequenceListDocument;
        this.alignmentData = originalAlignmentData;
        if (this.sequenceListDocument != null || this.alignmentData != null) {
            this.sequencesLoaded = false;
        }
    }

    /**
     * Rebuilds residues, names, paired reads, graphs, annotations and the track graphs from
     * sequenceDocuments. needNames also resets edit state and original names. Reentry throws, and
     * settingsChanged skips work while this runs.
     */
    public void parseOriginalSequences(boolean needNames) {
        if (parsingOriginals) throw new IllegalStateException();
        parsingOriginals = true;
        residues.clearCache();
        if (isAlignment) {
            referenceSequence.loadFromDocument(alignmentDocument);
            circularLength = alignmentDocument.getCircularLength();
        }
        resetCounts();
        if (needNames) {
            editing.resetEditState();
        }

        long now = DebugLog.startTimer();
        refreshReferencedDocuments();
        DebugLog.warnIfSlow(now, timeoutMillis, "SequenceViewerManager.fetchReferencedDocuments");

        pairedReads = null;
        if (isAlignmentView()) {
            pairedReads = alignmentDocument.getImmutablePairedReadManager();
        } else if (isNucleotide() && isSequenceListDocument(true) && documents[0].getDocumentOrNull() instanceof PairedReads) {
            pairedReads = ((PairedReads) documents[0].getDocumentOrNull()).getImmutablePairedReadManager();
        }

        // With no paired-read source an empty manager sized to the row count is used, so callers
        // never see null.
        if (pairedReads == null) pairedReads = new PairedReadManager(this.getSequenceCount());
        now = DebugLog.startTimer();
        names.setOriginalNames(sequenceDocuments, needNames);
        DebugLog.warnIfSlow(now, timeoutMillis, "names.setOriginalNames");

        now = DebugLog.startTimer();
        residues.parseOriginalSequences(sequenceDocuments);
        DebugLog.warnIfSlow(now, timeoutMillis, "residues.parseOriginalSequences");

        consensus.invalidate();

        statisticsCalculator.recalculate();
        boolean firstTime = nucleotideGraphs == null;

        now = DebugLog.startTimer();
        this.nucleotideGraphs = new SequenceViewerNucleotideGraphs(sequenceDocuments, referenceSequence.getIndex(), firstTime, this);
        DebugLog.warnIfSlow(now, timeoutMillis, "new SequenceViewerNucleotideGraphs");

        initializeColors();

        List<SequenceAnnotation> consensusAnnotations = Collections.emptyList();
        if (isAlignmentView()) {
            consensusAnnotations = alignmentDocument.getAnnotationsOnConsensus();
        }
        now = DebugLog.startTimer();
        // Consensus annotations go through the query-centric transform, which is the identity
        // otherwise.
        annotations.loadAnnotations(this.sequenceDocuments, consensusAligner.transformAnnotations(consensusAnnotations));
        DebugLog.warnIfSlow(now, timeoutMillis, "annotations.setSequences");

        List chromatogramTracks = nucleotideGraphs.getTracks(this.sequenceDocuments.size());

        PluginDocument document = this.documents[0].getDocumentOrNull();
        if (isAlignmentList()) {
            document = getOriginalAlignment();
        }

        // Single-document viewers pass that one document in place of the per-row array.
        AnnotatedPluginDocument[] documents2 = this.documentsWithCopies;
        if (documents2 == null) {
            documents2 = new AnnotatedPluginDocument[] {singleDocument};
        }

        now = DebugLog.startTimer();
        graphs = new SortTracksCommand(this, this.sequenceDocuments.size(), documents2, document, isNucleotideOff(), viewerStatistics, chromatogramTracks, isAlignment, !consensusAligner.isIdentity(), propertyRetriever, this.getSequenceListSummary());
        DebugLog.warnIfSlow(now, timeoutMillis, "new SequenceViewerGraphs");

        if (controls != null) controls.sequencesChanged();
        if (treeSelection != null) treeSelection.setSequenceCount(sequenceDocuments.size());

        if (this.colors != null) {
            updateGraphsFromMaps();
        }

        if (controls != null) controls.sequenceSelector.updateSequenceCount();
        parsingOriginals = false;
    }

    public void setCircularLength(int circularLength) {
        this.circularLength = circularLength;
    }

    /**
     * The selection is only reapplied when asked and there are no unsaved edits; before the first
     * parse graphs is null and nothing happens.
     */
    public void refreshGraphs(boolean reapplySelection) {
        boolean performed = reapplySelection && !editing.hasUnsavedChanges();

        if (graphs != null) {
            List tracks = nucleotideGraphs.getTracks(getSequenceCount());
            List immutableList = Collections.unmodifiableList(residues.getSequences());
            graphs.update(consensus.getConsensusSequence(), immutableList, getSequenceCount(), getMaxSequenceLength(), performed, tracks, editing.getEditedRegions());
        }
    }

    public int getMaxSequenceLength() {
        return maxSequenceLength;
    }

    /**
     * A positive display length (circular length while not editing) overrides the longest sequence
     * length.
     */
    public int getMaxLength() {
        return getDisplayMaxLength() > 0 ? getDisplayMaxLength() : maxSequenceLength;
    }

    /** @return -1 if the consensus is used as the reference, otherwise 0 */
    public int getMinimumSequenceNumber() {
        return consensus.isConsensusReference() ? -1 : 0;
    }

    /**
     * Zoom precedence: the reset-on-open option wins, then the annotations zoom when any
     * annotation type is visible, then the default zoom. Clearing initializing here lets
     * settingsChanged run.
     */
    public void onDisplayed() {
        allManagers.add(this);
        statisticsCalculator.start();
        zoomLevel = viewerStatistics.defaultZoom;
        if (annotations.getVisibleAnnotationTypes().size() > 0) {
            zoomLevel = viewerStatistics.annotationsZoom;
        }
        if ((Boolean) controls.layoutOptions.resetZoomOnOpen.getValue()) {
            zoomLevel = 1.0;
        }
        initializing = false;
        annotationTimer.start();
    }

    public void clearEditing() {
        editing.finishEditing();
    }

    /**
     * The painter cache is cleared first so the next paint redraws everything.
     */
    public void refreshDisplay() {
        if (isDisposed()) {
            return;
        }
        painterState.clearCache();
        settingsChanged(false, true);
    }

    /**
     * Skipped after dispose or during a reparse; calling it during setup throws. Locations and
     * layout are reset before the transformer is chosen again.
     */
    public void settingsChanged(boolean keepNames, boolean validateNow) {
        if (isDisposed()) {
            return;
        }
        if (parsingOriginals) {
            return;
        }
        locations.reset();
        layout.settingsChanged(validateNow);
        if (initializing) {
            throw new IllegalStateException("Should not call settingsChanged() during initialization.");
        }
        viewerStatistics.refresh();
        updateGraphicsTransformer();
        graphs.initialize(this);
        if (!keepNames) {
            names.refresh();
        }
        if (initialized) {
            zoom.settingsChanged();
        }
        if (canvas.isShowing() && scrolled) {
            scrollHandler.updateHover();
        }
        if (validateNow) {
            panel.validateNowIfPending();
        }
        if (scrolled) {
            annotations.layoutForViewport();
        }
        controls.filterOptions.getFilterPanel().updateFilterPanelEnabledAndWatermark();
        if (hasParentManager()) {
            repaintCanvas();
        }
        annotations.settingsChanged();
    }

    /**
     * Circular view wins over the skewed layout, which wins over linear.
     */
    private void updateGraphicsTransformer() {
        if (controls.layoutOptions.isCircularView()) {
            if (circularTransformer == null) {
                circularTransformer = new CircularGraphicsTransformer();
            }
            graphicsTransformer = circularTransformer;
        } else if (viewerStatistics.skewedLayout) {
            if (skewedTransformer == null) {
                skewedTransformer = new SkewedGraphicsTransformer();
            }
            graphicsTransformer = skewedTransformer;
        } else {
            if (linearTransformer == null) {
                linearTransformer = new LinearGraphicsTransformer();
            }
            graphicsTransformer = linearTransformer;
        }
    }

    /**
     * Recomputes the first, last and center visible locations from the scroll position. For
     * circular views the visible angles replace x. Example with canvas width 1000: a first angle
     * of -50 becomes 950, and the first residue is moved back by maxSequenceLength so it reads as
     * before the origin.
     */
    public void updateScrollPosition() {
        if (!initialized) return;
        repaintViews(false);
        Rectangle visibleRectangle = canvas.getVisibleRect();
        visibleRectangle.translate(layout.getScrollOffsetX(), layout.getScrollOffsetY());
        graphicsTransformer.setOrigin((int) visibleRectangle.getMinX(), (int) visibleRectangle.getMinY());

        DebugLog.debug("scrollPositionChanged visible visibleRectangle =" + visibleRectangle + ", getBounds =" + canvas.getBounds() + " scroll bounds=" + canvas.scroll.getBounds() + " panel getBounds=" + panel.getBounds());

        int extraLeft = 0;
        int extraRight = 0;

        Point centerPoint = graphicsTransformer.getCenter(visibleRectangle);

        Point firstVisiblePoint;
        Point lastVisiblePoint;

        if (!graphicsTransformer.isCircular()) {
            firstVisiblePoint = graphicsTransformer.toCanvasPoint(visibleRectangle.getLocation());
            lastVisiblePoint = graphicsTransformer.toCanvasPoint(new Point((int) visibleRectangle.getMaxX(), (int) visibleRectangle.getMaxY()));
        } else {
            int firstAngle = Integer.MIN_VALUE;
            int lastAngle = Integer.MAX_VALUE;
            if (graphicsTransformer.getRadius() != 0) {
                firstAngle = graphicsTransformer.getFirstVisibleAngle(0.0, 0.0, visibleRectangle);
                lastAngle = graphicsTransformer.getLastVisibleAngle(0.0, 0.0, visibleRectangle);
            }
            if (firstAngle == Integer.MIN_VALUE) {
                firstAngle = 0;
            }
            if (lastAngle == Integer.MAX_VALUE) {
                lastAngle = layout.getCanvasWidth();
            }

            // Wrap around the origin, compensating with the sequence length
            if (firstAngle < 0) {
                firstAngle += layout.getCanvasWidth();
                extraLeft = -maxSequenceLength;
            }
            if (lastAngle > layout.getCanvasWidth()) {
                lastAngle -= layout.getCanvasWidth();
                extraRight = maxSequenceLength;
            }

            firstVisiblePoint = new Point(firstAngle, 0);
            lastVisiblePoint = new Point(lastAngle, 0);
        }

        centerLocation = locations.getLocation(centerPoint, false, true);
        firstVisibleLocation = locations.getLocation(firstVisiblePoint, false, true);
        lastVisibleLocation = locations.getLocation(lastVisiblePoint, false, true);
        firstVisibleLocation.residue += extraLeft;
        lastVisibleLocation.residue += extraRight;

        repaintCanvas();

        controls.filterOptions.updateVisibleRange();

        annotations.layoutForViewport();

        // Alignment scrolls are synced once, with syncingLayout keeping the sync from running
        // again inside itself.
        if (initialized && !syncingLayout && isAlignment()) {
            syncingLayout = true;
            layout.syncScroll(true);
            syncingLayout = false;
        }

        // Only top-level viewers record viewport changes with the editing system.
        if (!hasParentManager()) {
            editing.recordOperation(new ViewportChanged());
        }
    }

    public boolean hasCenterLocation() {
        return centerLocation != null;
    }

    public SequenceViewerLocations.Location getCenterLocation() {
        // Returns a copy so callers cannot change the stored center.
        return centerLocation != null ? new SequenceViewerLocations.Location(centerLocation) : centerLocation;
    }

    public int getFirstVisibleY() {
        return firstVisibleLocation.residue;
    }

    public int getLastVisibleY() {
        return lastVisibleLocation.residue;
    }

    public int getFirstVisibleX() {
        return firstVisibleLocation.sequence;
    }

    public int getLastVisibleX() {
        return lastVisibleLocation.sequence;
    }

    public double getZoomValue() {
        return zoom.currentZoom;
    }

    public boolean isContig() {
        return contig;
    }

    public boolean isQueryCentric() {
        return queryCentric;
    }

    public boolean isPairedLayout() {
        return singleSequence;
    }

    public void notifyPanelStateChanged() {
        panel.stateChanged();
    }

    public void refreshAll() {
        refreshIfEnabled(false, false);
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
        if (refreshEnabled) {
            refreshAll();
        }
    }

    /**
     * Full refreshes, alignments and single circular views reparse residues now; otherwise
     * residues are only invalidated. Full refreshes update views at once, others go through the
     * deferred task.
     */
    public void refreshIfEnabled(boolean fullRefresh, boolean movingEditedSequences) {
        if (!refreshEnabled) {
            return;
        }

        if (!movingEditedSequences && (isAlignment() || fullRefresh || isSingleSequenceView())) {
            residues.reparse(false);
        } else {
            residues.invalidate();
        }

        consensus.invalidate();
        if (fullRefresh) {
            refreshViews(true);
        } else {
            refreshTask.schedule();
        }
    }

    private void refreshViews(boolean reapplySelection) {
        gapHidingController.refresh();
        statisticsCalculator.recalculate();
        refreshGraphs(reapplySelection);
        actions.refresh();
        colors.refresh();
        controls.displayOptions.refresh();
    }

    private void refreshTaskFlush() {
        refreshTask.flush();
    }

    public void repaintAll() {
        repaintViews(true);
    }

    /**
     * Flushes the deferred refresh first, then invalidates annotation layout, layout and color
     * caches; fullRefresh also refreshes the controls.
     */
    public void repaintViews(boolean fullRefresh) {
        if (isDisposed()) {
            return;
        }
        refreshTaskFlush();
        annotations.invalidateLayout();
        layout.invalidate();
        colors.clearCache();
        backgroundColors.clearBackgroundCache();
        if (fullRefresh) {
            controls.refresh();
        }
    }

    public boolean isAlignment() {
        return isAlignment;
    }

    /**
     * Two-row alignments are treated as pairwise.
     */
    public boolean isPairwiseAlignmentOrOther() {
        return isAlignment && getSequenceCount() == 2;
    }

    public boolean isAlignmentView() {
        return isAlignment;
    }

    public SequenceAlignmentDocument getAlignmentDocumentField() {
        return alignmentDocument;
    }

    public List<URN> getDocumentUrns() {
        return documentUrns;
    }

    public Set<URN> getVisibleUrns() {
        return visibleUrns;
    }

    /** Returns true if the rows cover enough of the alignment that the consensus should be updated as well. */
    public boolean isAlignmentRange(int topRow, int rowCount) {
        if (!isAlignment()) {
            return false;
        }
        if (topRow == 0 && rowCount == getSequenceCount() - 1) {
            return true;
        }
        if (getSequenceCount() == 2) {
            return topRow == 1;
        }
        return (rowCount - topRow + 1) * 2 >= getSequenceCount();
    }

    /**
     * Consensus annotations are also edited when gaps are included and the range qualifies.
     */
    public void applyEdit(RegionSelection state) {
        refreshIfEnabled(false, state.extended);

        annotations.applyEdit(state);
        treeSelection.generateRange(state.trackIndex, state.row);
        nucleotideGraphs.applyEdit(state);
        if (state.includeGaps && isAlignmentRange(state.trackIndex, state.row)) {
            annotations.applyEdit(state.withoutAnchor());
            treeSelection.generateRange(-1, -1);
        }
        layout.sequencesEdited();
    }

    public void replaceName(int track, int start, String name) {
        refreshIfEnabled(false, true);
        annotations.replaceName(track, start, name);
        treeSelection.generateRange(track, track);
        layout.sequencesEdited();
    }

    /**
     * Sorts row indices with the comparator in a task, then keeps row 0 first when it is the
     * reference. Example: 4 rows, order [2,0,3,1] gives [0,2,3,1].
     */
    public void sortSequences(final Comparator<Integer> comparator) {
        int c = getSequenceCount();
        final Integer[] order = new Integer[c];
        for (int i = 0; i < c; i++) {
            order[i] = i;
        }
        sequenceLoader.runTask("Sorting", false, new Runnable() {
            @Override
            public void run() {
                Arrays.sort(order, comparator);
            }
        });
        int[] newArray = new int[c];
        boolean hasReference = false;
        // Keep the reference sequence at the top
        if (isAlignment() && referenceSequence.hasReference() && referenceSequence.isReference(0)) {
            hasReference = true;
            newArray[0] = 0;
        }
        for (int i = 0; i < c; i++) {
            if (hasReference) {
                if (order[i] == 0) {
                    hasReference = false;
                } else {
                    newArray[i + 1] = order[i];
                }
            } else {
                newArray[i] = order[i];
            }
        }
        reorderSequences(newArray);
    }

    /**
     * Creates an identity row order, and for a single list an identity index map, so that later
     * permutations have arrays to act on.
     */
    private void ensureOrderArrays() {
        if (sequenceOrder == null) {
            sequenceOrder = new int[originalSequenceCount];
            for (int i = 0; i < originalSequenceCount; i++) {
                sequenceOrder[i] = i;
            }
        }

        if (isSequenceListDocument(false) && originalIndexMap == null) {
            originalIndexMap = new int[originalSequenceCount];
            for (int i = 0; i < originalSequenceCount; i++) {
                originalIndexMap[i] = i;
            }
        }
    }

    /**
     * newArray[newRow] is the old row and inverse maps old to new; it must be a permutation of
     * 0..n-1. Every per-row component, the selection, the reference row and the single referenced
     * index are remapped together so they stay in step.
     */
    public void reorderSequences(int[] newArray) {
        int[] inverse = new int[newArray.length];
        for (int i = 0; i < newArray.length; i++) {
            inverse[newArray[i]] = i;
        }
        clearCaches();

        GeneralUtilities.reorder(visibleFlags, newArray);
        GeneralUtilities.reorder(sequenceOrder, newArray);
        GeneralUtilities.reorder(originalIndexMap, newArray);

        residues.reorder(newArray, inverse);
        pairedReads = pairedReads.reorderSequences(newArray);
        annotations.reorder(newArray, inverse);
        nucleotideGraphs.reorder(newArray);
        graphs.reorder(newArray, inverse, getSequenceCount());
        names.reorder(newArray, inverse);
        editing.reorder(newArray, inverse);
        sequenceFilter.reorder(newArray, inverse);
        treeSelection.reorder(newArray);

        selectionManager.remapSelection(inverse);

        if (scrolled) {
            layout.relayout();
        }

        refreshGraphs(false);
        referenceSequence.remapIndex(inverse);

        if (contigOrdering != null) {
            contigOrdering.applyPermutation(newArray, inverse);
        }

        // The referenced list itself is not permuted because lookups go through getDisplayIndex.
        if (referencedIndex >= 0) {
            referencedIndex = inverse[referencedIndex];
        }
    }

    private void clearCaches() {
        residues.clearCache();
        residues.resetCaches();
        ensureOrderArrays();
        selectionManager.resetHover();
        selectionManager.clearSelection();
    }

    /** Moves the rows from start to shiftCount (inclusive) by increment rows.
     */
    public void shiftSequences(int start, int shiftCount, int increment) {
        clearCaches();
        if (start < 0 && shiftCount < 0) {
            return;
        }
        if (start < 0) start = 0;
        if (shiftCount < 0) shiftCount = 0;

        int max = getSequenceCount() - 1;

        if (start >= getSequenceCount()) start = max;
        if (shiftCount >= getSequenceCount()) shiftCount = max;

        if (start > shiftCount) return;
        if (increment < -start) increment = -start;
        if (increment > max - shiftCount) increment = max - shiftCount;
        if (increment == 0) return;
        ArrayUtilities.shift(visibleFlags, start, shiftCount, increment);
        ArrayUtilities.shift(sequenceOrder, start, shiftCount, increment);
        ArrayUtilities.shift(originalIndexMap, start, shiftCount, increment);
        residues.shift(start, shiftCount, increment);
        if (pairedReads.hasAnyPairedReads()) {
            // Paired reads are only reordered when any pairs exist, using the matching
            // permutation.
            pairedReads = pairedReads.reorderSequences(SortTracksCommand.createShiftOrder(start, shiftCount, increment, getSequenceCount()));
        }
        annotations.shiftAnnotations(start, shiftCount, increment);
        nucleotideGraphs.shift(start, shiftCount, increment);
        graphs.shift(start, shiftCount, increment, getSequenceCount());
        names.shift(start, shiftCount, increment);
        editing.shift(start, shiftCount, increment);
        sequenceFilter.shift(start, shiftCount, increment);
        treeSelection.shift(start, shiftCount, increment);

        selectionManager.shiftSelection(start, shiftCount, increment);

        this.layout.relayout();

        refreshGraphs(false);
        referenceSequence.shift(start, shiftCount, increment);

        if (contigOrdering != null) {
            contigOrdering.shiftRange(start, shiftCount, increment);
        }

        // A manual shift clears the recorded sort order.
        undoManager.resetSortOrder();

        referencedIndex = IndexedValues.shiftIndex(referencedIndex, start, shiftCount, increment);
    }

    /**
     * Adjusts annotations, the tree selection and quality graphs after a residue replacement;
     * ranges wide enough for isAlignmentRange also adjust consensus annotations.
     */
    public void replaceResidues(int sequenceStart, int sequenceEnd, int columnIndex, int removeLength, SequenceCharSequence[] newResidues, boolean trimAtEnd) {
        refreshIfEnabled(false, trimAtEnd);
        annotations.applyDeletion(sequenceStart, sequenceEnd, columnIndex, removeLength, newResidues);
        treeSelection.generateRange(sequenceStart, sequenceEnd);
        if (isAlignmentRange(sequenceStart, sequenceEnd)) {
            CharSequence consensusReplacement = CharSequenceUtilities.repeatedCharSequence("A", removeLength - columnIndex + 1);
            SequenceCharSequence[] newValues = new SequenceCharSequence[] {SequenceCharSequence.valueOf(consensusReplacement)};
            annotations.applyDeletion(-1, -1, columnIndex, removeLength, newValues);
            treeSelection.generateRange(-1, -1);
        }

        nucleotideGraphs.replaceResidues(sequenceStart, sequenceEnd, columnIndex, removeLength);

        layout.sequencesEdited();
    }

    void setLocationBoth(SequenceViewerLocations.Location x) {
        scrollToLocations(x, x);
    }

    /**
     * Does nothing before setup or in a sub-viewer. Two passes are made so bounds that change in
     * the first scroll are corrected. The pair is centered unless scroll-to-top is on and the
     * canvas is taller than the view; x beyond the canvas width wraps, and negative coordinates
     * are clamped to 0.
     */
    public void scrollToLocations(SequenceViewerLocations.Location topLeft, SequenceViewerLocations.Location bottomRight) {
        if (!initialized || hasParentManager()) {
            return;
        }

        prepareForScroll();

        canvas.invalidate();
        canvas.scroll.getViewport().getView().invalidate();
        for (int i = 0; i < 2; i++) { // A second pass corrects for bounds that changed during the first scroll
            Point2D topPoint = locations.getPositionOfLocation(topLeft);
            Point2D botPoint = locations.getPositionOfLocation(bottomRight);

            Rectangle rect = canvas.getVisibleRect();

            Point2D pointToCenter;
            if (!controls.layoutOptions.scrollToTop.getValueAsBoolean().booleanValue() || layout.getCanvasHeight() <= rect.getHeight()) {
                double centerX = (topPoint.getX() + botPoint.getX()) / 2.0;
                if (centerX > layout.getCanvasWidth()) {
                    centerX -= layout.getCanvasWidth();
                }

                double centerY = (topPoint.getY() + botPoint.getY()) / 2.0;
                pointToCenter = new Point2D.Double(centerX, centerY);
            } else {
                pointToCenter = topPoint;
            }
            Point roundedPointToCenter = new Point((int) pointToCenter.getX(), (int) pointToCenter.getY());

            graphicsTransformer.onPointSelected(roundedPointToCenter);
            Point2D pointToCenterTransformed = graphicsTransformer.transformPoint(roundedPointToCenter);

            int xOffset = -layout.getScrollOffsetX();
            int yOffset = -layout.getScrollOffsetY();
            rect.x = xOffset + (int) (pointToCenterTransformed.getX() - rect.width / 2);
            rect.y = yOffset + (int) (pointToCenterTransformed.getY() - rect.height / 2);

            if (rect.y < 0) {
                rect.y = 0;
            }
            if (rect.x < 0) {
                rect.x = 0;
            }

            canvas.scrollRectToVisible(rect);

            annotations.layoutForViewport();
        }

        repaintCanvas();
        updateScrollPosition();
    }

    public void showMessage(String message) {
        statusMessages.showMessage(message);
    }

    /** Returns the number of rows to scroll by, or 0 if scrolling should not happen now.
     */
    public int scrollDelay(int orient, int direction, int wheelRotation) {
        // Returns 0 for negative orientations or a vertically compressed contig. Row scrolls need
        // editing to be confirmable; after a refusal no new prompt is shown for 5 seconds, and
        // checkingEditing blocks nested prompts.
        if (orient < 0) {
            return 0;
        }
        if (layout.isVerticallyCompressingContig()) {
            return 0;
        }
        int amount = sequenceTree.getScrollAmount(orient, direction, wheelRotation);
        if (amount != 0) {
            if (lastOperationTime > System.currentTimeMillis() - 5000L || checkingEditing) {
                return 0;
            }
            checkingEditing = true;
            if (!editing.confirmCanProceed(false)) {
                checkingEditing = false;
                lastOperationTime = System.currentTimeMillis();
                return 0;
            }
            checkingEditing = false;
        }
        return amount;
    }

    /** Removes sequences from start to end (inclusive).
     */
    public void deleteSequences(int start, int end) {
        if (referenceSequence.hasReference() && referenceSequence.getIndex() >= start && referenceSequence.getIndex() <= end) {
            referenceSequence.setIndex(-1, false);
        }
        int oldCount = getSequenceCount();

        int size = end - start + 1;

        int numberAfter = oldCount - 1 - end;
        assert numberAfter >= 0;
        // Move the deleted rows to the end, then truncate
        shiftSequences(start, end, numberAfter);
        sequenceCount = oldCount - size;

        if (referencedIndex >= sequenceCount) {
            referencedIndex = -1;
        }
        SequenceViewerSelectionState newState = selectionManager.getSelectionSnapshot();
        newState.captureFrom(this);
        newState.validateAgainst(this);
        selectionManager.applySelection(newState, false, false);

        names.refresh();

        refreshAll();
        this.residues.setSequenceCount(sequenceCount);
        if (contigOrdering != null) {
            contigOrdering.removeSequencesFrom(sequenceCount);
        }
        treeSelection.setSequenceCount(sequenceCount);
        names.setSequenceCount(sequenceCount);

        this.annotations.removeSequences(sequenceCount, size);
        editing.setSequenceCount(sequenceCount);
        sequenceFilter.setSequenceCount(sequenceCount);

        // Paired reads are removed from the last old index downward, matching the rows moved to
        // the end.
        for (int i = 0; i < size; i++) {
            pairedReads = pairedReads.removeSequence(--oldCount);
        }

        controls.sequenceSelector.updateSequenceCount();

        editing.sequencesDeleted();
    }

    public void repaintCanvas() {
        repaintCanvas(true, true);
    }

    public void repaintComponents() {
        repaintCanvas(false, false);
    }

    public void repaintCanvasKeepHistory() {
        repaintCanvas(true, false);
    }

    /**
     * @param flushTransformer False if we haven't moved
     * @param flushPaintHistory False if we haven't moved
     */
    private void repaintCanvas(boolean flushTransformer, boolean flushPaintHistory) {
        if (flushTransformer) {
            painterState.invalidate();
            if (flushPaintHistory) {
                painterState.clearPaintHistory(true);
            }
        }
        if (!repaintScheduled) {
            repaintScheduled = true;
            for (JComponent canvasComponent : panel.getCanvasComponents()) {
                canvasComponent.repaint();
            }
        }
        repainter.refresh(false);
    }

    public void clearRepaintScheduled() {
        repaintScheduled = false;
    }

    public void prepareForScroll() {
    }

    /**
     * The alignment stores references by display row, so the index is mapped first.
     */
    public boolean setReferencedDocumentAt(int index, AnnotatedPluginDocument document) {
        return alignmentDocument.setReferencedDocument(getDisplayIndex(index), document);
    }

    public void saveReferencedDocument() {
        documents[0].saveDocument();
        refreshReferencedDocuments();
        repaintCanvas();
    }

    public void updateGraphsFromMaps() {
        Map bg = colors.getBackgroundColorMap();
        Map fg = colors.getForegroundColorMap();

        graphs.setColorMaps(bg, fg);
    }

    public void dispose() {
        allManagers.remove(this);
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Alignments never report circular rows; the consensus (negative index) uses row 0.
     */
    public boolean isCircularSequence(int sequenceIndex) {
        if (isAlignment()) {
            return false;
        }
        if (sequenceIndex < 0) { // Consensus handling
            sequenceIndex = 0;
        }
        return sequenceFilter.isCircular(sequenceIndex);
    }

    public boolean isSingleSequenceView() {
        return getSequenceCount() == 1 && sequenceFilter.isCircular(0);
    }

    /**
     * Circular rows wrap start and length by the full length first, for example 130 in a
     * 100-residue sequence becomes 30.
     */
    public int translateCoordinate(int sequenceIndex, int modStart, int modLength) {
        if (isCircularSequence(sequenceIndex)) {
            int fullLength = residues.getLength(sequenceIndex);
            if (fullLength > 0) {
                modStart %= fullLength;
                assert !isAlignment();
                modLength %= fullLength;
            }
        }
        return annotations.translateCoordinate(sequenceIndex, modStart, modLength);
    }

    /**
     * Returns the first generated document, or null when none was produced.
     */
    public static AnnotatedPluginDocument addAndReturnGenerated(AnnotatedPluginDocument annotatedPluginDocument, boolean notifyOfExceptions) {
        List<AnnotatedPluginDocument> docs1 = new ArrayList<AnnotatedPluginDocument>();
        docs1.add(annotatedPluginDocument);
        List<AnnotatedPluginDocument> docs2 = DocumentUtilities.addAndReturnGeneratedDocuments(docs1, notifyOfExceptions, new ArrayList());
        return docs2.size() < 1 ? null : docs2.get(0);
    }

    /**
     * The flags array is allocated with every row visible the first time a row is hidden; showing
     * a row while no array exists does nothing.
     */
    public void setVisible(int sourceIndex, boolean visible) {
        if (visibleFlags == null) {
            if (visible) {
                return;
            }
            visibleFlags = new boolean[getSequenceCount()];
            Arrays.fill(visibleFlags, true);
        }
        visibleFlags[sourceIndex] = visible;
    }

    public boolean isVisible(int sourceIndex) {
        if (sourceIndex < 0) {
            return true;
        }
        return visibleFlags == null ? true : visibleFlags[sourceIndex];
    }

    /**
     * Each document gets its own preference node, named by its URN, under the package node.
     */
    public static Preferences getPerDocumentPreferences(URN urn) {
        Preferences preferences = Preferences.userNodeForPackage(SequenceViewerManager.class);
        return preferences.node("perDocumentProperties").node(urn.toString());
    }

    /** Resets focus to the sequence canvas.
     */
    public void requestFocus() {
        canvas.requestFocusInWindow();
    }

    public String toDebugString() {
        return viewerType + (isDedicatedAnnotationsViewer() ? ".Annotations" : "") +
                " #Seqs=" + getSequenceCount() +
                " maxLen=" + maxSequenceLength +
                " circAlign=" + getCircularLength() +
                " hasSequenceListSummary=" + (getSequenceListSummary() != null) +
                " refSeq=" + referenceSequence.getIndex() +
                " " + annotationsDebugString() +
                " graphs=" + nucleotideGraphs.hasGraphs() +
                " " + documentsDebugString();
    }

    public String toDetailedDebugString() {
        String result = " sequenceViewerType=" + viewerType +
                " isAlignment=" + isAlignment() +
                " getNumberOfSequences=" + getSequenceCount() +
                " minimumSequenceNumber=" + getMinimumSequenceNumber() +
                " maximumSequenceLength=" + maxSequenceLength + "/" + getCircularLength() +
                " hasSubViewer=" + (subViewer.getSubViewer() != null) +
                " isSubViewer=" + hasParentManager() +
                " isAnythingChanged=" + editing.hasUnsavedChanges() +
                " hasSequenceListSummary=" + (getSequenceListSummary() != null) +
                " wrapping=" + layout.isWrapping() +
                " isVerticallyCompresingContig=" + layout.isVerticallyCompressingContig() +
                " refSeq=" + referenceSequence.getIndex() +
                " editing=" + editing.isEditingEnabled() +
                " lockLayout=" + controls.generalAnnotationOptions.lockLayout.getValue() +
                " disposed=" + isDisposed() +
                " isPro=" + viewerStatistics.isPro() +
                " isDedicatedAnnotationsTable=" + isDedicatedAnnotationsViewer() +
                " locationPrefix=" + controls.getLocationPrefix() +
                " selection=" + selectionManager.getSelectionState() +
                " isQueryCentricAlignment= " + isQueryCentric() +
                " isGradualZoomEnabled=" + zoom.isGradualZoomEnabled() +
                " isGraduallyZoomingNow=" + zoom.isGraduallyZoomingNow() +
                " graphs=" + nucleotideGraphs.hasGraphs() +
                " #tracks=" + annotations.getAllTracks().size();
        result += " " + annotationsDebugString();
        if (documents != null) {
            result += " " + documentsDebugString();
        }
        return result;
    }

    private String documentsDebugString() {
        String ret = "#docs=" + documents.length;
        for (int i = 0; i < Math.min(documents.length, 10); i++) {
            ret += " doc=" + documents[i].getDocumentClass() + " name=" + documents[i].getName();
        }
        return ret;
    }

    private String annotationsDebugString() {
        return "#visibleAnnos=" + annotations.getVisibleAnnotationCount() +
                " #annos=" + annotations.getSequenceAnnotationCount() +
                "/" + annotations.getTrackAnnotationCount() +
                "/" + annotations.getTrimmedRegionCount() +
                "/" + annotations.getAdjustmentCount();
    }

    public void addCustomColor(Color customColor) {
        customColors.add(customColor);
    }

    public List<Color> getCustomColors() {
        return customColors;
    }

    public void requestFocusIfIdle() {
        if (!sequenceViewer.incomingMessageHandler.isHandlingMessage()) {
            canvas.requestFocusInWindow();
        }
    }

    /**
     * With hasHackedSingleSequence true and one list entry shown, this returns false so the view
     * acts like a single sequence.
     */
    public boolean isSequenceListDocument(boolean hasHackedSingleSequence) {
        if (hasHackedSingleSequence && currentSequenceIndex >= 0) {
            return false;
        }
        return documents.length == 1 && SequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass());
    }

    public boolean isSequenceListMode() {
        return documents.length == 1 && (EditableSequenceListDocument.class.isAssignableFrom(documents[0].getDocumentClass()) || originalSequenceListDocument != null);
    }

    public void setOriginalIndexMap(int[] originalIndexMap) {
        this.originalIndexMap = originalIndexMap;
    }

    public boolean isRefreshDisabled() {
        return controlsCreated;
    }

    /**
     * Swaps in a new list document; the chosen sequence list must be a summary provider. Lists
     * with sequences longer than the on-disk cache limit are copied into memory.
     */
    public void setSequenceListDocument(DefaultSequenceListDocument document, boolean b) {
        List<? extends SequenceDocument> documents1 = isNucleotide() ? document.getNucleotideSequences() : document.getAminoAcidSequences();
        this.sequenceDocuments = (List<SequenceDocument>) documents1;
        this.sequenceListSummary = ((SequenceListSummary.Provider) documents1).getSummary();
        if (this.sequenceListSummary.getSequenceLengthsExcludingGaps().getMax() > SequenceListOnDisk.getMaximumCachedUnalignedSequenceLength()) {
            DebugLog.log("Loading all sequences from sequence list on disk of genome sized sequences");
            this.sequenceDocuments = new ArrayList<SequenceDocument>(this.sequenceDocuments);
        }
        this.sequenceListDocument = document;
        settingsChangedDocs(b);
    }

    /**
     * Viewer state is captured before the reparse so tracks can be restored onto the new
     * sequences.
     */
    public void settingsChangedDocs(boolean reloadSequenceListSummary) {
        sequencesLoaded = false;
        if (reloadSequenceListSummary) {
            refreshSequenceSummary();
        }
        SequenceViewerState sst = new SequenceViewerState(this);

        parseOriginalSequences(false);
        AnnotationTrackList.restoreState(sst, this);
        annotations.reloadTracks();
        annotations.refreshTracks();

        settingsChanged(false, true);

        controls.sequenceListChanged();
        refreshGraphs(false);
    }

    /**
     * On-disk lists carrying annotations are loaded into memory.
     */
    public void refreshSequenceSummary() {
        if (this.sequenceListSummary != null && this.sequenceListSummary.getNumberOfAnnotations() > 0L) {
            loadSequences(false, false, false, false);
        }
    }

    /**
     * With a reference, the current row 0 is read before the list is replaced, so it stays in
     * memory ahead of the on-disk rows; the row order is dropped.
     */
    public void setAlignmentData(SequenceListOnDisk.AlignmentData data) {
        SequenceListOnDisk sequences = data.getSequences();
        if (referenceSequence.hasReference()) {
            this.sequenceDocuments = new ReferenceSequenceList(getSequenceDocument(0), sequences);
        } else {
            this.sequenceDocuments = sequences;
        }

        this.sequenceListSummary = sequences.getSummary();
        this.alignmentData = data;
        this.sequenceOrder = null;
    }

    /**
     * Returns the list document's on-disk list if it is one, then the alignment's on-disk rows,
     * otherwise null.
     */
    public SequenceListOnDisk getSequenceListOnDisk() {
        if (this.sequenceListDocument != null) {
            if (sequenceDocuments instanceof SequenceListOnDisk) {
                return (SequenceListOnDisk) sequenceDocuments;
            }
            return null;
        }
        if (alignmentData != null) {
            return alignmentData.getSequences();
        }
        return null;
    }

    public DefaultSequenceListDocument getSequenceListDocumentField() {
        return sequenceListDocument;
    }

    public SequenceListOnDisk.AlignmentData getAlignmentDataField() {
        return alignmentData;
    }

    public SequenceListOnDisk<SequenceDocument> getSequenceListOnDiskField() {
        return alignmentData != null ? alignmentData.getSequences() : null;
    }

    public DefaultSequenceListDocument getOriginalSequenceListDocument() {
        return originalSequenceListDocument;
    }

    public SequenceListOnDisk.AlignmentData getOriginalAlignmentData() {
        return originalAlignmentData;
    }

    public void saveOriginalState() {
        sequenceDocumentsCopy = sequenceDocuments;
        originalSequenceListSummary = sequenceListSummary;
        sequencesLoadedCopy = sequencesLoaded;
    }

    public void saveOriginalStateWithAlignment() {
        sequenceDocumentsCopy = sequenceDocuments;
        originalSequenceListSummary = sequenceListSummary;
        originalAlignmentData = alignmentData;
        sequencesLoadedCopy = sequencesLoaded;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public EndGapsManager getEndGapsManager() {
        return alignmentData != null ? alignmentData.getEndGapsManager() : null;
    }

    public void logDebugState(String message) {
        if (message == null) {
            message = "";
        }
        if (message.length() > 0) {
            message += ": ";
        }
        DebugLog.log(1, message + "State=" + selectionManager.getSelectionSnapshot());
        List<SequenceAnnotationWrapper> selectedAnnotations = selectionManager.getSelectedAnnotationWrappers();
        DebugLog.log(1, "#seqs=" + getSequenceCount());

        for (int i = 0; i < Math.min(10, getSequenceCount()); i++) {
            DebugLog.log(1, "seq " + i + ":" + names.getEffectiveName(i) + " length=" + residues.getLength(i) + " annos=" + annotations.countAnnotationsWithExtras(i, false, false) + "/" + annotations.countAnnotationsWithExtras(i, true, false) + "/" + annotations.countAnnotationsWithExtras(i, true, false));
        }
        for (SequenceAnnotationWrapper anno : selectedAnnotations) {
            if (!anno.isSelected()) {
                throw new RuntimeException("Annotation isn't selected but should be!");
            }
        }
    }

    /**
     * Returns 0 while editing, so getMaxLength falls back to the full length.
     */
    public int getDisplayMaxLength() {
        return editing.isEditingEnabled() ? 0 : getCircularLength();
    }

    public int getCircularLength() {
        return Math.min(circularLength, maxSequenceLength);
    }

    public boolean isDedicatedAnnotationsViewer() {
        return propertyRetriever.isDedicatedExtensionViewer();
    }

    public JComponent getViewComponent() {
        return isDedicatedAnnotationsViewer() ? panel : canvas;
    }

    /**
     * True for a dedicated viewer whose first extension can print, or once the view has scrolled.
     */
    public boolean hasExtendedPrintable() {
        return (isDedicatedAnnotationsViewer() && ((SequenceViewerExtensions.Entry) extensions.getComponents().get(0)).getExtension().getExtendedPrintable() != null) || scrolled;
    }

    public boolean isReparsing() {
        return parsingOriginals;
    }

    public boolean hasParentManager() {
        return this.panel.getParentManager() != null;
    }
}
