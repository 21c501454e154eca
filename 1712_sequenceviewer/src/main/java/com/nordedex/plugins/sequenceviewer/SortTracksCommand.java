/*
 * Creates and manages the graph tracks shown with a sequence list or alignment. The constructor
 * asks each installed SequenceGraphFactory for document-wide and per-sequence graphs and wraps
 * them as AnnotationGraph objects, held both in one flat list and in consecutive groups.
 * groupVisibleGraphs then indexes the currently shown graphs by sequence, and the lookup, height
 * and mouse methods read that index. Reordering sequences permutes the index and renumbers the
 * graphs. The update and wait methods cancel, poll and reset the graphs' background calculations.
 * List lookups use sequenceIndex + 2, with -2 meaning the whole document.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.DebugEnvironment;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.common.privateapi.DatabaseServiceProvider;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ArrayUtilities;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public final class SortTracksCommand {


    /**
     * Every graph created, in creation order, whether shown or not; residue data, colours and
     * background work go to all of them.
     */
    private List<AnnotationGraph> graphs = new ArrayList<AnnotationGraph>();
    /**
     * Runs of consecutively added graphs that share a group number, in the order they were added.
     */
    private List<List<AnnotationGraph>> graphGroups = new ArrayList<List<AnnotationGraph>>();

    /**
     * Shown graphs by sequence, at slot sequenceIndex + 2: slot 0 holds the document graphs (index
     * -2), slot 1 index -1, and slot 2 sequence 0. It is null until groupVisibleGraphs runs, or
     * when graphs are turned off, which makes every lookup empty.
     */
    private List<AnnotationGraph>[] graphsBySequence;

    public int getMaxSequencesToDisplay() {
        return maxSequencesToDisplay;
    }

    public List<List<AnnotationGraph>> getGraphGroups() {
        return graphGroups;
    }

    /**
     * Document-wide graphs are stored under sequence index -2.
     */
    public List<AnnotationGraph> getDocumentGraphs() {
        return getGraphsForSequence(-2);
    }

    public boolean hasGraphs(int sequenceIndex) {
        List<AnnotationGraph> graphList = getGraphList(sequenceIndex);
        return graphList != null && !graphList.isEmpty();
    }

    /**
     * True when at least one shown graph for the sequence has a non-empty legend name.
     */
    public boolean hasResidues(int sequenceIndex) {
        List<AnnotationGraph> graphList = getGraphList(sequenceIndex);
        if (graphList == null || graphList.isEmpty())
            return false;
        
        for (AnnotationGraph g : graphList)
            if (g.getLegendName() != null && g.getLegendName().length() > 0)
                return true;

        return false;
    }

    /**
     * Returns an empty list, not null, when the sequence has no shown graphs.
     */
    public List<AnnotationGraph> getGraphsForSequence(int sequenceIndex) {
        List<AnnotationGraph> list = getGraphList(sequenceIndex);
        if(list == null) {
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * group is compared with the previous graph's group: a different number starts a new entry in
     * graphGroups, while the same number extends the last entry. A null graph adds nothing, so its
     * group number may be skipped.
     */
    private void addGraph(int sequenceIndex, boolean isForDocument, SequenceGraph sequenceGraph, int group) {
        if(sequenceGraph == null) {
            return;
        }

        // sequence index -1 is never given a graph; -2 holds the graphs for the whole document
        if (sequenceIndex == -1)
            return;

        AnnotationGraph graph = new AnnotationGraph(isAlignment, sequenceIndex, !isForDocument, sequenceGraph, propertyRetriever);
        if(group != currentGroupKey) {
            currentGroupKey = group;

            List<AnnotationGraph> l = new ArrayList<AnnotationGraph>();
            l.add(graph);
            graphGroups.add(l);
        }
        else {
            graphGroups.get(graphGroups.size()-1).add(graph);
        }
        graphs.add(graph);
    }

    /**
     * Group of the last added graph; -1 before any graph, a value no caller passes since groups
     * start at 0.
     */
    private int currentGroupKey = -1;  // -1 means there are no graphs


    /**
     * Graphs are added per factory in a fixed order, so their groups land in graphGroups in that
     * order; nothing is created for a dedicated annotations viewer.
     */
    private void createGraphs(int numSequences, AnnotatedPluginDocument[]documents, PluginDocument document, boolean isProtein, List<NucleotideGraph> nucleotideGraphs, boolean isAlignment, boolean createDocumentGraphs, SequenceListSummary summary) {
        this.isAlignment = isAlignment;
        if (model.isDedicatedAnnotationsViewer())
            return;

        int currentGroup = 0;
        SequenceDocument.Alphabet alphabet = isProtein ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
        boolean isCombinedDoc = false;
        // For a combined document, the alignment part is used from here on.
        if (isAlignment && document instanceof CombinedAlignmentAndSequenceDocument) {
            document = ((CombinedAlignmentAndSequenceDocument) document).getAlignmentDocument();
            isCombinedDoc = true; //if is combined, then the main sequence graph is for the alignment and shouldn't also have a sequence graph
        }


        // Decides whether the overall residue graph is told that every sequence has error
        // probabilities. Without a summary, each non-reference sequence needs a nucleotide graph,
        // and an empty alignment counts as true.
        boolean allSequencesHaveErrorProbabilities = false;
        if (isAlignment) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
            if (summary == null) {
                allSequencesHaveErrorProbabilities = true;
                int count = alignment.getNumberOfSequences();
                for (int i = 0; i < count; i++) {
                    if (alignment.getContigReferenceSequenceIndex() == i) {
                        continue;
                    }
                    if (nucleotideGraphs.get(i) == null)  {
                        allSequencesHaveErrorProbabilities = false;
                        break;
                    }
                }
            }
            else {
                // With a summary, its counts decide: 10 sequences of which 9 have quality give
                // false.
                allSequencesHaveErrorProbabilities = summary.getNumberOfSequencesWithQuality() == summary.getNumberOfSequences();
            }
        }


        List<SequenceGraphFactory> graphFactories = PluginUtilities.getSequenceGraphFactories();
        for (SequenceGraphFactory graphFactory : graphFactories) {
            // Probe call: a factory built against an older interface lacking this method throws
            // AbstractMethodError here and is skipped entirely.
            try {
                graphFactory.createResidueBasedGraph(alphabet, true, true, true);
            } catch (AbstractMethodError ame) {
                //older api. Don't display these new ones.
                continue;
            }
            if (isAlignment) {

                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
                int count = alignment.getNumberOfSequences();
                // nucleotideGraphs is indexed by sequence below, so its size must equal the
                // sequence count unless the alignment is empty.
                if (count > 0 && count != nucleotideGraphs.size()) {
                    throw new IllegalStateException("alignment.getNumberOfSequences()=" + count + ". " + "nucleotideGraphs.size=" + nucleotideGraphs.size() + " document class=" + alignment.getClass().getName());
                }
                // Per-sequence graphs are only made up to the preference limit, 1000 by default;
                // above it, only -2 graphs exist.
                boolean displaySequenceGraphs = count <= maxSequencesToDisplay;
                // Each document-wide graph below takes its own group number.
                if(createDocumentGraphs) {
                    addGraph(-2, true, graphFactory.createDocumentBasedGraphForAlignment(documents[0]), currentGroup++);
                }
                if(displaySequenceGraphs && !isCombinedDoc && createDocumentGraphs) {
                        addGraph(-2, true, graphFactory.createDocumentBasedGraph(documents[0]), currentGroup++);
                }

                // Residue graph over the whole alignment, added even when the limit turns off
                // per-sequence graphs.
                addGraph(-2, false, graphFactory.createResidueBasedGraph(alphabet, true, allSequencesHaveErrorProbabilities, alignment.isContig()), currentGroup++);

                if(displaySequenceGraphs) {
                    // addGraph drops index -1, so the graph made here is discarded; the
                    // per-sequence graphs that follow all share currentGroup.
                    addGraph(-1, false, graphFactory.createResidueBasedGraph(alphabet, false, false, false), currentGroup);
                    for (int i = 0; i < count; i++) {
                        // hasPeaks is true only when the sequence's nucleotide graph has
                        // chromatogram positions for its residues.
                        boolean hasPeaks = nucleotideGraphs.get(i) != null && nucleotideGraphs.get(i).hasChromatogramPositionsForResidues();
                        addGraph(i, false, graphFactory.createResidueBasedGraph(alphabet, false, hasPeaks, false), currentGroup);
                    }
                }
                currentGroup++;

            } else if (numSequences <= maxSequencesToDisplay) {
                long t = DebugLog.startTiming();
                // Document graphs are made only when there is one document per sequence, so
                // document i belongs to sequence i; they all share one group.
                if(createDocumentGraphs && documents.length == numSequences) {
                    for (int i = 0; i < documents.length; i++) {
                        if (SequenceDocument.class.isAssignableFrom(documents[i].getDocumentClass())) {
                            // Combined alignment-and-sequence documents skip the plain document
                            // graph but still get the sequence one.
                            if(!CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(documents[i].getDocumentClass())) {
                                addGraph(i, true, graphFactory.createDocumentBasedGraph(documents[i]), currentGroup);
                            }
                            addGraph(i, true, graphFactory.createDocumentBasedGraphForSequence(documents[i]), currentGroup);
                        }
                    }
                }
                // Starts a new group so the residue graphs below stay separate from the document
                // graphs.
                currentGroup++;
                for (int i = 0; i < numSequences; i++) {
                    boolean hasPeaks = nucleotideGraphs.get(i) != null && nucleotideGraphs.get(i).hasChromatogramPositionsForResidues();
                    addGraph(i, false, graphFactory.createResidueBasedGraph(alphabet, false, hasPeaks, false), currentGroup);
                }
                currentGroup++;
                DebugLog.logIfSlow(t, 100, "to create " + numSequences + " graphs for " + graphFactory.getClass().getName());
            }
        }
    }

    private final SequenceViewerManager model;
    private SequenceViewerPreferences viewOptions;
    private SequenceGraph.SequencePropertyRetriever propertyRetriever;
    private boolean isAlignment;
    private final int maxSequencesToDisplay;

    public SortTracksCommand(SequenceViewerManager model, int numberOfSequences, AnnotatedPluginDocument[]documents, PluginDocument document, boolean isProtein, SequenceViewerPreferences viewOptions, List<NucleotideGraph> nucleotideGraphs, boolean isAlignment, boolean createDocumentGraphs,  SequenceGraph.SequencePropertyRetriever propertyRetriever, SequenceListSummary summary) {
        // Read once per instance; the limit is fixed for this object's lifetime.
        this.maxSequencesToDisplay = UserEditablePreferences.getIntSettingIfNotPresent(
                        "SequenceViewer.maxSequencesToDisplaySequenceGraphsOn",
                        1000);

        this.model = model;
        this.viewOptions = viewOptions;
        this.propertyRetriever = propertyRetriever;

        long t = DebugLog.startTiming();

        // Debug switch that mimics slow loading by sleeping one second.
        if(DatabaseServiceProvider.simulateSlowLoading) {
            ThreadUtilities.sleep(1000);
        }

        createGraphs(numberOfSequences, documents, document, isProtein, nucleotideGraphs, isAlignment, createDocumentGraphs, summary);

        DebugLog.logIfSlow(t, 1000, "addSeqGraphs");
    }

    /**
     * Pushes residue data to every graph, shown or not, and logs any single graph slower than 100
     * ms.
     */
    public void setResidues2(CharSequence ungappedMainSequence, List<CharSequence> cachedUngappedReferenceSequences, int firstBase, int lastBase, boolean isProtein, List<NucleotideGraph> nucleotideGraphs, boolean updateSequenceGraphs) {
        long t = DebugLog.startTiming();
        for (AnnotationGraph g : graphs) {
            long start = DebugLog.startTiming();
            g.setResidueData(ungappedMainSequence, cachedUngappedReferenceSequences, firstBase, lastBase, isProtein, nucleotideGraphs, updateSequenceGraphs);
            DebugLog.logIfSlow(start, 100, "Calling " + g.getGraphName() + ".setResidues()");
        }
        DebugLog.logIfSlow(t, 100, "Calling SequenceGraphs.setResidues() on " + graphs.size() + " graphs");

    }

    /**
     * For just the visible graphs, groups the graphs by sequence.<br>
     * This needs to be called any time the visible graphs change
     */
    public void groupVisibleGraphs(final SequenceViewerManager model) {
        graphsBySequence = null;
        // With the graph setting off, the index stays null and no graph is found as shown.
        if((Boolean) model.optionsPanelController.graphSettings.value.getValue()) {
            // The first pass finds the highest sequence index among shown graphs so the array can
            // be sized; starting at 0 means the array has at least 3 slots.
            int maxSequenceIndex = 0;
            for (AnnotationGraph graph : graphs) {
                // A graph counts as shown when it is highlighted and either not pro-only or the
                // view options are restricted; both passes must use the same test.
                if(graph.isHighlighted() && (!graph.isProOnly() || viewOptions.isRestricted())) {
                    maxSequenceIndex = Math.max(maxSequenceIndex, graph.getSequenceIndex());
                }
            }

            // The size adds 2 for the offset and 1 because the index is inclusive: a highest index
            // of 4 gives 7 slots, with sequence 4 at slot 6.
            graphsBySequence = createGraphGroupArray(maxSequenceIndex + 3);

            for (AnnotationGraph graph : graphs) {
                if(graph.isHighlighted() && (!graph.isProOnly() || viewOptions.isRestricted())) {
                    int sequenceIndex = graph.getSequenceIndex();

                    List<AnnotationGraph> seqGraphs = getGraphList(sequenceIndex);
                    if(seqGraphs == null) {
                        seqGraphs = new ArrayList<AnnotationGraph>();
                        // Lists are created on demand, so slots for sequences without shown graphs
                        // stay null.
                        graphsBySequence[sequenceIndex + 2] = seqGraphs;
                    }
                    seqGraphs.add(graph);
                }
            }
        }
    }

    public void refreshGraphs() {
        // Only cancels background work; no recalculation is started here.
        for (AnnotationGraph graph : graphs) {
            graph.cancelBackground();
        }

    }

    public void waitForBackgroundCalculations() {
        waitForGraphs(graphs);
    }
    /**
     * Polls every 20 ms until no graph reports running. After the first 50 ms, it logs waiting
     * graphs at most every 5 s, and outside a debugger it gives up with a RuntimeException after 5
     * minutes.
     */
    private void waitForGraphs(List<AnnotationGraph> graphs2) {
        long t = SystemUtilities.milliTime();
        long logT = 0;
        boolean anyRemain = false;
        do {
            anyRemain = false;
            boolean doLog = false;
            if (SystemUtilities.milliTime() - t > 50 && SystemUtilities.milliTime() - logT > 5000) {
                logT = SystemUtilities.milliTime();
                doLog = true;
            }
            for (AnnotationGraph graph : graphs2) {
                if (graph.isRunning()) {
                    if (doLog) {
                        String msg = "Waiting for graph " + graph.getGraphName() + " to finish or abort background calculations";
                        DebugLog.log(msg);
                    }

                    if (!DebugEnvironment.isDebugging() && SystemUtilities.milliTime() - t > 5 * 60000) {
                        throw new RuntimeException("Took too long to calculate graph " + graph.getGraphName());
                    }
                    anyRemain = true;
                }
            }

            if (anyRemain) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ee) {
                    //forget about it
                }
            }
        } while (anyRemain);
    }

    /**
     * Java cannot create arrays of a generic type, so a raw List array is created and cast.
     */
    @SuppressWarnings("unchecked")
    private static List<AnnotationGraph>[] createGraphGroupArray(int size) {
        return (List<AnnotationGraph>[])new List[size];
    }


    /**
     * Moves the given range of sequences by the displacement and reorders the shown-graph index to
     * match; does nothing if graphs were never grouped.
     */
    public void reorderSequences(int movedStartColumn, int movedEndColumn, int movedDisplacement, int oldSequenceNo) {
        if(graphsBySequence == null) {
            return;
        }

        int[] permutation = createPermutation(movedStartColumn, movedEndColumn, movedDisplacement, oldSequenceNo);
        // permutation[newPosition] is the old index, so the inverse gives each old index its new
        // position; [1,2,0] inverts to [2,0,1].
        int[] inversePermutation = new int[oldSequenceNo];

        // calculate inverse permutation
        for(int i = 0; i < permutation.length; i++) {
            inversePermutation[permutation[i]] = i;
        }

        applyPermutation(permutation, inversePermutation, oldSequenceNo);
    }

    /**
     * Identity order over oldSequenceNo entries with the given block moved by
     * ArrayUtilities.moveRange; entry i is the old index that ends up at position i.
     */
    public static int[] createPermutation(int movedStartColumn, int movedEndColumn, int movedDisplacement, int oldSequenceNo) {
        int[] permutation = new int[oldSequenceNo];
        for(int i = 0; i < permutation.length; i++) {
            permutation[i] = i;
        }
        ArrayUtilities.moveRange(permutation, movedStartColumn, movedEndColumn, movedDisplacement);
        return permutation;
    }

    /**
     * Slot i + 2 receives the list of the sequence that now sits at position i, and slots 0 and 1
     * for indices -2 and -1 are carried over. inversePermutation is filled again here, so its
     * incoming contents are overwritten.
     */
    public void applyPermutation(int[] permutation, int[] inversePermutation, int newSequenceNo) {
        if(graphsBySequence == null) {
            return;
        }

        List<AnnotationGraph>[] permutedGraphGroups = createGraphGroupArray(newSequenceNo + 2);

        for(int i = 0; i < permutation.length; i++) {
            int originalIndex = permutation[i];
            inversePermutation[originalIndex] = i;

            permutedGraphGroups[i + 2] = getGraphList(originalIndex);
        }
        permutedGraphGroups[0] = graphsBySequence[0];
        permutedGraphGroups[1] = graphsBySequence[1];

        graphsBySequence = permutedGraphGroups;

        // Every graph with a sequence index in range is renumbered, shown or not, so later
        // regrouping follows the new order; -2 graphs keep their index.
        for (AnnotationGraph graph : graphs) {
            int sequenceIndex = graph.getSequenceIndex();
            if(sequenceIndex >= 0 && sequenceIndex < newSequenceNo) {
                graph.setSequenceIndex(inversePermutation[sequenceIndex]);
            }
        }
    }

    public AnnotationGraph getGraph(int sequenceIndex, int graphNumber) {
        // A negative graph number means no graph row and returns null, so the mouse handlers
        // ignore the event.
        if(graphNumber < 0) {
            return null;
        }

        List<AnnotationGraph> list = getGraphList(sequenceIndex);
        if (list == null) {
            // Asking for a graph row of a sequence with no shown graphs is a caller error.
            throw new IllegalArgumentException("No graphs for sequence " + sequenceIndex + " graphNumber=" + graphNumber + model.toDetailedDebugString());
        }

        return list.get(graphNumber);
    }

    public List<AnnotationGraph> getGraphList(int sequenceIndex) {
        if(graphsBySequence == null) {
            return null;
        }

        // Indices past the highest one seen in groupVisibleGraphs have no slot.
        if((sequenceIndex + 2) >= graphsBySequence.length) {
            return null;
        }

        return graphsBySequence[sequenceIndex + 2];
    }

    public int getHeightAboveResidues(int sequenceIndex) {
        return getHeightAtLocation(sequenceIndex, SequenceGraph.Location.ABOVE_RESIDUES);
    }

    /**
     * Sums the row heights of the sequence's shown graphs whose default location matches; 0 if
     * none.
     */
    public int getHeightAtLocation(int sequenceIndex, SequenceGraph.Location location) {
        int result = 0;

        List<AnnotationGraph> graphList = getGraphList(sequenceIndex);
        if(graphList == null) {
            return result;
        }

        for (AnnotationGraph graph : graphList) {
            if(graph.getGraph().getDefaultLocation() == location) {
                result += graph.getRowHeight();
            }
        }
        return result;
    }

    public void updateAllGraphs() {
        updateGraphs(graphs);
    }

    /**
     * Graphs are cancelled, then waited on until none runs, and only then reset, so no background
     * run is still active at reset.
     */
    public void updateGraphs(List<AnnotationGraph> graphs2) {
        for (AnnotationGraph graph : graphs2) {
            graph.cancelBackground();

        }

        waitForGraphs(graphs2);

        for (AnnotationGraph graph : graphs2) {
            graph.resetFinished();
        }
    }






    public void setColorSchemes(Map<Character, Color> foreground, Map<Character, Color> background) {
        // Lookup tables for the 128 ASCII characters; characters missing from a map stay null, and
        // the same two arrays are handed to every graph.
        Color[] foregroundArray = new Color[128];
        Color[] backgroundArray = new Color[128];

        for(char ch = 0; ch < foregroundArray.length; ch++) {
            foregroundArray[ch] = foreground.get(ch);
            backgroundArray[ch] = background.get(ch);
        }

        for(AnnotationGraph graph : graphs) {
            graph.getGraph().setCurrentColorScheme(foregroundArray, backgroundArray);
        }
    }

    /**
     * Starts background calculation on every graph with a listener that does nothing, then blocks
     * until all of them finish.
     */
    public void addChangeListeners() {
        for(AnnotationGraph graph : graphs) {
            graph.calculateInBackground(
                    new SimpleListener() {
                        public void objectChanged() {
                        }
                    }
            );
        }
        waitForBackgroundCalculations();
    }


    /**
     * Forwards the translated release to the graph under the pointer, and consumes the original
     * event when the graph consumed the translated one.
     */
    public void handleMouseReleased(MouseEventTranslator event) {
        AnnotationGraph graph = getGraph(event.location.sequenceIndex, event.location.graphNumber);
        if(graph == null) {
            return;
        }
        MouseEvent graphEvent = event.toEvent();
        graph.getGraph().mouseReleased(graphEvent);

        if(graphEvent.isConsumed()) {
            event.originalEvent.consume();
        }
    }

    /**
     * Same forwarding as handleMouseReleased, for clicks.
     */
    public void handleMouseClicked(MouseEventTranslator event) {
        AnnotationGraph graph = getGraph(event.location.sequenceIndex, event.location.graphNumber);
        if(graph == null) {
            return;
        }
        MouseEvent graphEvent = event.toEvent();
        graph.getGraph().mouseClicked(graphEvent);

        if(graphEvent.isConsumed()) {
            event.originalEvent.consume();
        }
    }

    /**
     * Same forwarding as handleMouseReleased, for presses.
     */
    public void handleMousePressed(MouseEventTranslator event) {
        AnnotationGraph graph = getGraph(event.location.sequenceIndex, event.location.graphNumber);
        if(graph == null) {
            return;
        }
        MouseEvent graphEvent = event.toEvent();
        graph.getGraph().mousePressed(graphEvent);
        if(graphEvent.isConsumed()) {
            event.originalEvent.consume();
        }
    }
}
