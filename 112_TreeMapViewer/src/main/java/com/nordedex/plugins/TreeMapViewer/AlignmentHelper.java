/*
 * Builds and shows sub-alignments. createFilteredAlignment keeps the sequences whose names appear
 * in a given list, drops every column that is a gap in all of them, and wraps the rows as a new
 * alignment of one residue type. openViewers takes one of two paths depending on G.m(). One path
 * builds its own tabbed window from viewers that invokeViewerFactory creates by reflection. The
 * other hands the alignment to the host to open in a new window.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.common.G;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.awt.BorderLayout;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.virion.jam.framework.JeblFrame;

class AlignmentHelper {

    /**
     * Filter an alignment, keeping only the sequences with names in names, and then removing the columns
     * that are all gaps in the remaining sequences.
     *
     * @param name name of the resulting alignment
     * @param alignmentDocument
     * @param names
     */
    public static DefaultAlignmentDocument createFilteredAlignment(String name, SequenceAlignmentDocument alignmentDocument, List<String> names) {

        // A set gives fast name lookups. Duplicate names in the list collapse, and a sequence is
        // kept if its name matches any entry.
        Set namesSet = new HashSet(names);

// create strings to hold the sequence for each taxon
        List<String> alignmentStrings = new ArrayList<String>();
        // These three lists stay index-aligned: entry k of each refers to the k-th matching
        // sequence, in alignment order.
        List<SequenceDocument> matchingSequences = new ArrayList<SequenceDocument>();
        List<StringBuilder> filteredSequences = new ArrayList<StringBuilder>();

        // The residue type comes from the first sequence of the whole alignment, and every output
        // row uses it; an empty alignment throws here.
        boolean isNucleotide = (alignmentDocument.getSequence(0) instanceof NucleotideSequenceDocument);

// pick out the sequences that match
        for (int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
            SequenceDocument seq = alignmentDocument.getSequence(i);
            if (namesSet.contains(seq.getName())) {
                alignmentStrings.add(seq.getSequenceString());
                matchingSequences.add(seq);
                filteredSequences.add(new StringBuilder());
            }
        }

// now go through the sequences and filter out the bits that are all gaps
        int numSequences = alignmentStrings.size();
        // At least one sequence must have matched, since get(0) throws otherwise. Every kept
        // string must be at least as long as the first, or charAt throws.
        int length = alignmentStrings.get(0).length();
        // Example: kept rows "A-C" and "--G" make column 1 all gaps, so it is dropped and the rows
        // become "AC" and "-G".
        for (int i = 0; i < length; i++) {
            boolean allGaps = true;
            for (int seq = 0; seq < numSequences; seq++) {
                // Only '-' counts as a gap; any other character keeps the column.
                if (alignmentStrings.get(seq).charAt(i) != '-') {
                    allGaps = false;
                    break;
                }
            }
            for (int seq = 0; seq < numSequences; seq++) {
                if (!allGaps) {
                    filteredSequences.get(seq).append(alignmentStrings.get(seq).charAt(i));
                }
            }
        }

// return an alignment with only the filtered sequences
        List<SequenceDocument> resultSequences = new ArrayList<SequenceDocument>();
        for (int i = 0; i < numSequences; i++) {
            SequenceDocument inputSequence = matchingSequences.get(i);
            String filteredSequenceString = filteredSequences.get(i).toString();
            // Name, description and creation date carry over unchanged; only the residue string
            // differs from the input.
            resultSequences.add(isNucleotide ?
                    new DefaultNucleotideSequence(inputSequence.getName(), inputSequence.getDescription(), filteredSequenceString, inputSequence.getCreationDate()) :
                    new DefaultAminoAcidSequence(inputSequence.getName(), inputSequence.getDescription(), filteredSequenceString, inputSequence.getCreationDate()));
        }

        DefaultAlignmentDocument result = new DefaultAlignmentDocument(resultSequences.toArray(new SequenceDocument[0]), null, null, name);
        // The first kept sequence becomes the reference row of a query-centric alignment.
        result.setContigReferenceSequenceIndex(0);
        result.setQueryCentricAlignment(true);
        return result;
    }

    /**
     * Loads the named class through the plugin loader and looks up a method taking a
     * SequenceDocument[]. It invokes that method with a null target, so the method must be static.
     * Any lookup, access or invocation failure is rethrown unchecked, which aborts openViewers.
     */
    private static DocumentViewer invokeViewerFactory(String pluginClassName, String viewerCreationMethodName, SequenceDocument[] documents) {
        try
        {
            Class viewerPluginClass = PluginUtilities.getClass(pluginClassName);
            Method createViewerMethod = viewerPluginClass.getMethod(viewerCreationMethodName, documents.getClass());
            // The array is wrapped in an Object[] so reflection passes it as the single argument
            // instead of spreading its elements.
            return (DocumentViewer)createViewerMethod.invoke(null, new Object[]{documents});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void openViewers(SequenceAlignmentDocument alignmentDocument)
    {
        SequenceDocument[] sequences = alignmentDocument.getSequences().toArray(new SequenceDocument[0]);
        // Insertion order fixes the tab order: alignment name first, then "Fasta format". An
        // alignment with that exact name would have its entry overwritten by the second put.
        Map<String, DocumentViewer> viewers = new LinkedHashMap<String, DocumentViewer>();
        if (G.m()) {
            viewers.put(alignmentDocument.getName(), invokeViewerFactory("com.nordedex.plugins.sequenceTextViewer.SequenceTextViewerPlugin", "createSequenceTextViewer", sequences));
            viewers.put("Fasta format", invokeViewerFactory("com.nordedex.plugins.fastaViewer.FastaViewerPlugin", "createFastaViewer", sequences));
            JPanel contentPane = new JPanel(new BorderLayout());
            JTabbedPane tabs = new JTabbedPane();
            for (Map.Entry<String, DocumentViewer> entry : viewers.entrySet()) {
                tabs.addTab(entry.getKey(), entry.getValue().getComponent());
            }
            contentPane.add(tabs, BorderLayout.CENTER);
            JFrame frame = new JeblFrame(alignmentDocument.getName());
            frame.add(contentPane);
            frame.setSize(800, 600);
            frame.setVisible(true);
        } else {
            // The alignment is wrapped as an annotated document and opened by the host in a new
            // window.
            DocumentUtilities.openDocumentsInNewWindow(Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument)));
        }
    }
}
