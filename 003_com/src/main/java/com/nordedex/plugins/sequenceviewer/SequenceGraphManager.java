/*
 * Creates a SequenceGraphTrack for each graph that the registered SequenceGraphFactory plugins
 * return, collects the tracks into ordered groups, and files the visible ones into rows keyed by
 * sequence index. Row -2 holds graphs for the whole document or alignment, and rows 0 and up
 * belong to single sequences; the rows array stores row r at slot r + 2. The constructor builds
 * the tracks and rows once. After that, callers pass residues in through setResidues2, rebuild the
 * rows when visibility or preferences change, and reorder them with moveGraphRows. They also
 * cancel, wait for and invalidate the tracks' background calculations.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.ArrayUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SequenceGraphManager
{
    /**
     * Every track in creation order; rebuildRows, setResidues2 and the calculation helpers all
     * work from this list.
     */
    private List<SequenceGraphTrack> graphs = new ArrayList<SequenceGraphTrack>();
    /**
     * Tracks split by the group index passed to addGraph; consecutive additions with the same
     * index share one list.
     */
    private List<List<SequenceGraphTrack>> graphGroups = new ArrayList<List<SequenceGraphTrack>>();
    /**
     * Slot r + 2 holds the visible tracks of row r. The whole array is null when graphs are
     * hidden, and a slot is null for a row with no tracks.
     */
    private List<SequenceGraphTrack>[] rows;
    private SequenceViewerPreferences settings;
    private SequenceGraph.SequencePropertyRetriever sequencePropertyRetriever;

    public List<List<SequenceGraphTrack>> getGraphGroups() {
        return graphGroups;
    }

    public List<SequenceGraphTrack> getDocumentGraphs()
    {
        // Row -2 holds the graphs that span the whole document or alignment.
        return getRowGraphs(-2);
    }

    public boolean hasGraphsInRow(int row)
    {
        List<SequenceGraphTrack> graphs = getRow(row);
        return graphs != null && !graphs.isEmpty();
    }

    public List<SequenceGraphTrack> getRowGraphs(int row)
    {
        List<SequenceGraphTrack> graphs = getRow(row);
        if(graphs == null)
            return Collections.emptyList();
        else
            return graphs;
    }

    /**
     * Null graphs and row -1 are ignored, so graphs a factory creates for row -1 never become
     * tracks. The third track argument is true for residue-based graphs.
     */
    private void addGraph(int row, boolean documentBasedGraph, SequenceGraph graph, int groupIndex)
    {
        if(graph == null)
            return;
        if(row == -1)
            return;

        SequenceGraphTrack track = new SequenceGraphTrack(alignmentMode, row, !documentBasedGraph, graph, settings.getPreferences(), sequencePropertyRetriever);
        // lastGroupIndex starts at -1, so the first track always opens a new group.
        if (groupIndex != lastGroupIndex) {
            lastGroupIndex = groupIndex;
            List<SequenceGraphTrack> group = new ArrayList<SequenceGraphTrack>();
            group.add(track);
            graphGroups.add(group);
        } else {
            graphGroups.get(graphGroups.size()-1).add(track);
        }
        graphs.add(track);
    }

    /**
     * Set by addGraphs before any addGraph call, which passes it to every new track.
     */
    private boolean alignmentMode;

    private int lastGroupIndex = -1;
    private void addGraphs(AnnotatedPluginDocument[] annotatedDocs, PluginDocument document, boolean protein, NucleotideGraph[] graphs, boolean alignmentMode, boolean addDocumentGraphs)
    {
        this.alignmentMode = alignmentMode;

        int groupIndex = 0;
        SequenceDocument.Alphabet alphabet = protein ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;

        boolean firstSequence = true;
        // In alignment mode a combined document is handled as its alignment, and setting
        // firstSequence to false suppresses the extra document-based graph below.
        if(alignmentMode && document instanceof CombinedAlignmentAndSequenceDocument)
        {
            CombinedAlignmentAndSequenceDocument combinedDoc =
                    (CombinedAlignmentAndSequenceDocument)document;
            document = combinedDoc.getAlignmentDocument();
            firstSequence = false;
        }

        for (SequenceGraphFactory factory : PluginUtilities.getSequenceGraphFactories()) {
            try {
                // Probe call whose result is discarded: a factory without this method throws
                // AbstractMethodError and is skipped entirely.
                factory.createResidueBasedGraph(alphabet, true, true, true);
            } catch (AbstractMethodError e) {
                // skip factories that don't implement this method
                continue;
            }

            if(alignmentMode)
            {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;


                boolean allResidues = true;
                final int seqCount = alignment.getNumberOfSequences();
                // The graphs array must have one entry per aligned sequence; an empty alignment is
                // exempt from the check.
                if(seqCount > 0 && seqCount != graphs.length)
                {
                    throw new IllegalStateException("alignment.getNumberOfSequences()=" +
                            seqCount + ". chromatogramArray.length=" + graphs.length + " document class=" +
                            alignment.getClass().getName());
                }

                // Above 1000 sequences only the alignment-wide graphs are made, with no
                // per-sequence ones.
                boolean normalMode = seqCount <= 1000;

                // allResidues stays true only when every sequence has a non-null NucleotideGraph.
                for(int seqIndex = 0; seqIndex < seqCount; seqIndex++)
                {
                    if(!(graphs[seqIndex] != null))
                        allResidues = false;
                }

                // Each alignment-wide graph gets its own group, while the per-sequence graphs
                // below share one group index.
                if(addDocumentGraphs)
                {
                    addGraph(-2, true, factory.createDocumentBasedGraphForAlignment(annotatedDocs[0]), groupIndex++);
                }
                if(normalMode && firstSequence && addDocumentGraphs)
                {
                    addGraph(-2, true, factory.createDocumentBasedGraph(annotatedDocs[0]), groupIndex++);
                }
                addGraph(-2, false, factory.createResidueBasedGraph(alphabet, true, allResidues, alignment.isContig()), groupIndex++);
                if(normalMode)
                {
                    addGraph(-1, false, factory.createResidueBasedGraph(alphabet, false, false, false), groupIndex);
                    // With a single repetition the row is just seqIndex.
                    int repetitions = 1;
                    for(int repetition = 0; repetition < repetitions; repetition++)
                    {
                        for(int seqIndex = 0; seqIndex < seqCount; seqIndex++)
                        {
                            boolean allInSequenceResidues = graphs[seqIndex] != null;
                            addGraph(repetition * seqCount + seqIndex, false, factory.createResidueBasedGraph(alphabet, false, allInSequenceResidues, false), groupIndex);
                        }
                    }
                }
                groupIndex++;
            }
            else
            {
                // Outside alignment mode a factory adds nothing when more than 1000 documents are
                // shown.
                if(annotatedDocs.length > 1000)
                {
                    continue;
                }

                long start = Logs.start();

                if(addDocumentGraphs)
                {
                    // The document graphs of all sequence documents share one group; combined
                    // alignment/sequence documents get only the ForSequence variant.
                    for(int index = 0; index < annotatedDocs.length; index++)
                    {
                        if(SequenceDocument.class.isAssignableFrom(annotatedDocs[index].getDocumentClass()))
                        {
                            if(!CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(annotatedDocs[index].getDocumentClass()))
                            {
                                addGraph(index, true, factory.createDocumentBasedGraph(annotatedDocs[index]), groupIndex);
                            }
                            addGraph(index, true, factory.createDocumentBasedGraphForSequence(annotatedDocs[index]), groupIndex);
                        }
                    }
                }

                // Advancing here puts the residue graphs in a different group from the document
                // graphs, even when they share a row.
                groupIndex++;
                for(int index = 0; index < annotatedDocs.length; index++)
                {
                    addGraph(index, false, factory.createResidueBasedGraph(alphabet, false, graphs[index] != null, false), groupIndex);
                }
                groupIndex++;

                Logs.duration(start, 100, "to create " + annotatedDocs.length + " graphs for " + factory.getClass().getName());
            }
        }
    }

    public SequenceGraphManager(AnnotatedPluginDocument[] annotatedDocs, PluginDocument document, boolean protein,
                                SequenceViewerPreferences preferences, NucleotideGraph[] graphs,
                                boolean alignmentMode, boolean addDocumentGraphs, SequenceGraph.SequencePropertyRetriever sequencePropertyRetriever)
    {
        this.settings = preferences;
        this.sequencePropertyRetriever = sequencePropertyRetriever;
        
        long start = Logs.start();
        // Testing-only delay before the graphs are built.
        if (PrivateApiUtilities.testingDelayedShowingFolderViews) {
            ThreadUtilities.sleep(1000);
        }
        // Rows are built only after all tracks exist.
        addGraphs(annotatedDocs, document,  protein, graphs, alignmentMode, addDocumentGraphs);
        Logs.duration(start, 1000, "addSeqGraphs");
        rebuildRows();

    }

    public void setResidues2(CharSequence residues, List<CharSequence> overlappedResidues, int startOffset, int visibleCount, boolean isContig, List<NucleotideGraph> overlappedGraphs, boolean cdsTranslates)
    {
        long start = Logs.start();
        // Each track call taking over 100 ms is logged, and so is the total.
        for (SequenceGraphTrack graph : graphs) {
            long start2 = Logs.start();
            graph.setSequences(residues, overlappedResidues, startOffset, visibleCount, isContig, overlappedGraphs, cdsTranslates);
            Logs.duration(start2, 100, "Calling " + graph.getName() + ".setResidues()");
        }
        Logs.duration(start, 100, "Calling SequenceGraphs.setResidues() on " + graphs.size() + " graphs");
    }

    public void rebuildRows()
    {
        // Cleared first, so hidden graphs leave rows null and every getRow call returns null.
        rows = null;
        if(!settings.showGraphs)
        {
            return;
        }
        int maxSequenceIndex = 0;
        for (SequenceGraphTrack graph : graphs) {
            // Pro-only graphs count only in a sandboxed session; invisible tracks stay out of rows
            // but remain in graphs.
            if (graph.isVisible() && (!graph.isProOnly() || settings.isSandboxed())) {
                maxSequenceIndex = Math.max(maxSequenceIndex, graph.getSequenceIndex());
            }
        }
        // Two slots for rows -2 and -1 plus rows 0..max: a maximum of 4 gives 7 slots, with row 4
        // at slot 6.
        this.rows = createRowArray(maxSequenceIndex + 3);

        for (SequenceGraphTrack graph : graphs) {
            if (graph.isVisible() && (!graph.isProOnly() || settings.isSandboxed())) {
                int row = graph.getSequenceIndex();
                List<SequenceGraphTrack> rowGraphs = getRow(row);
                if (rowGraphs == null) {
                    rowGraphs = new ArrayList<SequenceGraphTrack>();
                    rows[row + 2] = rowGraphs;
                }
                rowGraphs.add(graph);
            }
        }
    }

    public void resetGraphs()
    {
        for (SequenceGraphTrack graph : graphs) {
            graph.cancelCalculation();
        }
    }


    public void waitForCalculations()
    {
        awaitGraphs(graphs);
    }

    private void awaitGraphs(List<SequenceGraphTrack> graphs)
    {
        // Polls every 20 ms until no listed track reports a running calculation.
        final long startTime = System.currentTimeMillis();

        long lastStaringTime = 0;
        boolean running;
        do
        {
            running = false;
            // After the first second, a waiting message is logged for each running track, at most
            // once every 5 seconds.
            boolean showStaringMessage = false;
            //start showing the message after it's taking too long
            if(System.currentTimeMillis() - startTime > 1000 && System.currentTimeMillis() - lastStaringTime > 5000)
            {
                showStaringMessage = true;
                lastStaringTime = System.currentTimeMillis();
            }

            for (SequenceGraphTrack graph : graphs) {
                if (graph.isCalculating()) {
                    if(showStaringMessage)
                    {
                        Logs.temp("Waiting for graph " + graph.getName() + " to finish or abort background calculations");
                    }
                    // Outside a distribution build, waiting more than five minutes throws instead
                    // of hanging.
                    if(!Program.isRunningFromADistribution())
                    {
                        if(System.currentTimeMillis() - startTime > 1000 * 60 * 5)
                        {
                            throw new RuntimeException("Took too long to calculate graph " + graph.getName());
                        }
                    }
                    running = true;
                }
            }
            if(running)
            {
                ThreadUtilities.sleep(20);
            }
        } while(running);
    }

    /**
     * Java cannot create a generic array directly, so a raw List array is cast.
     */
    private static List<SequenceGraphTrack>[] createRowArray(int size)
    {
        return (List<SequenceGraphTrack>[])new List[size];
    }

    /**
     * Reorders sequence rows 0..rows-1 (the parameter shadows the field) by applying
     * ArrayUtilities.move to an identity permutation, so that indexes[i] names the old row now at
     * position i. Rows -2 and -1 keep slots 0 and 1, and each track whose sequence index is in
     * range is renumbered through reverseIndex, which maps an old row to its new position.
     */
    public void moveGraphRows(int start, int end, int rowCount, int rows)
    {
        if(this.rows == null)
        {
            return;
        }

        int[] indexes = new int[rows];
        int[] reverseIndex = new int[rows];
        for(int index = 0; index < indexes.length; index++)
        {
            indexes[index] = index;
        }
        ArrayUtilities.move(indexes, start, end, rowCount);
        // Filled while the old array is still installed, because getRow reads the old rows.
        List<SequenceGraphTrack>[] newArray = createRowArray(rows + 2);
        for(int i = 0; i < indexes.length; i++)
        {
            reverseIndex[indexes[i]] = i;
            newArray[i + 2] = getRow(indexes[i]);
        }
        newArray[0] = this.rows[0];
        newArray[1] = this.rows[1];
        this.rows = newArray;
        for (SequenceGraphTrack graph : graphs) {
            int rowIndex = graph.getSequenceIndex();
            if(rowIndex >= 0 && rowIndex < indexes.length)
            {
                graph.setSequenceIndex(reverseIndex[rowIndex]);
            }
        }
    }

    public SequenceGraphTrack getGraphAt(int row, int index)
    {
        // The row must have tracks, since getRow returns null otherwise.
        return getRow(row).get(index);
    }

    public List<SequenceGraphTrack> getRow(int row)
    {
        if(rows == null)
        {
            return null;
        }
        // Rows beyond the array give null; the row must be at least -2.
        if(row + 2 < rows.length)
        {
            return rows[row + 2];
        }
        return null;
    }

    /**
     * Sums the padded heights of the row's ABOVE_RESIDUES graphs; the result is 0 when the row has
     * none or graphs are hidden.
     */
    public int getAboveResiduesHeight(int sequenceIndex)
    {
        int graphsAboveHeight = 0;
        List<SequenceGraphTrack> graphs = getRow(sequenceIndex);
        if(graphs == null)
        {
            return graphsAboveHeight;
        }
        for (SequenceGraphTrack graph : graphs) {
            if(graph.getGraph().getDefaultLocation() == SequenceGraph.Location.ABOVE_RESIDUES)
            {
                graphsAboveHeight += graph.getPaddedHeight();
            }
        }
        return graphsAboveHeight;
    }

    public void layoutAll() {
        layoutGraphs(graphs);
    }

    public void layoutGraphs(List<SequenceGraphTrack> graphsToCalculate)
    {
        // Cancels every listed track and waits until all have stopped before invalidating, so
        // invalidation never overlaps a running calculation.
        for (SequenceGraphTrack trc : graphsToCalculate) {

            trc.cancelCalculation();
        }
        awaitGraphs(graphsToCalculate);

        for (SequenceGraphTrack graph : graphsToCalculate) {
            graph.invalidate();
        }
    }

    public void setColorSchemes(Map<Character, Color> foreground, Map<Character, Color> background)
    {
        // Lookup tables indexed by character code 0..127; characters missing from a map leave null
        // entries. The same two arrays are handed to every graph.
        Color[] foregroundArray = new Color[128];
        Color[] backgroundArray = new Color[128];
        for(char index = 0; index < foregroundArray.length; index++)
        {
            foregroundArray[index] = foreground.get(index);
            backgroundArray[index] = background.get(index);
        }
        for (SequenceGraphTrack graph : graphs) {
            graph.getGraph().setCurrentColorScheme(foregroundArray, backgroundArray);
        }
    }
}
